/*
 * Single callback receiving the WebView and URL once a page finishes loading.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.listener;

import android.webkit.WebView;

public interface WelvanexWebBrowserListener {

    public void onPageFinished(WebView view, String url);

}
