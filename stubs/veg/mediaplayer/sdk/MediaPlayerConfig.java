// Stand-in for the VEG player's configuration (veg.mediaplayer.sdk): it keeps what is set; settings never set read as 0 or null.
package veg.mediaplayer.sdk;

/**
 * Settings of one MediaPlayer.
 */
public class MediaPlayerConfig {
    private String mConnectionUrl;
    private int mConnectionNetworkProtocol;
    private int mConnectionDetectionTime;
    private int mConnectionBufferingTime;
    private int mConnectionBufferingSize;
    private int mDataReceiveTimeout;
    private int mDecodingType;
    private int mRendererType;
    private int mSynchroEnable;
    private int mSynchroNeedDropVideoFrames;
    private int mEnableColorVideo;
    private int mAspectRatioMode;
    private int mNumberOfCPUCores;
    private int mExtStream = -1;
    private int mStartPreroll;
    private int mFadeOnStart;
    private int mEnableABR;
    private MediaPlayer.PlayerModes mMode;
    private long mStartOffest;
    private String mStartPath;

    public String getConnectionUrl() {
        return mConnectionUrl;
    }

    void setConnectionUrl(String connectionUrl) {
        mConnectionUrl = connectionUrl;
    }

    public int getConnectionNetworkProtocol() {
        return mConnectionNetworkProtocol;
    }

    public void setConnectionNetworkProtocol(int connectionNetworkProtocol) {
        mConnectionNetworkProtocol = connectionNetworkProtocol;
    }

    public int getConnectionDetectionTime() {
        return mConnectionDetectionTime;
    }

    public void setConnectionDetectionTime(int connectionDetectionTime) {
        mConnectionDetectionTime = connectionDetectionTime;
    }

    public int getConnectionBufferingTime() {
        return mConnectionBufferingTime;
    }

    public void setConnectionBufferingTime(int connectionBufferingTime) {
        mConnectionBufferingTime = connectionBufferingTime;
    }

    public int getConnectionBufferingSize() {
        return mConnectionBufferingSize;
    }

    public void setConnectionBufferingSize(int connectionBufferingSize) {
        mConnectionBufferingSize = connectionBufferingSize;
    }

    public int getDataReceiveTimeout() {
        return mDataReceiveTimeout;
    }

    public void setDataReceiveTimeout(int dataReceiveTimeout) {
        mDataReceiveTimeout = dataReceiveTimeout;
    }

    public int getDecodingType() {
        return mDecodingType;
    }

    public void setDecodingType(int decodingType) {
        mDecodingType = decodingType;
    }

    public int getRendererType() {
        return mRendererType;
    }

    public void setRendererType(int rendererType) {
        mRendererType = rendererType;
    }

    public int getSynchroEnable() {
        return mSynchroEnable;
    }

    public void setSynchroEnable(int synchroEnable) {
        mSynchroEnable = synchroEnable;
    }

    public int getSynchroNeedDropVideoFrames() {
        return mSynchroNeedDropVideoFrames;
    }

    public void setSynchroNeedDropVideoFrames(int synchroNeedDropVideoFrames) {
        mSynchroNeedDropVideoFrames = synchroNeedDropVideoFrames;
    }

    public int getEnableColorVideo() {
        return mEnableColorVideo;
    }

    public void setEnableColorVideo(int enableColorVideo) {
        mEnableColorVideo = enableColorVideo;
    }

    public int getAspectRatioMode() {
        return mAspectRatioMode;
    }

    public void setAspectRatioMode(int aspectRatioMode) {
        mAspectRatioMode = aspectRatioMode;
    }

    public int getNumberOfCPUCores() {
        return mNumberOfCPUCores;
    }

    public void setNumberOfCPUCores(int numberOfCPUCores) {
        mNumberOfCPUCores = numberOfCPUCores;
    }

    /**
     * The chosen adaptive stream, -1 for none.
     */
    public int getExtStream() {
        return mExtStream;
    }

    public void setExtStream(int extStream) {
        mExtStream = extStream;
    }

    /**
     * 1 opens the stream paused on its start position.
     */
    public int getStartPreroll() {
        return mStartPreroll;
    }

    public void setStartPreroll(int startPreroll) {
        mStartPreroll = startPreroll;
    }

    public int getFadeOnStart() {
        return mFadeOnStart;
    }

    public void setFadeOnStart(int fadeOnStart) {
        mFadeOnStart = fadeOnStart;
    }

    public int getEnableABR() {
        return mEnableABR;
    }

    public void setEnableABR(int enableABR) {
        mEnableABR = enableABR;
    }

    public MediaPlayer.PlayerModes getMode() {
        return mMode;
    }

    public void setMode(MediaPlayer.PlayerModes mode) {
        mMode = mode;
    }

    /**
     * Where the next Open starts, in msec; at or past the end of the stream means its live edge.
     */
    public long getStartOffest() {
        return mStartOffest;
    }

    void setStartOffest(long startOffest) {
        mStartOffest = startOffest;
    }

    public String getStartPath() {
        return mStartPath;
    }

    void setStartPath(String startPath) {
        mStartPath = startPath;
    }

    /* Settings the SDK only prints; nothing sets them. */

    public int getConnectionBufferingType() {
        return 0;
    }

    public int getConnectionTimeout() {
        return 0;
    }

    public int getInterruptOnClose() {
        return 0;
    }

    public int getDecoderLatency() {
        return 0;
    }

    public int getDropOnFastPlayback() {
        return 0;
    }

    public int getAspectRatioZoomModePercent() {
        return 0;
    }

    public int getAspectRatioMoveModeX() {
        return 0;
    }

    public int getAspectRatioMoveModeY() {
        return 0;
    }

    public int getEnableAudio() {
        return 0;
    }

    public int getColorBackground() {
        return 0;
    }

    public int getBogoMIPS() {
        return 0;
    }

    public String getSslKey() {
        return null;
    }

    public String getStartCookies() {
        return null;
    }

    public int getFFRate() {
        return 0;
    }

    public int getVolumeDetectMaxSamples() {
        return 0;
    }

    public int getVolumeBoost() {
        return 0;
    }

    public int getFadeOnSeek() {
        return 0;
    }

    public int getFadeOnChangeFFSpeed() {
        return 0;
    }

    public String getRecordPath() {
        return null;
    }

    public int getRecordFlags() {
        return 0;
    }

    public int getRecordSplitTime() {
        return 0;
    }

    public int getRecordSplitSize() {
        return 0;
    }

    public String getRecordPrefix() {
        return null;
    }

    public long getRecordTrimPosStart() {
        return 0;
    }

    public long getRecordTrimPosEnd() {
        return 0;
    }

    public int getSelectedAudio() {
        return 0;
    }

    public int getSelectedSubtitle() {
        return 0;
    }
}
