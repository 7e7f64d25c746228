/*
 * Hosts a video player view in a retained fragment and relays its playback state, playhead,
 * stream, UI visibility and failover callbacks to one registered listener. The server
 * configuration arrives in the arguments bundle through newInstance and must be present in
 * onCreate. The first onStart binds the player, wires the fragment in as its listener and starts
 * playback; later starts only reapply orientation, size and rotate-button visibility. An event
 * given to setEventInfo reaches onEventReady at most once, either at once if the player is bound
 * or from startPlayer. Orientation requests lock the screen direction and post a delayed runnable
 * that releases it.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.mediaplayer.WelvanexMediaPlayer;
import com.welvanex.kmsdkcorekit.sdkinternal.activity.WelvanexWebBrowserActivity;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SdkCore;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SessionManager;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.VideoStreamManager;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.EventStartInfo;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.WelvanexPlayerActionListener;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.WelvanexPlayerOrientationListener;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.WelvanexPlayerStatusListener;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.WelvanexVideoPlayer;
import com.welvanex.kmsdkcorekit.sdkinternal.reports.ReportBus;
import com.welvanex.kmsdkcorekit.sdkinternal.util.AndroidUtils;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.NetworkConnection;
import com.welvanex.kmsdkcorekit.sdkinternal.util.TimeUtil;
import com.welvanex.kmsdkcorekit.widget.WelvanexWidgetListener;

import java.util.List;

import org.parceler.Parcels;

/**
 * Hosts the WelvanexVideoPlayer and forwards its callbacks to one WelvanexMediaPlayerFragmentListener.
 * The instance is retained across rotation, so the view and player fields survive and are reused.
 */
