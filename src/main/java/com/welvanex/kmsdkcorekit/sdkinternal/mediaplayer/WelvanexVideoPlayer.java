/*
 * Drives live, archive and RTA playback of one event by switching between two VegPlayerAdaptor
 * players. playVideo opens the next stream on the idle player, usually closes the current one,
 * then flips activePlayer with XOR 1. startVideoPlayer sets the video state from the event's op
 * status and starts the first stream. After that, a one-second tick runnable works out the seekbar
 * offset, spots stalls, polls failover and RTA info, and sends diagnostics. Retrofit callbacks
 * change op status, duration and RTA bounds, and they move playback between live, RTA live and RTA
 * archive. init must run before startVideoPlayer, because init creates the players, handlers and
 * audio manager.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.reports.Reports;
import com.welvanex.kmsdkcorekit.sdkinternal.analytics.AnalyticsManager;
import com.welvanex.kmsdkcorekit.sdkinternal.analytics.CStatsManager;
import com.welvanex.kmsdkcorekit.sdkinternal.analytics.CStatsSampleBuilder;
import com.welvanex.kmsdkcorekit.sdkinternal.analytics.CStatsTracker;
import com.welvanex.kmsdkcorekit.sdkinternal.analytics.TrackerSet;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ApiClient;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.api.VideoCDNApi;
import com.welvanex.kmsdkcorekit.sdkinternal.clipeditor.ClipEditorInformationListener;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.Core;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SdkCore;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SessionManager;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.VideoStreamManager;
import com.welvanex.kmsdkcorekit.sdkinternal.jswidget.OverlayWidget;
import com.welvanex.kmsdkcorekit.sdkinternal.reports.ReportBuilders;
import com.welvanex.kmsdkcorekit.sdkinternal.reports.ReportBus;
import com.welvanex.kmsdkcorekit.sdkinternal.ui.ToolbarUi;
import com.welvanex.kmsdkcorekit.sdkinternal.ui.ToolbarUiListener;
import com.welvanex.kmsdkcorekit.sdkinternal.util.AndroidUtils;
import com.welvanex.kmsdkcorekit.sdkinternal.util.Clock;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.LocationUtils;
import com.welvanex.kmsdkcorekit.sdkinternal.util.NetworkConnection;
import com.welvanex.kmsdkcorekit.sdkinternal.util.ScreenUtils;
import com.welvanex.kmsdkcorekit.sdkinternal.util.TimeUtil;
import com.welvanex.kmsdkcorekit.sdkinternal.widget.ClickableSurfaceView;
import com.welvanex.kmsdkcorekit.sdkinternal.widget.PlaybackControlView;
import com.welvanex.kmsdkcorekit.widget.WelvanexWidgetListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import veg.mediaplayer.sdk.MediaPlayer;

/**
 * This class manages the MediaPlayer & Video stream
 */

