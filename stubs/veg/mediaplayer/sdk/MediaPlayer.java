// Stand-in for the VEG media player view (veg.mediaplayer.sdk): it decodes and draws nothing; it reads the stream's HLS playlist for its length, clock and hot-spots, reports its states to the callback from its own thread and hands on the stream's metadata as it plays.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A player view holding a blank SurfaceView. Open reads the HLS playlist at the URL: its segment
 * durations give the stream's length, and a playlist without an end tag is live, so its end grows
 * with time. Positions are in msec and advance with SystemClock while started: a finished
 * playlist's count from its start, a live one's are the stream's MPEG-TS time, which starts at
 * one hour (TS_START). Status codes and the stream's metadata go to the callback in order on the
 * player's own thread, as a native player's do.
 */
public class MediaPlayer extends FrameLayout {
    private static final String TAG = "MediaPlayer";

    /** How many master playlists are followed down to a media playlist. */
    private static final int MAX_PLAYLIST_DEPTH = 2;

    /** A live stream's MPEG-TS time at its first frame, in msec. */
    private static final long TS_START = 3600000;

    /** Bytes before the metadata in a packet handed to OnReceiveData. */
    private static final int HEADER_SIZE = 15;

    /** How often, in real msec, a started player checks whether a new second of stream is due. */
    private static final long METADATA_POLL_MS = 100;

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
    /** One thread at a time runs the player's work, reports and metadata, in order. */
    private final ScheduledThreadPoolExecutor mWorker = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable work) {
            Thread thread = new Thread(work, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private MediaPlayerCallback mCallback;
    private PlayerState mState = PlayerState.Closed;
    /** Counts opens and closes, so work of an earlier session reports nothing. */
    private int mSession;
    private int mLogLevel;
    private String mKey;
    private boolean mStartPaused;

    private long mLength;
    private boolean mLive;
    /** The wall-clock msec of the stream's start (the playlist's program date-time), or -1. */
    private long mProgramStart = -1;
    /** The playing variant's BANDWIDTH in bits/s, or -1. */
    private int mBandwidth = -1;
    /** The stream's hot-spots: id, x, y, width and height each. */
    private List<int[]> mHotSpots = new ArrayList<>();
    /** The second of stream time of the last metadata handed on. */
    private long mMetadataSecond = -1;
    private ScheduledFuture<?> mTicker;
    private long mOpenedAt;
    private long mRenderBase;
    private long mRenderSince;
    private boolean mEndReported;

    public MediaPlayer(Context context) {
        this(context, null);
    }

    public MediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWorker.setKeepAliveTime(1, TimeUnit.SECONDS);
        mWorker.allowCoreThreadTimeOut(true);
        mWorker.setRemoveOnCancelPolicy(true);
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
            stopTicker();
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
            stopTicker();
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
     * Seeks to a position in msec; one at or past the end goes to the end (the live edge). The
     * metadata at the new position follows the completion.
     */
    public int setLiveStreamPosition(long position) {
        final int session;
        synchronized (this) {
            if (mState != PlayerState.Started && mState != PlayerState.Paused
                    && mState != PlayerState.Stopped) {
                return -1;
            }
            long now = SystemClock.elapsedRealtime();
            mRenderBase = Math.max(0, Math.min(position - tsStart(), lastPosition(now)));
            mRenderSince = now;
            mEndReported = false;
            session = mSession;
        }
        reportLater(session, PlayerNotifyCodes.PLP_SEEK_COMPLETED);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                sendMetadata(session);
            }
        });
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
        return new Position(tsStart(), tsStart() + renderPosition(now), tsStart() + lastPosition(now));
    }

    public synchronized long getRenderPosition() {
        return isOpen() ? tsStart() + renderPosition(SystemClock.elapsedRealtime()) : 0;
    }

    /**
     * Nothing is decoded, by hardware or otherwise.
     */
    public boolean IsHardwareDecoding() {
        return false;
    }

    /**
     * No media is received, so the network bitrate is 0.
     */
    public int GetStatNetworkBitrate() {
        return 0;
    }

    /**
     * The playing variant's bitrate in kbit/s, or -1 when the playlist names none.
     */
    public synchronized int GetStatAbrBitrate() {
        return mBandwidth < 0 ? -1 : mBandwidth / 1000;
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
        Playlist playlist;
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
            mLength = playlist.mLength;
            mLive = !playlist.mEnded;
            mProgramStart = playlist.mProgramStart;
            mBandwidth = playlist.mBandwidth;
            mHotSpots = playlist.mHotSpots;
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
        sendMetadata(session);
        synchronized (this) {
            if (session == mSession) {
                mTicker = mWorker.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        boolean due;
                        synchronized (MediaPlayer.this) {
                            due = session == mSession && mState == PlayerState.Started
                                    && renderPosition(SystemClock.elapsedRealtime()) / 1000 != mMetadataSecond;
                        }
                        if (due) {
                            sendMetadata(session);
                        }
                    }
                }, METADATA_POLL_MS, METADATA_POLL_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Hands the callback the stream's metadata at the render position: a 15-byte header (zeros),
     * then the version, 4 (byte 0), the video time stamp in msec from the stream's start (bytes
     * 2-5), the wall-clock second of that moment (bytes 6-9; 0 without a program date-time), the
     * number of hot-spots (byte 18) and each as id, x, y, width and height, two bytes apiece.
     */
    private void sendMetadata(int session) {
        MediaPlayerCallback callback;
        ByteBuffer packet;
        long position;
        synchronized (this) {
            if (session != mSession || !isOpen()) {
                return;
            }
            position = renderPosition(SystemClock.elapsedRealtime());
            mMetadataSecond = position / 1000;
            packet = ByteBuffer.allocate(HEADER_SIZE + 19 + mHotSpots.size() * 10);
            packet.position(HEADER_SIZE);
            packet.put((byte) 4).put((byte) 0).putInt((int) position)
                    .putInt(mProgramStart < 0 ? 0 : (int) ((mProgramStart + position) / 1000));
            packet.position(HEADER_SIZE + 18);
            packet.put((byte) mHotSpots.size());
            for (int[] spot : mHotSpots) {
                for (int value : spot) {
                    packet.putShort((short) value);
                }
            }
            packet.position(0);
            callback = mCallback;
        }
        if (callback != null) {
            callback.OnReceiveData(packet, packet.capacity(), position);
        }
    }

    /**
     * What a media playlist tells: its length, whether it has an end tag, its first program
     * date-time, the hot-spots of its EXT-X-HOTSPOT tags and the BANDWIDTH of the variant it is.
     */
    private static class Playlist {
        long mLength;
        boolean mEnded;
        long mProgramStart = -1;
        int mBandwidth = -1;
        final List<int[]> mHotSpots = new ArrayList<>();
    }

    /**
     * Reads the HLS playlist at url. A master playlist is followed to its chosen (ExtStream) or
     * first variant.
     */
    private Playlist readPlaylist(String url, int depth) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(Math.max(0, mConfig.getConnectionDetectionTime()));
        connection.setReadTimeout(Math.max(0, mConfig.getDataReceiveTimeout()));
        double seconds = 0;
        Playlist playlist = new Playlist();
        List<String> variants = new ArrayList<>();
        List<Integer> bandwidths = new ArrayList<>();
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
                        playlist.mEnded = true;
                    } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") && playlist.mProgramStart < 0) {
                        playlist.mProgramStart = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
                                .parse(line.substring(25)).getTime();
                    } else if (line.startsWith("#EXT-X-HOTSPOT:")) {
                        playlist.mHotSpots.add(new int[] { attribute(line, "ID"), attribute(line, "X"),
                                attribute(line, "Y"), attribute(line, "WIDTH"), attribute(line, "HEIGHT") });
                    } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                        variantNext = true;
                        bandwidths.add(attribute(line, "BANDWIDTH"));
                    } else if (variantNext && !line.isEmpty() && !line.startsWith("#")) {
                        variants.add(line);
                        variantNext = false;
                    }
                }
            } catch (ParseException e) {
                throw new IOException("Bad program date-time in " + url, e);
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }

        if (seconds == 0 && !variants.isEmpty() && depth > 0) {
            int extStream = mConfig.getExtStream();
            int chosen = (extStream >= 0 && extStream < variants.size()) ? extStream : 0;
            Playlist variant = readPlaylist(new URL(new URL(url), variants.get(chosen)).toString(), depth - 1);
            variant.mBandwidth = bandwidths.get(chosen);
            return variant;
        }
        playlist.mLength = Math.round(seconds * 1000);
        return playlist;
    }

    /**
     * The integer attribute NAME=value of an HLS tag line, or -1 when it has none.
     */
    private static int attribute(String line, String name) {
        for (String pair : line.substring(line.indexOf(':') + 1).split(",")) {
            if (pair.startsWith(name + "=")) {
                return Integer.parseInt(pair.substring(name.length() + 1).trim());
            }
        }
        return -1;
    }

    /**
     * Where positions start: a live stream's are its MPEG-TS time.
     */
    private long tsStart() {
        return mLive ? TS_START : 0;
    }

    private void stopTicker() {
        if (mTicker != null) {
            mTicker.cancel(false);
            mTicker = null;
        }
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
