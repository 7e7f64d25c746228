package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.support.annotation.NonNull;

import com.welvanex.kmsdkcorekit.sdkinternal.util.PrimitiveValue;

import java.util.Map;

/**
* A trackable sample collector used by the CStats system to gather, track, and dispatch client-level
* diagnostic information and other stats.
*/
public interface CStatsTracker {
  /**
   * Short keys used in every sample map. The builder and the tracker setters both store values
   * under these, so renaming one changes that key in every sample.
   */
  String KEY_VERSION = "v";
  String KEY_CLIENT_ID = "cid";
  String KEY_EVENT_ID = "eid";
  String KEY_CHANNEL_ID = "chid";

  /**
   * The keys carry no type; the setters fix it. For example, KEY_SAMPLING_PERIOD_DURATION holds a
   * float number of seconds.
   */
  String KEY_COUNTRY_CODE = "cc";
  String KEY_SAMPLING_PERIOD_DURATION = "pdur";
  String KEY_DROPPED_FRAMES = "drops";
  String KEY_ERROR_COUNT = "ec";
  /**
   * Holds an Integer array when set through the builder's setErrors, and a string when set through
   * setErrorMessages.
   */
  String KEY_ERRORS = "error";
  String KEY_KEEP_UP = "keepup";
  String KEY_BUFFER_EMPTY = "empty";
  String KEY_WELVANEX_USER = "kuser";
  /**
   * The builder cuts the manufacturer to 5 characters and, under KEY_MODEL, the model to 10 before
   * storing them. The tracker setters take the strings as they come.
   */
  String KEY_MANUFACTURE = "mfg";
  String KEY_MAX_MBPS = "maxmbps";
  String KEY_AVERAGE_MBPS = "mbps";
  String KEY_MIN_MBPS = "minmbps";
  String KEY_MEDIA_SERVER = "ms";
  /**
   * The builder stores only "u", "live", "rta" or "arch" here. The tracker's setMediaType takes a
   * name directly.
   */
  String KEY_MEDIA_TYPE = "mtype";
  String KEY_MODEL = "mdl";
  String KEY_NETWORK_TYPE = "nt";
  /**
   * The builder stores only "p", "l" or "u". The tracker's setOrientation takes a name directly.
   */
  String KEY_ORIENTATION = "orient";
  String KEY_OVERDUE_SEGMENTS = "overdue";
  String KEY_PLAYER_TIME = "ptime";
  /**
   * KEY_STALLS counts stalls for other reasons. KEY_STALLS2 counts only those caused by the server
   * getting back early or dropping the connection.
   */
  String KEY_STALLS = "stalls";
  String KEY_STALLS2 = "stalls2";
  String KEY_STREAM_NAME = "sn";
  /**
   * The builder stores an integer under this key, while setWidgetId here stores a string.
   */
  String KEY_WIDGET_ID = "widget";

  /**
   * Named network type values, alongside the free-form names the setters accept.
   */
  String NETWORK_TYPE_WIFI = "WiFi";
  String NETWORK_TYPE_WWAN = "WWAN";
  String NETWORK_TYPE_UNKNOWN = "UNKNOWN";

  /**
   * Construct and take a sample from values in the tracker instance. Also, reset the sampling
   * period.
   */
  void dispatch();

  /**
   * Sets the CStatsProvider to collect sample at a certain interval.
   * @param provider CStatsProvider
   */
  void setProvider(CStatsProvider provider);

  /**
   * Set server URL for CStats Server
   *
   * @param server CStats Server URL
   */
  void setServer(@NonNull String server);

  /**
   * Send sample with the CStats Collector.
   *
   * @param sample the sample to be sent
   */
  void send(Map<String, PrimitiveValue> sample);

  /**
   * Set client Id for sample.
   *
   * @param clientId Client ID of the application
   */
  void setClientId(@NonNull String clientId);

  /**
   * Set country Code for sample.
   *
   * @param countryCode An ISO-3166-1 alpha-2 country code. For example {@code "US"}
   */
  void setCountryCode(@NonNull String countryCode);

  /**
   * Set stream name for sample.
   *
   * @param streamName Decoded stream name from the currently playing url (only from KHLS streams).
   */
  void setStreamName(String streamName);

  /**
   * Set dropped frames for sample.
   *
   * @param droppedFrames Number of frames dropped by the video player
   */
  void setDroppedFrames(int droppedFrames);

  /**
   * Set duration for sample.
   *
   * @param duration Sampling period duration. This is the total duration of the video being
   *                 streamed/downloaded in seconds.
   */
  void setDuration(float duration);

  /**
   * Set error count for sample.
   *
   * @param error Number of errors encountered since the start of the current sampling period
   */
  void setErrorCount(int error);

  /**
   * Set error string for sample.
   *
   * @param error Unique errors per sample per client.
   */
  void setErrorMessages(@NonNull String error);

  /**
   * Set event id for sample.
   *
   * @param eventId Event id. Numeric web event ID used for live events.
   *                Set to blank when there is no event.
   */
  void setEventId(@NonNull String eventId);

  /**
   * Set channel id for sample.
   *
   * @param channelId CStats supplied channel ID to indicate which channel
   *                  the end-user is viewing. (I.e. HD, or SD, or Audio……)
   *                  Set to blank when there is no channel.
   */
  void setChannelId(@NonNull String channelId);