public class WelvanexVideoPlayer extends RelativeLayout implements WelvanexPlayerInterface, VegPlayerAdaptorListener,
        ToolbarUiListener, Handler.Callback, Clock.Tickable, ClickableSurfaceView.OnClickableClickListener, View.OnTouchListener, WelvanexWidgetListener {
    // -------------------------------------------------
    // Constants
    // -------------------------------------------------
    private static final String TAG = "WelvanexVideoPlayer";
    /**
     * Stream names that start with this prefix are the mix variant of a stream.
     * onChangePipsVisibility adds or removes the prefix. setStream turns the PIP buttons on or off
     * depending on whether the new name starts with it.
     */
    private static final String MIX_STREAM_PREFIX = "mix-";

    /**
     * A one-second margin in milliseconds. calculateStartLiveStreamPosition subtracts it from
     * offsets measured from the start and adds it to offsets measured from the end. The RTA paths
     * in play and switchNewStream also subtract it when they turn a render position into an offset
     * from the RTA start.
     */
    private static final Integer ADJUST_IN_MSEC = 1000;
    private static final int PLAYLIVE_IN_SEC = 2147483; // max is 2147483
    /**
     * Equal to Integer.MAX_VALUE. In calculateStartLiveStreamPosition, an archive or VOD offset
     * equal to this value means "start at position 0" rather than an offset minus the margin.
     */
    private static final int PLAYLIVE = 2147483647;

    //UI Msg Types
    private static final int PLAYER_STATUS_UPDATE = 1;
    /**
     * Messages of this type carry the new media player state as a boxed Integer in msg.obj.
     * handleMessage passes it to every state listener on the main looper.
     */
    private static final int PLAYER_STATE_UPDATE = 2;
    /**
     * Messages of this type carry the Base64 metadata string from the player in msg.obj, so
     * metadata listeners are called on the main thread.
     */
    private static final int PLAYER_METADATA_UPDATE = 3;
    /**
     * showPlaybackControls sends this message delayed, and every show or hide removes it first, so
     * only the latest timer can hide the controls.
     */
    private static final int PLAYER_HIDE_PLAYBACK_CONTROLS = 4;
    /**
     * The widget id sent with diagnostics when no widget applies. sendDiagInfo sends it whenever
     * the screen is not in portrait.
     */
    private static final int NO_WIDGET = -1;
    /**
     * Milliseconds after startVideoPlayer before the looping preroll clip starts. onPlaySuccessful
     * removes this callback, so a stream that opens within four seconds never shows the preroll.
     */
    private static final int PREROLL_START_DELAY = 4000;

    /**
     * Values held in mMediaPlayerState and passed to listeners through PLAYER_STATE_UPDATE. IDLE
     * becomes PLAYING on the first open. pause and play switch between PLAYING and PAUSED.
     * reportPlayerFailure sets STOPPED. videoEnded sets COMPLETED. A 403 from the game-info
     * request sets OUTREGION.
     */
    public static final int MEDIA_PLAYER_IDLE = 0;
    public static final int MEDIA_PLAYER_PLAYING = 1;
    public static final int MEDIA_PLAYER_PAUSED = 2;
    public static final int MEDIA_PLAYER_COMPLETED = 3;
    public static final int MEDIA_PLAYER_STOPPED = 4;
    public static final int MEDIA_PLAYER_OUTREGION = 5;

    /**
     * How long the playback controls stay visible after the last showPlaybackControls call before
     * the hide message fires.
     */
    private static final int HIDE_PLAYBACK_CONTROLS_TIMEOUT = 6000;// msec

    // The number of delayed seek message to wait until allowing next seek action.
    private static int WAITFORSEEKCOUNT = 2;

    static int currentAbrIndex = -1;

    //Video event
    public static final int EVENT_UNKNOWN = 0;
    /**
     * Playback modes held in eventVideoState. checkRtaState and playVideo_preRTAProcess move
     * UNKNOWN or LIVE to RTA_LIVE. playVideoLive2Rta and playVideoRta move to RTA_ARCHIVE.
     * playVideoRta2Live moves back to RTA_LIVE. Only STATUS_ARCHIVED starts in ARCHIVE.
     */
    public static final int EVENT_LIVE = 1;
    public static final int EVENT_ARCHIVE = 2;
    public static final int EVENT_RTA_LIVE = 3;
    public static final int EVENT_RTA_ARCHIVE = 4;

    // CStats error reporting
    private static final int CSTATS_ERROR_MEDIAPLAYER_PAUSED = -2;
    /**
     * Per-tick player health codes. updateCstats appends the current non-zero code to
     * mCstatsErrList once per tick. reportPlayerPaused never overwrites FAILED.
     */
    private static final int CSTATS_ERROR_MEDIAPLAYER_FAILED = -1;
    private static final int CSTATS_ERROR_MEDIAPLAYER_OKAY = 0;
    /**
     * updateCstats increments the count before testing it against this limit. The list therefore
     * keeps at most nine codes per diagnostic interval, while the count itself keeps rising until
     * sendDiagInfo resets it.
     */
    private static final int CSTATS_ERROR_MAX_COUNT = 10;

    /**
     * mFailoverTime starts at 1 and is compared with this value before it is incremented. The
     * failover request therefore goes out on the eleventh tick that has a stream position, and the
     * counter then drops back to 1.
     */
    private static final int EVENT_FAILOVER_POLL_TIME= 10;      //check every 10 seconds
    /**
     * Ticks of unchanged render position allowed before recovery. After a recovery the counter is
     * set to twice this value, so the next recovery needs 20 more stalled ticks.
     */
    private static final int PLAYHEAD_NOT_CHANGE_THRESHOLD= 10;      // 10 seconds
    /**
     * While the event has not completed, each tick decrements mCheckRtaWaitTime. When it reaches 0
     * or less, checkRtaState runs and the counter is set back to this value. The counter starts at
     * 0, so the first such tick checks at once.
     */
    private static final int MAX_CHECK_RTA_WAIT_TIME = 10;      //check every 10 seconds
    /**
     * The tick tests no_seekbar_update with a post-decrement against 0. A value of 2 therefore
     * skips two seekbar updates, and the third tick updates the seekbar again.
     */
    private static final int NO_SEEKBAR_UPDATE_TIME_NEW_POSITION = 2;      //2s
    private static final int NO_SEEKBAR_UPDATE_TIME_NEW_STREAM = 4;
    /**
     * mPlayers holds exactly this many players. playVideo picks the other one with activePlayer ^
     * 1, which works only for indices 0 and 1.
     */
    private static final int NUMBER_OF_VEG_PLAYERS = 2;

    /**
     * Variables
     */
    // Context
    private Context mContext;

    // media player
    private VegPlayerAdaptor[] mPlayers = new VegPlayerAdaptor[NUMBER_OF_VEG_PLAYERS];
    /**
     * A platform VideoView used only for the looping preroll clip. initWelvanexPlayer creates it
     * hidden, and startPreroll and stopPreroll attach and detach it.
     */
    private VideoView mNativeVideoView;

    // CStats tracker
    private CStatsTracker mCStatsTracker;

    // Analytics trackers
    private TrackerSet mTrackers;
    /**
     * The event being played. The Retrofit requests read its ids, and GameInfoCallback updates its
     * status in place.
     */
    private Event mEvent;
    List<Event.VideoTab> mVideoTabList;
    /**
     * Event widgets of type "overlay", in event order. mOverlayWidgetViewList is built in the same
     * order, and showOverlayWidgets pairs the two lists by position.
     */
    private List<Event.Widget> mOverlayWidgetList;
    private List<OverlayWidget> mOverlayWidgetViewList;
    private View mTouchSurface;
    private ServerConfig mServerConfig;
    /**
     * The op status last accepted from the event or the game-info response. GameInfoCallback
     * compares it with newOpstatus to detect the end of pregame and to decide whether to keep
     * polling.
     */
    private int currentOpstatus;
    private int newOpstatus;

    /**
     * Counts ticks toward the next failover poll. FailoverInfoCallback sets it to 0 when a
     * failover event id arrives.
     */
    private int mFailoverTime;
    private VideoStreamManager mVideoStreamManager;
    /**
     * Set from the event in startNewVideo and passed to every player Open call, including retries
     * and reopens.
     */
    private String media_encrypt_key = "";
    /**
     * Number of ticks between diagnostic samples. startVideoPlayer copies it from the event, and
     * sendDiagInfo loads it back into mSendDiagInfoCounter each time.
     */
    private int diaginfo_interval = 10;

    // VSS location info and address
    private String vssLocString = "unknown";
    /**
     * The resolved IP address of the media server host, written by GetHostIp.onPostExecute on the
     * main thread.
     */
    private String vssAddrString;

    /**
     * Index into mVideoTabList of the tab that is playing. It starts at the list size so that the
     * first processVtab call wraps it to 0.
     */
    int mVTabIndex;
    /**
     * The seekbar position in whole seconds. The tick, setPlayhead and adjustPlayhead write it.
     * adjustPlayhead also uses it as the base for relative jumps while the player is closed.
     */
    private int mSeekbarOffset = 0;
    private boolean mResumePlaying = false;
    /**
     * The playhead offset in fractional seconds from the last tick, sent by sendPlayerStats.
     */
    private float mPlayerOffset = 0.0f;
    private int eventVideoState = 0;    // 0: unknown;  1: live;   2: archive;  3: RTA live;  4: RTA archive
    private int eventStartTime;
    /**
     * RTA recording bounds in milliseconds. Each is the begin or end from the server plus the
     * active player's video adjustment. rtaDuration is their difference, and setPlayhead adds
     * rtaStartPosition to seekbar seconds in RTA modes.
     */
    private int rtaStartPosition = 0;
    private int rtaEndPosition = 0;
    private int rtaDuration = 0;
    /**
     * The RTA end position seen by the last checkRtaState. When a new response reports the same
     * end, the recording has not grown, so an event status check is triggered.
     */
    private int mLatestRtaEndPosition = 0;
    private boolean mEventCompleted;
    /**
     * Event length in seconds as the seekbar shows it. startVideoPlayer sets it to 60 as a
     * placeholder. Archive ticks set it to player duration / 1000. RTA ticks add one second per
     * tick, and checkRtaState recomputes it from the RTA bounds.
     */
    private int mEventDuration = 1;
    /**
     * Counts down once per stalled playing tick. Reaching 0 triggers a reopen or a re-seek in the
     * tick runnable.
     */
    private int mPlayheadNotChangeCount = 0;
    /**
     * The render position from the previous tick. The stall check compares the current render
     * position with it.
     */
    private int mLastRenderPosition = 0;
    /**
     * The stream now selected. initWelvanexPlayer sets it to "unknown", which makes the first
     * setStream call always switch. playVideo copies the old value into mPrevStreamName before it
     * replaces this one.
     */
    private String mStreamName;

    /*
    * Audio focus, allow control when other audio source are present
    * */
    private Boolean gotAudioFocus = false;
    /**
     * The system AudioManager from initWelvanexPlayer. play and playVideo request focus on it, and
     * stopVideoPlayer abandons focus.
     */
    private AudioManager am;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    /*
    * After onPause. the player position will move to 0 sec.
    * Keep the live position when player stop/restore.
    * */
    private int mResumePosition = Integer.MAX_VALUE;

    // Views
    private ProgressBar mProgressBar;
    private TextView messageBannerView = null;
    private ClickableSurfaceView mClickableSurfaceView;

    private ViewGroup mPlaybackControlContainer;
    private ToolbarUi mPlaybackControl ;
    private Bundle mToolbarState;

    /**
     * Holds one of the MEDIA_PLAYER_* values. Listeners learn of changes only where a
     * PLAYER_STATE_UPDATE message is sent, which not every assignment does.
     */
    private int mMediaPlayerState;

    // UI message handler
    private final Handler mHandler;
    /**
     * Posts the five-second open retries from onPlayFailed. stopVideoPlayer and destroyVideoPlayer
     * clear and null it, after which onPlayFailed schedules nothing.
     */
    private Handler playbackRetryHdlr;
    /**
     * Runs the one-second tick. stopVideoPlayer removes its callbacks but keeps the handler, so a
     * later startVideoPlayer can post the tick again.
     */
    private Handler playbackTickEventHdlr;
    /**
     * Created in startVideoPlayer and nulled once the preroll delay is cancelled in
     * onPlaySuccessful or destroyVideoPlayer.
     */
    private Handler prerollStartDelayHandler;
    private WelvanexPlayerActionListener mActionRequestListener;
    private WelvanexPlayerOrientationListener mOrientationRequestListener;
    /**
     * Receive state, playhead, stream and UI-visibility events. Registration allows duplicates,
     * and destroyVideoPlayer clears both lists.
     */
    private ArrayList<WelvanexPlayerStatusListener> mPlayerStateUpdateListeners = new ArrayList<WelvanexPlayerStatusListener>();
    private ArrayList<WelvanexPlayerStatusListener> mPlayerMetadataListeners = new ArrayList<WelvanexPlayerStatusListener>();

    /**
     * A one-second Clock on the main looper. destroyVideoPlayer stops it, and its tick callback in
     * this class does nothing.
     */
    private final Clock mTimer;
    private int mTicks;

    // Active player
    private Integer activePlayer;
    /**
     * The data server base URL from the event, used as the Retrofit base for the failover poll.
     */
    private String dataURLPrefix;
    /**
     * Checked for null by checkEventStatus before it requests game info, and also logged.
     * destroyVideoPlayer sets it to null so that later posts of the check send no request.
     */
    private String gameInfoUrl;
    /**
     * The URL last opened by playVideo or chosen by playVideoRta. Reopens and retries use it with
     * media_encrypt_key.
     */
    private String videoURL;
    private String videoURLPrefix;
    /**
     * Base URL for RTA info requests. getRTAInfoForClip, playVideo_preRTAProcess and
     * playVideoLive2Rta set it. checkRtaState uses whatever value one of them set last.
     */
    private String mRtaArchiveInfoUrlPrefix;

    /**
     * The tick does player work only while this is true. It starts false and becomes true in
     * onResume, so nothing is measured until the host calls onResume.
     */
    private boolean isVisible = false;
    /**
     * adjustPlayhead and setNewPlayhead skip seeking while this is true.
     */
    private boolean highlightMode = false;

    /**
     * Starts at 0 so the first visible playing tick sends diagnostics. The tick post-decrements it
     * and sends when the old value is 1 or less. With an interval of 10, a sample therefore goes
     * out every tenth tick.
     */
    private int mSendDiagInfoCounter;

    // Player CStats error count
    private int mCstatsErrCount;

    /**
     * Error codes collected since the last diagnostic sample. initCstats empties it after each
     * send.
     */
    private List<Integer> mCstatsErrList = new ArrayList<Integer>();

    /**
     * The health code for the current tick. The report* methods set it, and updateCstats records
     * it.
     */
    private int mCurrentCstatsErr = 0;
    /**
     * True while the native preroll clip is attached and playing. isInPreroll reads it, and it
     * hides the playback controls during the clip.
     */
    private boolean mPrerollInProgress = false;

    /**
     * Set through updateCurrentWidgetId by overlay widgets. It is only put into diagnostics in
     * portrait.
     */
    private int mCurrentWidgetId = NO_WIDGET;

    /**
     * A pending absolute seek in seconds, where -1 means none. setPlayhead stores the request here
     * when the player cannot seek yet. onPlaySuccessful and onSeekCompleted apply it later.
     */
    private int mSetPlayheadNewPositionSec = -1;
    /**
     * The sum of relative jumps, in seconds, requested while a seek was still running.
     * onSeekCompleted replays it as one adjustPlayhead call.
     */
    private int mAdjustPlayheadNewPositionSec = 0;
    /**
     * False from the moment a seek is issued until onSeekCompleted runs or the tick gives up after
     * WAITFORSEEKCOUNT ticks. While it is false, new seeks are queued instead of run.
     */
    private boolean mSetPlayheadCompleted = true;

    private int mWaitForSeekCompleteCount = 0;
    /**
     * Ticks left before the next checkRtaState call. Only ticks for events that have not completed
     * count it down.
     */
    private int mCheckRtaWaitTime;
    /**
     * The stream that was playing before the last playVideo. onPlaySuccessful compares it with
     * mStreamName to choose between a playhead event and a stream-change event. playVideo leaves
     * out the previous name from the first viewer report.
     */
    private String mPrevStreamName;
    /**
     * Copied from EventStartInfo in playInitialStream and passed to every new control. When false,
     * taps on PIP buttons do not change the stream.
     */
    private boolean mEnablePlaybackControl = true;

    // Number of ticks to skip seekbar updates after a seek
    private int no_seekbar_update;

    /**
     * Kept so that FailoverInfoCallback can start the initial stream if a failover poll fails
     * while the player is still idle.
     */
    EventStartInfo mEventStartInfo = null;

    /**
     * Created when the view is built, so it posts to the looper of the constructing thread. It
     * carries only checkEventStatus posts, and removeCallbacksAndMessages(null) clears them.
     */
    private Handler mCheckEventStatusHandler = new Handler();
    /**
     * Asks for game info with videoURLPrefix as the Retrofit base and the media id. The answer
     * goes to GameInfoCallback, which reposts this runnable every 10 seconds while the event is
     * still in pregame.
     */
    private Runnable checkEventStatus = new Runnable() {
        public void run() {
            if (gameInfoUrl != null) {
                VideoCDNApi serviceApi = ApiClient.getClient(videoURLPrefix).create(VideoCDNApi.class);
                Call<VideoCDNApi.GameInfo> call = serviceApi.getGameInfo(mEvent.getMediaId());
                call.enqueue(new GameInfoCallback());
            }
        }
    };

    /**
     * Posted by startVideoPlayer with PREROLL_START_DELAY. It only runs if onPlaySuccessful has
     * not removed it by then.
     */
    private Runnable prerollStartDelayEvent = new Runnable() {
        public void run() {
            startPreroll();
        }
    };

    /**
     * The once-per-second heartbeat. While visible and not idle, it turns the active player's
     * render position into seekbar seconds and polls failover and RTA info. It also detects stalls
     * and recovers, sends diagnostics and stats, and times out seeks that never completed. It
     * always records cstats and reposts itself, so the chain stops only when its handler's
     * callbacks are removed.
     */
    private Runnable playbackTickEvent = new Runnable() {
        public void run() {
            if (isVisible) {
                // Check mediaplayer state
                if (mMediaPlayerState != MEDIA_PLAYER_IDLE) {
                    VegPlayerAdaptor.Position videoPosition = null;
                    VegPlayerAdaptor player = mPlayers[activePlayer];
                    // A null position is treated like a stalled player in the else branch below,
                    // as long as playback has started and the mode is known.
                    videoPosition = player.getLiveStreamPosition();
                    // Defaults to the full duration, which puts the seekbar at the end when no
                    // other case applies.
                    float offset = mEventDuration;

                    // check current position
                    if (videoPosition != null) {
                        int renderPosition = player.getRenderPosition();
                        WelvanexLog.i(TAG, "(playbackTickEvent) (mediaPlayer) (" + String.valueOf(activePlayer) + ") current(" +
                                videoPosition.getCurrent() + ":" + player.currentVideoTimeStamp + ") render(" + renderPosition + ") "
                                + "end(" + videoPosition.getLast() + ") length(" + videoPosition.getDuration() + ")");

                        // Archive offset from the stream start. For example, with first 0, last
                        // 600000 and duration 600000, a render position of 300000 gives 300.0
                        // seconds. A render position of 595000 is within 10 s of last, so it snaps
                        // to 600.0 and the seekbar can reach the end.
                        if (eventVideoState == EVENT_ARCHIVE) {
                            mEventDuration = videoPosition.getDuration() / 1000;
                            if (renderPosition + 10000 > videoPosition.getLast()) {
                                offset = videoPosition.getDuration() / 1000.0f;
                            } else if (renderPosition < videoPosition.getFirst()) {
                                offset = 0.0f;
                            } else {
                                offset = (renderPosition - videoPosition.getFirst()) / 1000.0f;
                            }
                        } else {
                            // While the event is running, RTA modes add one second of duration per
                            // tick, because the recording grows in real time. Every
                            // MAX_CHECK_RTA_WAIT_TIME ticks, the server bounds replace this
                            // estimate.
                            if (!mEventCompleted) {
                                if ((eventVideoState == EVENT_RTA_LIVE) || (eventVideoState == EVENT_RTA_ARCHIVE)) {
                                    // On RTA Live mode, adjust duration when video is playable
                                    mEventDuration++;
                                }
                                mCheckRtaWaitTime--;
                                if (mCheckRtaWaitTime <= 0) {
                                    // Update event duration
                                    checkRtaState();
                                    mCheckRtaWaitTime = MAX_CHECK_RTA_WAIT_TIME;
                                }
                            }
                            // RTA archive measures the offset from the start of the recording.
                            // Live modes measure back from the last available position.
                            if (eventVideoState == EVENT_RTA_ARCHIVE) {
                                offset = (renderPosition - videoPosition.getFirst()) / 1000.0f;
                            } else {
                                // Live offset counted back from the end. For example, with
                                // mEventDuration 120, last 500000 and render 470000, the offset is
                                // 120 - 30 = 90 seconds. A render position past last pins the
                                // offset to the full duration.
                                if (renderPosition > videoPosition.getLast()) {
                                    offset = mEventDuration;
                                } else {
                                    offset = mEventDuration - (videoPosition.getLast() - renderPosition) / 1000.0f;
                                }
                            }
                        }
                        // failover polling
                        if (mFailoverTime++ > EVENT_FAILOVER_POLL_TIME) {
                            // The failover counter only advances on ticks that have a stream
                            // position. A paused or position-less player therefore delays the
                            // poll.
                            VideoCDNApi serviceApi = ApiClient.getClient(dataURLPrefix).create(VideoCDNApi.class);
                            Call<VideoCDNApi.FailoverInfo> call = serviceApi.getFailoverInfo(mEvent.getId());
                            call.enqueue(new FailoverInfoCallback());
                            mFailoverTime = 1;
                        }
                        mPlayerOffset = offset;
                        // Warm-up never counts stalls. When playing, a render position that has
                        // not moved counts as a stall only if the offset is more than 2 seconds
                        // before the end. This way, sitting at the live edge of a stream that is
                        // not growing is not treated as a fault.
                        if (currentOpstatus != Event.STATUS_WARM_UP) {
                            if ((mMediaPlayerState == MEDIA_PLAYER_PLAYING)) {
                                if ((mLastRenderPosition == renderPosition) && (offset < (mEventDuration - 2))) {
                                    mPlayheadNotChangeCount--;
                                    reportPlayerPaused();
                                } else {
                                    mPlayheadNotChangeCount = PLAYHEAD_NOT_CHANGE_THRESHOLD;
                                    reportPlayerOkay();
                                }

                            }
                        }
                        mLastRenderPosition = renderPosition;

                        // Do not update seekbar when player in updating
                        if (no_seekbar_update-- <= 0) {
                            // The int cast truncates. An offset of 89.7 seconds shows as 89 on the
                            // seekbar.
                            mSeekbarOffset = (int) offset;

                            // handleMessage ignores zero values in this bundle. A duration or
                            // playhead of 0 therefore never reaches the control.
                            Bundle msgBundle = new Bundle();

                            msgBundle.putInt("duration", mEventDuration);
                            msgBundle.putInt("playhead", mSeekbarOffset);
                            msgBundle.putInt("state", mMediaPlayerState);

                            Message msg = Message.obtain(mHandler, PLAYER_STATUS_UPDATE);
                            msg.setData(msgBundle);
                            msg.sendToTarget();
                        }

                        // if the RTA archive playback nears its end or the player closed, reload the RTA stream
                        if ((eventVideoState == EVENT_RTA_ARCHIVE) &&
                                ((((videoPosition.getLast() - renderPosition) < 10000) &&
                                        (mEventCompleted == false) && ((mEventDuration - rtaDuration / 1000) > 20))
                                        || ((player.getPlayerState() == MediaPlayer.PlayerState.Closed) &&
                                        (!mEventCompleted ||
                                                ((rtaStartPosition + (mEventDuration * 1000)) > rtaEndPosition))))) {
                            // The reload runs in either of two cases. In the first, playback is
                            // within 10 s of the last segment, the event is still running, and the
                            // event has grown more than 20 s past the stored RTA duration. In the
                            // second, the player has closed, and either the event is running or
                            // start plus duration runs past rtaEndPosition. An adjustment of 0
                            // reopens at the current video timestamp on freshly fetched bounds.
                            playVideoRta2Rta(mStreamName, true, 0);
                        }

                    } else {
                        // Playing with no position, once the mode is known, counts as a stall. In
                        // the unknown state, or when not playing, the stall counter is reset
                        // instead.
                        if ((mMediaPlayerState == MEDIA_PLAYER_PLAYING) &&
                                (eventVideoState != EVENT_UNKNOWN)) {
                            mPlayheadNotChangeCount--;
                            reportPlayerPaused();
                        } else {
                            mPlayheadNotChangeCount = PLAYHEAD_NOT_CHANGE_THRESHOLD;
                            reportPlayerOkay();
                        }
                    }

                    // Recovery after the stall budget runs out. A closed player is marked failed
                    // and reopened. The 0 makes startNewVideo open at Integer.MAX_VALUE, which is
                    // the live edge. An open but frozen player is re-seeked to the last seekbar
                    // second instead.
                    if (mPlayheadNotChangeCount <= 0) {
                        if (mPlayers[activePlayer].getPlayerState() == MediaPlayer.PlayerState.Closed) {
                            reportPlayerFailure();
                            // restore the playhead position moved to 0 by onPause()
                            mResumePosition = 0;
                            switchNewStream(mStreamName);
                        } else {
                            setPlayhead(mSeekbarOffset);
                        }
                        // reset counter to twice the threshold
                        mPlayheadNotChangeCount = PLAYHEAD_NOT_CHANGE_THRESHOLD * 2;
                    }

                    // Post-decrement test. See mSendDiagInfoCounter for how the interval falls out
                    // of it.
                    if (mSendDiagInfoCounter-- <= 1) {
                        sendDiagInfo();
                    }

                    // Send player stats
                    sendPlayerStats();

                    // Check if and Seek action has been completed.
                    if (mSetPlayheadCompleted == false) {
                        // With WAITFORSEEKCOUNT at 2, ticks see 2 and then 1 and count down. The
                        // third tick marks the seek done and drops any queued absolute or relative
                        // seek.
                        if (mWaitForSeekCompleteCount > 0) {
                            mWaitForSeekCompleteCount--;
                        } else {
                            mSetPlayheadCompleted = true;
                            mSetPlayheadNewPositionSec = -1;
                            mAdjustPlayheadNewPositionSec = 0;
                        }
                    }
                }
            }
            else {
                // When hidden, the stall counter resets so that time spent in the background is
                // never counted as a stall after onResume.
                mPlayheadNotChangeCount = PLAYHEAD_NOT_CHANGE_THRESHOLD;
            }
            // Runs on every tick, visible or not, so the error state from the last visible tick
            // keeps being recorded.
            updateCstats();
            playbackTickEventHdlr.postDelayed(this, 1000);
        }
    };

    // -------------------------------------------------
    // Constructor
    // -------------------------------------------------

    public WelvanexVideoPlayer(Context context, AttributeSet attrs) {
        // mHandler is tied to the main looper with this class as its callback. Messages sent from
        // player callback threads, such as metadata, are therefore handled on the UI thread.
        super(context, attrs);

        mContext = context;
        mHandler = new Handler(Looper.getMainLooper(), this);
        mTimer = new Clock(Looper.getMainLooper(), 1000L);

    }

    /**
     * Inflate the player layout and set up the players and trackers
     *
     * @param playbackControlContainer - container the playback controls are attached to
     */
    public void init(ViewGroup playbackControlContainer) {
        WelvanexLog.d(TAG, "(init) called");
        // Order matters here. initVegPlayer looks up the player views that this inflation creates.
        // mToolbarState must exist before any buildPlaybackControl call. initWelvanexPlayer needs
        // the inflated clickable surface view.
        LayoutInflater.from(getContext()).inflate(R.layout.welvanex_videoview, this, true);
        mPlaybackControlContainer = playbackControlContainer;
        mProgressBar = (ProgressBar) findViewById(R.id.videoView_ProgressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        initVegPlayer();
        mToolbarState = new Bundle();
        initWelvanexPlayer();

        // Trackers are taken from the shared SDK core. mCStatsTracker is configured from the
        // cstats_tracker XML resource and is used only by sendDiagInfo.
        Core core = SdkCore.getCore();
        AnalyticsManager analyticsManager = core.getAnalyticsManager();
        mTrackers = analyticsManager.getStandardSet();
        CStatsManager cStatsManager = core.getCStatsManager();
        mCStatsTracker = cStatsManager.newTracker(R.xml.cstats_tracker);
    }

    // -------------------------------------------------
    // WelvanexPlayerInterface
    // -------------------------------------------------

    public boolean isPlaybackControlsVisible() {
        // Reports hidden when no control has been built yet.
        return (mPlaybackControl != null) ? mPlaybackControl.isControlVisible() : false;
    }

    /**
     * With no control built, this takes the hide branch. That branch still cancels the hide timer
     * and tells listeners INVISIBLE.
     */
    public void togglePlaybackControls() {
        if (mPlaybackControl != null && !mPlaybackControl.isControlVisible()) {
            showPlaybackControls();
        } else {
            hidePlaybackControls();
        }
    }

    public int getRotateControlsVisibility() {
        return (mPlaybackControl != null) ? mPlaybackControl.getRotateControlsVisibility() : View
                .GONE;
    }

    /**
     * Only VISIBLE passes through unchanged. INVISIBLE or any other value becomes GONE, so hidden
     * rotate controls never keep their layout space.
     */
    public void setRotateControlsVisibility(int visibility) {

        if (visibility != View.VISIBLE) {
            visibility = View.GONE;
        }
        if (mPlaybackControl != null) {
            mPlaybackControl.setRotateControlsVisibility(visibility);
        }
    }

    /**
     * Starts playback of an event after init. It stores the inputs, resets the error list, and
     * builds the media, data and game-info URLs. It then chooses the video state and initial
     * stream from the event op status, creates overlay widgets, schedules the preroll and the
     * tick, and reports that playback started. Pregame shows a banner and only polls status, and
     * the stream starts once GameInfoCallback sees pregame end.
     */
    @Override
    public void startVideoPlayer(VideoStreamManager videoStreamManager, Event event,
                                 EventStartInfo eventStartInfo, ServerConfig serverConfig,
                                 boolean showControls) {
        WelvanexLog.d(TAG, "(startVideoPlayer) called");

        mVideoStreamManager = videoStreamManager;
        mEvent = event;
        mServerConfig = serverConfig;
        mEventStartInfo = eventStartInfo;
        initCstats();

        // Initial values
        diaginfo_interval = mEvent.getDiagInfoInterval();
        // Zero makes the first visible playing tick send a diagnostic sample at once.
        mSendDiagInfoCounter = 0;
        // The base path for media requests: media server, then the provisioned VSS file path, then
        // the media id and a slash. checkEventStatus uses it as the Retrofit base for game info.
        videoURLPrefix = mVideoStreamManager.getMediaServer() + ScreenUtils.getServerURL(mContext,ScreenUtils.provisionType.VSS_FILEPATH)
                +  event.getMediaId() + "/";
        dataURLPrefix = mEvent.getDataUrl();
        gameInfoUrl = videoURLPrefix + "/gameinfo.json";

        mVideoTabList = mEvent.getVideoTabs();
        // Set to the list size so that processVtab's first increment wraps to tab 0.
        mVTabIndex = mVideoTabList.size();
        mResumePosition = eventStartInfo.getStartPosition();

        currentOpstatus = mEvent.getStatus();
        newOpstatus = currentOpstatus;

        // A placeholder length of 60 seconds for the seekbar, used until archive ticks or RTA info
        // supply the real duration.
        mEventDuration = 60;
        mMediaPlayerState = MEDIA_PLAYER_IDLE;
        Message msg = mHandler.obtainMessage(PLAYER_STATE_UPDATE, mMediaPlayerState);
        msg.sendToTarget();
        // Testing and warm-up start a stream behind a banner, but only warm-up polls status. Live
        // starts the stream and polls. Archived marks the event completed and both players
        // non-live. Any other status is played as plain live without status polling.
        switch (currentOpstatus) {
            case Event.STATUS_WARM_UP:
                eventVideoState = EVENT_UNKNOWN;
                showMessageBanner(mContext.getString(R.string.warmupMessage));
                mCheckEventStatusHandler.post(checkEventStatus);
                // Config 1 builds the live-style control, and config 0 is used only for archived
                // events. The control is built before playInitialStream, which calls
                // enableControls on it.
                mPlaybackControl = buildPlaybackControl(1, 60, 60);
                playInitialStream(eventStartInfo);
                break;
            case Event.STATUS_PREGAME:
                eventVideoState = EVENT_UNKNOWN;
                showMessageBanner(mContext.getString(R.string.pregameMessage));    //show message instead of popup message
                mCheckEventStatusHandler.post(checkEventStatus);
                mPlaybackControl = buildPlaybackControl(1, 60, 60);
                break;
            case Event.STATUS_LIVE:
                eventVideoState = EVENT_UNKNOWN;
                mPlaybackControl = buildPlaybackControl(1, 60, 60);
                playInitialStream(eventStartInfo);
                mCheckEventStatusHandler.post(checkEventStatus);
                break;
            case Event.STATUS_ARCHIVED: // ended, archive playback
                eventVideoState = EVENT_ARCHIVE;
                mEventCompleted = true;
                mPlayers[0].setVideoIsLiveFlag(false);
                mPlayers[1].setVideoIsLiveFlag(false);
                mPlaybackControl = buildPlaybackControl(0, 0, 60);
                playInitialStream(eventStartInfo);
                mCheckEventStatusHandler.post(checkEventStatus);
                break;

            case Event.STATUS_TESTING:
                eventVideoState = EVENT_UNKNOWN;
                showMessageBanner(mContext.getString(R.string.testingMessage));
                mPlaybackControl = buildPlaybackControl(1, 60, 60);
                playInitialStream(eventStartInfo);
                break;

            default:
                eventVideoState = EVENT_LIVE;
                mPlayers[0].setVideoIsLiveFlag(true);
                mPlayers[1].setVideoIsLiveFlag(true);
                mPlaybackControl = buildPlaybackControl(1, 60, 60);
                playInitialStream(eventStartInfo);
                break;
        }

        // Create the overlay widget (if any)
        createOverlayWidget();

        // Preroll delays
        prerollStartDelayHandler = new Handler();
        // Cancelled in onPlaySuccessful. If the stream is not playing within the delay, the
        // preroll clip covers the wait.
        prerollStartDelayHandler.postDelayed(prerollStartDelayEvent, PREROLL_START_DELAY);

        // Keeps the first two ticks from overwriting the seekbar while the first stream is still
        // opening.
        no_seekbar_update = NO_SEEKBAR_UPDATE_TIME_NEW_POSITION;

        // The handler is created in initWelvanexPlayer, so init must run before this.
        if (playbackTickEventHdlr != null) {
            // The tick runs on its own handler and reposts itself every second from here on.
            playbackTickEventHdlr.postDelayed(playbackTickEvent, 1000);
        } else {
            WelvanexLog.e(TAG, "(startVideoPlayer) playbackTickEventHdlr not initialized");
        }
        onPlay();
    }

    /**
     * Records whether playback was running so that onResume can restart it, and shows the control
     * as paused. Clearing isVisible makes ticks skip player work. The players themselves are not
     * paused here.
     */
    public void onPause() {

        isVisible = false;
        if (mPlaybackControl != null) {
            if (mMediaPlayerState == MEDIA_PLAYER_PLAYING) {
                mResumePlaying = true;
            } else {
                mResumePlaying = false;
            }
            mPlaybackControl.setPaused(true);
        }
    }

    /**
     * Relative seek in seconds, where negative values go back. With no seek running, it computes a
     * target from the active player and then seeks, reopens, or switches between live and RTA
     * streams as needed. It sets the seekbar at once and marks a seek as running. While one is
     * running, jumps are added to mAdjustPlayheadNewPositionSec so that onSeekCompleted can replay
     * them. Nothing happens in the unknown state or in highlight mode.
     */
    @Override
    public void adjustPlayhead(int adjustPos) {

        WelvanexLog.d(TAG, "(adjustPlayhead) called, adjustPos: " + adjustPos);

        if ((mPlayers[activePlayer] != null) &&
                (eventVideoState != EVENT_UNKNOWN)) {
            if ((highlightMode == false) && (mSetPlayheadCompleted == true)) {
                int newPositionMsec = 0;// in msec

                int mSeekSec = mSeekbarOffset;
                int newPosition = mSeekSec;

                // A closed player can only jump backwards, and only if it knows its video end.
                // Forward jumps on a closed player do nothing except the state and seekbar updates
                // below.
                if ((mPlayers[activePlayer].getPlayerState() == MediaPlayer.PlayerState.Closed)) {
                    if (adjustPos < 0) {
                        int end = mPlayers[activePlayer].getVideoEnd();
                        if (end != 0) {
                            newPosition = mEventDuration - Math.abs(adjustPos);
                            mSeekSec = newPosition;
                            videoRestarted();
                            if ((eventVideoState == EVENT_ARCHIVE) || (eventVideoState == EVENT_RTA_ARCHIVE)) {
                                // Reopens archive content at whole seconds before the end. For
                                // example, end 600000 with adjustPos -30 opens at (600 - 30) *
                                // 1000 = 570000.
                                newPositionMsec = ((end / 1000) - Math.abs(adjustPos)) * 1000;
                                mPlayers[activePlayer].setStartLiveStreamPosition(newPositionMsec, eventVideoState, videoURL);
                                mPlayers[activePlayer].Open(videoURL, media_encrypt_key, mMediaPlayerState);
                            } else if (eventVideoState == EVENT_RTA_LIVE) {
                                // RTA live switches to the RTA archive at an offset measured from
                                // its start. For example, a duration of 120 seconds and a jump of
                                // -30 give 90000.
                                newPositionMsec = (mEventDuration - (Math.abs(adjustPos))) * 1000;
                                playVideoLive2Rta(mStreamName, newPositionMsec);
                            } else {
                                newPositionMsec = Math.abs(adjustPos) * 1000;
                                mPlayers[activePlayer].setStartLiveStreamPosition(newPositionMsec, eventVideoState, videoURL);
                                mPlayers[activePlayer].Open(videoURL, media_encrypt_key, mMediaPlayerState);
                            }
                        }
                    }
                } else {
                    videoRestarted();
                    VegPlayerAdaptor.Position pos = mPlayers[activePlayer].getLiveStreamPosition();
                    int current = mPlayers[activePlayer].getRenderPosition();
                    // The base is the render position when no relative jump is queued, otherwise
                    // the position's current value. Both are truncated to whole seconds. For
                    // example, render 45300 with +10 gives 55000.
                    if (mAdjustPlayheadNewPositionSec == 0) {
                        newPositionMsec = (current / 1000 + adjustPos) * 1000;
                    } else if (pos != null) {
                        newPositionMsec = (pos.getCurrent() / 1000 + adjustPos) * 1000;
                    }
                    if (pos != null) {

                        int first, last;
                        first = pos.getFirst();
                        last = pos.getLast();
                        // Targets before the first available position clamp to it, and the seekbar
                        // goes to 0. RTA live instead opens the RTA archive at duration*1000 -
                        // (last - target). For example, 120 seconds, last 500000 and target 380000
                        // give 0, which is the recording start.
                        if (newPositionMsec < first) {
                            if (eventVideoState != EVENT_RTA_LIVE) {
                                mPlayers[activePlayer].setLiveStreamPosition(first);
                                newPosition = 0;
                            } else {
                                playVideoLive2Rta(mStreamName, mEventDuration * 1000 - (last - newPositionMsec));
                                newPosition += adjustPos;
                            }
                        } else if ((newPositionMsec > last) || ((eventVideoState == EVENT_ARCHIVE) && (newPositionMsec > (last - 3000)))) {
                            if (eventVideoState == EVENT_ARCHIVE) {
                                mPlayers[activePlayer].setLiveStreamPosition(last - 3000);
                                newPosition = mEventDuration - 3;
                            } else if ((eventVideoState == EVENT_LIVE) || (eventVideoState == EVENT_RTA_LIVE)) {
                                mPlayers[activePlayer].setLiveStreamPosition(Integer.MAX_VALUE);
                                newPosition = mEventDuration;
                            } else {
                                playVideoRta2Rta(mStreamName, true, adjustPos);
                                newPosition = mSeekSec + adjustPos;
                            }
                        } else {
                            mPlayers[activePlayer].setLiveStreamPosition(newPositionMsec);
                            newPosition = mSeekSec + adjustPos;
                        }
                    }
                }
                // After the jump, playback continues if it was playing or had completed.
                // videoRestarted has already moved a completed player back to playing.
                if ((mMediaPlayerState == MEDIA_PLAYER_PLAYING) || (mMediaPlayerState == MEDIA_PLAYER_COMPLETED)) {
                    // continue playing
                    mPlayers[activePlayer].Play();
                    mMediaPlayerState = MEDIA_PLAYER_PLAYING;
                }

                // The seekbar moves at once. no_seekbar_update stops the next two ticks from
                // pulling it back while the player catches up.
                mPlaybackControl.setPosition(newPosition);

                no_seekbar_update = NO_SEEKBAR_UPDATE_TIME_NEW_POSITION;
                mSeekbarOffset = newPosition;
                mSetPlayheadCompleted = false;
                mAdjustPlayheadNewPositionSec = 0;
                mWaitForSeekCompleteCount = WAITFORSEEKCOUNT;

            } else if (mSetPlayheadCompleted == false) {
                if (adjustPos < 0) {
                    mAdjustPlayheadNewPositionSec -= Math.abs(adjustPos);
                } else {
                    mAdjustPlayheadNewPositionSec += adjustPos;
                }
                mSetPlayheadNewPositionSec = -1;

            }
        }
    }

    /**
     * Called when the device rotates to adjust the player view display
     */
    public void adjustPlayerViewSize() {
        // Portrait gives the player a 16:9 box at full width. For example, a width of 1080 gives a
        // height of (1080 / 16) * 9 = 607 after truncation. Landscape uses the full screen size.
        // Overlay widgets are resized afterwards to match the new box.
        WelvanexLog.d(TAG, "(adjustPlayerViewSize) called");
        // adjust playerview layout with the current orientation
        ScreenUtils.ScreenSize screenSize = ScreenUtils.getScreenSize(mContext);
        int width = screenSize.width;
        int height = screenSize.height;

        RelativeLayout.LayoutParams lp = null;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait mode
            height = (int) ((width / 16f) * 9f);
            lp = new RelativeLayout.LayoutParams(width, height);

        } else {
            // Landscape mode
            lp = new RelativeLayout.LayoutParams(width, height);
        }

        if (lp != null) {
            // adjust player view
            RelativeLayout videoViewLayout = (RelativeLayout) findViewById(R.id.playerViewLayout);
            videoViewLayout.getLayoutParams();
            videoViewLayout.setLayoutParams(lp);
        }

        // adjust overlay widget layout
        restoreOverlayWidgets();

    }

    /**
     * Stops and destroys both players, blanks the overlay widgets, sets the state to idle, and
     * cancels every pending runnable. It then clears the listener lists and stops the clock. After
     * this call the object does not start playback again unless init and startVideoPlayer run
     * again.
     */
    @Override
    public void destroyVideoPlayer() {
        WelvanexLog.d(TAG, "(destroyVideoPlayer) called");
        stopVideoPlayer();
        for (Integer id = 0; id < NUMBER_OF_VEG_PLAYERS; id++) {
            if (mPlayers[id] != null) {
                mPlayers[id].onDestroy();
            }
        }
        deleteOverlayWidget();

        // Reset the player state
        mMediaPlayerState = MEDIA_PLAYER_IDLE;
        Message msg = mHandler.obtainMessage(PLAYER_STATE_UPDATE, mMediaPlayerState);
        msg.sendToTarget();
        if (playbackRetryHdlr != null) {
            playbackRetryHdlr.removeCallbacksAndMessages(null);
            playbackRetryHdlr = null;
        }

        if (playbackTickEventHdlr != null) {
            playbackTickEventHdlr.removeCallbacksAndMessages(null);
        }

        mCheckEventStatusHandler.removeCallbacksAndMessages(null);
        // A game-info answer still on its way may post the check again; it then asks nothing.
        gameInfoUrl = null;
        if (prerollStartDelayHandler != null) {
            prerollStartDelayHandler.removeCallbacks(prerollStartDelayEvent);
            prerollStartDelayHandler = null;
        }

        if (mPlayerStateUpdateListeners != null) {
            mPlayerStateUpdateListeners.clear();
        }

        if (mPlayerMetadataListeners != null) {
            mPlayerMetadataListeners.clear();
        }

        // Stop the timer
        mTimer.stop();

    }

    @Override
    public int getArchiveEventExitPosition() {
        // Archive only. It returns a position a few seconds before the current render point so
        // that the viewer can resume slightly earlier. For example, render 300000 with last 600000
        // gives 300000 - 2000 - 3000 = 295000. Render 599000 is past last - 2000, so it gives
        // 598000 - 3000 = 595000. Negative results become 0. Other modes return 0.
        WelvanexLog.d(TAG, "(getArchiveEventExitPosition) called");
        VegPlayerAdaptor.Position liveStreamPosition;
        int current = 0;
        if (eventVideoState == EVENT_ARCHIVE) {
            liveStreamPosition = mPlayers[activePlayer].getLiveStreamPosition();
            if (liveStreamPosition != null) {
                current = mPlayers[activePlayer].getRenderPosition();
                if (current > liveStreamPosition.getLast() - 2000) {
                    current = liveStreamPosition.getLast() - 2000;
                } else {
                    current = current - 2000;
                }
                current = current - 3000;
                if (current < 0) {
                    current = 0;
                }
            }
        }
        return current;
    }

    @Override
    public String getEventId() {
        return (mEvent == null) ? "unknown" : mEvent.getId();
    }

    @Override
    public int getPlayerState() {
        return mMediaPlayerState;
    }

    @Override
    public int getPosition() {
        // Returns the raw render position in milliseconds. Only archive mode rebases it to the
        // stream's first position, and a render position of 0 is returned as is.
        WelvanexLog.d(TAG, "(getPosition) called");
        int liveStreamPosition = mPlayers[activePlayer].getRenderPosition();

        if (liveStreamPosition != 0) {
            if (eventVideoState == EVENT_ARCHIVE) {
                VegPlayerAdaptor.Position pos = mPlayers[activePlayer].getLiveStreamPosition();
                if (pos != null) {
                    liveStreamPosition = liveStreamPosition - pos.getFirst();
                }
            }
        }

        return liveStreamPosition;
    }

    @Override
    public String getStreamName() {
        return mStreamName;
    }

    @Override
    public long getVideoEpochTime() {
        long videoEpochTime;

        videoEpochTime = mPlayers[activePlayer].getVideoEpochTime();

        return videoEpochTime;
    }

    @Override
    public int getVideoState() {
        return eventVideoState;
    }

    @Override
    public String getVideoUrl() {
        return videoURL;
    }

    /**
     * Gives the clip editor a URL, key, duration and offset for the chosen stream, where a null or
     * empty name means the current one. Archive answers at once from the player position. The RTA
     * modes answer later through getRTAInfoForClip, which supplies the RTA duration. The unknown
     * and live states answer at once with a null URL and zero values.
     */
    @Override
    public void getClipEditorInfo(String clipStreamName, ClipEditorInformationListener clipEditorInformationListener) {
        VegPlayerAdaptor player;
        VegPlayerAdaptor.Position videoPosition;

        String url = null;
        String key = media_encrypt_key;
        int duration = 0;
        int offset = 0;

        if (clipStreamName == null || clipStreamName.isEmpty()) {
            clipStreamName = mStreamName;
        }

        switch (eventVideoState) {
            case EVENT_ARCHIVE:
                // Falls back to the URL currently playing when no safe archive URL exists for the
                // clip stream.
                url = mVideoStreamManager.getSafeStreamUrl(clipStreamName, VideoStreamManager.STREAM_MODE_ARCHIVED);
                if (url == null) {
                    url = videoURL;
                }
                videoPosition = mPlayers[activePlayer].getLiveStreamPosition();
                if (videoPosition != null) {
                    duration = videoPosition.getDuration();
                    offset = videoPosition.getCurrent();
                }
                // A completed archive reports an offset equal to the duration, so the clip starts
                // at the end.
                if (mMediaPlayerState == MEDIA_PLAYER_COMPLETED) {
                    offset = duration;
                }
                if (clipEditorInformationListener != null) {
                    clipEditorInformationListener.onReceivedClipEditorInformation(url, key, duration, offset);
                }
                break;

            case EVENT_RTA_LIVE:
                url = mVideoStreamManager.getSafeStreamUrl(clipStreamName, VideoStreamManager.STREAM_MODE_RTA);
                if (url == null) {
                    url = mVideoStreamManager.getStreamUrl(mStreamName, VideoStreamManager.STREAM_MODE_RTA);
                }
                offset = 0;
                if (clipEditorInformationListener != null) {
                    player = mPlayers[activePlayer];
                    if (player != null) {
                        videoPosition = player.getLiveStreamPosition();
                        if (videoPosition != null) {
                            if (mMediaPlayerState == MEDIA_PLAYER_COMPLETED) {
                                offset = mEventDuration;
                            } else {
                                // Subtracting ADJUST_IN_MSEC and then adding 1000 cancels out. The
                                // offset is the render position minus the RTA start. For example,
                                // render 1500000 with start 1200000 gives 300000.
                                offset = player.getRenderPosition();
                                offset -= rtaStartPosition;
                                offset -= ADJUST_IN_MSEC;
                                offset += 1000;
                            }
                        }
                        // The listener gets the duration from the fresh RTA bounds fetched there.
                        // If that request fails or yields no positive duration, the listener is
                        // never called.
                        getRTAInfoForClip(clipEditorInformationListener, url, key, offset);
                    }
                }
                break;

            case EVENT_RTA_ARCHIVE:
                url = mVideoStreamManager.getSafeStreamUrl(clipStreamName, VideoStreamManager.STREAM_MODE_RTA);
                if (url == null) {
                    url = videoURL;
                }
                if (clipEditorInformationListener != null) {
                    player = mPlayers[activePlayer];
                    if (player != null) {
                        videoPosition = player.getLiveStreamPosition();
                        if (videoPosition != null) {
                            if (mMediaPlayerState == MEDIA_PLAYER_COMPLETED) {
                                offset = videoPosition.getDuration();
                            } else {
                                offset = videoPosition.getCurrent();
                            }
                        }
                        getRTAInfoForClip(clipEditorInformationListener, url, key, offset);
                    }
                }
                break;

            default:
                if (clipEditorInformationListener != null) {
                    // url is still null and duration and offset are 0 here.
                    clipEditorInformationListener.onReceivedClipEditorInformation(url, key, duration, offset);
                }
                break;
        }
    }

    @Override
    public void jsTogglePlaybackControls() {
        // from JS widget
        if (mPlaybackControl != null) {
            showPlaybackControls();
        }
    }

    /**
     * Handle the UI messages
     *
     * @param inMessage - input message of type android.os.Message
     */
    @Override
    public boolean handleMessage(Message inMessage) {
        // Returns false in every case, so Handler's own empty handleMessage also runs. Nothing
        // depends on that.
        WelvanexLog.d(TAG, "(handleMessage) called, msgId=" + inMessage.what);
        switch (inMessage.what) {
            case PLAYER_STATUS_UPDATE:
                Bundle msgBundle = inMessage.getData();
                if ((msgBundle != null) && (mPlaybackControl != null)) {
                    int locDuration = msgBundle.getInt("duration");
                    // Zero values are skipped, so the tick cannot reset the control to 0 length or
                    // move the playhead to 0.
                    if (locDuration != 0) {
                        mPlaybackControl.setLength(locDuration);
                    }

                    int locPlayhead = msgBundle.getInt("playhead");
                    if (locPlayhead != 0) {
                        // Set playhead position to new position
                        mPlaybackControl.setPosition(locPlayhead);
                    }
                }
                break;

            case PLAYER_STATE_UPDATE:
                // The state was boxed when the message was built. Every sender passes
                // mMediaPlayerState as obj.
                int newState = (Integer) inMessage.obj;
                if (mPlayerStateUpdateListeners != null) {
                    for (WelvanexPlayerStatusListener listener : mPlayerStateUpdateListeners) {
                        listener.onPlayerStateUpdate(newState);
                    }
                }
                break;

            case PLAYER_METADATA_UPDATE:
                String metaDataBase64 = (String) inMessage.obj;
                if (mPlayerMetadataListeners != null) {
                    for (WelvanexPlayerStatusListener listener : mPlayerMetadataListeners) {
                        listener.onRcvMetadata(metaDataBase64);
                    }
                }
                break;

            case PLAYER_HIDE_PLAYBACK_CONTROLS:
                // hide the controls for archive, in landscape or near the end of the event
                if (mPlaybackControl != null && (eventVideoState == EVENT_ARCHIVE ||
                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
                        mSeekbarOffset >= (mEventDuration - 5))) {
                    mPlaybackControl.setControlVisibility(false);
                    for (WelvanexPlayerStatusListener listener : mPlayerStateUpdateListeners) {
                        listener.onUiVisibilityChanged(View.INVISIBLE);
                    }
                }
                break;

            default:
                String errMsg = String.format("(handleMessage) invalid message id (msgId:0x%04x)",
                        inMessage.what);
                Log.d(TAG, errMsg);
                break;
        }

        return false;
    }

    @Override
    public void jsTouchEvent(MotionEvent motionEvent) {
        // from JS widget
        this.onTouch(this, motionEvent);
    }

    /**
     * A preroll that is playing is restarted at the same position in the new layout. The controls
     * are rebuilt for the new configuration. Their state passes through mToolbarState by saveState
     * and restoreState, and the position and duration come from the current seekbar values.
     * Controls that were visible are shown again, which restarts the hide timer.
     */
    public void onConfigurationChanged() {

        // handle preroll
        if (isInPreroll() && mNativeVideoView != null) {
            int pos = mNativeVideoView.getCurrentPosition();
            stopPreroll(false);
            startPreroll();
            mNativeVideoView.seekTo(pos);
        }
        // handle playback controls
        if (mPlaybackControl != null) {

            // save the visibility
            boolean visible = mPlaybackControl.isControlVisible();

            // recycle the old controls
            recyclePlaybackControls();

            // create new controls
            if (currentOpstatus == Event.STATUS_ARCHIVED) {
                // Only an event whose op status is ARCHIVED gets the archive-style control. An
                // event that has ended during this session keeps the live style.
                mPlaybackControl = buildPlaybackControl(0, mSeekbarOffset, mEventDuration);
            } else {
                mPlaybackControl = buildPlaybackControl(1, mSeekbarOffset, mEventDuration);
            }

            // restore the visibility
            if (visible) {
                showPlaybackControls();
            }
        }

    }

    @Override
    public void onLowMemory() {
        WelvanexLog.e(TAG, "(onLowMemory) called");
        for (Integer id = 0; id < NUMBER_OF_VEG_PLAYERS; id++) {
            if (mPlayers[id] != null) {
                mPlayers[id].onLowMemory();
            }
        }
    }

    /**
     * Called when the app resumes or if the player needs to resume
     */
    public void onResume() {
        // Check player state and panel visibility
        if (mResumePlaying) {
            // Resuming in RTA live jumps back to the live edge instead of continuing behind it.
            if (eventVideoState == EVENT_RTA_LIVE) {
                onJumpToLive();
            }
            // The state is set to playing first, so the checks below take the playing branch. They
            // reopen only if the underlying player is paused.
            mMediaPlayerState = MEDIA_PLAYER_PLAYING;
            mPlaybackControl.setPaused(false);
            mResumePlaying = false;
        }

        if (mMediaPlayerState == MEDIA_PLAYER_PAUSED) {
            // Reopens the current stream on the other player. playVideo starts it from the old
            // player's render position when one is available, otherwise at 0.
            playVideo(mStreamName, 0, false);

            // Only show default controls initially
            if (!isInPreroll() && mPlaybackControl != null) {
                mPlaybackControl.setControlVisibility(true);
            }

        } else if (mMediaPlayerState == MEDIA_PLAYER_PLAYING) {
            if (mPlayers[activePlayer].getPlayerState() == MediaPlayer.PlayerState.Paused) {
                playVideo(mStreamName, 0, false);

                // Only show default controls initially
                if (!isInPreroll() && mPlaybackControl != null) {
                    mPlaybackControl.setControlVisibility(true);
                }
            }
        }

        isVisible = true;

        // The flag is cleared first because startPreroll does nothing while isInPreroll is true.
        // This reattaches the clip after the app comes back.
        if (isInPreroll()) {
            mPrerollInProgress = false;
            startPreroll();
        }
    }

    @Override
    public void onSeekCompleted() {
        WelvanexLog.d(TAG, "(onSeekCompleted) called");
        String newPlayhead = TimeUtil.parseEpochToDateTime(getVideoEpochTime() * 1000L);
        mSetPlayheadCompleted = true;
        if (mSetPlayheadNewPositionSec != -1) {
            setPlayhead(mSetPlayheadNewPositionSec);
        } else if (mAdjustPlayheadNewPositionSec != 0) {
            adjustPlayhead(mAdjustPlayheadNewPositionSec);
        }
        if (mPlayerStateUpdateListeners != null) {
            for (WelvanexPlayerStatusListener listener : mPlayerStateUpdateListeners) {
                listener.onPlayheadChanged(newPlayhead);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                togglePlaybackControls();
                break;
        }
        return false;
    }

    @Override
    public void onVideoEOS(int playerId) {
        WelvanexLog.d(TAG, "(onVideoEOS) called");
        if (playerId == activePlayer) {
            VegPlayerAdaptor.Position liveStreamPosition;
            liveStreamPosition = mPlayers[activePlayer].getLiveStreamPosition();
            if (liveStreamPosition != null) {
                int duration = liveStreamPosition.getDuration();
                int current = liveStreamPosition.getCurrent();
                switch(eventVideoState) {
                    case EVENT_ARCHIVE:
                    case EVENT_RTA_ARCHIVE:
                        WelvanexLog.d(TAG, "(onVideoEOS) " + " duration(" + liveStreamPosition.getDuration() + ")" + " current(" + liveStreamPosition.getCurrent() + ")");
                        if ((duration - current) < 2000) {
                            videoEnded();
                        } else {
                            reportPlayerFailure();
                            switchNewStream(mStreamName);
                        }
                        break;

                    default:
                        if (mEventCompleted) {
                            if ((duration - current) < 2000) {
                                WelvanexLog.d(TAG, "(onVideoEOS) live, eos, end of event");
                            } else {
                                WelvanexLog.d(TAG, "(onVideoEOS) live, eos, not end of event");
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onVideoErrorDisc(int playerId) {
        VegPlayerAdaptor.Position liveStreamPosition;
        int current;
        if (playerId == activePlayer) {
            switch (eventVideoState) {
                case EVENT_ARCHIVE:
                case EVENT_RTA_ARCHIVE:
                    liveStreamPosition = mPlayers[activePlayer].getLiveStreamPosition();
                    if (liveStreamPosition != null) {
                        current = liveStreamPosition.getLast();
                        current = liveStreamPosition.getCurrent();
                        int duration = liveStreamPosition.getDuration();
                        if ((duration - current) < 2000) {
                            videoEnded();
                        } else {
                            reportPlayerFailure();
                            if ((current <= 0) && (mSeekbarOffset > 0)) {
                                mResumePosition = mSeekbarOffset * 1000;
                            } else {
                                mResumePosition = current;
                            }
                            switchNewStream(mStreamName);
                        }
                    } else {
                        reportPlayerFailure();
                        mResumePosition = (mSeekbarOffset * 1000);
                        switchNewStream(mStreamName);
                    }
                    break;
                case EVENT_RTA_LIVE:
                    if (mEventCompleted) {
                        videoEnded();
                    } else {
                        if ((mMediaPlayerState != MEDIA_PLAYER_STOPPED) &&
                                (mMediaPlayerState != MEDIA_PLAYER_COMPLETED)) {
                            mMediaPlayerState = MEDIA_PLAYER_STOPPED;
                            // check event state
                            mCheckEventStatusHandler.removeCallbacksAndMessages(null);
                            mCheckEventStatusHandler.post(checkEventStatus);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        WelvanexLog.d(TAG, "(onWindowFocusChanged) called (" + hasFocus + ")");
        // Set player visibility
        for (int id = 0; id < 2; id++) {
            if (mPlayers[id] != null) {
                mPlayers[id].onWindowFocusChanged(hasFocus);
            }
        }
    }

    @Override
    public void onPlayFailed(int playerId) {
        WelvanexLog.e(TAG, "(onPlayFailed) called");
        if ((playerId == activePlayer) && (mEvent.getStatus() == Event.STATUS_WARM_UP || eventVideoState == EVENT_UNKNOWN)) {
            if (playbackRetryHdlr != null) {
                playbackRetryHdlr.postDelayed(new Runnable() {
                    public void run() {
                        WelvanexLog.d(TAG, "(playFailed.retry) " + mStreamName);
                        // retry play
                        mPlayers[activePlayer].Open(videoURL, media_encrypt_key, mMediaPlayerState);
                    }
                }, 5000);
            }
        }
    }

    @Override
    public void onPlaySuccessful(int playerId) {
        WelvanexLog.d(TAG, "(onPlaySuccessful) called");
        if (mProgressBar != null) {
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                // Turn off the loading progress indicator
                mProgressBar.setVisibility(View.GONE);
            }
        }
        if (mPrerollInProgress) {
            stopPreroll(true);
        } else {
            showPlaybackControls();
        }

        if (prerollStartDelayHandler != null) {
            prerollStartDelayHandler.removeCallbacks(prerollStartDelayEvent);
            prerollStartDelayHandler = null;
        }

        if (eventVideoState == EVENT_UNKNOWN) {
            eventVideoState = EVENT_LIVE;
        }

        hideMessageBanner();

        reportPlayerOkay();

        // Set new position if it was set before playing video.
        if (mSetPlayheadNewPositionSec != -1) {
            setPlayhead(mSetPlayheadNewPositionSec);
        }

        if (mPlayerStateUpdateListeners != null)//playing stream is updated
        {
            // Compared with String.matches. Archive always reports a stream change, even when the
            // name has not changed.
            if (eventVideoState != EVENT_ARCHIVE && mPrevStreamName.matches(mStreamName)) {
                String newPlayhead = TimeUtil.parseEpochToDateTime(getVideoEpochTime() * 1000L);
                for (WelvanexPlayerStatusListener listener : mPlayerStateUpdateListeners) {
                    listener.onPlayheadChanged(newPlayhead);
                }
            } else {
                for (WelvanexPlayerStatusListener listener : mPlayerStateUpdateListeners) {
                    listener.onStreamChanged(mStreamName);
                }
            }
        }

    }

    @Override
    public void onRcvMetadata(String metaDataBase64) {
        // Dispatch handler to update subscribers of the message
        Message msg = mHandler.obtainMessage(PLAYER_METADATA_UPDATE, metaDataBase64);
        msg.sendToTarget();
    }

    @Override
    public void onRcvPIPMetadata(byte[] metadata) {
        // Goes straight to the clickable surface on the calling thread, unlike text metadata,
        // which goes through mHandler.
        mClickableSurfaceView.onReceiveData(metadata);
    }

    public void rmvOnMetadataUpdateListener(WelvanexPlayerStatusListener listener)
    {
        WelvanexLog.d(TAG, "(rmvOnMetadataUpdateListener) called");
        if (mPlayerMetadataListeners != null)
        {
            if (mPlayerMetadataListeners.size() > 0)
            {
                mPlayerMetadataListeners.remove(listener);
            }
        }
    }

    /**
     * Set the playhead to an absolute time
     * @param newPositionSecUTC time since 1970 in seconds
     */
    public void setPlayheadUTC(int newPositionSecUTC) {
        WelvanexLog.d(TAG, "(setPlayheadUTC) called (" + newPositionSecUTC + ")");
        //get event start time
        int eventStartUTC = (int) (TimeUtil.parseDateTimeToEpoch(mEvent.getVideoStartTime()) / 1000L);
        //calculate videoPosition
        int videoOffset = newPositionSecUTC - eventStartUTC;
        if (videoOffset >= 0) {
            setPlayhead(videoOffset);
        }
    }

    @Override
    public void setPlayhead(int newPositionSec) {
        WelvanexLog.d(TAG, "(setPlayhead) called (" + newPositionSec + ")");

        // no seeking during pregame
        if (currentOpstatus != Event.STATUS_PREGAME) {
            showPlaybackControls();
            VegPlayerAdaptor player = mPlayers[activePlayer];
            if (player != null && mMediaPlayerState != MEDIA_PLAYER_IDLE &&
                    mSetPlayheadCompleted &&
                    ((mPlayers[activePlayer].getPlayerState() == MediaPlayer.PlayerState.Started) || (mPlayers[activePlayer].getPlayerState() == MediaPlayer.PlayerState.Paused)
                            || (mPlayers[activePlayer].getPlayerState() == MediaPlayer.PlayerState.Stopped))) {
                Log.d(TAG, "(setPlayhead) player(" + activePlayer + ") state(" + mPlayers[activePlayer].getPlayerState() + ")");
                int first = 0;
                int newPositionMsec = 0;// in msec
                // RTA modes measure from the recording start. Other modes measure from the
                // player's first available position, or from 0 when it has none.
                if ((eventVideoState == EVENT_RTA_LIVE) || (eventVideoState == EVENT_RTA_ARCHIVE)) {
                    // start RTA position;
                    first = rtaStartPosition;
                } else {
                    VegPlayerAdaptor.Position pos = player.getLiveStreamPosition();
                    if (pos != null) {
                        first = pos.getFirst();
                    }
                }

                if (mMediaPlayerState == MEDIA_PLAYER_COMPLETED) {
                    videoRestarted();
                } else {
                    hideMessageBanner();
                }

                // For example, with first 200000, 90 seconds becomes 290000 ms.
                newPositionMsec = (newPositionSec * 1000) + first;

                if ((eventVideoState == EVENT_RTA_LIVE) || (eventVideoState == EVENT_RTA_ARCHIVE)) {
                    // RTA seeks go through playVideoRta. It fetches fresh bounds and chooses live
                    // or RTA archive depending on how close the target is to the recording end.
                    playVideoRta(mStreamName, true, newPositionMsec);
                } else {
                    setNewPlayhead(newPositionMsec);
                }
                mPlaybackControl.setPosition(newPositionSec);

                no_seekbar_update = NO_SEEKBAR_UPDATE_TIME_NEW_POSITION;
                mSeekbarOffset = newPositionSec;
                mSetPlayheadNewPositionSec = -1;
                mSetPlayheadCompleted = false;
                mWaitForSeekCompleteCount = WAITFORSEEKCOUNT;
            } else {
                // Applied by onPlaySuccessful or onSeekCompleted.
                mSetPlayheadNewPositionSec = newPositionSec;
                mAdjustPlayheadNewPositionSec = 0;
            }
        }
    }

    /**
     * Add on the metadata update listener
     *
     * @param listener - WelvanexPlayerStatusListener
     */
    public void setOnMetadataUpdateListener(WelvanexPlayerStatusListener listener) {
        WelvanexLog.d(TAG, "(setOnMetadataUpdateListener) called");
        if (mPlayerMetadataListeners != null) {
            mPlayerMetadataListeners.add(listener);
        }
    }

    /**
     * Add on the state update listener
     *
     * @param listener - WelvanexPlayerStatusListener
     */
    @Override
    public void setOnStateUpdateListener(WelvanexPlayerStatusListener listener) {
        WelvanexLog.d(TAG, "(setOnStateUpdateListener) called");
        if (mPlayerStateUpdateListeners != null) {
            mPlayerStateUpdateListeners.add(listener);
        }

    }

    public void setOnOrientationRequestListener(WelvanexPlayerOrientationListener listener) {
        mOrientationRequestListener = listener;
    }

    public void setOnActionRequestListener(WelvanexPlayerActionListener listener) {
        mActionRequestListener = listener;
    }

    @Override
    public void setStream(String streamName) {
        WelvanexLog.d(TAG, "(setStream) called, streamName(" + streamName + ")");

        if (streamName != null) {
            if (!mStreamName.matches(streamName) && mMediaPlayerState != MEDIA_PLAYER_COMPLETED) {
                switchNewStream(streamName);
                if (streamName.startsWith(MIX_STREAM_PREFIX)) {//change pip button state
                    changePipVisibilityState(true);
                } else {
                    changePipVisibilityState(false);
                }
            }
        }
    }

    @Override
    public void stopVideoPlayer() {
        WelvanexLog.d(TAG, "(stopVideoPlayer) called");

        for (Integer id = 0; id < NUMBER_OF_VEG_PLAYERS; id++) {
            if (mPlayers[id] != null) {
                mPlayers[id].onPause();
                mPlayers[id].setVisibility(INVISIBLE);
                mPlayers[id].onStop();
            }
        }

        /*
        * Abandon audio focus when playback stops
        * */
        if (am != null) {
            am.abandonAudioFocus(afChangeListener);
        }
        haveAudioFocus(false);

        if (playbackRetryHdlr != null) {
            playbackRetryHdlr.removeCallbacksAndMessages(null);
            playbackRetryHdlr = null;
        }

        if (playbackTickEventHdlr != null) {
            playbackTickEventHdlr.removeCallbacksAndMessages(null);
        }

        if (mMediaPlayerState != MEDIA_PLAYER_COMPLETED && mMediaPlayerState != MEDIA_PLAYER_IDLE) {
            ReportBus.dispatch(new ReportBuilders.StatusReportBuilder()
                    .setSeverity(Reports.STATUS_SEVERITY_INFO)
                    .setSource("player")
                    .setEventId(getEventId())
                    .setMessage("Player has Stopped.")
                    .setCode(Reports.STATUS_CODE_PLAYER_STOP)
                    .build(getContext()));
        }

        // player is stopped so reset the player state
        mMediaPlayerState = MEDIA_PLAYER_IDLE;
        Message msg = mHandler.obtainMessage(PLAYER_STATE_UPDATE, mMediaPlayerState);
        msg.sendToTarget();
    }

    @Override
    public void tick(long dtMs) {
    }

    @Override
    public void onChangePlaybackControlVisibility(boolean visibleState) {
        WelvanexLog.d(TAG, "(onChangePlaybackControlVisibility) called");
    }

    @Override
    public void onChangePipsVisibility(boolean visibleState) {
        WelvanexLog.d(TAG, "(onChangePipsVisibility) called");
        changeClickableViewState(visibleState);
        if (visibleState) {//change to pip video
            // play the pip stream in main player
            if (!mStreamName.startsWith(MIX_STREAM_PREFIX)) {
                String newStreamName = MIX_STREAM_PREFIX + mStreamName;
                setStream(newStreamName);
            }
        } else if (mStreamName.startsWith(MIX_STREAM_PREFIX)) {
            String newStreamName = mStreamName.replaceFirst(MIX_STREAM_PREFIX, "");
            setStream(newStreamName);
        }
        showPlaybackControls();
    }

    @Override
    public void onClickableClick(View view, int id) {
        WelvanexLog.d(TAG, "(onClickableClick) called, id(" + id + ")");
        if (id >= 0x7fffffff - 1) {//Video tab pressed
            processVtab();
        } else if (mEnablePlaybackControl == true) {//change stream when playback control is enabled
            setStream(mVideoStreamManager.getStreamSource(id));
        }
    }

    @Override
    public void onJumpToLive() {
        WelvanexLog.d(TAG, "(onJumpToLive) called");
        VegPlayerAdaptor player = mPlayers[activePlayer];
        if (player != null && (eventVideoState != EVENT_ARCHIVE)) {
            if (eventVideoState == EVENT_RTA_ARCHIVE) {
                if (mMediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    mMediaPlayerState = MEDIA_PLAYER_PLAYING;
                    if (mPlaybackControl != null) {
                        mPlaybackControl.setPaused(false);
                    }
                }
                playVideoRta2Live(mStreamName, Integer.MAX_VALUE, false);
            } else {
                player.setLiveStreamPosition(Integer.MAX_VALUE);
                if (mMediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    // continue playing
                    play();
                    if (mPlaybackControl != null) {
                        mPlaybackControl.setPaused(false);
                    }
                }
            }
        }
        showPlaybackControls();
    }

    @Override
    public void onJumpForward(int seconds) {

        adjustPlayhead(seconds);
        showPlaybackControls();
    }

    @Override
    public void onJumpBack(int seconds) {

        // The back jump is passed as a negative value so that adjustPlayhead's sign rules apply.
        adjustPlayhead(0 - seconds);
        showPlaybackControls();
    }

    @Override
    public void onSeeking(int position) {
        showPlaybackControls();
    }

    @Override
    public void onSeekTo(int position) {
        setPlayhead(position);
    }

    @Override
    public void onTogglePaused(boolean paused) {
        if (paused) {
            pause();
        } else {
            play();
        }
        showPlaybackControls();
    }

    @Override
    public void rotateScreen() {
        if (mOrientationRequestListener != null) {
            mOrientationRequestListener.onOrientationChangeRequested();
        }
    }

    @Override
    public void updateCurrentWidgetId(int currentWidgetId) {
        this.mCurrentWidgetId = currentWidgetId;
    }

    @Override
    public void goToOpenUrl(String url) {
        if (mActionRequestListener != null) {
            mActionRequestListener.startBroswer(url);
        }
    }

    private class FailoverInfoCallback implements Callback<VideoCDNApi.FailoverInfo> {

        @Override
        public void onResponse(Call<VideoCDNApi.FailoverInfo> call, Response<VideoCDNApi.FailoverInfo> response) {
            if (response.isSuccessful() && response.body() != null &&
                    response.body().failoverEventId != null) {
                String newEventId = response.body().failoverEventId;
                if (mActionRequestListener != null) {
                    mActionRequestListener.onFailover(newEventId);
                    mFailoverTime = 0;
                }

            } else {
                WelvanexLog.d(TAG, "(FailoverInfoCallback.onResponse) Error while requesting FailoverInfo: " +
                        response.message());
                if (mMediaPlayerState == MEDIA_PLAYER_IDLE) {//start video anyway
                    playInitialStream(mEventStartInfo);
                }
            }
        }

        @Override
        public void onFailure(Call<VideoCDNApi.FailoverInfo> call, Throwable t) {
            WelvanexLog.e(TAG, "(FailoverInfoCallback.onFailure) Error while requesting FailoverInfo: " + t);
        }
    }

    private class GameInfoCallback implements Callback<VideoCDNApi.GameInfo> {

        @Override
        public void onResponse(Call<VideoCDNApi.GameInfo> call, Response<VideoCDNApi.GameInfo> response) {
            if (response.isSuccessful() && response.body() != null &&
                    response.body().opstatus != null) {
                // Remove quotes
                String newOpstatusString = response.body().opstatus.replaceAll("^\"|\"$", "");
                mEvent.updateStatus(newOpstatusString);
                newOpstatus = mEvent.getStatus();
                if (currentOpstatus == Event.STATUS_PREGAME &&
                        newOpstatus != Event.STATUS_PREGAME) {
                    // pregame is over
                    mVTabIndex = mVideoTabList.size();
                    processVtab();
                } else if (currentOpstatus == Event.STATUS_PREGAME) {
                    // still pregame, check again later
                    mCheckEventStatusHandler.postDelayed(checkEventStatus, 10000);
                } else if (newOpstatus == Event.STATUS_LIVE) {
                    if (mMediaPlayerState == MEDIA_PLAYER_STOPPED) {
                        reportPlayerFailure();
                        mMediaPlayerState = MEDIA_PLAYER_PLAYING;
                        switchNewStream(mStreamName);
                    }
                } else if (newOpstatus == Event.STATUS_ARCHIVING ||
                        newOpstatus == Event.STATUS_ARCHIVED ||
                        newOpstatus == Event.STATUS_COMPLETED) {
                    // Once the event has ended, the RTA duration stops growing on ticks and stream
                    // errors count as the end. A player already stopped by a disconnect is marked
                    // completed at once.
                    mEventCompleted = true;
                    if (mPlaybackControl != null) {
                        mPlaybackControl.setEnded(true);
                    }
                    if (mMediaPlayerState == MEDIA_PLAYER_STOPPED) {//changed
                        videoEnded();
                    }
                }

                // Updated only when a status was read, so a failed request leaves the old status
                // for the pregame retry checks.
                currentOpstatus = newOpstatus;
            } else {
                WelvanexLog.e(TAG, "(GameInfoCallback.onResponse) Error while requesting GameInfo: " +
                        response.message());
                switch (response.code()) {
                    case 403://out region
                        WelvanexLog.d(TAG, "(GameInfoCallback.onResponse) out of region " + gameInfoUrl);
                        mMediaPlayerState = MEDIA_PLAYER_OUTREGION;
                        Message msg = mHandler.obtainMessage(PLAYER_STATE_UPDATE, mMediaPlayerState);
                        msg.sendToTarget();
                        hideMessageBanner();
                        break;
                    default:
                        WelvanexLog.d(TAG, "(GameInfoCallback.onResponse) can't retrieve " + gameInfoUrl);
                        if (currentOpstatus == Event.STATUS_PREGAME) {
                            mCheckEventStatusHandler.postDelayed(checkEventStatus, 10000);
                        }
                        break;
                }
            }
        }

        @Override
        public void onFailure(Call<VideoCDNApi.GameInfo> call, Throwable t) {
            WelvanexLog.e(TAG, "(GameInfoCallback.onFailure) Error while requesting GameInfo: " + t);
            if (currentOpstatus == Event.STATUS_PREGAME) {
                mCheckEventStatusHandler.postDelayed(checkEventStatus, 10000);
            }
        }
    }


    //start choose VEG player
    private ToolbarUi buildPlaybackControl(int config, int start, int length) {
        // Creates a playback control view of the given config, sized to fill its container. It
        // starts hidden and is wired to this class as its touch and UI listener. Its saved state
        // is restored from mToolbarState, so positions and flags survive rebuilds. The view is
        // attached only if init received a container, and it honors the current enable flag.
        WelvanexLog.d(TAG, "(buildPlaybackControl) called");

        ToolbarUi instance = (ToolbarUi) new PlaybackControlView(mContext, config);
        ((View) instance).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        ((View) instance).setId(R.id.playbackControl_toolbar);
        ((View) instance).setOnTouchListener(this);
        ((View) instance).setFocusable(true);
        ((View) instance).setVisibility(View.GONE);
        instance.setUiListener(this);
        instance.restoreState(mToolbarState);
        if (mPlaybackControlContainer != null) {
            instance.attach(mContext, mPlaybackControlContainer);
        }
        instance.enableControls(mEnablePlaybackControl);
        return instance;
    }

    private void showPlaybackControls()
    {
        // Removing the pending hide first restarts the 6-second timer on every interaction.
        mHandler.removeMessages(PLAYER_HIDE_PLAYBACK_CONTROLS);

        if (!isInPreroll() && mPlaybackControl != null) {
            mPlaybackControl.setControlVisibility(true);
        }
        // Add a message to the handler to hide the playback controls after the specified timeout
        mHandler.sendEmptyMessageDelayed(PLAYER_HIDE_PLAYBACK_CONTROLS, HIDE_PLAYBACK_CONTROLS_TIMEOUT);

        // Listeners hear VISIBLE even during the preroll, when the control itself stays hidden.
        for (WelvanexPlayerStatusListener listener : mPlayerStateUpdateListeners) {
            listener.onUiVisibilityChanged(View.VISIBLE);
        }
    }

    private void hidePlaybackControls()
    {
        // Cancels any pending timed hide, so a later show starts a fresh timeout.
        mHandler.removeMessages(PLAYER_HIDE_PLAYBACK_CONTROLS);
        if (mPlaybackControl != null) {
            mPlaybackControl.setControlVisibility(false);
        }
        for (WelvanexPlayerStatusListener listener : mPlayerStateUpdateListeners) {
            listener.onUiVisibilityChanged(View.INVISIBLE);
        }
    }

    /**
     * Grab the saved state from the current playback control, then clean up the current controls
     */
    private void recyclePlaybackControls() {
        // Must run before a new control is built, so that restoreState in buildPlaybackControl
        // gets this control's state.
        WelvanexLog.d(TAG, "(recyclePlaybackControls) called");
        if (mPlaybackControl != null) {
            mPlaybackControl.saveState(mToolbarState);
            mPlaybackControl.detach();
            mPlaybackControl = null;
        }
    }

    /**
     * Calculate the start position for the new player
     * @param offsetFromStart render position in msec
     * @param length last available position in msec
     * @param tsURL stream url
     * @return start position in msec
     */
    private long calculateStartLiveStreamPosition(long offsetFromStart, long length, String tsURL)
    {
        WelvanexLog.d(TAG, "(calculateStartLiveStreamPosition) called");
        long playheadPosition;

        switch (eventVideoState) {
            case EVENT_ARCHIVE:
                if (offsetFromStart == PLAYLIVE)//begining
                {
                    playheadPosition = 0;
                } else {
                    // One second back to make sure render position is at least an offset from VOD total length.
                    playheadPosition = offsetFromStart - ADJUST_IN_MSEC;
                }
                if (playheadPosition < 0) {//the same as above
                    playheadPosition = 0;
                }
                break;

            case EVENT_RTA_LIVE:
            case EVENT_RTA_ARCHIVE:
                //if the video is normal VOD, set live position as playhead range
                if (tsURL.toLowerCase().contains("vod.m3u8")) {
                    if (offsetFromStart == PLAYLIVE)//begining
                    {
                        playheadPosition = 0;
                    } else {
                        playheadPosition = offsetFromStart - ADJUST_IN_MSEC;
                    }
                    if (playheadPosition < 0) {//the same as above
                        playheadPosition = 0;
                    }
                } else {
                    // Offset from end of event
                    playheadPosition = length - offsetFromStart + ADJUST_IN_MSEC;
                    if (playheadPosition < ADJUST_IN_MSEC) {
                        playheadPosition = ADJUST_IN_MSEC;
                    }
                }
                break;

            default:
                playheadPosition = length - offsetFromStart + ADJUST_IN_MSEC;
                if (playheadPosition < ADJUST_IN_MSEC) {
                    playheadPosition = ADJUST_IN_MSEC;
                }
                break;
        }
        return playheadPosition;
    }

    private void changeClickableViewState(boolean visibleState) {
        WelvanexLog.d(TAG, "(changeClickableViewState) called");
        // Clears earlier PIP regions before showing the new ones. Showing them also sets the tab
        // button to the tab after the current one, wrapping around. For example, with 3 tabs and
        // index 2, the next tab is 0.
        mClickableSurfaceView.reset();
        if (visibleState) {//enable pip buttons
            int index = mVTabIndex + 1;
            if (index == mVideoTabList.size()) {//back to first video tab
                index = 0;
            }
            mClickableSurfaceView.setVisibility(View.VISIBLE);
            showVtab(index);//change tab button
        } else {
            mClickableSurfaceView.setVisibility(View.INVISIBLE);
        }
    }

    private void changePipVisibilityState(boolean pipVisibility) {
        WelvanexLog.d(TAG, "(changePipVisibilityState) called");
        changeClickableViewState(pipVisibility);//change clickableSurfaceView

        if (mPlaybackControl != null) {//change BD button state
            mPlaybackControl.setPipsVisibility(pipVisibility);
        }
    }

    private void checkRtaState() {
        // Refreshes the RTA bounds while the event is running and not archived. It needs begin and
        // end strings of at least 7 characters and derives the duration in seconds. For example,
        // begin 1000000 and end 1180000 with no adjustment give 180. If this is the first response
        // or the end has not moved, the event status is checked at once. Unknown or live playback
        // becomes RTA live.
        if (eventVideoState != EVENT_ARCHIVE && !mEventCompleted) {
            VideoCDNApi serviceApi = ApiClient.getClient(mRtaArchiveInfoUrlPrefix).create(VideoCDNApi.class);
            Call<VideoCDNApi.RtaInfo> call = serviceApi.getRtaInfo(mEvent.getMediaId(), mStreamName);
            call.enqueue(new Callback<VideoCDNApi.RtaInfo>() {

                @Override
                public void onResponse(Call<VideoCDNApi.RtaInfo> call, Response<VideoCDNApi.RtaInfo> response) {
                    if (response.isSuccessful() && response.body() != null &&
                            response.body().begin != null && response.body().end != null) {
                        String beginString = response.body().begin;
                        String endString = response.body().end;
                        if (beginString.length() >= 7 && endString.length() >= 7) {
                            String beginMsecString = response.body().getBegin();
                            String endMsecString = response.body().getEnd();

                            rtaStartPosition = Integer.parseInt(beginMsecString) + mPlayers[activePlayer].getVideoAdjustMsec();

                            int latestEndPosition = Integer.parseInt(endMsecString) + mPlayers[activePlayer].getVideoAdjustMsec();
                            // An unchanged end means the recording has stopped growing. An
                            // immediate game-info request can then find out whether the event has
                            // ended.
                            if ((mLatestRtaEndPosition == 0) || (mLatestRtaEndPosition == latestEndPosition)) {
                                // restart mCheckEventStatusHandler
                                mCheckEventStatusHandler.removeCallbacksAndMessages(null);
                                mCheckEventStatusHandler.post(checkEventStatus);
                            }
                            mLatestRtaEndPosition = latestEndPosition;

                            mEventDuration = (mLatestRtaEndPosition
                                    - (Integer.parseInt(beginMsecString) + mPlayers[activePlayer].getVideoAdjustMsec())) / 1000;

                            WelvanexLog.d(TAG, "(checkRtaState.callback)"
                                    + " (mediaPlayer) "
                                    + "begin(" + beginMsecString + ") "
                                    + "end(" + endMsecString + ") "
                                    + "duration(" + mEventDuration + ")");

                            if ((eventVideoState == EVENT_UNKNOWN) ||
                                    (eventVideoState == EVENT_LIVE)) {
                                eventVideoState = EVENT_RTA_LIVE;
                                mPlayers[activePlayer].setVideoIsLiveFlag(true);
                            }
                        }//if check time string length
                    }//if check null pointer
                }//onResponse

                @Override
                public void onFailure(Call<VideoCDNApi.RtaInfo> call, Throwable t) {
                    WelvanexLog.e(TAG, "(playVideoRta.onFailure)" + " Error while requesting" + " RTAArchiveInfo: " + t);
                }
            });
        }
    }

    /**
     * Supports
     * 1) StartVideStream preference
     * 2) VideoTab default (backup)
     */
    private void playInitialStream(EventStartInfo eventStartInfo) {
        // Applies the start options first: a paused start makes playIInitialStream-style startup
        // begin in the paused state, and the control enable flag is set from the options.
        // enableControls is called on mPlaybackControl, so a control must already be built. The
        // stream is the requested start stream, or else the first video tab. With neither, nothing
        // plays.
        WelvanexLog.d(TAG, "(getInitialStream) called");
        // default is no preference
        if (eventStartInfo != null) {
            if (eventStartInfo.getIsPause()) {
                mMediaPlayerState = MEDIA_PLAYER_PAUSED;
                if (mPlaybackControl != null) {
                    mPlaybackControl.setPaused(true);
                }
            }
            if (eventStartInfo.getHasPlaybackControl()) {
                mEnablePlaybackControl = true;
                mPlaybackControl.enableControls(true);
            } else {
                mEnablePlaybackControl = false;
                mPlaybackControl.enableControls(false);
            }
        }
        // Check Selected default stream
        if (eventStartInfo != null && eventStartInfo.getStartVideoStream() != null) {
            setStream(eventStartInfo.getStartVideoStream());
        } else if (mVideoTabList != null && mVideoTabList.size() != 0) {
            setStream(mVideoTabList.get(0).src);
        }
    }

    private void getVssLocInfo() {
        // Fetches the location text from the VSS location URL. A failure resets the location to
        // "unknown". In parallel, GetHostIp resolves the media server host off the main thread.
        // startNewVideo calls this on every fresh open because the server may have changed.
        WelvanexLog.d(TAG, "(getVssLocInfo) called");
        String vssLocFile = mVideoStreamManager.getVSSLocInfoUrl();
        VideoCDNApi serviceApi = ApiClient.getStringClient(mVideoStreamManager.getVSSLocInfoUrlPrefix()).create(VideoCDNApi.class);
        Call<String> call = serviceApi.getVSSLocInfo();
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful() && response.body() != null) {
                    vssLocString = response.body();
                    WelvanexLog.d(TAG, "(getVssLocInfo.get loc.txt) URL:" + vssLocFile + ", response:" + vssLocString);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                vssLocString = "unknown";
                WelvanexLog.e(TAG, t.getMessage());
            }

        });
        GetHostIp getHostIp = new GetHostIp();
        getHostIp.execute(mVideoStreamManager.getMediaServer());
    }

    private void getRTAInfoForClip(ClipEditorInformationListener clipEditorInformationListener, String url, String key, int offset) {
        // determine if the event is using RTA
        mRtaArchiveInfoUrlPrefix = mVideoStreamManager.getRTAInfoURLPrefix(mStreamName);
        VideoCDNApi serviceApi = ApiClient.getClient(mRtaArchiveInfoUrlPrefix).create(VideoCDNApi.class);
        Call<VideoCDNApi.RtaInfo> call = serviceApi.getRtaInfo(mEvent.getMediaId(), mStreamName);
        call.enqueue(new Callback<VideoCDNApi.RtaInfo>() {

            @Override
            public void onResponse(Call<VideoCDNApi.RtaInfo> call, Response<VideoCDNApi.RtaInfo> response) {
                if (response.isSuccessful() && response.body() != null &&
                        response.body().begin != null && response.body().end != null) {

                    String beginMsecString = response.body().getBegin();
                    String endMsecString = response.body().getEnd();

                    VegPlayerAdaptor player = mPlayers[activePlayer];
                    if (player != null && player.currentVideoTimeStamp != 0) {
                        rtaStartPosition = Integer.parseInt(beginMsecString) + mPlayers[activePlayer].getVideoAdjustMsec();
                        rtaEndPosition = Integer.parseInt(endMsecString) + mPlayers[activePlayer].getVideoAdjustMsec();
                        // Duration of the RTA
                        rtaDuration = rtaEndPosition - rtaStartPosition;
                        if (rtaDuration > 0) {

                            WelvanexLog.d(TAG, "(playVideoLive2Rta.callback)" +
                                    " rtaDuration(" + rtaDuration + ")" +
                                    " streamName(" + mStreamName + ")");

                            if (clipEditorInformationListener != null) {
                                clipEditorInformationListener.onReceivedClipEditorInformation(url, key, rtaDuration, offset);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<VideoCDNApi.RtaInfo> call, Throwable t) {
                WelvanexLog.e(TAG, "(playVideoLive2Rta.onFailure)" +
                        " Error while requesting" +
                        " RTAArchiveInfo: " + t);
            }
        });
    }

    private void haveAudioFocus(boolean aff) {
        gotAudioFocus = aff;
    }

    public void appPause() {
        // mPlaybackControl must already exist. The control is set to paused even if pause found
        // nothing playing.
        WelvanexLog.d(TAG, "(appPause) called");
        pause();
        mPlaybackControl.setPaused(true);
    }

    public void appPlay() {
        WelvanexLog.d(TAG, "(appPlay) called");
        play();
        mPlaybackControl.setPaused(false);
    }

    public void pause() {
        // Only a playing player is paused. The pause is reported and listeners are told about the
        // new state.
        WelvanexLog.d(TAG, "(pause) called");
        if (mMediaPlayerState == MEDIA_PLAYER_PLAYING) {
            mPlayers[activePlayer].Pause();
            mMediaPlayerState = MEDIA_PLAYER_PAUSED;

            ReportBus.dispatch(new ReportBuilders.StatusReportBuilder()
                    .setSeverity(Reports.STATUS_SEVERITY_INFO)
                    .setSource("player")
                    .setEventId(getEventId())
                    .setMessage("Player has been paused.")
                    .setCode(Reports.STATUS_CODE_PLAYER_PAUSE)
                    .build(getContext()));

            // player has been paused so set the player state
            Message msg = mHandler.obtainMessage(PLAYER_STATE_UPDATE, mMediaPlayerState);
            msg.sendToTarget();
        }
    }

    public void play() {
        // Ignored after completion. Otherwise it sends a play report each time, takes audio focus
        // if needed, and resumes a paused player. In RTA live, if the pause left playback more
        // than 60 seconds behind, it reopens from the RTA archive. For example, start 1000000,
        // duration 300 and render 1200000 give 1300000 - 1200000 + 1000 = 101000, which is more
        // than 60000, so it opens the archive at 1200000 - 1000000 - 1000 = 199000.
        WelvanexLog.d(TAG, "(play) called");
        if (mMediaPlayerState != MEDIA_PLAYER_COMPLETED) {
            onPlay();
            /*
            * Audio focus, allow control when other audio source are present
            * */
            if (!gotAudioFocus) {
                int result = am.requestAudioFocus(afChangeListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);


                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    gotAudioFocus = true;
                }
            }
            if (mMediaPlayerState == MEDIA_PLAYER_PAUSED) {
                if (eventVideoState == EVENT_RTA_LIVE) {
                    int current = mPlayers[activePlayer].getRenderPosition();
                    if ((rtaStartPosition + (mEventDuration * 1000) - current + ADJUST_IN_MSEC) > 60000) {
                        current = current - rtaStartPosition;
                        current = current - ADJUST_IN_MSEC;
                        playVideoLive2Rta(mStreamName, current);
                    } else {
                        mPlayers[activePlayer].Play();
                    }
                } else {
                    mPlayers[activePlayer].Play();
                }
                mMediaPlayerState = MEDIA_PLAYER_PLAYING;
                Message msg = mHandler.obtainMessage(PLAYER_STATE_UPDATE, mMediaPlayerState);
                msg.sendToTarget();
            }
        }
    }

    private void playVideo(String streamName, int startPosition, boolean forceStartPosition) {
        // Uses the current mode and closes the old player after the switch.
        playVideo(streamName, eventVideoState, startPosition, forceStartPosition, false);
    }

    /**
     * Open the stream on the inactive player and switch to it
     */
    private void playVideo(String streamName, int eventVideoState, int startPosition, boolean forceStartPosition,
                           boolean noPauseSwitching) {
        // The eventVideoState parameter hides the field. The stream mode and the start-position
        // calls use the parameter. calculateStartLiveStreamPosition reads the field, so for a mode
        // change the callers set the field only after this returns.
        WelvanexLog.d(TAG, "(playVideo) called");
        // Both a stream name and an idle player are needed. Without a network connection, a toast
        // is shown and nothing else changes.
        if (streamName != null && mPlayers[activePlayer ^ 1] != null) {
            if (NetworkConnection.isConnected(mContext)) {
                if (!gotAudioFocus) {
                    int result = am.requestAudioFocus(afChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        gotAudioFocus = true;
                    }
                }

                VegPlayerAdaptor currentPlayer = mPlayers[activePlayer];
                VegPlayerAdaptor newPlayer = mPlayers[activePlayer ^ 1];
                // Both names are updated before the URL lookup, so they change even when the
                // lookup fails and the toast below is shown.
                mPrevStreamName = mStreamName;
                mStreamName = streamName;

                int streamMode;
                // Unknown and both live modes play the live stream. RTA archive plays the RTA
                // recording. Archive and any other value play the archived stream, and the new
                // player's live flag follows the mode.
                switch (eventVideoState) {
                    case EVENT_UNKNOWN:
                    case EVENT_LIVE:
                    case EVENT_RTA_LIVE:
                        streamMode = VideoStreamManager.STREAM_MODE_LIVE;
                        newPlayer.setVideoIsLiveFlag(true);
                        break;
                    case EVENT_RTA_ARCHIVE:
                        streamMode = VideoStreamManager.STREAM_MODE_RTA;
                        newPlayer.setVideoIsLiveFlag(false);
                        break;
                    default:
                        streamMode = VideoStreamManager.STREAM_MODE_ARCHIVED;
                        newPlayer.setVideoIsLiveFlag(false);
                        break;
                }

                String url = mVideoStreamManager.getStreamUrl(streamName, streamMode);
                if (url == null) {
                    Toast.makeText(mContext, R.string.streamNotFoundError, Toast.LENGTH_LONG).show();
                } else {
                    videoURL = url;
                    String prependTsPath = "";
                    WelvanexLog.d(TAG, "(playVideo) videoURL(" + videoURL + ")");
                    WelvanexLog.d(TAG, "(playVideo) set SSL key");

                    int renderPosition = currentPlayer.getRenderPosition();
                    WelvanexLog.d(TAG, "(playVideo) RenderPosition (" + renderPosition + ")");
                    VegPlayerAdaptor.Position pos = currentPlayer.getLiveStreamPosition();
                    if (pos != null) {
                        WelvanexLog.d(TAG, "(playVideo) liveStreamPosition.getCurrent (" + pos.getCurrent()
                                + "), liveStreamPosition.getLast(" + pos.getLast() + "), liveStreamPosition.getFirst("
                                + pos.getFirst() + ")");
                    }

                    // Continuity between players. The new player picks up where the old one is
                    // rendering, using calculateStartLiveStreamPosition. If the old player has
                    // rendered nothing yet, its start position is copied. A forced start, or a
                    // missing position, uses startPosition as given.
                    if (!forceStartPosition && pos != null) {
                        WelvanexLog.d(TAG, "(playVideo) playing, liveStreamPosition.getCurrent (" + pos.getCurrent()
                                + "), liveStreamPosition.getLast(" + pos.getLast() + "), liveStreamPosition.getFirst("
                                + pos.getFirst() + ")");
                        if (renderPosition == 0 && pos.getLast() == 0 && pos.getCurrent() == 0) {
                            // nothing rendered yet, keep the current start position
                            newPlayer.setStartLiveStreamPosition(currentPlayer.getStartLiveStreamPosition(),
                                    eventVideoState, videoURL);
                        } else {
                            int offset = (int) calculateStartLiveStreamPosition(renderPosition, pos.getLast(), videoURL);
                            newPlayer.setStartLiveStreamPosition(offset, eventVideoState, videoURL);
                            WelvanexLog.d(TAG, "(playVideo) setStartLiveStreamPosition (" + offset + ")");
                        }
                    } else {
                        WelvanexLog.d(TAG, "(playVideo) no position from getLiveStreamPosition (not VIDEOPAUSED), use ("
                                + startPosition + ")");
                        newPlayer.setStartLiveStreamPosition(startPosition, eventVideoState, videoURL);
                    }

                    // The first open moves idle to playing and notifies listeners. Recovery from
                    // stopped goes back to playing without a message. Paused stays paused.
                    if (mMediaPlayerState == MEDIA_PLAYER_IDLE) {
                        mMediaPlayerState = MEDIA_PLAYER_PLAYING;
                        Message msg = mHandler.obtainMessage(PLAYER_STATE_UPDATE, mMediaPlayerState);
                        msg.sendToTarget();
                    } else if (mMediaPlayerState == MEDIA_PLAYER_STOPPED) {
                        mMediaPlayerState = MEDIA_PLAYER_PLAYING;
                    }

                    newPlayer.setLiveStreamPath(prependTsPath);
                    WelvanexLog.d(TAG, "(playVideo) setLiveStreamPath (" + prependTsPath + ")");

                    // keep the ABR stream of the current player
                    int abrIndex = currentPlayer.getExtStream();
                    if (abrIndex != -1) {
                        WelvanexLog.d(TAG, "(playVideo) setExtStream (" + abrIndex + ")");
                        newPlayer.setExtStream(abrIndex);
                    }
                    currentPlayer.disableABR();

                    // Any queued seeks refer to the old player's timeline, so they are dropped.
                    mAdjustPlayheadNewPositionSec = 0;
                    mSetPlayheadNewPositionSec = -1;
                    mSetPlayheadCompleted = true;

                    // The new player opens before the old one closes. With noPauseSwitching, the
                    // old player is left open, which is used for RTA transitions.
                    newPlayer.Open(videoURL, media_encrypt_key, mMediaPlayerState);
                    if (!noPauseSwitching) {
                        currentPlayer.Close();
                        currentPlayer.setVisibility(INVISIBLE);
                    }
                    // XOR with 1 toggles between index 0 and index 1. From here on,
                    // mPlayers[activePlayer] is the new player.
                    activePlayer = activePlayer ^ 1;
                    // Gives the new stream 30 ticks to start rendering before stall recovery can
                    // trigger.
                    mPlayheadNotChangeCount = 30;

                    String vssHostName = mVideoStreamManager.getMediaServer();
                    if (vssHostName != null) {
                        // Reduces the media server URL to its host name for the viewer report.
                        Uri hostNameUri = Uri.parse(vssHostName);
                        vssHostName = hostNameUri.getHost();
                    } else {
                        vssHostName = "unknown";
                    }

                    // A viewer report is sent only when the stream name changes. The first stream
                    // of a session, whose previous name is "unknown", is reported without a
                    // previous stream.
                    if (!streamName.equals(mPrevStreamName)) {
                        if (mPrevStreamName.equals("unknown")) {
                            ReportBus.dispatch(new ReportBuilders.ViewerReportBuilder()
                                    .setUrl(mVideoStreamManager.getVSSLocInfoUrl())
                                    .setServerName(vssHostName)
                                    .setChanelId(mEvent.getChannelId())
                                    .setEventId(mEvent.getId())
                                    .setEventState(eventVideoState == EVENT_ARCHIVE ? "archive" : "live")
                                    .setStreamName(streamName)
                                    .setStreamBitrate("high")
                                    .setOrientation(getResources().getConfiguration().orientation)
                                    .build(getContext()));
                        } else {
                            ReportBus.dispatch(new ReportBuilders.ViewerReportBuilder()
                                    .setUrl(mVideoStreamManager.getVSSLocInfoUrl())
                                    .setServerName(vssHostName)
                                    .setChanelId(mEvent.getChannelId())
                                    .setEventId(mEvent.getId())
                                    .setEventState(eventVideoState == EVENT_ARCHIVE ? "archive" : "live")
                                    .setStreamName(streamName)
                                    .setPrevStreamName(mPrevStreamName)
                                    .setStreamBitrate("high")
                                    .setOrientation(getResources().getConfiguration().orientation)
                                    .build(getContext()));
                        }
                    }
                }
            } else {
                Toast.makeText(mContext, R.string.networkWaiting, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void playVideo_preRTAProcess(String streamName, int startPosition, boolean forceStartPosition) {
        // Known modes other than RTA archive play at once. The unknown and RTA archive modes fetch
        // RTA bounds first. Bounds from the server switch unknown to RTA live before playing. A
        // response without bounds plays as live with a 60-second placeholder duration. A network
        // failure only logs, and no stream is opened.
        WelvanexLog.d(TAG, "(playVideo_preRTAProcess) called");
        if (eventVideoState != EVENT_RTA_ARCHIVE && eventVideoState != EVENT_UNKNOWN) {
            playVideo(streamName, startPosition, forceStartPosition);
        } else {
            // determine if the event is using RTA before playing
            mRtaArchiveInfoUrlPrefix = mVideoStreamManager.getRTAInfoURLPrefix(streamName);
            VideoCDNApi serviceApi = ApiClient.getClient(mRtaArchiveInfoUrlPrefix).create(VideoCDNApi.class);
            Call<VideoCDNApi.RtaInfo> call = serviceApi.getRtaInfo(mEvent.getMediaId(), streamName);
            call.enqueue(new Callback<VideoCDNApi.RtaInfo>() {

                @Override
                public void onResponse(Call<VideoCDNApi.RtaInfo> call, Response<VideoCDNApi.RtaInfo> response) {
                    if (response.isSuccessful() && response.body() != null &&
                            response.body().begin != null && response.body().end != null) {
                        String beginMsecString = response.body().getBegin();
                        String endMsecString = response.body().getEnd();

                        VegPlayerAdaptor player = mPlayers[activePlayer];
                        if (player != null) {
                            rtaStartPosition = Integer.parseInt(beginMsecString) + mPlayers[activePlayer].getVideoAdjustMsec();
                            rtaEndPosition = Integer.parseInt(endMsecString) + mPlayers[activePlayer].getVideoAdjustMsec();
                            rtaDuration = rtaEndPosition - rtaStartPosition;
                            if (eventVideoState == EVENT_UNKNOWN) {
                                eventVideoState = EVENT_RTA_LIVE;
                                mPlayers[activePlayer].setVideoIsLiveFlag(true);
                            }
                            playVideo(streamName, startPosition, forceStartPosition);
                        }
                    } else {
                        // no RTA info, play as live
                        mPlayers[activePlayer].setVideoIsLiveFlag(true);
                        mEventDuration = 60;
                        playVideo(streamName, startPosition, forceStartPosition);
                    }
                }

                @Override
                public void onFailure(Call<VideoCDNApi.RtaInfo> call, Throwable t) {
                    WelvanexLog.e(TAG, "(playVideoRta.onFailure)" + " Error while requesting" + " RTAArchiveInfo: " + t);
                }
            });
        }
    }

    private void playVideoLive2Rta(String streamName, int inOffsetFromStart) {
        // Moves from live into the RTA recording at an offset in milliseconds from its start. It
        // plays only when the active player has a video timestamp and the fetched duration is
        // positive. The old live player stays open, and the mode is set to RTA archive after
        // playVideo has flipped to the new player.
        WelvanexLog.d(TAG, "(playVideoLive2Rta) called");
        mRtaArchiveInfoUrlPrefix = mVideoStreamManager.getRTAInfoURLPrefix(streamName);
        VideoCDNApi serviceApi = ApiClient.getClient(mRtaArchiveInfoUrlPrefix).create(VideoCDNApi.class);
        Call<VideoCDNApi.RtaInfo> call = serviceApi.getRtaInfo(mEvent.getMediaId(), streamName);
        call.enqueue(new Callback<VideoCDNApi.RtaInfo>() {

            @Override
            public void onResponse(Call<VideoCDNApi.RtaInfo> call, Response<VideoCDNApi.RtaInfo> response) {
                if (response.isSuccessful() && response.body() != null &&
                        response.body().begin != null && response.body().end != null) {
                    String beginMsecString = response.body().getBegin();
                    String endMsecString = response.body().getEnd();

                    VegPlayerAdaptor player = mPlayers[activePlayer];
                    if (player != null && player.currentVideoTimeStamp != 0) {
                        rtaStartPosition = Integer.parseInt(beginMsecString) + mPlayers[activePlayer].getVideoAdjustMsec();
                        rtaEndPosition = Integer.parseInt(endMsecString) + mPlayers[activePlayer].getVideoAdjustMsec();
                        rtaDuration = rtaEndPosition - rtaStartPosition;
                        if (rtaDuration > 0) {
                            WelvanexLog.d(TAG, "(playVideoLive2Rta.callback)" +
                                    " offsetFromEnd(" + inOffsetFromStart + ")" +
                                    " rtaDuration(" + rtaDuration + ")" +
                                    " streamName(" + streamName + ")");
                            playVideo(streamName, EVENT_RTA_ARCHIVE, inOffsetFromStart, true, true);
                            eventVideoState = EVENT_RTA_ARCHIVE;
                            mPlayers[activePlayer].setVideoIsLiveFlag(false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<VideoCDNApi.RtaInfo> call, Throwable t) {
                WelvanexLog.e(TAG, "(playVideoLive2Rta.onFailure)" +
                        " Error while requesting" +
                        " RTAArchiveInfo: " + t);
            }
        });
    }

    private void playVideoRta(String streamName, boolean noPauseSwitching, int playPosition) {
        // Opens an absolute RTA position in milliseconds, such as seekbar seconds * 1000 +
        // rtaStartPosition from setPlayhead. For example, with bounds 1000000 to 1300000 and a
        // position of 1100000, the offset from the end is 200000. That opens the archive at
        // offsetFromStart 100000. Within 50 seconds of the end on a running event, it plays live
        // instead. A negative offset from the end counts as 0.
        String rtaInfoUrl = mVideoStreamManager.getRTAInfoUrl(streamName);
        WelvanexLog.d(TAG, "(playVideoRta)   (mediaPlayer) rtaInfoUrl(" + rtaInfoUrl + ")");
        WelvanexLog.d(TAG, "(playVideoRta)   (mediaPlayer) streamName(" + streamName + ")");
        VideoCDNApi serviceApi = ApiClient.getClient(mVideoStreamManager.getRTAInfoURLPrefix(streamName)).create(VideoCDNApi.class);
        Call<VideoCDNApi.RtaInfo> call = serviceApi.getRtaInfo(mEvent.getMediaId(), streamName);
        call.enqueue(new Callback<VideoCDNApi.RtaInfo>() {

            @Override
            public void onResponse(Call<VideoCDNApi.RtaInfo> call, Response<VideoCDNApi.RtaInfo> response) {
                if (response.isSuccessful() && response.body() != null &&
                        response.body().begin != null && response.body().end != null) {
                    String beginMsecString = response.body().getBegin();
                    String endMsecString = response.body().getEnd();

                    VegPlayerAdaptor player = mPlayers[activePlayer];
                    if (player != null && player.currentVideoTimeStamp != 0) {
                        rtaStartPosition = Integer.parseInt(beginMsecString) + mPlayers[activePlayer].getVideoAdjustMsec();
                        rtaEndPosition = Integer.parseInt(endMsecString) + mPlayers[activePlayer].getVideoAdjustMsec();
                        rtaDuration = rtaEndPosition - rtaStartPosition;
                        if (rtaDuration > 0) {
                            int offsetFromEnd = rtaEndPosition - playPosition;
                            if (offsetFromEnd < 0) {
                                offsetFromEnd = 0;
                            }
                            if (offsetFromEnd < 50000 && !mEventCompleted) {
                                // close to the live edge, play live
                                playVideoRta2Live(streamName, offsetFromEnd, true);
                                eventVideoState = EVENT_RTA_LIVE;
                                mPlayers[activePlayer].setVideoIsLiveFlag(true);
                            } else {
                                int offsetFromStart = rtaDuration - offsetFromEnd;
                                String url = mVideoStreamManager.getStreamUrl(streamName, VideoStreamManager.STREAM_MODE_RTA);
                                if (url == null) {
                                    Toast.makeText(mContext, R.string.streamNotFoundError, Toast.LENGTH_LONG).show();
                                } else {
                                    videoURL = url;
                                    WelvanexLog.d(TAG, "(playVideoRta.onResponse)" +
                                            " offsetFromStart(" + offsetFromStart + ")" +
                                            " playUrl(" + streamName + ")");
                                    playVideo(streamName, EVENT_RTA_ARCHIVE, offsetFromStart, true, noPauseSwitching);
                                    eventVideoState = EVENT_RTA_ARCHIVE;
                                    mPlayers[activePlayer].setVideoIsLiveFlag(false);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<VideoCDNApi.RtaInfo> call, Throwable t) {
                WelvanexLog.e(TAG, "(playVideoRta.onFailure)" + " Error while requesting" + " RTAArchiveInfo: " + t);
            }
        });
    }

    private void playVideoRta2Live(String streamName, int inOffsetFromEnd, boolean noPauseSwitching) {
        // Opens the live stream at the given offset from the end and marks the new active player
        // live. The mode changes only after playVideo has used the RTA_LIVE parameter.
        WelvanexLog.d(TAG, "(playVideoRta2Live) (mediaPlayer)" +
                " offsetFromEnd(" + inOffsetFromEnd + ")" +
                " streamName(" + streamName + ")");
        playVideo(streamName, EVENT_RTA_LIVE, inOffsetFromEnd, true, noPauseSwitching);
        eventVideoState = EVENT_RTA_LIVE;
        mPlayers[activePlayer].setVideoIsLiveFlag(true);
    }

    private void playVideoRta2Rta(String videoStream, boolean noPauseSwitching, int adjpos) {
        // Reopens the RTA recording relative to the active player's current video timestamp. It
        // needs a non-zero timestamp and otherwise does nothing.
        VegPlayerAdaptor player = mPlayers[activePlayer];
        if (player != null && player.currentVideoTimeStamp != 0) {
            int playPosition = player.currentVideoTimeStamp + adjpos;
            playVideoRta(videoStream, noPauseSwitching, playPosition);
        }
    }

    private void onPlay() {
        // Sent on every start, resume or restart, including play calls made while already playing.
        ReportBus.dispatch(new ReportBuilders.StatusReportBuilder()
                .setSeverity(Reports.STATUS_SEVERITY_INFO)
                .setSource("player")
                .setEventId(getEventId())
                .setMessage("Playback has started or resumed.")
                .setCode(Reports.STATUS_CODE_PLAYER_PLAY)
                .build(getContext()));
    }

    // Move to the next video tab and show the button for the one after it
    private void processVtab() {
        // Moves to the next tab, wrapping after the last one, and plays its stream. The tab button
        // then points at the tab after that. For example, with 3 tabs, index 2 wraps to 0 and the
        // button targets 1.
        WelvanexLog.d(TAG, "(processVtab) called");
        if (mVideoTabList.size() != 0) {
            mVTabIndex++;
            if (mVTabIndex >= mVideoTabList.size()) {
                mVTabIndex = 0;
            }
            String newStream = mVideoTabList.get(mVTabIndex).src;
            setStream(newStream);
            int index = mVTabIndex + 1;
            if (index == mVideoTabList.size()) {//back to first video tab
                index = 0;
            }
            showVtab(index);
        }
    }


    // -------------------------------------------------
    // Internal Methods
    // -------------------------------------------------
    private void initCstats() {
        //Player Cstats error
        mCstatsErrCount = 0;
        if (mCstatsErrList != null) {
            mCstatsErrList.clear();
        } else {
            mCstatsErrList = new ArrayList<Integer>();
        }
    }

    private void initVegPlayer() {
        // Builds both adaptors on the inflated player views and links each to the other as its
        // peer. Both start invisible with this class as their listener. activePlayer starts at 1,
        // so the first playVideo opens on player 0.
        WelvanexLog.d(TAG, "(initVegPlayer) called");
        mPlayers[0] = new VegPlayerAdaptor(mContext, (MediaPlayer) findViewById(R.id.playerView1), 0);
        mPlayers[1] = new VegPlayerAdaptor(mContext, (MediaPlayer) findViewById(R.id.playerView2), 1);

        mPlayers[0].setPeerPlayer(mPlayers[1]);
        mPlayers[1].setPeerPlayer(mPlayers[0]);
        for (Integer id = 0; id < NUMBER_OF_VEG_PLAYERS; id++) {
            if (mPlayers[id] != null) {
                mPlayers[id].setVisibility(INVISIBLE);
                mPlayers[id].onStart();

                mPlayers[id].setOnPlaySuccessfulListener(this);
                mPlayers[id].setOnPlayFailedListener(this);
                mPlayers[id].setOnRcvMetadataListener(this);
                mPlayers[id].setOnRcvPIPMetadataListener(this);
            }
        }

        activePlayer = 1;
    }

    private void initWelvanexPlayer() {
        // Sets the per-event defaults and creates the retry and tick handlers. A no-argument
        // Handler uses the calling thread's looper, so init should run on the UI thread. It then
        // creates the audio-focus listener, wires the clickable overlay and the native preroll
        // view, and sets mStreamName to "unknown", which first-stream checks rely on.
        WelvanexLog.d(TAG, "(initWelvanexPlayer) called");
        eventVideoState = EVENT_UNKNOWN;

        gotAudioFocus = false;

        mEventCompleted = false;

        //Player
        mStreamName = "unknown";
        mMediaPlayerState = MEDIA_PLAYER_IDLE;

        //Event status change waittime
        mCheckRtaWaitTime = 0;

        //Failover polling
        mFailoverTime = 1;

        playbackRetryHdlr = new Handler();
        playbackTickEventHdlr = new Handler();

        // Audio focus, allow control when other audio source are present
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                WelvanexLog.d(TAG, "(onAudioFocusChange) focusChange:" + focusChange);
                // Losing focus only marks the control as paused and does not call pause().
                // Regaining focus only sets the flag, so the next play or playVideo does not
                // request focus again.
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                    //resume playback and control
                    haveAudioFocus(true);
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    haveAudioFocus(false);
                    if (mPlaybackControl != null && !isInPreroll()) {
                        mPlaybackControl.setPaused(true);
                    }

                }
            }
        };

        // the clickable layer on top of the player.  This view processes touches and draws the PIP icons.
        mClickableSurfaceView = (ClickableSurfaceView) findViewById(R.id.welvanexVideoView_clickableSurfaceView);
        mClickableSurfaceView.setOnClickableClickListener(this);
        this.setOnTouchListener(this);
        this.setFocusable(true);

        // Hidden until startPreroll adds it to the native player layout.
        mNativeVideoView = new VideoView(mContext);
        mNativeVideoView.setVisibility(GONE);
    }
    //end choose VEG player

    //start MediaPlayer UI
    private void showMessageBanner(String bannerMsg) {
        WelvanexLog.d(TAG, "(showMessageBanner) called");
        // Replaces the banner text and fades it in. hideMessageBanner hides the same layout
        // without animation.
        TextView messageTextView = (TextView) findViewById(R.id.videoView_messageBanner);
        messageTextView.setText(bannerMsg);
        View layout = findViewById(R.id.videoView_messageBannerLayout);
        layout.setVisibility(View.VISIBLE);
        layout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
    }

    private void hideMessageBanner() {
        View layout = findViewById(R.id.videoView_messageBannerLayout);
        layout.setVisibility(View.GONE);
    }
    //end MediaPlayer UI

    /**
     * Show the video tab button for the given tab index
     */
    private void showVtab(int index) {
        // With overlay widgets allowed and more than one tab, the surface gets one tab button:
        // ic_previous_page when the next index is 0, otherwise ic_next_page. Without overlay
        // widgets, rendering on the surface is turned off instead.
        WelvanexLog.d(TAG, "(showVtab) called");
        if (mEvent.shouldShowOverlayWidgets()) {
            mClickableSurfaceView.resetCustom();
            if (mVideoTabList.size() > 1) {
                if (index == 0) {
                    mClickableSurfaceView.addButton("", R.drawable.ic_previous_page, 0, 0);
                } else {
                    mClickableSurfaceView.addButton("", 0, R.drawable.ic_next_page, 2);
                }
            }
        } else {
            mClickableSurfaceView.setRenderingEnabled(false);
        }
    }

    //start video management
    private void startNewVideo(String url) {
        // Chooses where a new stream starts. A fresh open, meaning idle, nothing rendered or
        // player closed, uses mResumePosition and forces it, with 0 meaning the live edge
        // Integer.MAX_VALUE. It also refreshes the VSS location info. Otherwise the new player
        // continues from the old one's position. Archive plays directly, and other modes go
        // through the RTA check first.
        WelvanexLog.d(TAG, "(startNewVideo) called " + url);
        if (url != null) {
            try {
                String currentCameraView = url;
                WelvanexLog.d(TAG, "(startNewVideo) currentCameraView(" + currentCameraView + ")");

                media_encrypt_key = mEvent.getMediaEncryptionKey();
                boolean need_pos_adjust = false;

                WelvanexLog.d(TAG, "(startNewVideo)" + " mStreamName(" + url + ")" + " eventVideoState(" + eventVideoState + ")");

                int current = mPlayers[activePlayer].getRenderPosition();
                if ((mMediaPlayerState == MEDIA_PLAYER_IDLE) ||
                        (current <= 0) ||
                        mPlayers[activePlayer].getPlayerState() == MediaPlayer.PlayerState.Closed) {
                    if (mResumePosition == 0) {
                        current = Integer.MAX_VALUE; //live
                    } else {
                        current = mResumePosition;
                    }
                    need_pos_adjust = true;

                    // possible new server
                    getVssLocInfo();
                }

                switch (eventVideoState) {
                    case EVENT_ARCHIVE:
                        playVideo(url, current, need_pos_adjust);
                        break;

                    default:
                        playVideo_preRTAProcess(url, current, need_pos_adjust);
                        break;
                }
            } catch (Exception e) {
                WelvanexLog.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        } else {
            WelvanexLog.d(TAG, "(startNewVideo) missing url");
        }
    }
    //end video management

    private void startPreroll() {

        // Attaches the native view to the preroll layout after detaching it from any earlier
        // parent, and plays the bundled event_starting clip in a loop. It hides the controls and
        // the spinner while the clip runs. It does nothing while a preroll is already running.
        if (mNativeVideoView != null && !isInPreroll()) {

            // remove from any parents it may have been added to (incase it was closed previously)
            if (mNativeVideoView.getParent() != null) {
                ((ViewGroup) mNativeVideoView.getParent()).removeView(mNativeVideoView);
            }

            FrameLayout videoLayout = (FrameLayout) findViewById(R.id.playerView_nativePlayerLayout);
            FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            videoLayout.addView(mNativeVideoView, videoParams);
            mPrerollInProgress = true;
            mNativeVideoView.setVideoURI(Uri
                    .parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.event_starting));
            mNativeVideoView.requestFocus();
            mNativeVideoView.start();
            mNativeVideoView.setVisibility(VISIBLE);
            mNativeVideoView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
            mNativeVideoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mp) {//loop play
                    mNativeVideoView.start();
                }
            });
            hidePlaybackControls();
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the clip and the view when a preroll is running. The controls are shown either way,
     * so every call restarts the hide timer.
     */
    private void stopPreroll(boolean prerollCompleted) {
        if (mNativeVideoView != null && isInPreroll()) {
            mPrerollInProgress = false;
            mNativeVideoView.stopPlayback();
            mNativeVideoView.setVisibility(View.GONE);
            mNativeVideoView.clearFocus();
            if (mNativeVideoView.getParent() != null) {
                ((ViewGroup) mNativeVideoView.getParent()).removeView(mNativeVideoView);
            }
        }
        showPlaybackControls();
    }

    private boolean isInPreroll() {
        return mPrerollInProgress ? true : false;
    }

    private void switchNewStream(String newStream) {
        // Routes a stream change by mode. RTA archive reloads from the current timestamp. RTA live
        // on an ended event moves into the recording. A paused RTA live more than 60 seconds
        // behind also moves into the recording, and every other case opens normally. Overlay
        // widget visibility is then updated for the new stream name.
        WelvanexLog.d(TAG, "(switchNewStream) called");

        if (newStream != null) {
            if (eventVideoState == EVENT_RTA_ARCHIVE) {
                playVideoRta2Rta(newStream, false, 0);
            } else if ((eventVideoState == EVENT_RTA_LIVE) && (mEventCompleted)) {
                playVideoLive2Rta(newStream, 0);
            } else if (eventVideoState == EVENT_RTA_LIVE &&
                    (mMediaPlayerState == MEDIA_PLAYER_PAUSED)) {
                int current = mPlayers[activePlayer].currentVideoTimeStamp;
                if ((rtaStartPosition + (mEventDuration * 1000) - current + ADJUST_IN_MSEC) > 60000) {
                    // More than 60 seconds behind live, so play from the RTA archive
                    current = current - rtaStartPosition;
                    current = current - ADJUST_IN_MSEC;
                    playVideoLive2Rta(newStream, current);
                } else {
                    startNewVideo(newStream);
                }
            } else {
                startNewVideo(newStream);
            }
            showOverlayWidgets(newStream);//update overlay widget visibility
        }
    }
    //end stream management


    private void updateCstats() {

        if (mCurrentCstatsErr != CSTATS_ERROR_MEDIAPLAYER_OKAY) {
            mCstatsErrCount++;

            if (mCstatsErrCount < CSTATS_ERROR_MAX_COUNT) {
                if (mCstatsErrList != null) {
                    mCstatsErrList.add(mCurrentCstatsErr);
                }
            }
        }
    }

    private void videoEnded() {
        // Runs once per completion. It shows the end banner, sends the complete report, notifies
        // listeners and marks the control as at the end. mPlaybackControl must exist.
        if (mMediaPlayerState != MEDIA_PLAYER_COMPLETED) {
            showMessageBanner(mContext.getString(R.string.video_ended));
            mMediaPlayerState = MEDIA_PLAYER_COMPLETED;
            ReportBus.dispatch(new ReportBuilders.StatusReportBuilder()
                    .setSeverity(Reports.STATUS_SEVERITY_INFO)
                    .setSource("player")
                    .setEventId(getEventId())
                    .setMessage("Player has completed.")
                    .setCode(Reports.STATUS_CODE_PLAYER_COMPLETE)
                    .build(getContext()));

            Message msg = mHandler.obtainMessage(PLAYER_STATE_UPDATE, mMediaPlayerState);
            msg.sendToTarget();

            mPlaybackControl.setAtEnd(true);
        }

    }

    private void videoRestarted() {
        // Only acts on a completed player. It makes it playing again and undoes each step of
        // videoEnded.
        if (mMediaPlayerState == MEDIA_PLAYER_COMPLETED) {
            hideMessageBanner();
            mMediaPlayerState = MEDIA_PLAYER_PLAYING;
            onPlay();
            Message msg = mHandler.obtainMessage(PLAYER_STATE_UPDATE, mMediaPlayerState);
            msg.sendToTarget();
            mPlaybackControl.setAtEnd(false);
        }
    }	//end video management


    private void reportPlayerFailure() {
        // A completed player stays completed. Otherwise it becomes stopped, which play and
        // reportPlayerOkay bring back to playing.
        if (mMediaPlayerState != MEDIA_PLAYER_COMPLETED) {
            // player closed
            mMediaPlayerState = MEDIA_PLAYER_STOPPED;
            // mCstats error
            mCurrentCstatsErr = CSTATS_ERROR_MEDIAPLAYER_FAILED;
        }
    }

    /**
     * A working player clears a stopped state and the error code.
     */
    private void reportPlayerOkay() {
        if (mMediaPlayerState == MEDIA_PLAYER_STOPPED) {
            // resume from stop
            mMediaPlayerState = MEDIA_PLAYER_PLAYING;
        }
        mCurrentCstatsErr = CSTATS_ERROR_MEDIAPLAYER_OKAY;
    }

    /**
     * A paused code never overwrites a failure, so the failure stays recorded until
     * reportPlayerOkay.
     */
    private void reportPlayerPaused() {
        if (mMediaPlayerState != MEDIA_PLAYER_COMPLETED) {
            if (mCurrentCstatsErr != CSTATS_ERROR_MEDIAPLAYER_FAILED) {
                mCurrentCstatsErr = CSTATS_ERROR_MEDIAPLAYER_PAUSED;
            }
        }
    }

    //start widget
    private void createOverlayWidget() {
        // Collects the event's overlay-type widgets and builds one OverlayWidget view per widget
        // in the same order, with this class as listener. When any exist, it shows the widget
        // container and a touch surface that passes touches to the clickable surface. Types are
        // compared with String.matches against "overlay".
        List<Event.Widget> widgets = mEvent.getWidgets();
        if (widgets != null) {
            Iterator<Event.Widget> eventWidgets = widgets.iterator();
            while (eventWidgets.hasNext()) {
                Event.Widget widget = eventWidgets.next();
                if (widget.type.matches("overlay")) {
                    addOverlayWidget(widget);
                }
            }

            if (mOverlayWidgetList != null && !mOverlayWidgetList.isEmpty()) {
                Iterator<Event.Widget> iterator = mOverlayWidgetList.iterator();
                if (mOverlayWidgetViewList == null) {
                    mOverlayWidgetViewList = new ArrayList<OverlayWidget>();
                }
                RelativeLayout widgetsLayout = (RelativeLayout) findViewById(R.id.overlay_widgets_container);//may have no widget
                while (iterator.hasNext()) {
                    Event.Widget widget = iterator.next();
                    OverlayWidget overlayWidgetFragment = OverlayWidget.newInstance(getContext(), widgetsLayout, mEvent, widget, mServerConfig);
                    overlayWidgetFragment.setListener(this);
                    mOverlayWidgetViewList.add(overlayWidgetFragment);
                }

                widgetsLayout.setVisibility(View.VISIBLE);
                // Added for Tap vs Drag logic in overlay
                mTouchSurface =
                        findViewById(R.id.touchSurface);
                mTouchSurface.setVisibility(View.VISIBLE);
                mTouchSurface.setOnTouchListener(new SurfaceTouchListener());

            }
        }

    }

    private void addOverlayWidget(Event.Widget widget) {
        // Creates the list on first use so that events without overlay widgets keep it null.
        if (mOverlayWidgetList == null) {
            mOverlayWidgetList = new ArrayList<Event.Widget>();
        }

        if (mOverlayWidgetList != null) {
            mOverlayWidgetList.add(widget);
        }
    }

    private void deleteOverlayWidget() {
        // Loads about:blank into each widget view and then drops the views. mOverlayWidgetList
        // keeps its entries.
        if (mOverlayWidgetViewList != null) {
            Iterator<OverlayWidget> iterator = mOverlayWidgetViewList.iterator();
            while (iterator.hasNext()) {
                OverlayWidget widget = iterator.next();
                widget.loadUrl("about:blank");
            }

            mOverlayWidgetViewList.clear();
        }
    }

    private void restoreOverlayWidgets() {
        // Each widget resizes itself. adjustPlayerViewSize calls this after the player box
        // changes.
        if (mOverlayWidgetViewList != null && !mOverlayWidgetViewList.isEmpty()) {
            Iterator<OverlayWidget> iterator = mOverlayWidgetViewList.iterator();
            while (iterator.hasNext()) {
                OverlayWidget widget = iterator.next();
                widget.sizeOverlayWidget();
            }
        }
    }

    private void showOverlayWidgets(String url) {
        // Walks the widget and view lists in step, so both must have been built in the same order
        // by createOverlayWidget. A widget is visible only if the stream name matches one of its
        // show-on streams. Visibility is set only when it changes.
        if (mOverlayWidgetList != null) {
            Iterator<Event.Widget> widgetIterator = mOverlayWidgetList.iterator();
            Iterator<OverlayWidget> widgetViewIterator = mOverlayWidgetViewList.iterator();
            while (widgetIterator.hasNext() && widgetViewIterator.hasNext()) {
                Event.Widget widget = widgetIterator.next();
                OverlayWidget widgetView = widgetViewIterator.next();
                if (widget != null && widgetView != null) {
                    int visibility = View.INVISIBLE;    // = not visible
                    Iterator<String> addonIterator = widget.addons.getShowonStream().iterator();
                    while (addonIterator.hasNext()) {
                        String streamName = addonIterator.next();
                        if (streamName.matches(url)) {      // allow the widget to show on this stream
                            visibility = View.VISIBLE;
                            break;
                        }
                    }

                    // now set the visibility state
                    if (visibility != widgetView.getVisibility()) {
                        widgetView.setVisibility(visibility);
                    }
                }
            }
        }
    }


    //Re-process touch events for the widgets that are behind the player
    private class SurfaceTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            WelvanexLog.e(TAG, "(SurfaceTouchListener.onTouch) " + event.toString());
            return mClickableSurfaceView.onTouchEvent(event);
        }
    }

    private class GetHostIp extends AsyncTask<String, Void, InetAddress> {

        @Override
        protected InetAddress doInBackground(String... data) {
            String inUrlString = data[0];
            InetAddress innetAddr = null;
            try {
                innetAddr = InetAddress.getByName(new URL(inUrlString).getHost());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            return innetAddr;
        }

        @Override
        protected void onPostExecute(InetAddress hostAddr) {
            if (hostAddr != null) {
                vssAddrString = hostAddr.getHostAddress();
            }
        }
    }


    private void sendDiagInfo() {

        mSendDiagInfoCounter = diaginfo_interval;

        String username = "";
        // Check if user is logged in
        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.isLoggedIn()) {
            username = sessionManager.getSession().getUsername();
        }

        //for cstats tracker
        if (mEvent != null) {

            List<Integer> cstatsConvertError = mCstatsErrList;
            Integer[] errorArray = new Integer[cstatsConvertError.size()];
            errorArray = cstatsConvertError.toArray(errorArray);

            String mediaServerHost = mVideoStreamManager.getMediaServer();
            if (mediaServerHost != null) {
                // Keeps only the short host label by removing the scheme and the fixed domain
                // suffix.
                mediaServerHost = mediaServerHost.replace("http://", "").replace("https://", "").replace(".videohost.example", "");
            } else {
                mediaServerHost = "";
            }
            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            String activeNetwork = "UNKNOWN";
            try {
                String networkType = cm.getActiveNetworkInfo().getTypeName();
                if (networkType.toLowerCase(Locale.US).matches("wifi")) {
                    activeNetwork = "WiFi";
                } else {
                    activeNetwork = "WWAN";
                }
            } catch (NullPointerException npe) {
            } // activeNetwork could be null

            float avgMbpsFloat;
            int avgMbpsInt;
            avgMbpsFloat = mPlayers[activePlayer].GetStatAbrBitrate();
            avgMbpsInt = mPlayers[activePlayer].GetStatAbrBitrate();

            if (avgMbpsFloat == -1)
                avgMbpsFloat = 0;
            avgMbpsFloat = avgMbpsFloat / 1000;

            WelvanexLog.d(TAG, "(sendDiagInfo) called, avgMbps: " + avgMbpsFloat + ", avgMbpsInt: " + avgMbpsInt);

            int widgetId = NO_WIDGET;
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                widgetId = mCurrentWidgetId;
            }

            mCStatsTracker.send(
                    new CStatsSampleBuilder()
                            .setEventId(mEvent.getId())
                            .setChannelId(mEvent.getChannelId())
                            .setClientId(AndroidUtils.getDeviceId(mContext))
                            .setPlayerTime(mPlayers[activePlayer].getVideoPTime())
                            .setStreamName(mStreamName)
                            .setErrorCount(mCstatsErrCount)
                            .setErrors(errorArray)
                            .setWelvanexUser(username)
                            .setCountryCode(LocationUtils.getCountryCode(getContext()))
                            .setMediaServer(mediaServerHost)
                            .setMediaType(eventVideoState)
                            .setWidgetId(widgetId)
                            .setNetworkType(activeNetwork)
                            .setOrientation(this.getResources().getConfiguration().orientation)
                            .setManufacture(Build.MANUFACTURER)
                            .setModel(Build.MODEL)
                            .setAvgMbps(avgMbpsFloat)
                            .build()
            );

            mCStatsTracker.dispatch();
            initCstats();
        }
    }

    // Send the current playhead position and its epoch time
    private void sendPlayerStats() {
        // Skipped until the active player reports a video epoch time. The seconds value is
        // multiplied by 1000 for the date-time conversion.
        if (getVideoEpochTime() != 0) {
            ReportBus.dispatch(new ReportBuilders.StatsReportBuilder()
                    .setSource("player")
                    .setEventId(getEventId())
                    .setMessage("Current playhead position.")
                    .setPlayheadPos(mPlayerOffset)
                    .setPlayheadEpoch(TimeUtil.parseEpochToDateTime(getVideoEpochTime() * 1000L))
                    .build(getContext()));
        }
    }

    private void setNewPlayhead(int newPositionMsec) {
        // Seeks the active player to an absolute millisecond position. The position is clamped to
        // the first available point, and in archive to 3 seconds before the end. For example, with
        // last 600000, 599000 becomes 597000. A closed player is given a start position from
        // calculateStartLiveStreamPosition and reopened. An open player seeks directly.
        WelvanexLog.d(TAG, "(setNewPlayhead) called, newPosition: " + newPositionMsec);

        VegPlayerAdaptor player = mPlayers[activePlayer];

        // not during highlight mode
        if (player != null && !highlightMode) {
            VegPlayerAdaptor.Position pos = player.getLiveStreamPosition();
            if (pos != null) {
                // round playhead position to the available range
                if (newPositionMsec < pos.getFirst()) {
                    newPositionMsec = pos.getFirst();
                } else if (eventVideoState == EVENT_ARCHIVE &&
                        newPositionMsec > (pos.getLast() - 3000)) {
                    newPositionMsec = pos.getLast() - 3000;
                }
            }

            if (player.getPlayerState() == MediaPlayer.PlayerState.Closed) {
                if (pos != null) {
                    // re-adjust position to reset start, stop position
                    player.setStartLiveStreamPosition(pos.getLast() - newPositionMsec, eventVideoState, videoURL);

                    long adjustStartPosition = calculateStartLiveStreamPosition(newPositionMsec, pos.getLast(), videoURL);
                    player.setStartLiveStreamPosition(adjustStartPosition, eventVideoState, videoURL);
                }
                player.Open(videoURL, media_encrypt_key, mMediaPlayerState);
            } else {
                player.setLiveStreamPosition(newPositionMsec);
            }
        }
    }

    /**
     * Source-only marker annotations with no elements. They are not kept in class files, so they
     * have no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventVideoState {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaPlayerState {}
}
