/*
 * Player operations callable from the JavaScript bridge; OverlayWidget forwards them to its
 * listener, or returns null or 0.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.listener;

public interface JSInterfaceMediaPlayerListener {

    public void setStream(String streamName);

    public String getStreamName();

    public long getVideoEpochTime();

    public long getPosition();

    public void setPlayhead(int newPositionSec);

    public void jsTogglePlaybackControls();

}