  /**
   * Set 'likely to keep up' for sample.
   *
   * @param isLikelyToKeepUp Indicates whether the player thinks it can continue
   *                         to play back without rebuffering.
   */
  void setLikelyToKeepUp(boolean isLikelyToKeepUp);

  /**
   * Set whether the buffer is empty for sample.
   *
   * @param isEmpty Indicates whether the player has no currently buffered data available
   *                for playback.
   */
  void setIsBufferEmpty(boolean isEmpty);

  /**
   * Set user for sample.
   *
   * @param user user name
   */
  void setWelvanexUser(@NonNull String user);

  /**
   * Set manufacture for sample.
   *
   * @param manufacture Manufacturer of the mobile device
   */
  void setManufacture(@NonNull String manufacture);

  /**
   * Set max. mbps for sample.
   *
   * @param maxMbps Maximum recorded throughput in Mbps over the sampling period
   */
  void setMaxMbps(float maxMbps);

  /**
   * Set avg. mbps for sample.
   *
   * @param mbps Average throughput in Mbps over the sampling period
   */
  void setAvgMbps(float mbps);

  /**
   * Set min. mbps for sample.
   *
   * @param minMbps Minimum recorded throughput in Mbps over the sampling period
   */
  void setMinMbps(float minMbps);

  /**
   * Set media server for sample.
   *
   * @param hostname Media server hostname that the player is downloading segments/streaming from.
   */
  void setMediaServer(@NonNull String hostname);

  /**
   * Set media type for sample.
   *
   * @param mediaType media type name
   */
  void setMediaType(@NonNull String mediaType);

  /**
   * Set model for sample.
   *
   * @param model Model of the mobile device
   */
  void setModel(@NonNull String model);

  /**
   * Set network type for sample.
   *
   * @param networkType Type of Network the Device is currently using
   *                    (e.g. Edge, 3G, LTE, etc.)
   */
  void setNetworkType(@NonNull String networkType);

  /**
   * Set orientation for sample.
   *
   * @param orientation Orientation name
   */
  void setOrientation(@NonNull String orientation);

  /**
   * Set over due segments for sample.
   *
   * @param count Number of segments where the per-segment download time exceeded the
   *              segment duration indicating a heightened risk of stalling.
   */
  void setOverdueSegmentCount(int count);

  /**
   * Sets the elapsed player time.
   *
   * @param playerTime Player time.
   */
  void setPlayerTime(float playerTime);

  /**
   * Set stalls for sample.
   *
   * @param stalls Number of stalls due to reasons other than server getting back early or
   *               dropping the connection.
   */
  void setStallsCount(int stalls);

  /**
   * Set stalls2 for sample.
   *
   * @param stalls Number of stalls because of server getting back early or dropping the connection.
   */
  void setStalls2Count(int stalls);

  /**
   * Set widget id for sample.
   *
   * @param widgetId Widget id.
   */
  void setWidgetId(@NonNull String widgetId);

  /**
   * Sets a map into the current sample
   *
   * @param sample the sample storage map
   */
  void set(@NonNull Map<String, PrimitiveValue> sample);

  /**
   * Gets the value of the current sample.
   *
   * @param key the sample key
   * @return the sample value
   */
  PrimitiveValue get(@NonNull String key);

  /**
   * Sets the period in seconds that samples are automatically dispatched from the tracker. This
   * only has an effect if setAutoDispatchEnabled(boolean) has been called with a value of true.
   *
   * @param period the dispatch period in seconds
   */
  void setAutoDispatchPeriod(int period);

  /**
   * Turns automatic dispatch on or off. If set to true, dispatch() will be automatically called at
   * a rate specified by setAutoDispatchPeriod(int).
   *
   * @param autoDispatch true if auto dispatch should be turned on, false otherwise
   */
  void setAutoDispatchEnabled(boolean autoDispatch);

  /**
   * Turns automatic sampling on or off. If set to true, a sample will be taken periodically.
   *
   * @param autoSample true if auto sample should be turned on, false otherwise
   */
  void setAutoSamplingEnabled(boolean autoSample);

  /**
   * Sets the period in seconds that samples are automatically taken.
   *
   * @param period the sample period in seconds
   */
  void setAutoSamplePeriod(int period);

  /**
   * Sets the flag that determines whether or not dispatches from this tracker are dry runs.
   *
   * @param enable true if dry run mode should be on, false otherwise
   */
  void setDryRunModeEnabled(boolean enable);

  /**
   * @return
   *   true if was used dry run mode;
   *   false otherwise
   */
  boolean isInDryRunMode();

  /**
   * Flag indicating if the tracker is to automatically dispatch samples.
   *
   * @return isAutoDispatchEnabled
   */
  boolean isAutoDispatchEnabled();

  /**
   * Flag indicating if the tracker is to automatically sample.
   *
   * @return isAutoSamplingEnabled
   */
  boolean isAutoSamplingEnabled();

  /**
   * Returns the period in seconds that samples are automatically dispatched.
   *
   * @return the dispatch period in seconds
   */
  int getAutoDispatchPeriod();

  /**
   * Returns the period in seconds that samples are automatically taken.
   *
   * @return the sample period in seconds
   */
  int getAutoSamplePeriod();
}
