// Stand-in for the VEG media player view (veg.mediaplayer.sdk): it decodes and draws nothing; it reads the stream's HLS playlist for its length and reports its states to the callback from its own thread.
package veg.mediaplayer.sdk;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A player view holding a blank SurfaceView. Open reads the HLS playlist at the URL: its segment
 * durations give the stream's length, and a playlist without an end tag is live, so its end grows
 * with time. Positions are in msec and advance with SystemClock while started. Status codes go to
 * the callback in order on the player's own thread, as a native player's do.
 */
public class MediaPlayer extends FrameLayout {
    private static final String TAG = "MediaPlayer";

    /** How many master playlists are followed down to a media playlist. */
    private static final int MAX_PLAYLIST_DEPTH = 2;

    public enum PlayerState { Opening, Started, Paused, Stopped, Closing, Closed }

    public enum PlayerModes { PP_MODE_VIDEO }

    /**
     * Codes reported through MediaPlayerCallback.Status; the int is the ordinal.
     */
    public enum PlayerNotifyCodes {
        CP_CONNECT_STARTING, CP_CONNECT_FAILED, CP_INIT_FAILED, CP_ERROR_DISCONNECTED, CP_STOPPED,
        VDP_STOPPED, VRP_NEED_SURFACE, VRP_INIT_FAILED, VRP_STOPPED, ADP_STOPPED, ARP_STOPPED,
        PLP_PLAY_SUCCESSFUL, PLP_PLAY_PAUSE, PLP_SEEK_COMPLETED, PLP_EOS, PLP_CLOSE_SUCCESSFUL;

        public static PlayerNotifyCodes forValue(int value) {
            PlayerNotifyCodes[] codes = values();
            return (value >= 0 && value < codes.length) ? codes[value] : null;
        }
    }

    public interface MediaPlayerCallback {
        int Status(int notifyCode);

        int OnReceiveData(ByteBuffer buffer, int capacity, long pts);
    }

    /**
     * The stream's window and the render position in it, in msec.
     */
    public static class Position {
        private final long mFirst;
        private final long mCurrent;
        private final long mLast;
        private final long mDuration;

        Position(long first, long current, long last) {
            mFirst = first;
            mCurrent = current;
            mLast = last;
            mDuration = last - first;
        }

        public long getFirst() {
            return mFirst;
        }

        public long getCurrent() {
            return mCurrent;
        }

        public long getLast() {
            return mLast;
        }

        public long getDuration() {
            return mDuration;
        }
    }

    private final SurfaceView mSurfaceView;
    private final MediaPlayerConfig mConfig = new MediaPlayerConfig();
    /** One thread at a time runs the player's work and reports, in order. */
    private final ExecutorService mWorker = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private MediaPlayerCallback mCallback;
    private PlayerState mState = PlayerState.Closed;
    /** Counts opens and closes, so work of an earlier session reports nothing. */
    private int mSession;
    private int mLogLevel;
    private String mKey;
    private boolean mStartPaused;

    private long mLength;
    private boolean mLive;
    private long mOpenedAt;
    private long mRenderBase;
    private long mRenderSince;
    private boolean mEndReported;

    public MediaPlayer(Context context) {
        this(context, null);
    }

    public MediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public MediaPlayerConfig getConfig() {
        return mConfig;
    }

    public void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    /**
     * Keeps the media key; nothing is decrypted.
     */
    public synchronized void setKey(String key) {
        mKey = key;
    }

    public void setLiveStreamPath(String path) {
        mConfig.setStartPath(path);
    }

    public void setStartLiveStreamPosition(long position) {
        mConfig.setStartOffest(position);
    }

    public synchronized PlayerState getState() {
        return mState;
    }

