/*
 * Callbacks a ToolbarUi sends to its owner: seeks, relative jumps in seconds, jump to live, pause
 * toggles, screen rotation, and changes to the visibility of pips or playback controls.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

public interface ToolbarUiListener {
    public void onSeekTo(int position);

    public void onSeeking(int position);

    public void onJumpBack(int seconds);

    public void onJumpForward(int seconds);

    public void onJumpToLive();

    public void onTogglePaused(boolean paused);

    public void rotateScreen();

    public void onChangePipsVisibility(boolean show);

    public void onChangePlaybackControlVisibility(boolean show);
}
