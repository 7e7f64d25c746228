/*
 * Holds the settings a playback session starts from: a start position, a stream name, a paused
 * flag and a playback-control flag, each set and read directly with no checks.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer;

public class EventStartInfo
{
    int mStartPosition;
    String mStartVideoStream;
    /**
     * Set through setPausedStart and read through getIsPause; it stays false until that setter is
     * called.
     */
    boolean mIsPause;
    boolean mHasPlaybackControl;

    public int getStartPosition() { return mStartPosition; }
    public String getStartVideoStream() { return mStartVideoStream; }
    public boolean getIsPause() { return mIsPause; }
    public boolean getHasPlaybackControl() { return mHasPlaybackControl; }

    public void setPausedStart(boolean paused) { mIsPause = paused; }
    public void setHasPlaybackControl(boolean hasPlaybackControl) {mHasPlaybackControl = hasPlaybackControl ;}
    public void setStartPosition(int position) { mStartPosition = position; }
    public void setStartVideoStream(String streamName) { mStartVideoStream = streamName; }
}
