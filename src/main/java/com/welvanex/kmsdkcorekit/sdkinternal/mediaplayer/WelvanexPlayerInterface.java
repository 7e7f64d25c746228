/*
 * Contract a video player exposes to the SDK. It starts playback from a stream manager, an event,
 * start settings and a server configuration. It stops and destroys the player, and moves the
 * playhead or switches stream. It reports position, stream, URL and epoch time, and pushes state
 * changes to one WelvanexPlayerStatusListener.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer;

import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.VideoStreamManager;

public interface WelvanexPlayerInterface {
    // video player
    int getPlayerState();

    /**
     * eventStartInfo carries the start position, stream and paused flag, while autoPlay is passed
     * as a separate argument.
     */
    void startVideoPlayer(VideoStreamManager streamManager, Event event,
                          EventStartInfo eventStartInfo, ServerConfig serverConfig, boolean autoPlay);

    void stopVideoPlayer();
    void destroyVideoPlayer();

    void setOnStateUpdateListener(WelvanexPlayerStatusListener listener);

    void setPlayhead(int position);

    int getVideoState();

    void adjustPlayhead(int position);

    void setStream(String stream);

    int getPosition();

    String getStreamName();

    String getVideoUrl();

    int getArchiveEventExitPosition();

    long getVideoEpochTime();

    String getEventId();

    void onWindowFocusChanged(boolean hasFocus);

    void onLowMemory();

    void updateCurrentWidgetId(int currentWidgetId);
}
