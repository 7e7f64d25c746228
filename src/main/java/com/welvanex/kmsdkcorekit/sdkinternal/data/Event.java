/*
 * Holds one event as mapped from JSON through Gson's @Expose and @SerializedName names, and is
 * marked with Parceler's @Parcel so its wrapper classes can copy its public fields into and out of
 * a Parcel. Several accessors add null-safe fallbacks: getMediaId falls back to id,
 * getMediaEncryptionKey to an empty string, and the control-flag checks to false. updateStatus
 * runs the opstatus text through parseStatus and stores the int result in statusEnum, where
 * getStatus reads it. Nested static classes hold the channel, media servers, video sources, tabs,
 * widgets and widget placement data.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.data;

import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.parceler.Parcel;

/**
 * The parcel reader creates instances with new Event(), so a no-argument constructor must remain
 * if other constructors are added.
 */
@Parcel
public class Event {

    /**
     * These are the opstatus strings that parseStatus compares. abandoned, created, error,
     * inactive and unknown have no case there and produce STATUS_UNAVAILABLE.
     */
    public static final String OP_STATUS_ABANDONED = "abandoned";
    public static final String OP_STATUS_ARCHIVED = "archived";
    public static final String OP_STATUS_ARCHIVING = "archiving";
    public static final String OP_STATUS_COMPLETE = "complete";
    public static final String OP_STATUS_COMPLETED = "completed";
    public static final String OP_STATUS_CREATED = "created";
    public static final String OP_STATUS_ERROR = "error";
    public static final String OP_STATUS_INACTIVE = "inactive";
    public static final String OP_STATUS_IN_PROGRESS = "in-progress";
    public static final String OP_STATUS_PREGAME = "pregame";
    public static final String OP_STATUS_TESTING = "testing";
    public static final String OP_STATUS_UNKNOWN = "unknown";
    public static final String OP_STATUS_WARMUP = "warmup";

    /**
     * These int codes are stored in statusEnum; -1 stands for any opstatus text that parseStatus
     * does not match.
     */
    public static final int STATUS_UNAVAILABLE = -1;
    public static final int STATUS_WARM_UP = 0;
    public static final int STATUS_PREGAME = 1;
    public static final int STATUS_LIVE = 2;
    public static final int STATUS_ARCHIVED = 3;
    public static final int STATUS_ARCHIVING = 4;
    public static final int STATUS_TESTING = 5;
    public static final int STATUS_COMPLETED = 6;


    /**
     * With SOURCE retention, the annotation is discarded at compile time and adds nothing at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {}

    @Expose @SerializedName("owned_by")
    public String mOwnedBy;

    @Expose @SerializedName("clickables")
    public HashMap<String,ClickableData> mClickables;

    @Expose @SerializedName("video_start_time")
    public String mVideoStartTime;

    @Expose @SerializedName("media_id")
    public String mediaId;

    @Expose @SerializedName("channel")
    public Channel channel;

    @Expose @SerializedName("id")
    public String id;

    @Expose @SerializedName("archive_views")
    public int archiveViews;

    @Expose @SerializedName("diaginfo_interval")
    public int diagInfoInterval;

    @Expose @SerializedName("visibility")
    public String visibility;

    @Expose @SerializedName("media_encrypt_key")
    public String mediaEncryptionKey;

    @Expose @SerializedName("end_time")
    public String endTime;

    @Expose @SerializedName("videos")
    public List<VideoSource> videoSources;

    @Expose @SerializedName("widgets")
    public List<Widget> widgets;

    @Expose @SerializedName("channel_id")
    public String channelId;

    @Expose @SerializedName("live_viewers")
    public int liveViews;

    @Expose @SerializedName("start_time")
    public String startTime;

    @Expose @SerializedName("title")
    public String title;

    @Expose @SerializedName("vtabs")
    public List<VideoTab> videoTabs;

    @Expose @SerializedName("playercontrols")
    public VideoControlOptions videoControlOptions;

    @Expose @SerializedName("thumbnail")
    public String thumbnail;

    @Expose @SerializedName("media_servers")
    public List<MediaServer> mediaServers;

    @Expose @SerializedName("opstatus")
    public String opStatus;

    @Expose @SerializedName("featured")
    public boolean featured;

    @Expose @SerializedName("data_url")
    public String dataUrl;

    /**
     * Unlike the snake_case keys around it, this JSON key is the camel-case name shareUrl and must
     * match that exact spelling.
     */
    @Expose @SerializedName("shareUrl")
    public String shareUrl;

