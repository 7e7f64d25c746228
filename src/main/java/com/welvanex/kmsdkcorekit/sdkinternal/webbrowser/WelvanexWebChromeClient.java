package com.welvanex.kmsdkcorekit.sdkinternal.webbrowser;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the loading progress of the browser's page in its progress bar, which is hidden once the
 * page has loaded.
 */
public class WelvanexWebChromeClient extends WebChromeClient {
    private final ProgressBar mProgressBar;

    public WelvanexWebChromeClient(Context context, ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // newProgress runs from 0 to 100, the ProgressBar's default maximum.
        mProgressBar.setProgress(newProgress);
        mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
