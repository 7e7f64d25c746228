/*
 * Turns a loaded Event into HLS playlist URLs and related info-file URLs. loadEvent must run
 * first. It fills the clickable-id map and the stream list, and on success stores the media id,
 * media server and initial stream that every URL builder reads. URLs are built by appending path
 * segments to the media server with UriBuilder, then adding a file name or the .m3u8 extension.
 * getStreamName goes the other way and pulls a stream name back out of a URL.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.internal;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.util.UriBuilder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoStreamManager {
    private static final String TAG = VideoStreamManager.class.getSimpleName();

    /* Internal Constants */
    private static final String VIDEO_PATH_RTA = "vod";
    /**
     * Postfix segment for RTA mode; buildStreamUrl pairs it with the vod prefix.
     */
    private static final String VIDEO_RTA_HIGH_RES_PATH = "high/vod";
    private static final String VIDEO_STREAM_FILE_EXTENSION = ".m3u8";
    /**
     * Postfix used for both LIVE and ARCHIVED modes, so those two modes yield the same URL.
     */
    private static final String VIDEO_LIVE_HIGH_RES_PATH = "";

    /* External Constants */
    public static final String VIDEO_PATH_NORMAL = "media";
    public static final String RTA_INFO_FILE = "high/archiveinfo.json";
    public static final String VSS_INFO_FILE = "loc.txt";

    /**
     * Source-retention IntDefs are checked only by lint; at run time any int is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MEDIA_SERVER_PRIMARY, MEDIA_SERVER_SECONDARY})
    public @interface MediaServer {}

    public static final int MEDIA_SERVER_PRIMARY = 0x00;
    public static final int MEDIA_SERVER_SECONDARY = 0x01;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STREAM_MODE_ARCHIVED, STREAM_MODE_LIVE, STREAM_MODE_RTA})
    public @interface StreamMode {}

    public static final int STREAM_MODE_ARCHIVED = 0x00;
    public static final int STREAM_MODE_LIVE = 0x01;
    public static final int STREAM_MODE_RTA = 0x02;

    /**
     * Null until a load succeeds; the URL getters use it as the sign that an event is loaded.
     */
    private String mEventMediaId;
    private String mMediaServer;
    private String mInitialStream;

    private Map<Integer, String> mIdStreamNameMap;
    private ArrayList<String> mStreamList;

    public boolean loadEvent(@NonNull Event event) {
        // Each call resets the id map and stream list, even when it returns false. The media id and
        // the server are stored only on success, so a failed load keeps the previous media id with
        // the previous server.
        mIdStreamNameMap = new HashMap<>();
        mStreamList = new ArrayList<>();

        boolean loaded = false;

        if (event != null) {
            // Store a record of the mapping of all the clickable ids to stream names
            for (String idString : event.getClickables().keySet()) {
                // Keys must be decimal integers; any other key makes Integer.valueOf throw
                // NumberFormatException out of loadEvent.
                mIdStreamNameMap.put(
                        Integer.valueOf(idString),
                        event.getClickables().get(idString).src);
            }

            // Store all the streams referenced by the event in a simple list.
            for (Event.VideoSource videoSource : event.getVideoSources()) {
                mStreamList.add(videoSource.src);
            }

            // Succeeds only with at least one clickable, one video source, one media server and
            // one video tab. The first server and the first video tab are the ones kept.
            if (!mIdStreamNameMap.isEmpty()
                    && !mStreamList.isEmpty()
                    && !event.getMediaServers().isEmpty()
                    && !event.getVideoTabs().isEmpty()) {
                // Store the media id from the input event
                mEventMediaId = event.getMediaId();

                // Store the pre-defined media server from input event
                mMediaServer = event.getMediaServers().get(0).p;

                // Store the pre-defined, initial stream from input event
                mInitialStream = event.getVideoTabs().get(0).src;

                loaded = true;
            }
        }

        return loaded;
    }

    /**
     * Needs a prior loadEvent call, since the map is null until then; unknown ids give null.
     */
    public String getStreamSource(int id) {
        return mIdStreamNameMap.get(id);
    }

    public String getInitialStream() {
        return mInitialStream;
    }

    /**
     * The id is looked up in the clickable map, so it resolves to the same stream name that
     * getStreamSource returns.
     */
    public String getStreamUrl(int id, @StreamMode int mode) {
        return getStreamUrl(mIdStreamNameMap.get(id), mode);
    }

    /**
     * Returns null before the first successful load; any name is accepted, unlike
     * getSafeStreamUrl.
     */
    public String getStreamUrl(@NonNull String streamName, @StreamMode int mode) {
        String streamUrl = null;

        if (mEventMediaId != null && mStreamList != null) {
            streamUrl = buildStreamUrl(streamName, mode);
        }

        return streamUrl;
    }

    public String getSafeStreamUrl(@NonNull String streamName, @StreamMode int mode) {
        String safeStreamUrl = null;

        if (mEventMediaId != null && mStreamList != null) {
            // Only names from the event's video sources are built; a name not in that list gives
            // null.
            if (mStreamList.contains(streamName)) {
                safeStreamUrl = buildStreamUrl(streamName, mode);
            }
        }

        return safeStreamUrl;
    }

    /**
     * Alternative Naming Convention (More Descriptive): getRtaInfoUrl
     */
    public String getRTAInfoUrl(@NonNull String streamName) {
        String rtaInfoURL = null;

        if (mEventMediaId != null) {
            String mediaId = mEventMediaId;
            // The path uses the media prefix even for RTA. The info file is added by string
            // concatenation, so it follows whatever build returns, with no separator added here.
            rtaInfoURL = new UriBuilder(mMediaServer)
                    .appendPath(VIDEO_PATH_NORMAL)
                    .appendPath(mediaId)
                    .appendPath(streamName)
                    .build();
            rtaInfoURL += RTA_INFO_FILE;
        }

        return rtaInfoURL;
    }

    /**
     * Alternative Naming Convention (More Descriptive): getRtaInfoUrlPrefix
     */
    public String getRTAInfoURLPrefix(@NonNull String streamName) {
        // Returns the media server once a load has succeeded, otherwise null.
        return (mEventMediaId == null) ? null : mMediaServer;
    }

    public String getFailoverURLPrefix() {
        return (mEventMediaId == null) ? null : mMediaServer;
    }

    public String getRTAInfoURLPostfix(@NonNull String streamName) {
        String rtaInfoURL = null;

        if (mEventMediaId != null) {
            String mediaId = mEventMediaId;
            // Builds the same full URL as getRTAInfoUrl, with the media id, stream name and info
            // file included.
            rtaInfoURL = new UriBuilder(mMediaServer)
                    .appendPath(VIDEO_PATH_NORMAL)
                    .appendPath(mediaId)
                    .appendPath(streamName)
                    .build();
            rtaInfoURL += RTA_INFO_FILE;
        }

        return rtaInfoURL;
    }

    public String getRTAInfoFilename() {
        return RTA_INFO_FILE;
    }

    public static String getStreamName(@NonNull String url) {
        String realStreamURL = url.replace("/high/mystream","").replace(VIDEO_STREAM_FILE_EXTENSION, "");
        String[] tempURLTokens = realStreamURL.split("/");
        String streamName = tempURLTokens[tempURLTokens.length - 1];

        // matches requires the whole token to equal vod. A URL with fewer than three tokens that
        // ends in vod throws ArrayIndexOutOfBoundsException.
        if (streamName.matches(VIDEO_PATH_RTA)) {
            streamName = tempURLTokens[tempURLTokens.length - 3];
        }

        return streamName;
    }

    public String getVSSLocInfoUrl() {
        // Unlike the RTA getters, this uses the stored server without checking for a loaded event,
        // and joins the file name with a slash.
        return mMediaServer + "/" + VSS_INFO_FILE;
    }

    public String getVSSLocInfoUrlPrefix() {
        return mMediaServer;
    }

    /**
     * Alternative Naming Convention (More Descriptive): getVssLocFilename
     */
    public String getVSSLocInfoFilename() {
        return VSS_INFO_FILE;
    }

    public String getMediaServer() {
        return mMediaServer;
    }

    private String buildStreamUrl(@NonNull String stream, @StreamMode int mode) {
        String streamUrl = null;

        if (mEventMediaId != null) {
            String builtStreamUrl;
            String mediaId = mEventMediaId;
            String prefix = VIDEO_PATH_NORMAL;
            // RTA streams use the vod prefix; every other mode, including unknown values, uses
            // media.
            if (mode == STREAM_MODE_RTA) {
                prefix = VIDEO_PATH_RTA;
            }
            String postfix;
            switch(mode) {
                case STREAM_MODE_LIVE:
                    postfix = VIDEO_LIVE_HIGH_RES_PATH;
                    break;
                case STREAM_MODE_RTA:
                    postfix = VIDEO_RTA_HIGH_RES_PATH;
                    break;
                case STREAM_MODE_ARCHIVED:
                default:
                    postfix = VIDEO_LIVE_HIGH_RES_PATH;
                    break;
            }
            // For mode RTA, stream cam1 and media id m1, the segments after the server are vod,
            // m1, cam1 and high/vod, followed by .m3u8. For LIVE or ARCHIVED, the prefix is media
            // and the last segment is the empty postfix.
            builtStreamUrl = new UriBuilder(mMediaServer)
                    .appendPath(prefix)
                    .appendPath(mediaId)
                    .appendPath(stream)
                    .appendPath(postfix)
                    .build();
            // Trims one trailing slash left by build so that the extension joins the last segment
            // directly.
            if (builtStreamUrl.endsWith("/")) {
                builtStreamUrl = builtStreamUrl.substring(0, builtStreamUrl.length() - 1);
            }
            streamUrl = builtStreamUrl + VIDEO_STREAM_FILE_EXTENSION;
        }

        return streamUrl;
    }
}