    /**
     * This field has no JSON annotation. It is set by updateStatus and carried through parcels by
     * Event$$Parcelable. Until it is set, its int default of 0 equals STATUS_WARM_UP, not
     * STATUS_UNAVAILABLE.
     */
    public int statusEnum;

    public String getId() {
        return id;
    }

    public String getMediaId() {
        // When media_id is missing, the event id is returned instead, so the result is null only
        // if both are null.
        return mediaId != null ? mediaId : id;
    }

    public int getStatus(){
        return statusEnum;
    }

    public String getOpStatus() {
        return opStatus;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        // Returns null when the channel object was absent.
        return channel != null? channel.name : null;
    }

    public String getTitle() {
        return title;
    }

    public String getMediaEncryptionKey() {
        // Never returns null; a missing key yields an empty string instead.
        return mediaEncryptionKey != null ? mediaEncryptionKey : "";
    }

    public String getDataUrl() {
        return dataUrl;
    }


    public String getOwnerId() {
        return mOwnedBy;
    }

    public String getVideoStartTime() {
        return mVideoStartTime;
    }

    public List<Widget> getWidgets() {
        return widgets;
    }

    public List<VideoTab> getVideoTabs() {
        return videoTabs;
    }

    public List<VideoSource> getVideoSources(){
        return videoSources;
    }

    public List<MediaServer> getMediaServers() {
        return mediaServers;
    }

    public Map<String,Event.ClickableData> getClickables() {
        return mClickables;
    }

    public int getDiagInfoInterval() {
        return diagInfoInterval;
    }

    public boolean shouldUseNativeControls() {
        // All four flag checks return false when the playercontrols block is absent, so a missing
        // block turns off controls, pips, overlay and tabs alike.
        return videoControlOptions != null && videoControlOptions.shouldShowControls;
    }

    public boolean shouldShowPipsButton() {
        return videoControlOptions != null && videoControlOptions.shouldShowPips;
    }

    public boolean shouldShowOverlayWidgets() {
        return videoControlOptions != null && videoControlOptions.shouldShowOverlay;
    }

    public boolean shouldShowTabs() {
        return videoControlOptions != null && videoControlOptions.shouldShowTabs;
    }

    public boolean hasWidgets() {
        // Returns false for both a null list and an empty list; the same holds for hasVideoTabs.
        return widgets != null && !widgets.isEmpty();
    }

    public boolean hasVideoTabs() {
        return videoTabs != null && !videoTabs.isEmpty();
    }

    public void updateStatus(String opStatus) {
        // opStatus must be non-null, because parseStatus switches on it.
        statusEnum = parseStatus(opStatus);
    }

    /**
     * A switch on a String calls hashCode, so a null argument throws NullPointerException.
     * Unmatched text falls through to STATUS_UNAVAILABLE, and matching is exact and
     * case-sensitive. For example, "in-progress" gives STATUS_LIVE (2), "pregame" gives 1, and
     * "error" gives -1.
     */
    public static int parseStatus(@NonNull String opStatus) {
        switch (opStatus) {
            case OP_STATUS_WARMUP:
                return STATUS_WARM_UP;
            case OP_STATUS_IN_PROGRESS:
                return STATUS_LIVE;
            case OP_STATUS_PREGAME:
                return STATUS_PREGAME;
            case OP_STATUS_ARCHIVING:
            // archiving, archived, completed and complete all return STATUS_ARCHIVED (3), so
            // statusEnum alone cannot tell them apart; getOpStatus still returns the raw text.
            case OP_STATUS_ARCHIVED:
            case OP_STATUS_COMPLETED:
            case OP_STATUS_COMPLETE:
                return STATUS_ARCHIVED;
            case OP_STATUS_TESTING:
                return STATUS_TESTING;
        }

        return STATUS_UNAVAILABLE;
    }