    public void Open(final String url, int connectionNetworkProtocol, int connectionDetectionTime,
                     int connectionBufferingTime, int decodingType, int rendererType, int synchroEnable,
                     int synchroNeedDropVideoFrames, int enableColorVideo, int aspectRatioMode,
                     int dataReceiveTimeout, int numberOfCPUCores, MediaPlayerCallback callback) {
        final int session;
        synchronized (this) {
            mConfig.setConnectionUrl(url);
            mConfig.setConnectionNetworkProtocol(connectionNetworkProtocol);
            mConfig.setConnectionDetectionTime(connectionDetectionTime);
            mConfig.setConnectionBufferingTime(connectionBufferingTime);
            mConfig.setDecodingType(decodingType);
            mConfig.setRendererType(rendererType);
            mConfig.setSynchroEnable(synchroEnable);
            mConfig.setSynchroNeedDropVideoFrames(synchroNeedDropVideoFrames);
            mConfig.setEnableColorVideo(enableColorVideo);
            mConfig.setAspectRatioMode(aspectRatioMode);
            mConfig.setDataReceiveTimeout(dataReceiveTimeout);
            mConfig.setNumberOfCPUCores(numberOfCPUCores);
            mCallback = callback;
            mState = PlayerState.Opening;
            mStartPaused = mConfig.getStartPreroll() == 1;
            session = ++mSession;
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                openStream(session, url);
            }
        });
    }

    public void Play() {
        synchronized (this) {
            if (mState == PlayerState.Opening) {
                mStartPaused = false;
            } else if (mState == PlayerState.Paused || mState == PlayerState.Stopped) {
                mRenderSince = SystemClock.elapsedRealtime();
                mState = PlayerState.Started;
            }
        }
    }

    public void Pause() {
        int session;
        synchronized (this) {
            if (mState == PlayerState.Opening) {
                mStartPaused = true;
                return;
            }
            if (mState != PlayerState.Started) {
                return;
            }
            freezeRender();
            mState = PlayerState.Paused;
            session = mSession;
        }
        reportLater(session, PlayerNotifyCodes.PLP_PLAY_PAUSE);
    }

    public void Stop() {
        int session;
        synchronized (this) {
            if (mState != PlayerState.Started && mState != PlayerState.Paused) {
                return;
            }
            freezeRender();
            mState = PlayerState.Stopped;
            session = mSession;
        }
        reportLater(session, PlayerNotifyCodes.CP_STOPPED);
    }

    public void Close() {
        final int session;
        synchronized (this) {
            if (mState == PlayerState.Closed || mState == PlayerState.Closing) {
                return;
            }
            mState = PlayerState.Closing;
            session = ++mSession;
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (MediaPlayer.this) {
                    if (session != mSession) {
                        return;
                    }
                    mState = PlayerState.Closed;
                }
                report(session, PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL);
            }
        });
    }

    /**
     * Seeks to a position in msec; one at or past the end goes to the end (the live edge).
     */
    public int setLiveStreamPosition(long position) {
        int session;
        synchronized (this) {
            if (mState != PlayerState.Started && mState != PlayerState.Paused
                    && mState != PlayerState.Stopped) {
                return -1;
            }
            long now = SystemClock.elapsedRealtime();
            mRenderBase = Math.max(0, Math.min(position, lastPosition(now)));
            mRenderSince = now;
            mEndReported = false;
            session = mSession;
        }
        reportLater(session, PlayerNotifyCodes.PLP_SEEK_COMPLETED);
        return 0;
    }

    public int setStreamPosition(long position) {
        return setLiveStreamPosition(position);
    }

    /**
     * The window received so far and the render position, or null while nothing is open.
     */
    public synchronized Position getLiveStreamPosition() {
        if (!isOpen()) {
            return null;
        }
        long now = SystemClock.elapsedRealtime();
        return new Position(0, renderPosition(now), lastPosition(now));
    }

    public synchronized long getRenderPosition() {
        return isOpen() ? renderPosition(SystemClock.elapsedRealtime()) : 0;
    }

    /**
     * Nothing is decoded, by hardware or otherwise.
     */
    public boolean IsHardwareDecoding() {
        return false;
    }

    /**
     * No media is received, so the bitrates are 0.
     */
    public int GetStatNetworkBitrate() {
        return 0;
    }

    public int GetStatAbrBitrate() {
        return 0;
    }

    /* The player holds no decoder or surface of its own to start, pause or free. */

    public void onStart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        Close();
    }

    /* ---------------------------------------- HELPERS -----------------------------------------*/

    private void openStream(int session, String url) {
        report(session, PlayerNotifyCodes.CP_CONNECT_STARTING);
        long[] playlist;
        try {
            playlist = readPlaylist(url, MAX_PLAYLIST_DEPTH);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "(openStream) Failed to open " + url + ": " + e);
            synchronized (this) {
                if (session != mSession) {
                    return;
                }
                mState = PlayerState.Closing;
            }
            report(session, PlayerNotifyCodes.CP_CONNECT_FAILED);
            report(session, PlayerNotifyCodes.CP_INIT_FAILED);
            synchronized (this) {
                if (session != mSession) {
                    return;
                }
                mState = PlayerState.Closed;
            }
            report(session, PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL);
            return;
        }

        boolean paused;
        synchronized (this) {
            if (session != mSession) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            mLength = playlist[0];
            mLive = playlist[1] == 0;
            mOpenedAt = now;
            long start = mConfig.getStartOffest();
            if (mLive && start < Integer.MAX_VALUE) {
                // A live stream's start offset counts back from its end; the largest int is the end.
                start = lastPosition(now) - start;
            }
            mRenderBase = Math.max(0, Math.min(start, lastPosition(now)));
            mRenderSince = now;
            mEndReported = false;
            paused = mStartPaused;
            mState = paused ? PlayerState.Paused : PlayerState.Started;
        }
        report(session, paused ? PlayerNotifyCodes.PLP_PLAY_PAUSE : PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL);
    }

    /**
     * Reads the HLS playlist at url: {length in msec, 1 if it has an end tag else 0}. A master
     * playlist is followed to its chosen (ExtStream) or first variant.
     */
    private long[] readPlaylist(String url, int depth) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(Math.max(0, mConfig.getConnectionDetectionTime()));
        connection.setReadTimeout(Math.max(0, mConfig.getDataReceiveTimeout()));
        double seconds = 0;
        boolean ended = false;
        List<String> variants = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line = reader.readLine();
                if (line == null || !line.trim().startsWith("#EXTM3U")) {
                    throw new IOException("Not an HLS playlist: " + url);
                }
                boolean variantNext = false;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma));
                    } else if (line.equals("#EXT-X-ENDLIST")) {
                        ended = true;
                    } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                        variantNext = true;
                    } else if (variantNext && !line.isEmpty() && !line.startsWith("#")) {
                        variants.add(line);
                        variantNext = false;
                    }
                }
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }

        if (seconds == 0 && !variants.isEmpty() && depth > 0) {
            int extStream = mConfig.getExtStream();
            String variant = variants.get((extStream >= 0 && extStream < variants.size()) ? extStream : 0);
            return readPlaylist(new URL(new URL(url), variant).toString(), depth - 1);
        }
        return new long[] { Math.round(seconds * 1000), ended ? 1 : 0 };
    }

    private boolean isOpen() {
        return mState == PlayerState.Started || mState == PlayerState.Paused
                || mState == PlayerState.Stopped;
    }

    /**
     * The end of what is received: a live stream's grows with time since it was opened.
     */
    private long lastPosition(long now) {
        return mLive ? mLength + (now - mOpenedAt) : mLength;
    }

    private long renderPosition(long now) {
        long render = mRenderBase;
        if (mState == PlayerState.Started) {
            render += now - mRenderSince;
        }
        render = Math.min(render, lastPosition(now));
        if (!mLive && mState == PlayerState.Started && render >= mLength && !mEndReported) {
            mEndReported = true;
            reportLater(mSession, PlayerNotifyCodes.PLP_EOS);
        }
        return render;
    }

    private void freezeRender() {
        long now = SystemClock.elapsedRealtime();
        mRenderBase = renderPosition(now);
        mRenderSince = now;
    }

    private void reportLater(final int session, final PlayerNotifyCodes code) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                report(session, code);
            }
        });
    }

    private void report(int session, PlayerNotifyCodes code) {
        MediaPlayerCallback callback;
        synchronized (this) {
            if (session != mSession) {
                return;
            }
            callback = mCallback;
        }
        if (mLogLevel > 0) {
            Log.d(TAG, "(report) " + code);
        }
        if (callback != null) {
            callback.Status(code.ordinal());
        }
    }
}
