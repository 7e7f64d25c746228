package com.welvanex.kmsdkcorekit.reports;

import android.support.annotation.IntDef;
import android.support.annotation.StringDef;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Constants around reports.
 *
 * It is recommended to check available constants around each report in documentation.
 *
 * @see Report
 * @see ReportManager
 */
public final class Reports {

    /**
     * Viewers report type.
     */
    public static final int TYPE_VIEWER = 0;

    /**
     * User interface report type.
     */
    public static final int TYPE_UI = 1;

    /**
     * Statistics report type.
     */
    public static final int TYPE_STATS = 2;

    /**
     * Status/health report type.
     */
    public static final int TYPE_STATUS = 3;

    /**
     * Player stream playing event report code.
     */
    public static final int STATUS_CODE_PLAYER_PLAY = 100;

    /**
     * Player stream paused status report code.
     */
    public static final int STATUS_CODE_PLAYER_PAUSE = 101;

    /**
     * Player stream stopped status report code.
     */
    public static final int STATUS_CODE_PLAYER_STOP = 102;

    /**
     * Player stream playback completion report code.
     */
    public static final int STATUS_CODE_PLAYER_COMPLETE = 103;

    /**
     * Player stream no network connection status report code.
     */
    public static final int STATUS_CODE_PLAYER_NO_CONNECTION = 104;

    /**
     * Player stream out of region status report code.
     */
    public static final int STATUS_CODE_PLAYER_OUT_OF_REGION = 105;

    /**
     * Player status source identifier.
     */
    public static final String STATUS_SOURCE_PLAYER = "player";

    /**
     * Database status source identifier.
     */
    public static final String STATUS_SOURCE_DATABASE = "database";

    /**
     * Configuration status source identifier.
     */
    public static final String STATUS_SOURCE_CONFIGURATION = "configuration";

    /**
     * Player statistics source identifier.
     */
    public static final String STATS_SOURCE_PLAYER = "player";

    /**
     * Informative status severity level.
     */
    public static final int STATUS_SEVERITY_INFO = 0;

    /**
     * Warning status severity level.
     */
    public static final int STATUS_SEVERITY_WARNING = 1;

    /**
     * Error status severity level.
     */
    public static final int STATUS_SEVERITY_ERROR = 2;

    /**
     * Fatal status severity level.
     */
    public static final int STATUS_SEVERITY_FATAL = 3;

    /**
     * User highlight click action identifier.
     */
    public static final String UI_ACTION_HIGHLIGHT_CLICKED = "highlight_clicked";

    /**
     * User highlight share action identifier.
     */
    public static final String UI_ACTION_HIGHLIGHT_SHARED = "highlight_shared";

    /**
     * Player UI category identifier.
     */
    public static final String UI_CATEGORY_PLAYER = "player";

    /**
     * Widget UI category identifier.
     */
    public static final String UI_CATEGORY_WIDGET = "widget";

    /**
     * Viewer's event id.
     */
    public static final String FIELD_VIEWER_EVENT_ID = "event_id";

    /**
     * Viewer's channel id.
     */
    public static final String FIELD_VIEWER_CHANNEL_ID = "channel_id";

    /**
     * Viewer's server name.
     */
    public static final String FIELD_VIEWER_SERVER_NAME = "server_name";

    /**
     * Viewer's state.
     */
    public static final String FIELD_VIEWER_EVENT_STATE = "event_state";

    /**
     * Viewer's stream bitrate.
     */
    public static final String FIELD_VIEWER_STREAM_BITRATE = "stream_bitrate";

    /**
     * Viewer's stream name.
     */
    public static final String FIELD_VIEWER_STREAM_NAME = "stream_name";

    /**
     * Viewer's previous stream name.
     */
    public static final String FIELD_VIEWER_PREV_STREAM_NAME = "prev_stream_name";

    /**
     * Device orientation.
     */
    public static final String FIELD_VIEWER_ORIENTATION = "orientation";

    /**
     * Viewer's URL.
     */
    public static final String FIELD_VIEWER_URL = "url";

    /**
     * Status report's code.
     */
    public static final String FIELD_STATUS_CODE = "code";

    /**
     * Status report's severity.
     */
    public static final String FIELD_STATUS_SEVERITY = "severity";

    /**
     * Status report's message.
     */
    public static final String FIELD_STATUS_MESSAGE = "message";

    /**
     * Status report's source.
     */
    public static final String FIELD_STATUS_SOURCE = "source";

    /**
     * Status report's event id.
     */
    public static final String FIELD_STATUS_EVENT_ID = "event_id";

    /**
     * Stats report's position.
     */
    public static final String FIELD_STATS_POS = "pos";

    /**
     * Stats report's device UTC time epoch value.
     */
    public static final String FIELD_STATS_EPOCH = "epoch";

    /**
     * Stats report's message(or "remarks").
     */
    public static final String FIELD_STATS_MESSAGE = "message";

    /**
     * Stats report's event id.
     */
    public static final String FIELD_STATS_EVENT_ID = "event_id";

