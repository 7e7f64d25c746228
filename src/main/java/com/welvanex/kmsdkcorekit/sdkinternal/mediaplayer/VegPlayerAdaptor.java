/*
 * Wraps a VEG MediaPlayer view so the rest of the SDK can open, play, pause, seek and close
 * streams, with callbacks delivered on the main thread. The player reports events through Status
 * and frame metadata through OnReceiveData. Both turn what they get into Handler messages, and
 * handleMessage passes these to the registered listener lists. Position bookkeeping keeps three
 * things: the range captured at start (Orig), the range the player now reports (Current) and their
 * difference (videoAdjustment). Positions handed out and taken in therefore stay in start-time
 * coordinates even when the player's window moves. Pausing, a seek while paused, and an open with
 * preroll each schedule a delayed capture of the paused range, which later position reads prefer
 * while paused.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.ScreenUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

/**
 * VegPlayerAdaptor
 *
 * This class adapts the VEG Player API for use by the Welvanex SDK.
 *
 */

public class VegPlayerAdaptor extends FrameLayout implements MediaPlayer.MediaPlayerCallback, Handler.Callback {
    // -- Constants and Enum declarations --
    private final static String TAG = "VegPlayerAdaptor";

    /**
     * Stream kinds stored in mStreamType by setStartLiveStreamPosition.
     */
    static final int VEG_ARCHIVE_STREAM = 0;
    static final int VEG_LIVE_STREAM = 1;

    private static final int VEG_DEBUG_LEVEL = 1;

    // Message types handled by mHandler
    private static final int PLAY_SUCCESSFUL = 0x01;
    private static final int PLAY_FAILED = 0x02;
    private static final int RCV_METADATA = 0x03;
    private static final int RCV_PIPDATA = 0x04;
    private static final int VIDEO_EOS = 0x05;
    private static final int ERROR_DISCONNECTED = 0x06;
    private static final int SEEK_COMPLETED = 0x07;
    /**
     * Upper bound on attempts of changePausedPosition to read the paused range; set to 5 in the
     * constructor.
     */
    private final int maxChangePausedPositionCount;

    // -- Member Variables --
    private MediaPlayer player;
    public static final int PLAYLIVE = 0x7fffffff; // play the end of stream if set the stream offset to PLAYLIVE(max number 2147483647)
    public static final int PLAYLIVE_IN_SEC = 2147483; // play the end of stream if set the stream offset to PLAYLIVE_IN_SEC(2147483 seconds)
    private Context mContext = null;
    /**
     * Offset last passed to the player by setStartLiveStreamPosition; it starts as PLAYLIVE and is
     * returned cast to int by getStartLiveStreamPosition.
     */
    private long startOffset = PLAYLIVE;

    /**
     * Added to every 32-bit timestamp parsed in OnReceiveData, so a parsed 0 still gives a nonzero
     * currentVideoTimeStamp; getVideoPTime subtracts it back and treats 0 as no timestamp yet.
     */
    public static final int MPEG_TS_OFFSET = 3600000;
    public int currentVideoTimeStamp = 0;
    /**
     * First currentVideoTimeStamp seen since construction; getRenderPosition subtracts it for a
     * closed archive player. openPlayer does not reset it, so it carries over across every Open of
     * this adaptor.
     */
    private int firstVideoTimeStamp = 0;

    private int mStreamType = VEG_ARCHIVE_STREAM; // 0: archive stream, 1: live stream. default is archive stream
    /**
     * startTime is stamped in UTC millis by openPlayer. duration is the time until
     * PLP_PLAY_SUCCESSFUL and stays 0 until then, which Status uses to treat an early
     * PLP_PLAY_PAUSE as a start.
     */
    private long startTime = 0;
    private long duration = 0;
    private Boolean enablePlayerDebug = false;
    /**
     * Last open failure code seen by Status. On PLP_CLOSE_SUCCESSFUL, one of the failure codes
     * triggers retry and this is set back to PLP_CLOSE_SUCCESSFUL.
     */
    private MediaPlayer.PlayerNotifyCodes termCode = MediaPlayer.PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL;
    private Integer retryCount = 0;
    /**
     * With this limit at 0, retry never reopens and always reports PLAY_FAILED.
     */
    final Integer maxRetryCount = 0; // not allow retry

    // video start/end of playback session
    private long videoStart = 0L;
    private long videoEnd = 0L;

    // video start/end since player is opened
    private long videoStartOrig = 0L;
    private long videoEndOrig = 0L;

    // video start/end currently reported by the player
    private long videoStartCurrent = 0L;
    private long videoEndCurrent = 0L;

    // length of video stream
    private long videoLength = 0L;

    // offset between the current and the original start position
    private long videoAdjustment = 0L;

    // video is a live feed
    private boolean videoIsLive = false;

    // positions captured a while after entering the paused state
    private long videoStartPaused = 0L;
    private long videoEndPaused = 0L;
    private long videoRenderPaused = 0L;
    private boolean mSendOnSeekCompleted = false;

    private long prevEpochTime = 0;   // metadata is only forwarded when the epoch time has changed


    /**
     * Listener lists, called in registration order on the main thread. The failed list also
     * receives onVideoEOS and onVideoErrorDisc, and the successful list also receives
     * onSeekCompleted.
     */
    private ArrayList<VegPlayerAdaptorListener> mPlayFailedListeners
            = new ArrayList<>();
    private ArrayList<VegPlayerAdaptorListener> mPlaySuccessfulListeners
            = new ArrayList<>();
    private ArrayList<VegPlayerAdaptorListener> mRcvMetadataListeners
            = new ArrayList<>();
    private ArrayList<VegPlayerAdaptorListener> mRcvPIPMetadataListeners
            = new ArrayList<>();

    /**
     * Bound to the main looper with this adaptor as callback, so every message sent from Status,
     * OnReceiveData or retry is delivered through handleMessage on the UI thread.
     */
    private final Handler mHandler;
    private  int mPlayerId;