    @Parcel
    public static class ClickableData {
        public String src;
        public String type;
    }

    @Parcel
    public static class MediaServer {
        public String p;
        public String s;
    }

    @Parcel
    public static class VideoSource{
        public String src;
        public String id;
        public String out;
    }

    /**
     * The four ints default to 0 when their keys are missing from the JSON, and the two lists stay
     * null.
     */
    @Parcel
    public static class WidgetAddon {
        @Expose @SerializedName("wh")
        public int widgetHeight;
        @Expose @SerializedName("wx")
        public int xCoordinate;
        @Expose @SerializedName("ww")
        public int widgetWidth;
        @Expose @SerializedName("wy")
        public int yCoordinate;
        @Expose @SerializedName("rcvm")
        public List<String> rcvm;
        @Expose @SerializedName("showon")
        public List<String> showonStream;

        public int getHeight() {
            return widgetHeight;
        }

        public int getWidth() {
            return widgetWidth;
        }

        public int getXCoordinatee() {
            return xCoordinate;
        }

        public int getYCoordinatee() {
            return yCoordinate;
        }

        /**
         * Returns the rcvm list as stored, which may be null.
         */
        public List<String> getReceiveMethods() {
            return rcvm;
        }

        public List<String> getShowonStream() {
            return showonStream;
        }
    }

    @Parcel
    public static class Channel {
        public String name;

        public String id;
    }

    /**
     * Each flag is false when its key is missing from the playercontrols block.
     */
    @Parcel
    public static class VideoControlOptions {
        @Expose @SerializedName("controlsflag")
        public boolean shouldShowControls;

        @Expose @SerializedName("pipsflag")
        public boolean shouldShowPips;

        @Expose @SerializedName("ovflag")
        public boolean shouldShowOverlay;

        @Expose @SerializedName("tabsflag")
        public boolean shouldShowTabs;
    }


    @Parcel
    public static class VideoTab {
        public String src;

        public String name;
    }

    @Parcel
    public static class Widget {

        @Expose @SerializedName("url")
        public String url;

        @Expose @SerializedName("widgetImage")
        public String image;

        @Expose @SerializedName("addons")
        public WidgetAddon addons;

        @Expose @SerializedName("widget_id")
        public String id;

        @Expose @SerializedName("widgetType")
        public String type;

        /**
         * This field has no JSON annotation, unlike the other Widget fields, but it is still
         * written and read by Event$Widget$$Parcelable.
         */
        public String title;

        public WidgetAddon getAddons() {
            return addons;
        }

        /**
         * A null url returns "about:blank". A url with a scheme is returned unchanged. A url
         * without a scheme is joined to dataBaseUrl by plain concatenation with no separator
         * inserted, so "w/7" after a base ending in "/data/" gives ".../data/w/7", while a base
         * ending in "/data" gives ".../dataw/7".
         */
        public String getWidgetUrl(String dataBaseUrl) {
            if (url == null){
                return "about:blank";
            }

            String widgetUrl = url;
            // URI.create throws IllegalArgumentException for text that is not a valid URI, such as
            // text containing a space, and nothing here catches it.
            URI siteBaseUri = URI.create(url);

            // if we don't get a scheme then we have path only and need to prepend the host
            if (siteBaseUri.getScheme() == null) {
                widgetUrl = dataBaseUrl + url;
            }

            return widgetUrl;
        }
    }

}
