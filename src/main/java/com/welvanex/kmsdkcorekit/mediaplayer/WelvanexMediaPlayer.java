package com.welvanex.kmsdkcorekit.mediaplayer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.fragment.WelvanexMediaPlayerFragment;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.WelvanexMediaPlayerExtendListener;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.widget.WelvanexWidgetListener;

/**
 * Wrapper of media player library, allows to integrate media player functionality with a few
 * lines of code.
 *
 * To add Welvanex Media Player to applications components kit, use WelvanexMediaPlayer static builder
 * methods (e.g. {@link #newInstance(ServerConfig)}).
 * For an instance of a class, use next methods to control the player:
 * {@link #setEventInfo(Event)}, {@link #play()}, {@link #pause()}
 *
 * To enable interaction with human, use next methods:
 * {@link #getWelvanexMediaPlayerFragment()}, {@link #getWelvanexWidgetListener()}.
 * The application needs to pass the onConfigurationChange event to the appropriate method:
 * {@link #onConfigurationChanged()}
 */

public class WelvanexMediaPlayer implements WelvanexMediaPlayerFragment.WelvanexMediaPlayerFragmentListener {

    /**
     * The Welvanex media player is in an idle state.
     */
    public static final int WELVANEX_MEDIA_PLAYER_IDLE = 0;

    /**
     * The Welvanex media player is in a playing state.
     */
    public static final int WELVANEX_MEDIA_PLAYER_PLAYING = 1;

    /**
     * The Welvanex media player is in a paused state.
     */
    public static final int WELVANEX_MEDIA_PLAYER_PAUSED = 2;

    /**
     * The Welvanex media player is in completed state.
     */
    public static final int WELVANEX_MEDIA_PLAYER_COMPLETED = 3;

    public static final String TAG = "WelvanexMediaPlayer";

    /**
     * The single fragment this wrapper controls. Every public method delegates to it and falls
     * back to a log line or a default value when it is null. It is null only when the
     * fragment-based factory receives null.
     */
    private WelvanexMediaPlayerFragment mWelvanexMediaPlayerFragment;

    /**
     * Receives availability, network, region, state and failover callbacks. Those events are
     * dropped while this is null.
     */
    private WelvanexMediaPlayerListener mListener;
    /**
     * Receives playhead, stream and UI visibility callbacks. Those events are dropped while this
     * is null.
     */
    private WelvanexMediaPlayerExtendListener mExtendListener;

    /**
     * Creates an instance of {@link WelvanexMediaPlayer}.
     *
     * @param serverConfig the server configuration
     * @return new instance of the class
     */
    public static WelvanexMediaPlayer newInstance(ServerConfig serverConfig) {
        return new WelvanexMediaPlayer(serverConfig);
    }

    /**
     * Creates an instance of {@link WelvanexMediaPlayer}.
     *
     * @param event           event info
     * @param serverConfig    the server configuration
     * @param playheadUTC     indicates playhead to be applied
     * @param initStream      indicates player stream to be applied
     * @param playbackControl indicates if playback controls are visible to a user
     * @param isPaused        indicates if the player starts paused
     * @return new instance of the class
     */
    public static WelvanexMediaPlayer newInstance(Event event, ServerConfig serverConfig,
            String playheadUTC, String initStream, boolean playbackControl,
            boolean isPaused) {

        // Builds a fragment with its start state, listener and event already applied. See the
        // matching constructor for the order of these steps.
        return new WelvanexMediaPlayer(event, serverConfig, playheadUTC,
                initStream, playbackControl, isPaused);
    }

    /**
     * Creates an instance of {@link WelvanexMediaPlayer}.
     *
     * @param mediaPlayerFragment media player fragment instance created
     * @return new instance of the class
     */
    public static WelvanexMediaPlayer newInstance(WelvanexMediaPlayerFragment mediaPlayerFragment) {
        return new WelvanexMediaPlayer(mediaPlayerFragment);
    }

    /**
     * @return player fragment instance;
     *         null if there is none
     */
    public Fragment getWelvanexMediaPlayerFragment() {
        // The app hosts this fragment itself. It is null only when this wrapper was built from a
        // null fragment.
        return mWelvanexMediaPlayerFragment;
    }

    /**
     * @return widget listener of the player fragment;
     *         null if the fragment is missing
     */
    public WelvanexWidgetListener getWelvanexWidgetListener() {

        if (null != mWelvanexMediaPlayerFragment) {
            return mWelvanexMediaPlayerFragment.getWelvanexWidgetListener();
        }

        return null;
    }

    /**
     * This method must be called from within by the application {@link android.app.Activity#onConfigurationChanged} method.
     */
    public void onConfigurationChanged() {
        // Without a fragment, the configuration change is only logged.
        if (mWelvanexMediaPlayerFragment != null) {
            mWelvanexMediaPlayerFragment.onConfigurationChanged();
        } else {
            WelvanexLog.e(TAG, "(onConfigurationChanged) WelvanexMediaPlayerFragment is missing");
        }
    }

