package com.welvanex.kmsdkcorekit.sdkinternal.webbrowser;

import android.content.Context;
import android.webkit.WebView;

import com.welvanex.kmsdkcorekit.sdkinternal.listener.WelvanexWebBrowserListener;

/**
 * The widgets' web view client (reloads after errors, HTTP auth) that also tells the browser when
 * a page has finished, so it can update its back and forward items.
 */
public class WelvanexWebViewClient extends com.welvanex.kmsdkcorekit.sdkinternal.jswidget.WelvanexWebViewClient {
    private final WelvanexWebBrowserListener mListener;

    public WelvanexWebViewClient(Context context, WelvanexWebBrowserListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mListener.onPageFinished(view, url);
    }
}
