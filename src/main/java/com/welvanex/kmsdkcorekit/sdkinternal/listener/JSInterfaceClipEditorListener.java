/*
 * Callbacks for opening a clip editor at a playhead and building share intents for a stream.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.listener;

import android.webkit.WebView;

public interface JSInterfaceClipEditorListener {
    void startClipEditor(String clipId, String requestedStreamName, int playheadSec, int defaultClipLength, WebView webView);
    void createShareIntents(String requestedStreamName);
}