    /**
     * Sets the callback to be invoked for notifying media player status changes.
     *
     * @param listener the callback to be invoked
     */
    public void setOnStatusUpdateListener(WelvanexMediaPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Sets the callback for playhead, stream and UI visibility changes. It replaces any earlier
     * listener, and passing null stops these notifications.
     */
    public void setOnExtendedInfoListener(WelvanexMediaPlayerExtendListener listener) {
        mExtendListener = listener;
    }

    /**
     * Sets the event info to be played.
     *
     * @param event event info
     */
    public void setEventInfo(Event event) {

        WelvanexLog.e(TAG, "(setEventInfo) called");

        if (null != mWelvanexMediaPlayerFragment) {
            mWelvanexMediaPlayerFragment.setEventInfo(event);
        } else {
            WelvanexLog.e(TAG, "(setEventInfo) WelvanexMediaPlayerFragment is missing");
        }
    }

    /**
     * Called by app when it receives an notification it's about to move into background and need to
     * pause welvanex media player.
     */
    public void onPausePlayer() {
        // This is the lifecycle path through pausePlayer. It is separate from appPause, which
        // pause() uses.
        if (null != mWelvanexMediaPlayerFragment) {
            mWelvanexMediaPlayerFragment.pausePlayer();
        } else {
            WelvanexLog.e(TAG, "(pausePlayer) WelvanexMediaPlayerFragment is missing");
        }
    }

    /**
     * Called by app when it receives an notification it's about to move back to foreground and need
     * to resume welvanex media player.
     */
    public void onResumePlayer() {
        // This is the lifecycle path through resumePlayer. It is separate from appPlay, which
        // play() uses.
        if (null != mWelvanexMediaPlayerFragment) {
            mWelvanexMediaPlayerFragment.resumePlayer();
        } else {
            WelvanexLog.e(TAG, "(resumePlayer) WelvanexMediaPlayerFragment is missing");
        }
    }

    /**
     * Pause playback.
     */
    public void pause() {

        // App-requested pause through appPause, kept apart from the lifecycle path in
        // onPausePlayer.
        if (null != mWelvanexMediaPlayerFragment) {
            mWelvanexMediaPlayerFragment.appPause();
        } else {
            WelvanexLog.e(TAG, "(pausePlayer) WelvanexMediaPlayerFragment is missing");
        }
    }

    /**
     * Start playback or resume playback after pause.
     */
    public void play() {

        if (null != mWelvanexMediaPlayerFragment) {
            mWelvanexMediaPlayerFragment.appPlay();
        } else {
            WelvanexLog.e(TAG, "(resumePlayer) WelvanexMediaPlayerFragment is missing");
        }
    }

    /**
     * Returns name of play stream.
     *
     * @return stream name;
     *         null if the player fragment is missing
     */
    @Nullable
    public String getStreamName() {
        String streamName = null;
        if (null != mWelvanexMediaPlayerFragment) {
            streamName = mWelvanexMediaPlayerFragment.getStreamName();
        } else {
            WelvanexLog.e(TAG, "(getStreamName) WelvanexMediaPlayerFragment is missing");
        }

        return streamName;
    }

    /**
     * Sets name of play stream.
     *
     * @param streamName stream name
     */
    public void setStreamName(String streamName) {
        if (null != mWelvanexMediaPlayerFragment) {
            mWelvanexMediaPlayerFragment.setStreamName(streamName);
        } else {
            WelvanexLog.e(TAG, "(setStreamName) WelvanexMediaPlayerFragment is missing");
        }
    }

    /**
     * Returns playhead in UTC.
     *
     * @return playhead in UTC
     *         null if the player fragment is missing
     */
    @Nullable
    public String getPlayhead() {
        String playhead = null;
        if (null != mWelvanexMediaPlayerFragment) {
            playhead = mWelvanexMediaPlayerFragment.getPlayhead();
        } else {
            WelvanexLog.e(TAG, "(getPlayhead) WelvanexMediaPlayerFragment is missing");
        }

        return playhead;
    }

    /**
     * Sets the playhead of the player.
     *
     * @param playheadUTC playhead in UTC format
     */
    public void setPlayhead(@NonNull String playheadUTC) {
        // Nothing is forwarded when either the playhead or the fragment is null, and both cases
        // log the same message.
        if (null != playheadUTC && null != mWelvanexMediaPlayerFragment) {
            mWelvanexMediaPlayerFragment.setPlayheadUTC(playheadUTC);
        } else {
            WelvanexLog.e(TAG, "(setPlayhead) WelvanexMediaPlayerFragment is missing");
        }
    }

    /**
     * Gets the current player state.
     *
     * @return the current player state
     */
    public int getPlayerState() {
        // Defaults to IDLE, so a wrapper without a fragment reads as idle. Otherwise the value
        // comes from the fragment, and the listener contract lists the WELVANEX_MEDIA_PLAYER_*
        // constants as its range.
        int state = WELVANEX_MEDIA_PLAYER_IDLE;

        if (null != mWelvanexMediaPlayerFragment) {
            state = mWelvanexMediaPlayerFragment.getPlayerState();
        } else {
            WelvanexLog.e(TAG, "(getPlayerState) WelvanexMediaPlayerFragment is missing");
        }

        return state;
    }

    /**
     * Returns false without logging when there is no fragment.
     */
    public boolean isPlaybackControlsVisible() {
        if (null != mWelvanexMediaPlayerFragment) {
            return mWelvanexMediaPlayerFragment.isPlaybackControlsVisible();
        }

        return false;
    }

    /**
     * Without a fragment this does nothing and logs nothing.
     */
    public void togglePlaybackControls() {
        if (null != mWelvanexMediaPlayerFragment) {
            mWelvanexMediaPlayerFragment.togglePlaybackControls();
        }
    }

    /**
     * Returns View.GONE when there is no fragment, which is the same value the setter uses for
     * hidden controls.
     */
    public int getRotateControlsVisibility() {
        if (null != mWelvanexMediaPlayerFragment) {
            return mWelvanexMediaPlayerFragment.getRotateControlsVisibility();
        }

        return View.GONE;
    }

    /**
     * Only two values ever reach the fragment. View.VISIBLE is kept, and anything else becomes
     * View.GONE, e.g. View.INVISIBLE or an arbitrary int.
     */
    public void setRotateControlsVisibility(int visibility) {
        if (visibility != View.VISIBLE) {
            visibility = View.GONE;
        }

        if (null != mWelvanexMediaPlayerFragment) {
            mWelvanexMediaPlayerFragment.setRotateControlsVisibility(visibility);
        }
    }

    /**
     * Indicates that video is unavailable.
     */
    @Override
    public void onVideoUnavailable() {
        if (null != mListener) {
            mListener.onVideoUnavailable();
        }
    }

    /**
     * Indicates that connection to Wi-Fi is lost/not active,
     * and player now using cellular data.
     */
    @Override
    public void onPlayingFromCellularNetwork() {
        if (null != mListener) {
            mListener.onPlayingFromCellularNetwork();
        }
    }

    /**
     * Indicates that connection is lost/not active, no Wi-Fi or cellular data.
     */
    @Override
    public void onNoNetworkConnection() {
        if (null != mListener) {
            mListener.onNoNetworkConnection();
        }
    }

    /**
     * Indicates that region has been changed and content is out of new region.
     */
    @Override
    public void onVideoOutOfRegion() {
        if (null != mListener) {
            mListener.onVideoOutOfRegion();
        }
    }

    /**
     * Indicates the media player current state.
     *
     * @param state the new current state
     */
    @Override
    public void onPlayerUpdateState(int state) {
        // The state is forwarded unchanged, so the listener sees exactly the int the fragment
        // reported.
        if (null != mListener) {
            mListener.onPlayerUpdateState(state);
        }
    }

    /**
     * Forwarded unchanged, and dropped when no status listener is set.
     */
    @Override
    public void onFailover(String eventId) {
        if (null != mListener) {
            mListener.onFailover(eventId);
        }
    }

    /**
     * Playhead, stream and visibility changes go to the extended listener, never to mListener.
     */
    @Override
    public void onPlayheadChanged(String playhead) {
        if (null != mExtendListener) {
            mExtendListener.onPlayheadChanged(playhead);
        }
    }

    @Override
    public void onStreamChanged(String streamName) {
        if (null != mExtendListener) {
            mExtendListener.onStreamChanged(streamName);
        }
    }

    @Override
    public void onUiVisibilityChanged(int visibility) {
        if (null != mExtendListener) {
            mExtendListener.onUiVisibilityChanged(visibility);
        }
    }

    /**
     * No event is applied here; setEventInfo supplies it later.
     */
    private WelvanexMediaPlayer(ServerConfig serverConfig) {
        mWelvanexMediaPlayerFragment = WelvanexMediaPlayerFragment.newInstance(serverConfig);
        mWelvanexMediaPlayerFragment.setOnStatusUpdateListener(this);
    }

    /**
     * The steps run in a fixed order: the start state goes to the fragment first, then this
     * wrapper is registered as its listener, and only then is the event applied. Any callback the
     * fragment raises while the event is being set therefore already reaches this wrapper.
     */
    private WelvanexMediaPlayer(Event event, ServerConfig serverConfig, String playheadUTC,
            String initStream, boolean playbackControl, boolean isPaused) {

        mWelvanexMediaPlayerFragment = WelvanexMediaPlayerFragment.newInstance(serverConfig);
        mWelvanexMediaPlayerFragment.setVideoStartState(playheadUTC, initStream,
                playbackControl, isPaused);
        mWelvanexMediaPlayerFragment.setOnStatusUpdateListener(this);
        mWelvanexMediaPlayerFragment.setEventInfo(event);
    }

    /**
     * Wraps a fragment supplied by the caller. A null fragment leaves this wrapper without one.
     * Every control method then only logs, the getters return null, IDLE, false or View.GONE, and
     * no status callbacks can arrive.
     */
    private WelvanexMediaPlayer(WelvanexMediaPlayerFragment mediaPlayerFragment) {
        if (null != mediaPlayerFragment) {
            mWelvanexMediaPlayerFragment = mediaPlayerFragment;
            mWelvanexMediaPlayerFragment.setOnStatusUpdateListener(this);
        }
    }
}