    /**
     * Created with the looper of the thread that constructs the adaptor, so that thread must have
     * one; it runs the delayed paused-position capture.
     */
    private Handler changePausedPositionHdlr = new Handler();
    private int changePausedPositionCount = 0;
    /**
     * Captures the player's range and render position after the player has paused, because Pause
     * and a seek while paused clear the captured values. It acts only while paused and while
     * videoEndPaused is still 0, and it tries again every second when the player gives no range.
     * With the limit of 5 it runs at most five times: counts 1 to 4 repost, and the fifth failure
     * resets the counter and stops.
     */
    private Runnable changePausedPosition= new Runnable() {
        public void run() {
            if (player != null &&
                player.getState() == MediaPlayer.PlayerState.Paused &&
                videoEndPaused == 0) {
                player.getLiveStreamPosition();
                MediaPlayer.Position kpos = player.getLiveStreamPosition();
                if (kpos != null) {
                        WelvanexLog.d(TAG, "(changePausedPosition " +
                                mPlayerId + ") first:" + kpos.getFirst() + ", last:" + kpos.getLast() +
                                ", current:" + kpos.getCurrent());
                    // Once set, getRenderPosition and getLiveStreamPosition use these values
                    // instead of what the player reports while paused.
                    videoStartPaused = kpos.getFirst();
                    videoEndPaused = kpos.getLast();
                    videoRenderPaused = player.getRenderPosition();
                    changePausedPositionCount = 0;
                } else if (++changePausedPositionCount < maxChangePausedPositionCount) {
                    changePausedPositionHdlr.postDelayed(changePausedPosition, 1000);
                } else {
                    changePausedPositionCount = 0;
                }
            }
        }
    };
    /**
     * Another adaptor that is hidden and closed when this one reports PLP_PLAY_SUCCESSFUL.
     */
    private VegPlayerAdaptor peerPlayer;
    /**
     * Arguments of the last Open, kept so retry can reopen with them.
     */
    private int savedMediaPlayerState;
    private String savedUrl;
    private String savedMediaEncryptKey;


    // -- Public Methods/Functions -----------------------------------------------------------------

    public VegPlayerAdaptor(Context context, MediaPlayer videoPlayer, int playerId) {
        // Takes an already created MediaPlayer view. Its surface is made transparent and the
        // player stays hidden until PLP_PLAY_SUCCESSFUL shows it. Defaults from
        // setMediaPlayerConfig are applied here, before any openPlayer reads the config.
        super(context);
        maxChangePausedPositionCount = 5;
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper(), this);
        player = videoPlayer;

        mPlayerId = playerId;
        // The same format is set again on VRP_NEED_SURFACE, so each new surface is transparent
        // too.
        SurfaceHolder sfhTrackHolder = player.getSurfaceView().getHolder();
        if (sfhTrackHolder != null) {
            sfhTrackHolder.setFormat(PixelFormat.TRANSPARENT);
        }

        player.setVisibility(View.INVISIBLE);

