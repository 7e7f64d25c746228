/*
 * Routes each JavaScript console message of a widget's web view to the SDK's debug log, with the
 * source line and file.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.jswidget;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

/**
 * Writes the console messages of a widget's page to the SDK's log.
 */
public class JsConsoleClient extends WebChromeClient {
    private static final String TAG = "JsConsoleClient";

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        WelvanexLog.d(TAG, "(onConsoleMessage) " + consoleMessage.message() + " -- line "
                + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
        // Returning true marks the message as handled, so the WebView does not also write it to
        // its default console output.
        return true;
    }
}
