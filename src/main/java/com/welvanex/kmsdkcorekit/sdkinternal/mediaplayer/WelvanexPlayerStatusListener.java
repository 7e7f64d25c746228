/*
 * Status callbacks for player state, stream, playhead, UI visibility and metadata; it shares three
 * signatures with WelvanexMediaPlayerExtendListener but does not extend it.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer;

public interface WelvanexPlayerStatusListener {
    void onPlayerStateUpdate(final int playerState);
    void onStreamChanged(String streamName);
    void onPlayheadChanged(String newTime);
    void onUiVisibilityChanged(final int visibility);
    void onRcvMetadata(String metaData);
}
