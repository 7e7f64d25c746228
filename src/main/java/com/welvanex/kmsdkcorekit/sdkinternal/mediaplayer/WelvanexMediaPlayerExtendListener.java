/*
 * Callbacks for changes of the current stream, the playhead time text and UI visibility.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer;

public interface WelvanexMediaPlayerExtendListener {
    void onStreamChanged(String streamName);
    void onPlayheadChanged(String newTime);
    void onUiVisibilityChanged(final int visibility);
}