        player.setLogLevel(VEG_DEBUG_LEVEL);
        setMediaPlayerConfig();
    }

    /**
     * Turns ABR off before closing; openPlayer turns it back on. retryCount is reset so a later
     * failure starts counting afresh.
     */
    public void Close() {
        if (player != null) {
            disableABR();
            player.Close();
        }
        retryCount = 0;
    }

    /**
     * Reports Closed when there is no player, unlike the private getState, which returns null.
     */
    public MediaPlayer.PlayerState getPlayerState() {
        if (player == null) {
            return MediaPlayer.PlayerState.Closed;
        }

        return player.getState();
    }

    /**
     * Busy means Opening or Closing; Status checks this before issuing Close so it does not close
     * a player already changing state.
     */
    public boolean isPlayerBusy() {
        return (player == null) ? false : (player.getState() == MediaPlayer.PlayerState.Closing ||
                player.getState() == MediaPlayer.PlayerState.Opening);
    }

    /**
     * Paused counts as started as well as Started; a missing player counts as Closed.
     */
    public boolean isPlayerStarted() {
        MediaPlayer.PlayerState state;
        if (player == null) {
            state = MediaPlayer.PlayerState.Closed;
        } else {
            state = player.getState();
        }

        return state == MediaPlayer.PlayerState.Paused ||
                state == MediaPlayer.PlayerState.Started;
    }

    /**
     * Handles messages sent by Status, OnReceiveData and retry. obj carries the player id, a
     * Base64 string or a byte array depending on the type. Returning false leaves the message
     * unconsumed by this callback, so the Handler's own handleMessage also sees it.
     */
    @Override
    public boolean handleMessage(Message inMessage) {
        switch (inMessage.what) {
            case PLAY_SUCCESSFUL:
                //noinspection Convert2streamapi
                if (mPlaySuccessfulListeners != null) {
                    for (VegPlayerAdaptorListener listener : mPlaySuccessfulListeners) {
                        listener.onPlaySuccessful(mPlayerId);
                    }
                }
                break;
            case PLAY_FAILED:
                //noinspection Convert2streamapi
                if (mPlayFailedListeners != null) {
                    for (VegPlayerAdaptorListener listener : mPlayFailedListeners) {
                        listener.onPlayFailed(mPlayerId);
                    }
                }
                break;
            case RCV_METADATA:
                // obj is the Base64 text built in OnReceiveData, with line breaks removed.
                final String metadata = inMessage.obj.toString();
                //noinspection Convert2streamapi
                if (mRcvMetadataListeners != null) {
                    for (VegPlayerAdaptorListener listener : mRcvMetadataListeners) {
                        listener.onRcvMetadata(metadata);
                    }
                }
                break;
            case RCV_PIPDATA:
                // The whole metadata copy from OnReceiveData, including its two spare bytes at the
                // end.
                final byte[] pipMetadata = (byte[]) inMessage.obj;

                //noinspection Convert2streamapi
                if (mRcvPIPMetadataListeners != null) {
                    for (VegPlayerAdaptorListener listener : mRcvPIPMetadataListeners) {
                        listener.onRcvPIPMetadata(pipMetadata);
                    }
                }
                break;
            case VIDEO_EOS:
                //noinspection Convert2streamapi
                if (mPlayFailedListeners != null) {
                    for (VegPlayerAdaptorListener listener : mPlayFailedListeners) {
                        listener.onVideoEOS(mPlayerId);
                    }
                }
                break;
            case ERROR_DISCONNECTED:
                //noinspection Convert2streamapi
                if (mPlayFailedListeners != null) {
                    for (VegPlayerAdaptorListener listener : mPlayFailedListeners) {
                        listener.onVideoErrorDisc(mPlayerId);
                    }
                }
                break;
            case SEEK_COMPLETED:
                //noinspection Convert2streamapi
                if (mPlaySuccessfulListeners != null) {
                    for (VegPlayerAdaptorListener listener : mPlaySuccessfulListeners) {
                        listener.onSeekCompleted();
                    }
                }
                break;
            // Any other what value is logged as an error and otherwise ignored.
            default: {
                String errMsg = String.format("(handleMessage) invalid message id (msgId:0x%04x)",
                                    inMessage.what);
                Log.e(TAG, errMsg);
            }
            break;
        }

        return false;
    }

    /**
     * Lifecycle calls are forwarded to the player when one is set; nothing else is done here.
     */
    public void onStart() {
        if (player != null) {
            player.onStart();
        }
    }

    public void onPause() {
        if (player != null) {
            player.onPause();
        }
    }

    public void onStop() {
        if (player != null) {
            player.onStop();
        }
    }

    public void onDestroy() {
        if (player != null) {
            player.onDestroy();
        }
    }

    public void onLowMemory() {
        if (player != null) {
            player.onLowMemory();
        }
    }

    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (player != null) {
            player.onWindowFocusChanged(hasWindowFocus);
        }
    }

    /**
     * Saves the arguments for retry and resets the retry counter before opening.
     */
    public void Open(final String url, String media_encrypt_key, int mediaPlayerState) {
        savedUrl = url;
        savedMediaEncryptKey = media_encrypt_key;
        savedMediaPlayerState = mediaPlayerState;
        retryCount = 0;
        openPlayer(savedUrl, savedMediaEncryptKey, savedMediaPlayerState);
    }

    /**
     * Overrides View.setVisibility so callers change the wrapped player's visibility, not this
     * layout's. Off the UI thread the change is posted to the main looper and an error is logged;
     * the change still happens, only later.
     */
    public void setVisibility(final int visibility) {
        if (player != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                player.setVisibility(visibility);
            } else {  // not in the UI thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        player.setVisibility(visibility);
                    }
                });
                WelvanexLog.e(TAG, "(setVisibility " + mPlayerId +
                        ") called from non-UI thread");
            }
        }
    }

    /**
     * Epoch time from the most recently forwarded metadata; 0 until one arrives.
     */
    public long getVideoEpochTime() {
        return (prevEpochTime != 0) ? prevEpochTime : 0;
    }

    /**
     * Example: a parsed timestamp of 1000 is stored as 3601000 and returned here as 1000; before
     * any metadata this returns 0.
     */
    public int getVideoPTime() {
        return (currentVideoTimeStamp == 0) ? 0 : (currentVideoTimeStamp - MPEG_TS_OFFSET);
    }

    public int getVideoAdjustMsec() {
        return MPEG_TS_OFFSET;
    }

    /**
     * Returns the player's render position in start-time coordinates. If the original range is not
     * known yet, it is captured through getLiveStreamPosition first. A render position of 0 on a
     * closed player falls back to metadata timestamps. Otherwise, for non-live video, the paused
     * capture is preferred while paused and videoAdjustment is subtracted. Example: original first
     * 10000, current first 12000 and render 15000 give an adjustment of 2000 and a result of
     * 13000. The long result is cast to int.
     */
    public int getRenderPosition() {
        long latency = 0;
        if (player != null) {
            latency = player.getRenderPosition();
            if (videoEndOrig == 0) {
                getLiveStreamPosition();
            }
            if (latency == 0) {
                if (player.getState() == MediaPlayer.PlayerState.Closed) {
                    // Live playback returns the raw timestamp, which still includes
                    // MPEG_TS_OFFSET; archive playback returns the distance from the first
                    // timestamp seen.
                    if (videoIsLive) {
                        latency = currentVideoTimeStamp;
                    } else {
                        latency = currentVideoTimeStamp - firstVideoTimeStamp;
                    }
                }
            } else if (!videoIsLive) {
                // while paused, use the positions captured after entering the paused state
                if (player.getState() == MediaPlayer.PlayerState.Paused) {
                    player.getLiveStreamPosition();
                    if (videoRenderPaused != 0) {
                        latency = videoRenderPaused;
                    }
                }
                MediaPlayer.Position kpos = player.getLiveStreamPosition();
                if (kpos != null) {
                    videoStartCurrent = kpos.getFirst();
                    videoEndCurrent = kpos.getLast();
                    if (player.getState() == MediaPlayer.PlayerState.Paused) {
                        if (videoEndPaused != 0) {
                            videoStartCurrent = videoStartPaused;
                            videoEndCurrent = videoEndPaused;
                        }
                    }
                    // Positive when the player's window has moved forward since the original range
                    // was captured.
                    videoAdjustment = videoStartCurrent - videoStartOrig;
                    WelvanexLog.v(TAG, "(getRenderPosition " +
                            mPlayerId + ") VEG first:" +
                            videoStartCurrent + ", render:" +
                            latency + ", last:" + videoEndCurrent);
                    if (!videoIsLive) {
                        latency -= videoAdjustment;
                    }
                    WelvanexLog.v(TAG, "(getRenderPosition " +
                            mPlayerId + ") Welvanex first:" +
                            videoStartOrig + ", render:" +
                            latency + ", last:" + videoEndOrig);
                }
            }
        }
        return (int) latency;
    }

    public void setPeerPlayer(VegPlayerAdaptor peerView) {
        peerPlayer = peerView;
    }

    /**
     * Maps a start-time position back into the player's current coordinates by adding
     * videoAdjustment; for example, 13000 with an adjustment of 2000 seeks to 15000. The current
     * and paused positions are then zeroed so the next reads recompute them. If the player is
     * paused, the paused capture is scheduled again.
     */
    public void setLiveStreamPosition(int lTime) {
        if (player != null) {
            WelvanexLog.v(TAG, "(set_live_stream_position " + mPlayerId +
                    ") livePosition(" + lTime + ") videoAdjustment(" +
                    videoAdjustment + ")");
            player.setLiveStreamPosition(lTime + videoAdjustment);
            videoStartCurrent = 0;
            videoEndCurrent = 0;
            videoAdjustment = 0;
            videoStartPaused = 0;
            videoEndPaused = 0;
            videoRenderPaused = 0;
            if (player.getState() == MediaPlayer.PlayerState.Paused) {
                changePausedPositionHdlr.postDelayed(changePausedPosition, 1000);
            }
        }
    }

    /**
     * Unlike setLiveStreamPosition, this passes the time unchanged and keeps all cached positions.
     */
    public void setStreamPosition(int lTime) {
        if (player != null) {
            player.setStreamPosition(lTime);
        }
    }

    /**
     * Listeners are appended without a duplicate check, so a listener registered twice is called
     * twice.
     */
    public void setOnPlayFailedListener(VegPlayerAdaptorListener listener) {
        if (mPlayFailedListeners != null) {
            mPlayFailedListeners.add(listener);
        }
    }

    public void setOnPlaySuccessfulListener(VegPlayerAdaptorListener listener) {
        if (mPlaySuccessfulListeners != null) {
            mPlaySuccessfulListeners.add(listener);
        }
    }

    public void setOnRcvMetadataListener(VegPlayerAdaptorListener listener) {
        if (mRcvMetadataListeners != null) {
            mRcvMetadataListeners.add(listener);
        }
    }

    public void setOnRcvPIPMetadataListener(VegPlayerAdaptorListener listener) {
        if (mRcvPIPMetadataListeners != null) {
            mRcvPIPMetadataListeners.add(listener);
        }
    }

    /**
     * Chooses the stream type and final start offset from the event kind. For EVENT_ARCHIVE, a
     * PLAYLIVE offset becomes 0. For the two RTA kinds, a URL containing vod.m3u8 in any letter
     * case counts as archive and keeps its offset; any other URL is live. Live streams, including
     * every other event kind, start at PLAYLIVE when the offset is below 3000. videoUrl is
     * dereferenced only for the RTA kinds and must be non-null there.
     */
    public void setStartLiveStreamPosition(long offset, int eventVideoState, String videoUrl) {
        if (player != null) {
            switch (eventVideoState) {
                case WelvanexVideoPlayer.EVENT_ARCHIVE:
                    mStreamType = VEG_ARCHIVE_STREAM;
                    if (offset == PLAYLIVE) {
                        offset = 0;
                    }
                    break;
                case WelvanexVideoPlayer.EVENT_RTA_LIVE:
                case WelvanexVideoPlayer.EVENT_RTA_ARCHIVE:
                    // Check for VOD
                    if (videoUrl.toLowerCase().contains("vod.m3u8")) {
                        mStreamType = VEG_ARCHIVE_STREAM;
                    } else {
                        mStreamType = VEG_LIVE_STREAM;
                        if (offset < 3000) {
                            offset = PLAYLIVE;
                        }
                    }
                    break;
                default:
                    mStreamType = VEG_LIVE_STREAM;
                    if (offset < 3000) {
                        offset = PLAYLIVE;
                    }
                    break;
            }

            player.setStartLiveStreamPosition(offset);
            startOffset = offset;
            WelvanexLog.d(TAG, "(setStartLiveStreamPosition " +
                    mPlayerId + ") startOffset(" + startOffset + ")");
        }
    }

    /**
     * When true, getLiveStreamPosition replaces the original range with each new reading, so
     * videoAdjustment stays 0, and getRenderPosition returns the player's render position
     * unshifted.
     */
    public void setVideoIsLiveFlag(boolean flag) {
        videoIsLive = flag;
    }

    public int getStartLiveStreamPosition() {
        if (player != null) {
            WelvanexLog.d(TAG, "(getStartLiveStreamPosition " +
                        mPlayerId + ") startOffset(" + startOffset + ")");
            return (int) startOffset;
        }else {
            return 0;
        }
    }

    /**
     * Clears the paused capture so positions read after resuming come from the player again.
     */
    public void Play() {
        if (player != null) {
            player.Play();
            videoStartPaused = 0;
            videoEndPaused = 0;
            videoRenderPaused = 0;
        }
    }

    public void Stop() {
        if (player != null) {
            player.Stop();
        }
    }

    /**
     * Does nothing if already paused, so a repeated Pause neither clears the capture nor schedules
     * another. Otherwise the capture is cleared before pausing and taken again about a second
     * later by changePausedPosition.
     */
    public void Pause() {
        if (player != null && player.getState() != MediaPlayer.PlayerState.Paused) {
            videoStartPaused = 0;
            videoEndPaused = 0;
            videoRenderPaused = 0;
            player.Pause();
            changePausedPositionHdlr.postDelayed(changePausedPosition, 1000);
        }
    }

    public void setKey(String key) {
        if (player != null) {
            player.setKey(key);
        }
    }

    public void setLiveStreamPath(String path) {
        if (player != null) {
            player.setLiveStreamPath(path);
        }
    }

    /**
     * Returns null when no player is set.
     */
    public MediaPlayerConfig getConfig() {
        if (player != null) {
            return player.getConfig();
        }

        return null;
    }

    /**
     * Returns first, current, last and duration in start-time coordinates. For archive video, the
     * range read first after an open is kept as the original and reused; for live video, each
     * reading becomes the original. Example: original first 10000, a reading with first 12000 and
     * current 15000 give videoAdjustment 2000 and a current of 13000. When the player gives no
     * reading and is closed, the cached range is returned with current 0 if its end and length are
     * known; otherwise the result is null.
     */
    public Position getLiveStreamPosition() {
        if (player != null) {
            if (player.getState() == MediaPlayer.PlayerState.Paused) {
                player.getLiveStreamPosition();
            }
            Position kpos = null;
            MediaPlayer.Position mpos = player.getLiveStreamPosition();
            if (mpos != null) {
                WelvanexLog.v(TAG, "(getLiveStreamPosition " +
                        mPlayerId + ") first:" + mpos.getFirst() +
                        ", last:" + mpos.getLast() +
                        ", current:" + mpos.getCurrent());
                WelvanexLog.v(TAG, "(getLiveStreamPosition " +
                        mPlayerId + ") startOffset:" + startOffset +
                        ", currentVideoTimeStamp:" + currentVideoTimeStamp);
                videoStartCurrent = mpos.getFirst();
                videoEndCurrent = mpos.getLast();
                if (videoIsLive) {
                    videoStartOrig = mpos.getFirst();
                    videoEndOrig = mpos.getLast();
                } else {
                    if (videoEndOrig == 0) {
                        videoStartOrig = mpos.getFirst();
                        videoEndOrig = mpos.getLast();
                        videoLength = mpos.getDuration();
                    }
                    if (player.getState() == MediaPlayer.PlayerState.Paused) {
                        if (videoEndPaused != 0) {
                            videoStartCurrent = videoStartPaused;
                            videoEndCurrent = videoEndPaused;
                        }
                    }
                }
                // Also updates the shared adjustment used by getRenderPosition and
                // setLiveStreamPosition.
                videoAdjustment = videoStartCurrent - videoStartOrig;
                kpos = new Position(videoStartOrig,
                        (mpos.getCurrent() - videoAdjustment),
                        videoEndOrig, videoLength);
            } else if (player.getState() == MediaPlayer.PlayerState.Closed) {
                if (videoStartOrig >= 0 && videoEndOrig > 0 &&
                        videoLength > 0) {
                    kpos = new Position(videoStartOrig, 0, videoEndOrig, videoLength);
                }
            }
            return kpos;
        }

        return null;
    }

    /**
     * Original end of the range cast to int; 0 until a range has been captured.
     */
    public int getVideoEnd() {
        return (int) videoEndOrig;
    }

    /**
     * Handles player status codes; codes that forValue cannot map are logged and ignored. Closing
     * and reopening are posted to the UI thread, and listener events go through mHandler. The
     * return value is always 0.
     */
    @Override
    public int Status(int notifyCode) {
        int result = 0;
        MediaPlayer.PlayerNotifyCodes status = MediaPlayer.PlayerNotifyCodes.forValue(notifyCode);
        if (status != null) {
            WelvanexLog.d(TAG, "(Status " +
                    mPlayerId + ") From Native Player status: " + notifyCode + "(" + status + ")");
            switch (status) {
                // When any of these components stops and the player is not already opening or
                // closing, the player is closed on the UI thread.
                case CP_STOPPED:
                case VRP_STOPPED:
                case VDP_STOPPED:
                case ADP_STOPPED:
                case ARP_STOPPED:
                    WelvanexLog.d(TAG, "(Status " +
                            mPlayerId + ") state(" + player.getState() + ")");

                    // mContext is cast to Activity here, so the adaptor must be created with an
                    // Activity context for this path.
                    if (!isPlayerBusy()) {
                        ((Activity) (mContext)).runOnUiThread(new Runnable() {
                            public void run() {
                                WelvanexLog.d(TAG, "(Status " +
                                        mPlayerId + ") close player");
                                player.Close();
                            }
                        });
                    }
                    break;
                // The close is skipped while busy, but ERROR_DISCONNECTED is sent to the failed
                // listeners either way.
                case CP_ERROR_DISCONNECTED:
                    WelvanexLog.d(TAG, "(Status " +
                            mPlayerId + ") state(" + player.getState() + ")");

                    if (!isPlayerBusy()) {
                        ((Activity) (mContext)).runOnUiThread(new Runnable() {
                            public void run() {
                                WelvanexLog.d(TAG, "(Status " +
                                        mPlayerId + ") close player");
                                player.Close();
                            }
                        });
                    }

                    Message msg = mHandler.obtainMessage(ERROR_DISCONNECTED, mPlayerId);
                    msg.sendToTarget();
                    break;
                // Failures are only recorded here; they are acted on when PLP_CLOSE_SUCCESSFUL
                // arrives.
                case CP_INIT_FAILED:
                case CP_CONNECT_FAILED:
                case VRP_INIT_FAILED:
                    termCode = status;
                    break;
                // Clears the cached range so the first reading of the new connection becomes the
                // original.
                case CP_CONNECT_STARTING:
                    videoStartOrig = 0L;
                    videoEndOrig = 0L;
                    videoLength = 0L;
                    videoStartCurrent = 0L;
                    videoEndCurrent = 0L;
                    break;
                // Resets testCount. It then posts to the player view, which runs on the UI thread,
                // to make the new surface transparent and hide the player until playback succeeds.
                case VRP_NEED_SURFACE:
                    testCount = 0;

                    player.post(new Runnable() {
                        @Override
                        public void run() {
                            SurfaceHolder sfhTrackHolder = player.getSurfaceView().getHolder();
                            if (sfhTrackHolder != null) {
                                sfhTrackHolder.setFormat(PixelFormat.TRANSPARENT);
                            }
                            player.setVisibility(View.INVISIBLE);
                        }});
                    break;
                // With duration still 0, play has not been reported as successful since the last
                // open, so this case falls through to PLP_PLAY_SUCCESSFUL.
                case PLP_PLAY_PAUSE:
                    // A pause before the start has been timed is handled as a successful start
                    if (duration != 0) {
                        break;
                    }
                case PLP_PLAY_SUCCESSFUL:
                    if (player != null) {
                        // Posted to the player view: show this player at full opacity, then hide
                        // and close the peer, so the peer's stream stops only once this one plays.
                        player.post(new Runnable() {
                            @Override
                            public void run() {
                                player.setAlpha(1.0f);
                                player.setVisibility(View.VISIBLE);
                                if (peerPlayer != null) {
                                    peerPlayer.setVisibility(View.INVISIBLE);
                                    peerPlayer.Close();
                                }
                            }
                        });
                        msg = mHandler.obtainMessage(PLAY_SUCCESSFUL, mPlayerId);
                        msg.sendToTarget();

                        // Startup time in ms from openPlayer's stamp; for example, opened at 1000
                        // and started at 3500 gives 2500. It also makes duration nonzero for the
                        // PLP_PLAY_PAUSE check.
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        duration = cal.getTimeInMillis() - startTime;
                        WelvanexLog.d(TAG, "player takes " + duration + "ms to start");

                        player.getLiveStreamPosition();
                        MediaPlayer.Position pos = player.getLiveStreamPosition();
                        if (pos != null) {
                            videoStart = pos.getFirst();
                            videoEnd = pos.getLast();
                            videoLength = pos.getDuration();

                            // The first range after a successful start becomes both the original
                            // and the current range.
                            videoStartOrig = videoStart;
                            videoStartCurrent = videoStart;

                            videoEndOrig = videoEnd;
                            videoEndCurrent = videoEnd;

                            WelvanexLog.d(TAG, "player position,  first(" + videoStart + ") last(" + videoEnd
                                    + ") duration(" + videoLength + ")");
                        } else {
                            WelvanexLog.e(TAG, "(status.PLP_PLAY_SUCCESSFUL " +
                                    mPlayerId + ") can't get player position");
                        }
                    }
                    break;
                case PLP_EOS:
                    msg = mHandler.obtainMessage(VIDEO_EOS, mPlayerId);
                    msg.sendToTarget();
                    break;
                // Only sets a flag. onSeekCompleted is sent from OnReceiveData when the next
                // metadata with a new epoch time, or with key -1, arrives.
                case PLP_SEEK_COMPLETED:
                    mSendOnSeekCompleted = true;
                    break;
                // A recorded open failure turns into a retry now that the close has finished; with
                // maxRetryCount at 0, that means PLAY_FAILED.
                case PLP_CLOSE_SUCCESSFUL:
                    System.gc();
                    if (termCode == MediaPlayer.PlayerNotifyCodes.VRP_INIT_FAILED ||
                            termCode == MediaPlayer.PlayerNotifyCodes.CP_CONNECT_FAILED ||
                            termCode == MediaPlayer.PlayerNotifyCodes.CP_INIT_FAILED) {
                        retry();
                        termCode = MediaPlayer.PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL;
                    }
                    break;
                default:
                    break; // Here for completeness
            }
        } else {
            WelvanexLog.e(TAG, "(Status " +
                    mPlayerId + ") unrecognized playerNotificationCode from Native Player: " + notifyCode);
        }

        return result;
    }

    static int testCount = 0;
    /**
     * Parses metadata attached to a received frame. The first 15 bytes are skipped and the rest,
     * at least 18 bytes, are copied into an array two bytes longer. For example, capacity 40 gives
     * a 25-byte copy in a 27-byte array. A shorter payload, or a buffer whose limit is below
     * capacity, is logged as hex from the start instead. Bytes 6 to 9 hold a big-endian epoch
     * time, and byte 18 selects the key handling below. Always returns 0.
     */
    @Override
    public int OnReceiveData(ByteBuffer buffer, int capacity, long pts) {
        // This read of up to 100 bytes is not used for parsing; the position is set to 15 before
        // the metadata copy.
        byte[] data1 = new byte[Math.max(capacity, 0) + 2];
        buffer.get(data1, 0, Math.min(Math.min(100, data1.length), buffer.remaining()));

        int metaDataSize = capacity - 15; // metadata starts after the first 15 bytes
        // The limit must cover capacity so the copy from offset 15 stays inside the buffer.
        if (metaDataSize >= 18 && ((Buffer) buffer).limit() >= capacity) {
            byte[] metaData = new byte[metaDataSize + 2];
            ((Buffer) buffer).position(15);

            int streamPos = 0;
            buffer.get(metaData, 0, metaDataSize);

            int index = 2;
            long epochTime = 0;
            int int32Value = 0;
            int int16Value = 0;
            // 32-bit video time stamp in bytes 2..5
            for (index = 2; index <= 5; index++) {
                // Example: bytes 00 00 03 E8 give 1000, stored as 3601000.
                int32Value |= (metaData[index]&0xff) << (5-index)*8;
            }
            currentVideoTimeStamp = int32Value + MPEG_TS_OFFSET;
            if (firstVideoTimeStamp == 0) {
                firstVideoTimeStamp = currentVideoTimeStamp;
            }

            for (index = 6; index <= 9; index++) {
                // 0xFFL keeps each byte unsigned and the shift in long, so a top byte of 0x80 or
                // more still yields a positive value.
                epochTime |= (metaData[index] & 0xFFL) << (9 - index)*8;
            }
            // Cast from a signed byte, so 0xFF reads as -1 and the key ranges from -128 to 127.
            int key = ((int)metaData[18]);

            // Metadata is forwarded only for key -1 or a changed epoch time, so frames repeating
            // the same epoch time send nothing to the metadata listeners.
            if (key == -1 || prevEpochTime != epochTime) {
                String metadataBase64 = Base64.encodeToString(metaData, 0, metaDataSize, 0);
                metadataBase64 = metadataBase64.replaceAll("(\\r|\\n)", "");
                Message msg = mHandler.obtainMessage(RCV_METADATA, metadataBase64);
                msg.sendToTarget();

                if (key == -1) {
                    // skip the variable-length field whose length is in byte 19
                    int16Value = metaData[19];
                    streamPos = 19 + 1 + int16Value;
                    if (streamPos >= 0 && streamPos < metaData.length) {
                        key = (int)metaData[streamPos];
                    }
                }
                prevEpochTime = epochTime;
                // onSeekCompleted is tied to the first forwarded metadata after the seek, not to
                // the player's seek event itself.
                if (mSendOnSeekCompleted) {
                    mHandler.obtainMessage(SEEK_COMPLETED, mPlayerId).sendToTarget();
                    mSendOnSeekCompleted = false;
                }
            }

            // Any non-negative key sends the whole copy to the PIP listeners, even when the
            // metadata itself was not forwarded; a key still at -1 sends nothing.
            if (key == 0 || key > 0) {
                Message msg = mHandler.obtainMessage(RCV_PIPDATA, metaData);
                msg.sendToTarget();
            }
        } else {
            // Logs up to the first 32 bytes from position 0; if the buffer holds fewer, the rest
            // of the array stays zero.
            byte[] data2 = new byte[32];
            ((Buffer) buffer).position(0);
            buffer.get(data2, 0, Math.min(32, buffer.remaining()));
            WelvanexLog.e(TAG, "(OnReceiveData " +
                    mPlayerId + ") unexpected data detected:" + ScreenUtils.bytesToHex(data2));
        }

        return 0;
    }

    public boolean IsHardwareDecoding() {
        return player.IsHardwareDecoding();
    }

    /**
     * Called by Close; openPlayer calls enableABR before each Open, so ABR is on for every
     * connection it makes.
     */
    public void disableABR() {
        if (player != null) {
            MediaPlayerConfig config = player.getConfig();
            if (config != null) {
                config.setEnableABR(0);
            }
        }
    }

    public void enableABR() {
        if (player != null) {
            MediaPlayerConfig config = player.getConfig();
            if (config != null) {
                config.setEnableABR(1);
            }
        }
    }

    /**
     * Returns -1 when there is no player or config.
     */
    public int getExtStream() {
        int rc = -1;
        if (player != null) {
            MediaPlayerConfig config = player.getConfig();
            if (config != null) {
                rc = config.getExtStream();
            }
        }

        return rc;
    }

    public void setExtStream(int ext_stream) {
        if (player != null) {
            MediaPlayerConfig config = player.getConfig();
            if (config != null) {
                config.setExtStream(ext_stream);
            }
        }
    }

    /**
     * Both statistics return -1 when no player is set; otherwise the player's value is passed
     * through.
     */
    public int GetStatNetworkBitrate() {
        return (player == null) ? -1 : player.GetStatNetworkBitrate();
    }

    public int GetStatAbrBitrate() {
        return (player == null) ? -1 : player.GetStatAbrBitrate();
    }


    // -- Private Methods/Functions ----------------------------------------------------------------
    private MediaPlayer.PlayerState getState() {
        // Returns null rather than Closed when there is no player.
        return (player != null) ? player.getState() : null;
    }

    /**
     * Sets the key and preroll, stamps the start time, enables ABR and opens with the current
     * config values, passing this adaptor as the callback. A mediaPlayerState of 2 turns preroll
     * on and schedules the paused capture; any other value turns it off. The cached positions and
     * the timestamp are cleared after Open is called, so the first reading of the new stream
     * becomes the original range.
     */
    private void openPlayer(String url, String media_encrypt_key, int mediaPlayerState) {
        if (player != null) {
            player.setKey(media_encrypt_key);

            if (mediaPlayerState == 2) {
                player.getConfig().setStartPreroll(1);
            } else {
                player.getConfig().setStartPreroll(0);
            }

            SharedSettings.getInstance();

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            startTime = cal.getTimeInMillis();
            // Resetting duration lets an early PLP_PLAY_PAUSE count as a successful start for this
            // open.
            duration = 0;

            MediaPlayerConfig config = player.getConfig();

            enableABR();

            player.Open(url, config.getConnectionNetworkProtocol(),
                    config.getConnectionDetectionTime(), // detection time in msec
                    config.getConnectionBufferingTime(),   // buffering time in msec
                    config.getDecodingType(),
                    config.getRendererType(),
                    config.getSynchroEnable(),
                    config.getSynchroNeedDropVideoFrames(),
                    config.getEnableColorVideo(),
                    config.getAspectRatioMode(),
                    config.getDataReceiveTimeout(),
                    0,
                    this);

            videoStartOrig = 0L;
            videoEndOrig = 0L;
            videoLength = 0L;
            videoStartCurrent = 0L;
            videoEndCurrent = 0L;
            currentVideoTimeStamp = 0;
            videoStartPaused = 0L;
            videoEndPaused = 0L;
            videoRenderPaused = 0L;
            if (mediaPlayerState == 2) {
                changePausedPositionHdlr.postDelayed(changePausedPosition, 1000);
            }
        }
    }

    /**
     * Dumps the current config values to the debug log, one field per line.
     */
    private void printMediaPlayerConfig() {
        MediaPlayerConfig config = player.getConfig();

        Log.d(TAG, "PlayerConfig: ");
        Log.d(TAG, "\t" + "connectionUrl: " + config.getConnectionUrl());
        Log.d(TAG, "\t" + "connectionNetworkProtocol: " + config.getConnectionNetworkProtocol());
        Log.d(TAG, "\t" + "connectionDetectionTime: " + config.getConnectionDetectionTime());
        Log.d(TAG, "\t" + "connectionBufferingType: " + config.getConnectionBufferingType());
        Log.d(TAG, "\t" + "connectionBufferingTime: " + config.getConnectionBufferingTime());
        Log.d(TAG, "\t" + "connectionBufferingSize: " + config.getConnectionBufferingSize());
        Log.d(TAG, "\t" + "dataReceiveTimeout: " + config.getDataReceiveTimeout());
        Log.d(TAG, "\t" + "ConnectionTimeout: " + config.getConnectionTimeout());
        Log.d(TAG, "\t" + "EnableInterruptOnClose: " + config.getInterruptOnClose());
        Log.d(TAG, "\t" + "decodingType: " + config.getDecodingType());
        Log.d(TAG, "\t" + "decoderLatency: " + config.getDecoderLatency());
        Log.d(TAG, "\t" + "rendererType: " + config.getRendererType());
        Log.d(TAG, "\t" + "synchroEnable: " + config.getSynchroEnable());
        Log.d(TAG, "\t" + "synchroNeedDropVideoFrames: " + config.getSynchroNeedDropVideoFrames());
        Log.d(TAG, "\t" + "synchroNeedDropFramesOnFF: " + config.getDropOnFastPlayback());
        Log.d(TAG, "\t" + "enableColorVideo: " + config.getEnableColorVideo());
        Log.d(TAG, "\t" + "aspectRatioMode: " + config.getAspectRatioMode());
        Log.d(TAG, "\t" + "aspectRatioZoomModePercent: " + config.getAspectRatioZoomModePercent());
        Log.d(TAG, "\t" + "aspectRatioMoveModeX: " + config.getAspectRatioMoveModeX());
        Log.d(TAG, "\t" + "aspectRatioMoveModeY: " + config.getAspectRatioMoveModeY());
        Log.d(TAG, "\t" + "enableAudio: " + config.getEnableAudio());
        Log.d(TAG, "\t" + "colorBackground: " + config.getColorBackground());
        Log.d(TAG, "\t" + "numberOfCPUCores: " + config.getNumberOfCPUCores());
        Log.d(TAG, "\t" + "bogoMIPS: " + config.getBogoMIPS());
        Log.d(TAG, "\t" + "sslKey: " + config.getSslKey());
        Log.d(TAG, "\t" + "ext_stream: " + config.getExtStream());
        Log.d(TAG, "\t" + "startOffest: " + config.getStartOffest());
        Log.d(TAG, "\t" + "startPreroll: " + config.getStartPreroll());
        Log.d(TAG, "\t" + "startPath: " + config.getStartPath());
        Log.d(TAG, "\t" + "startCookies: " + config.getStartCookies());
        Log.d(TAG, "\t" + "ff_rate: " + config.getFFRate());
        Log.d(TAG, "\t" + "volume_detect_max_samples: " + config.getVolumeDetectMaxSamples());
        Log.d(TAG, "\t" + "volume_boost: " + config.getVolumeBoost());
        Log.d(TAG, "\t" + "fade_on_start: " + config.getFadeOnStart());
        Log.d(TAG, "\t" + "fade_on_seek: " + config.getFadeOnSeek());
        Log.d(TAG, "\t" + "fade_on_rate: " + config.getFadeOnChangeFFSpeed());
        Log.d(TAG, "\t" + "record_path: " + config.getRecordPath());
        Log.d(TAG, "\t" + "record_flags: " + config.getRecordFlags());
        Log.d(TAG, "\t" + "record_split_time: " + config.getRecordSplitTime());
        Log.d(TAG, "\t" + "record_split_size: " + config.getRecordSplitSize());
        Log.d(TAG, "\t" + "record_prefix: " + config.getRecordPrefix());
        Log.d(TAG, "\t" + "record_trim_pos_start: " + config.getRecordTrimPosStart());
        Log.d(TAG, "\t" + "record_trim_pos_end: " + config.getRecordTrimPosEnd());
        Log.d(TAG, "\t" + "selectAudio: " + config.getSelectedAudio());
        Log.d(TAG, "\t" + "selectSubtitle: " + config.getSelectedSubtitle());
        Log.d(TAG, "\t" + "playerMode: " + config.getMode());
        Log.d(TAG, "\t" + "enableABR: " + config.getEnableABR());
    }

    /**
     * While retryCount is below maxRetryCount, reopens with the saved Open arguments on the UI
     * thread; otherwise sends PLAY_FAILED to the failed listeners. Returns whether a reopen was
     * scheduled.
     */
    private boolean retry() {
        boolean success;
        if (retryCount < maxRetryCount) {
            // mContext is cast to Activity, so this path also needs an Activity context.
            this.retryCount++;
            ((Activity) (mContext)).runOnUiThread(new Runnable() {
                public void run() {
                    WelvanexLog.d(TAG, "(retry " +
                            mPlayerId + ") retry open the player (retryCount " + retryCount + ")");
                    openPlayer(savedUrl, savedMediaEncryptKey, savedMediaPlayerState);
                }
            });
            success = true;
        } else {
            Message msg = mHandler.obtainMessage(PLAY_FAILED, mPlayerId);
            msg.sendToTarget();
            success = false;
        }

        return success;
    }

    /**
     * Defaults applied once in the constructor and read again by openPlayer for every Open.
     * Detection and buffering times are in msec, as noted in openPlayer, here 5000 and 500.
     */
    private void setMediaPlayerConfig() {
        MediaPlayerConfig config = player.getConfig();

        config.setDataReceiveTimeout(30000);
        config.setConnectionDetectionTime(5000);
        config.setConnectionBufferingTime(500);
        config.setConnectionBufferingSize(0);
        config.setDecodingType(1);
        config.setConnectionNetworkProtocol(-1);
        config.setRendererType(1);
        config.setEnableColorVideo(1);
        config.setAspectRatioMode(1);
        config.setSynchroEnable(1);
        config.setSynchroNeedDropVideoFrames(1);
        config.setNumberOfCPUCores(0);
        config.setMode(MediaPlayer.PlayerModes.PP_MODE_VIDEO);
    }

    // -- Inner Classes ----------------------------------------------------------------------------
    public  class Position {
        /**
         * Value object returned by getLiveStreamPosition. Each getter casts its long to int, so
         * values beyond the int range are truncated.
         */
        private long first;
        private long current;
        private long last;
        private long duration;

        /**
         * Private, so only the enclosing adaptor creates positions.
         */
        private Position(long inFirst, long inCurrent, long inLast, long inDuration) {
            first    = inFirst;
            current  = inCurrent;
            last     = inLast;
            duration = inDuration;
        }

        public int getFirst() {
            return (int) first;
        }
        public int getCurrent() {
            return (int) current;
        }
        public int getLast() {
            return (int) last;
        }
        public int getDuration() {
            return (int) duration;
        }
    }
}