    /**
     * Stats report's source.
     */
    public static final String FIELD_STATS_SOURCE = "source";

    /**
     * User interaction report's category.
     */
    public static final String FIELD_UI_CATEGORY = "category";

    /**
     * User interaction report's action.
     */
    public static final String FIELD_UI_ACTION = "action";

    /**
     * User interaction report's object of action.
     */
    public static final String FIELD_UI_OBJECT = "object";

    /**
     * User interaction report's description.
     */
    public static final String FIELD_UI_DESCRIPTION = "description";

    /**
     * Holds constants only; the private constructor prevents instances. Several constants share a
     * literal: STATUS_SOURCE_PLAYER, STATS_SOURCE_PLAYER and UI_CATEGORY_PLAYER are all "player".
     * The three event id fields are all "event_id", and status and stats reports both use
     * "message" and "source". Only the report type tells these apart. Severity values rise from 0
     * (info) to 3 (fatal), and status codes run from 100 to 105.
     */
    private Reports() {

    }

    /**
     * Range of statistics sources known to SDK.
     */
    @StringDef({STATS_SOURCE_PLAYER})
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface StatsSource {}

    /**
     * Range of orientations of viewers device.
     * Note that {@link android.content.res.Configuration#ORIENTATION_SQUARE} is not used, any other
     * orientations are represented by {@link #VIEWER_ORIENTATION_OTHER}.
     */
    @StringDef({VIEWER_ORIENTATION_PORTRAIT, VIEWER_ORIENTATION_LANDSCAPE, VIEWER_ORIENTATION_OTHER})
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface Orientation {}

    /**
     * Range of current stream bitrate.
     */
    @StringDef({VIEWER_BITRATE_LOW, VIEWER_BITRATE_HIGH, VIEWER_BITRATE_AA})
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface Bitrate {}

    /**
     * Range of viewer's event state.
     */
    @StringDef({VIEWER_EVENT_STATE_LIVE, VIEWER_EVENT_STATE_ARCHIVE})
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventState {}

    /**
     * Range of user interaction actions known to SDK.
     */
    @StringDef({UI_ACTION_HIGHLIGHT_CLICKED, UI_ACTION_HIGHLIGHT_SHARED})
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {}

    /**
     * Range of user interaction categories known to SDK.
     */
    @StringDef({UI_CATEGORY_PLAYER, UI_CATEGORY_WIDGET})
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface Category {}

    /**
     * Range of report status codes known to SDK.
     */
    @IntDef({STATUS_CODE_PLAYER_COMPLETE, STATUS_CODE_PLAYER_NO_CONNECTION,
            STATUS_CODE_PLAYER_OUT_OF_REGION, STATUS_CODE_PLAYER_PAUSE,
            STATUS_CODE_PLAYER_PLAY, STATUS_CODE_PLAYER_STOP})
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface Code {}

    /**
     * Range of report status sources known to SDK.
     */
    @StringDef({STATUS_SOURCE_CONFIGURATION, STATUS_SOURCE_DATABASE, STATUS_SOURCE_PLAYER})
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface Source {}

    /**
     * Range of status severity levels known to SDK.
     */
    @IntDef({STATUS_SEVERITY_INFO, STATUS_SEVERITY_WARNING, STATUS_SEVERITY_ERROR,
            STATUS_SEVERITY_FATAL})
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface Severity {}

    /**
     * Range of report types.
     */
    @IntDef({TYPE_VIEWER, TYPE_UI, TYPE_STATS, TYPE_STATUS})
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    /**
     * Value for FIELD_VIEWER_EVENT_STATE, grouped by the EventState annotation. These annotations
     * have SOURCE retention, so only build tooling checks them; at run time any string or int is
     * accepted.
     */
    public static final String VIEWER_EVENT_STATE_LIVE = "live";

    /**
     * The other EventState value. Comparison is by exact lower-case literal.
     */
    public static final String VIEWER_EVENT_STATE_ARCHIVE = "archive";

    /**
     * Values for FIELD_VIEWER_STREAM_BITRATE, grouped by the Bitrate annotation.
     */
    public static final String VIEWER_BITRATE_LOW = "low";

    /**
     * Bitrate value that sits alongside VIEWER_BITRATE_LOW and VIEWER_BITRATE_AA.
     */
    public static final String VIEWER_BITRATE_HIGH = "high";

    /**
     * Third Bitrate value, listed in the Bitrate annotation with the other two.
     */
    public static final String VIEWER_BITRATE_AA = "aa";

    /**
     * Values for FIELD_VIEWER_ORIENTATION, grouped by the Orientation annotation.
     */
    public static final String VIEWER_ORIENTATION_PORTRAIT = "portrait";

    /**
     * Landscape counterpart to VIEWER_ORIENTATION_PORTRAIT.
     */
    public static final String VIEWER_ORIENTATION_LANDSCAPE = "landscape";

    /**
     * Catch-all orientation value. Per the Orientation annotation, every orientation other than
     * portrait or landscape, including square, is reported as this value.
     */
    public static final String VIEWER_ORIENTATION_OTHER = "other";

}