public class WelvanexMediaPlayerFragment extends Fragment implements WelvanexPlayerStatusListener,
        WelvanexPlayerOrientationListener, WelvanexPlayerActionListener {

    public final static String TAG = "WelvanexMediaPlayerFragment";
    private static final String ARG_SERVERCONFIG = "ARG_SERVERCONFIG";

    private WelvanexVideoPlayer mWelvanexVideoPlayer;
    private FrameLayout mPlaybackControlContainer;
    private RelativeLayout mWelvanexPlayerFragmentLayout;

    private Event mEvent;
    /**
     * Set by setEventInfo even for a null event, so startPlayer knows a call arrived and can
     * report the video as unavailable.
     */
    private boolean mEventObjAvailable = false;
    /**
     * Guards onEventReady so the event starts playback at most once, whichever of setEventInfo or
     * startPlayer gets there first.
     */
    private boolean mEventStarted = false;
    /**
     * True only until the first startPlayer call, so the cellular-network notice is sent at most
     * once.
     */
    private boolean mInitialState = true;

    private boolean mRestoreFragment = false;
    /**
     * Rotate-button visibility, written to and read from the saved instance state so it survives
     * recreation.
     */
    int mRotateButtonVisibilityState = View.VISIBLE;

    /**
     * Created lazily on the first orientation request, on the thread that makes that request.
     */
    private Handler mOrientationChangeHandler = null;

    private WelvanexMediaPlayerFragmentListener mListener;
    /**
     * Start options from setVideoStartState; they are read only in onEventReady, so they must be
     * set before the event starts.
     */
    private boolean mStartIsPaused = false;
    private boolean mStartHasPlaybackControl = true;

    private static final String SAVE_ROTATE_STATE = "saveRotateState";
    private static final String SAVE_INSTANCE = "saveInstance";

    private VideoStreamManager mVideoStreamManager;

    private String mInitStream;
    private String mStartVideoPlayheadUTC;
    List<WelvanexWebViewFragment> mWelvanexWebViewFragmentList;

    /**
     * Request code for the browser activity started by startBroswer.
     */
    private static final int REQUEST_OPEN_BROWSER = 1;
    private ServerConfig mServerConfig;

    /**
     * Receives the forwarded callbacks; onPlayerUpdateState gets the public WelvanexMediaPlayer
     * state constants, not the internal player values.
     */
    public interface WelvanexMediaPlayerFragmentListener {
        void onPlayerUpdateState(int state);

        void onPlayheadChanged(String utc);

        void onStreamChanged(String name);

        void onUiVisibilityChanged(int visibility);

        void onNoNetworkConnection();

        void onPlayingFromCellularNetwork();

        void onVideoUnavailable();

        void onVideoOutOfRegion();

        void onFailover(String eventId);
    }

    public static WelvanexMediaPlayerFragment newInstance(ServerConfig srvcfg) {
        WelvanexMediaPlayerFragment fragment = new WelvanexMediaPlayerFragment();
        Bundle args = new Bundle();
        // The configuration is wrapped with Parceler so that a plain object can travel in the
        // arguments Bundle.
        args.putParcelable(ARG_SERVERCONFIG, Parcels.wrap(srvcfg));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelvanexLog.d(TAG, "(onCreate) called " + this.toString());

        if (getArguments() != null) {
            mServerConfig = Parcels.unwrap(getArguments().getParcelable(ARG_SERVERCONFIG));
        }
        // Without a configuration the fragment cannot start the player, so creation fails at once.
        if (mServerConfig == null) {
            throw new RuntimeException(getActivity().toString()+" missing server configuration information");
        }

        //keep from being destroyed on rotation.
        setRetainInstance(true);

        mRestoreFragment = false;

        // SAVE_INSTANCE is written only by onSaveInstanceState, so it is true only when the bundle
        // came from this fragment.
        if (savedInstanceState != null) {
            mRestoreFragment = savedInstanceState.getBoolean(SAVE_INSTANCE, false);
        }
        // The SDK singletons are initialized on every creation, including a restore from saved
        // state in a new process.
        //init SdkCore
        SdkCore.initialize(getContext());
        SessionManager.initialize();
        ReportBus.initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        WelvanexLog.d(TAG, "(onCreateView) called " + this.toString());

        mRestoreFragment = false;

        if (savedInstanceState != null) {
            mRestoreFragment = savedInstanceState.getBoolean(SAVE_INSTANCE, false);
        }

        // Because the instance is retained, the layout inflated on the first call is returned
        // again on later calls instead of being inflated anew.
        if (mWelvanexPlayerFragmentLayout == null) {
            mWelvanexPlayerFragmentLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_welvanex_videoplayer, container, false);
            mPlaybackControlContainer = (FrameLayout) mWelvanexPlayerFragmentLayout.findViewById(R.id.playbackControl_controlContainer);
        }

        // Restores the saved rotate-button visibility, defaulting to VISIBLE, and applies it at
        // once if the player is already bound.
        if (savedInstanceState != null) {
            mRotateButtonVisibilityState = savedInstanceState.getInt(SAVE_ROTATE_STATE, View.VISIBLE);
            if (mWelvanexVideoPlayer != null) {
                mWelvanexVideoPlayer.setRotateControlsVisibility(savedInstanceState.getInt(SAVE_ROTATE_STATE, View.VISIBLE));
            }
        }
        return mWelvanexPlayerFragmentLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        WelvanexLog.d(TAG, "(onStart) called " + this.toString());
        // A null player means this is the first start; a retained player only needs its layout and
        // controls reapplied.
        if (mWelvanexVideoPlayer == null) {
            mWelvanexVideoPlayer = (WelvanexVideoPlayer) mWelvanexPlayerFragmentLayout.findViewById(R.id.main_welvanex_player);
            initWelvanexPlayer();
            startPlayer();
        } else {
            restorePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WelvanexLog.d(TAG, "(onResume) called" + this.toString());
        if (mWelvanexVideoPlayer != null) {
            mWelvanexVideoPlayer.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WelvanexLog.d(TAG, "(onDestroy) called" + this.toString());
        // Destroys the player and cancels any pending orientation release, whose runnable calls
        // getActivity() and should not run after destruction.
        if(mWelvanexVideoPlayer != null) {
            mWelvanexVideoPlayer.destroyVideoPlayer();

            if (mOrientationChangeHandler != null) {
                mOrientationChangeHandler.removeCallbacks(mOrientationChangeRunnable);
            }
        }
        // Cleared so that no later player callback reaches the host listener.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WelvanexLog.d(TAG, "(onSaveInstanceState) called" + this.toString());
        outState.putBoolean(SAVE_INSTANCE, true);
        // Reads the live visibility from the player so the saved value matches what is on screen.
        if (mWelvanexVideoPlayer != null) {
            mRotateButtonVisibilityState = mWelvanexVideoPlayer.getRotateControlsVisibility();
        }
        outState.putInt(SAVE_ROTATE_STATE, mRotateButtonVisibilityState);
    }

    @Override
    public void onPlayerStateUpdate(int playerState) {
        Activity activity = getActivity();
        // Keeps the screen on only while playing; every other state clears the flag so the device
        // can sleep.
        if (playerState == WelvanexVideoPlayer.MEDIA_PLAYER_PLAYING) {
            /* during rotation or navigating back to activity this activity can be attached
               during the resume state */
            if (activity != null && activity.getWindow() != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            if (activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // The out-of-region state has no case in the switch below, so it reaches the host only
            // through onVideoOutOfRegion.
            if (playerState == WelvanexVideoPlayer.MEDIA_PLAYER_OUTREGION) {
                if (mListener != null) {
                    mListener.onVideoOutOfRegion();
                }
            }
        }

        if (mListener != null) {
            // Internal IDLE and STOPPED both map to public IDLE; PLAYING, PAUSED and COMPLETED map
            // one to one, and any other state is not forwarded.
            switch (playerState) {
                case WelvanexVideoPlayer.MEDIA_PLAYER_IDLE:
                case WelvanexVideoPlayer.MEDIA_PLAYER_STOPPED:
                    //client needs to stop any interaction from this point
                    mListener.onPlayerUpdateState(WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_IDLE);
                    break;
                case WelvanexVideoPlayer.MEDIA_PLAYER_PLAYING:
                    mListener.onPlayerUpdateState(WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_PLAYING);
                    break;
                case WelvanexVideoPlayer.MEDIA_PLAYER_PAUSED:
                    //client would probably not want to setState Visibility.GONE
                    mListener.onPlayerUpdateState(WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_PAUSED);
                    break;
                case WelvanexVideoPlayer.MEDIA_PLAYER_COMPLETED:
                    //client would probably not want to setState Visibility.GONE
                    mListener.onPlayerUpdateState(WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_COMPLETED);
                    break;
                default:
                    //do nothing
                    break;
            }
        }
    }

    @Override
    public void onPlayheadChanged(String utc) {
        if (mListener != null) {
            mListener.onPlayheadChanged(utc);
        }
    }

    @Override
    public void onStreamChanged(String name) {
        if (mListener != null)
            mListener.onStreamChanged(name);
    }

    @Override
    public void onUiVisibilityChanged(int visibility) {
        if (mListener != null) {
            mListener.onUiVisibilityChanged(visibility);
        }
    }

    /**
     * Metadata payloads from the player are ignored here.
     */
    @Override
    public void onRcvMetadata(String payload){
    }

    @Override
    public void onOrientationChangeRequested() {

        // Flips to the opposite orientation, using the sensor variant so the device can still pick
        // either side of the chosen orientation.
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        if (mOrientationChangeHandler == null) {
            mOrientationChangeHandler = new Handler();
        }

        // Removing the pending runnable before reposting means repeated requests push the release
        // to 4500 ms after the latest one.
        mOrientationChangeHandler.removeCallbacks(mOrientationChangeRunnable);
        mOrientationChangeHandler.postDelayed(mOrientationChangeRunnable, 4500);
    }

    /**
     * Not a framework override, since it takes no Configuration, so the host activity must call it
     * after a configuration change.
     */
    public void onConfigurationChanged() {
        updateOrientation();
        if (mWelvanexVideoPlayer != null) {
            mWelvanexVideoPlayer.adjustPlayerViewSize();
            mWelvanexVideoPlayer.onConfigurationChanged();
        }
    }

    public WelvanexWidgetListener getWelvanexWidgetListener() {
        // Returns the player itself, which is null until the first onStart.
        return mWelvanexVideoPlayer;
    }

    public void setOnStatusUpdateListener(WelvanexMediaPlayerFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Only the first event before playback starts is taken; calls after that are ignored. When the
     * player is not yet bound, the event is stored and startPlayer uses it.
     */
    public void setEventInfo(Event event) {
        WelvanexLog.d(TAG, "(setEventInfo) called, event " );
        // Once the event has started, later calls are ignored, including calls that pass a
        // different event.
        if (!mEventStarted) {
            mEvent = event;
            mEventObjAvailable = true;

            // only start playback once the player is bound, otherwise startPlayer picks the event up
            if (isAdded() && mWelvanexVideoPlayer != null) {
                WelvanexLog.d(TAG, "(setEventInfo) called, isAdded()");
                mEventStarted = true;
                onEventReady(event);
            }
        }
    }

    /**
     * Only stores values; they take effect when onEventReady builds the EventStartInfo, so calls
     * made after the event has started have no effect.
     */
    public void setVideoStartState(String playheadUTC, String initStream, boolean playbackControl, boolean isPaused) {
        mStartVideoPlayheadUTC = playheadUTC;
        mInitStream= initStream;
        mStartHasPlaybackControl = playbackControl;
        mStartIsPaused = isPaused;
    }

    /**
     * Requires onStart to have run; mWelvanexVideoPlayer is null before that. The same applies to the
     * methods below up to setPlayheadUTC.
     */
    public void pausePlayer() {
        mWelvanexVideoPlayer.onPause();
    }

    public void resumePlayer() {
        mWelvanexVideoPlayer.onResume();
    }

    public void appPause() {
        mWelvanexVideoPlayer.appPause();
    }

    public void appPlay() {
        mWelvanexVideoPlayer.appPlay();
    }

    public String getStreamName() {
        return mWelvanexVideoPlayer.getStreamName();
    }

    public void setStreamName(String name) {
        mWelvanexVideoPlayer.setStream(name);
    }

    public String getPlayhead() {
        // The epoch time is multiplied by 1000 before formatting; for example, 1500 becomes
        // 1500000. The 1000L literal makes the product a long, so an int value cannot overflow
        // here.
        long curPlayheadMs = mWelvanexVideoPlayer.getVideoEpochTime() * 1000L;
        return TimeUtil.parseEpochToDateTime(curPlayheadMs);
    }

    public void setPlayheadUTC(String utc) {
        if (utc != null) {
            // The parsed milliseconds are divided by 1000 and cut to int seconds; for example,
            // 1500999 becomes 1500.
            int seekSec = (int)(TimeUtil.parseDateTimeToEpoch(utc) / 1000);
            mWelvanexVideoPlayer.setPlayheadUTC(seekSec);
        }
    }

    public int getPlayerState() {
        // Returns 0 while no player is bound.
        return mWelvanexVideoPlayer != null ? mWelvanexVideoPlayer.getPlayerState() : 0;
    }

    public boolean isPlaybackControlsVisible() {
        return mWelvanexVideoPlayer != null ? mWelvanexVideoPlayer.isPlaybackControlsVisible() : false;
    }

    public void togglePlaybackControls() {
        if (mWelvanexVideoPlayer != null) {
            mWelvanexVideoPlayer.togglePlaybackControls();
        }
    }

    public int getRotateControlsVisibility() {
        // Reports GONE while no player is bound.
        return mWelvanexVideoPlayer != null ? mWelvanexVideoPlayer.getRotateControlsVisibility() : View.GONE;
    }

    public void setRotateControlsVisibility(int visibility) {
        // Any value other than VISIBLE, including INVISIBLE, is normalized to GONE.
        if (visibility != View.VISIBLE) {
            visibility = View.GONE;
        }
        if (mWelvanexVideoPlayer != null) {
            mWelvanexVideoPlayer.setRotateControlsVisibility(visibility);
        }
    }


    // WelvanexPlayerActionListener
    @Override
    public void startBroswer(String url) {
        // Opens the URL in the SDK's own browser activity rather than an external app.
        Intent webBrowserIntent = WelvanexWebBrowserActivity.newIntent(getContext(), url);
        startActivityForResult(webBrowserIntent, REQUEST_OPEN_BROWSER);
    }


    @Override
    public void onFailover(String eventId) {
        WelvanexLog.e(TAG, "(onFailover) called");
        if (mListener != null){
            mListener.onFailover(eventId);
        }
    }

    //private methods
    private void initWelvanexPlayer() {
        if (mWelvanexVideoPlayer != null) {
            // The player must be initialised with the control container before the listeners are
            // attached and the view is sized.
            mWelvanexVideoPlayer.init(mPlaybackControlContainer);
            mWelvanexVideoPlayer.setOnStateUpdateListener(this);
            mWelvanexVideoPlayer.setOnOrientationRequestListener(this);
            mWelvanexVideoPlayer.setOnActionRequestListener(this);
            mWelvanexVideoPlayer.adjustPlayerViewSize();
            // Makes the hardware volume keys control the music stream while this activity is in
            // front.
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    private void startPlayer() {
        // Without a connection the player is not resumed and no pending event starts; only
        // onNoNetworkConnection is sent.
        if (NetworkConnection.isConnected(getContext())) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            updateOrientation();
            if (mWelvanexVideoPlayer != null) {
                mWelvanexVideoPlayer.onResume();
            }
            // The cellular notice is sent only on the first start, and only when the connection is
            // mobile.
            if (mInitialState && NetworkConnection.isConnectedMobile(getContext())) {
                if (mListener != null) {
                    mListener.onPlayingFromCellularNetwork();
                }
            }
            // Starts an event that setEventInfo stored before the player was bound.
            if (mEventObjAvailable && !mEventStarted) {
                mEventStarted = true;
                onEventReady(mEvent);
            }
        } else {
            if (mListener != null) {
                mListener.onNoNetworkConnection();
            }
        }
        // Cleared even when there is no network, so a later start never sends the cellular notice.
        mInitialState = false;
    }

    private void restorePlayer() {
        // Used on later starts of a retained player: it reapplies system UI, view size and the
        // saved rotate-button visibility without restarting playback.
        if (mWelvanexVideoPlayer != null) {
            updateOrientation();
            mWelvanexVideoPlayer.adjustPlayerViewSize();
            mWelvanexVideoPlayer.onConfigurationChanged();
            mWelvanexVideoPlayer.setRotateControlsVisibility(mRotateButtonVisibilityState);
        }
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    private void updateOrientation() {
        int uiFlag;
        // Landscape hides the system bars, using immersive-sticky mode on KitKat and later and
        // low-profile before it; portrait uses only LAYOUT_STABLE.
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                uiFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            } else {
                uiFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        } else {
            uiFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }

        // setSystemUiVisibility replaces the whole flag set, so flags from the other orientation
        // are cleared.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(uiFlag);

        // The keep-screen-on flag is reapplied while the player exists and its state is 1.
        if (mWelvanexVideoPlayer != null && mWelvanexVideoPlayer.getPlayerState() == WelvanexVideoPlayer.MEDIA_PLAYER_PLAYING) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void onEventReady(Event event) {
        WelvanexLog.d(TAG, "(onEventReady) called");
        // Skips all work when the activity is already destroyed, so no player start or listener
        // callback follows.
        if (!getActivity().isDestroyed()) {
            if (event == null) {
                if (mListener != null) {
                    mListener.onVideoUnavailable();
                }
            } else {
                // found an event video to play
                mEvent = event;
                // The status is recomputed from getOpStatus() before the switch below reads
                // getStatus().
                mEvent.updateStatus(mEvent.getOpStatus());
                mVideoStreamManager = new VideoStreamManager();

                mVideoStreamManager.loadEvent(mEvent);

                // Only these statuses start playback; any other status is reported as unavailable.
                switch (mEvent.getStatus()) {
                    case Event.STATUS_WARM_UP:
                    case Event.STATUS_PREGAME:
                    case Event.STATUS_LIVE:
                    case Event.STATUS_ARCHIVED:
                    case Event.STATUS_TESTING:
                        EventStartInfo eventStartInfo = new EventStartInfo();
                        if (mStartVideoPlayheadUTC == null) {
                            eventStartInfo.setStartPosition(0);
                        } else {
                            // The start position is the difference of the two parsed times, in the
                            // unit parseDateTimeToEpoch returns, which setPlayheadUTC treats as
                            // milliseconds; for example, 1000300000 minus 1000000000 gives 300000.
                            int playhead = (int)(TimeUtil.parseDateTimeToEpoch(mStartVideoPlayheadUTC) - TimeUtil.parseDateTimeToEpoch(mEvent.getVideoStartTime()));
                            eventStartInfo.setStartPosition(playhead);
                        }
                        // An explicit initial stream overrides the default stream that the stream
                        // manager derives from the event.
                        if (mInitStream != null) {
                            eventStartInfo.setStartVideoStream(mInitStream);
                        } else {
                            eventStartInfo.setStartVideoStream(mVideoStreamManager.getInitialStream());
                        }

                        eventStartInfo.setPausedStart(mStartIsPaused);
                        eventStartInfo.setHasPlaybackControl(mStartHasPlaybackControl);

                        if (mWelvanexVideoPlayer != null) {
                            mWelvanexVideoPlayer.startVideoPlayer(mVideoStreamManager, mEvent, eventStartInfo, mServerConfig, true);
                        }
                        break;
                    default:
                        if (mListener != null) {
                            mListener.onVideoUnavailable();
                        }
                        break;
                }
            }
        }
    }

    // restores free rotation some time after a requested orientation change
    private Runnable mOrientationChangeRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns orientation control to the sensor after the delay, unless the activity is
            // finishing or AndroidUtils.isDeviceOrientationLocked reports true.
            if (!getActivity().isFinishing() && !AndroidUtils.isDeviceOrientationLocked(getActivity().getApplicationContext())) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    };
}
