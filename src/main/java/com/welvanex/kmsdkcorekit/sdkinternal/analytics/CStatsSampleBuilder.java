package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.support.annotation.NonNull;

import com.welvanex.kmsdkcorekit.sdkinternal.util.PrimitiveValue;

import java.util.HashMap;
import java.util.Map;

/**
* Sample Builder class for sampling data in CStats dashboard.
*/
public class CStatsSampleBuilder {
  /**
   * Keyed by the CStatsTracker.KEY_ constants. Calling a setter again overwrites the earlier value
   * for its key.
   */
  private Map<String, PrimitiveValue> mValues;

  /**
   * Constructor.
   */
  public CStatsSampleBuilder() {
    mValues = new HashMap<>();
  }

  /**
   * @param countryCode An ISO-3166-1 alpha-2 country code. For example {@code "US"}
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setCountryCode(@NonNull String countryCode) {
    // Stored as given. The two-letter ISO form is not checked here.
    mValues.put(CStatsTracker.KEY_COUNTRY_CODE, new PrimitiveValue(countryCode));
    return this;
  }

  /**
   * @param clientId Client ID of the application
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setClientId(@NonNull String clientId) {
    mValues.put(CStatsTracker.KEY_CLIENT_ID, new PrimitiveValue(clientId));
    return this;
  }

  /**
   * @param droppedFrames Number of frames dropped by the video player
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setDroppedFrames(int droppedFrames) {
    mValues.put(CStatsTracker.KEY_DROPPED_FRAMES, new PrimitiveValue(droppedFrames));
    return this;
  }

  /**
   * @param duration Sampling period duration. This is the total duration of the video being
   *                 streamed/downloaded in seconds.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setDuration(float duration) {
    mValues.put(CStatsTracker.KEY_SAMPLING_PERIOD_DURATION, new PrimitiveValue(duration));
    return this;
  }

  /**
   * @param count Number of errors encountered since the start of the current sampling period.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setErrorCount(int count) {
    mValues.put(CStatsTracker.KEY_ERROR_COUNT, new PrimitiveValue(count));
    return this;
  }

  /**
   * @param errors Numeric array of unique errors per sample per client.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setErrors(@NonNull Integer[] errors) {
    // Stored as an Integer array under KEY_ERRORS. The tracker's setErrorMessages writes the same
    // concept as a string.
    mValues.put(CStatsTracker.KEY_ERRORS, new PrimitiveValue(errors));
    return this;
  }

  /**
   * @param eventId Event id. Numeric web event ID used for live events.
   *                Set to blank when there is no event.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setEventId(@NonNull String eventId) {
    mValues.put(CStatsTracker.KEY_EVENT_ID, new PrimitiveValue(eventId));
    return this;
  }

  /**
   * @param channelId CStats supplied channel ID to indicate which channel the end-user is
   *                  viewing. (I.e. HD, or SD, or Audio……) Set to blank when there is no channel.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setChannelId(@NonNull String channelId) {
    mValues.put(CStatsTracker.KEY_CHANNEL_ID, new PrimitiveValue(channelId));
    return this;
  }

  /**
   * @param isLikelyToKeepUp Indicates whether the player thinks it can continue to play back
   *                         without rebuffering.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setLikelyToKeepUp(boolean isLikelyToKeepUp) {
    mValues.put(CStatsTracker.KEY_KEEP_UP, new PrimitiveValue(isLikelyToKeepUp));
    return this;
  }

  /**
   * @param isEmpty Indicates whether the player has no currently buffered data available for
   *                playback.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setIsBufferEmpty(boolean isEmpty) {
    mValues.put(CStatsTracker.KEY_BUFFER_EMPTY, new PrimitiveValue(isEmpty));
    return this;
  }

  /**
   * @param username user name
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setWelvanexUser(@NonNull String username) {
    mValues.put(CStatsTracker.KEY_WELVANEX_USER, new PrimitiveValue(username));
    return this;
  }

  /**
   * @param manufacture Manufacturer of the mobile device, max 5 chars.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setManufacture(@NonNull String manufacture) {
    String m = manufacture;
    // Cut to 5 characters: "samsung" becomes "samsu". Shorter strings are stored unchanged.
    if (m.length() > 5) {
      m = m.substring(0, 5);
    }
    mValues.put(CStatsTracker.KEY_MANUFACTURE, new PrimitiveValue(m));
    return this;
  }

  /**
   * @param maxMbps Maximum recorded throughput in Mbps over the sampling period.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setMaxMbps(float maxMbps) {
    mValues.put(CStatsTracker.KEY_MAX_MBPS, new PrimitiveValue(maxMbps));
    return this;
  }

  /**
   * @param mbps Average throughput in Mbps over the sampling period.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setAvgMbps(float mbps) {
    mValues.put(CStatsTracker.KEY_AVERAGE_MBPS, new PrimitiveValue(mbps));
    return this;
  }

  /**
   * @param minMbps Minimum recorded throughput in Mbps over the sampling period.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setMinMbps(float minMbps) {
    mValues.put(CStatsTracker.KEY_MIN_MBPS, new PrimitiveValue(minMbps));
    return this;
  }

  /**
   * @param hostname Media server hostname that the player is downloading segments/streaming from.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setMediaServer(@NonNull String hostname) {
    mValues.put(CStatsTracker.KEY_MEDIA_SERVER, new PrimitiveValue(hostname));
    return this;
  }

  /**
   * @param mediaType Media type code: 0 is unknown ("u"), 1 and 3 are live ("live"),
   *                  4 is recorded-to-air ("rta"), anything else is archive ("arch").
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setMediaType(int mediaType) {
    String readableCode;

    // 2, negative values and anything above 4 fall through to "arch". For example, 2 gives "arch"
    // and 3 gives "live".
    switch (mediaType) {
      case 0:
        readableCode = "u";
        break;
      case 1:
      case 3:
        readableCode = "live";
        break;
      case 4:
        readableCode = "rta";
        break;
      default:
        readableCode = "arch";
        break;
    }

    mValues.put(CStatsTracker.KEY_MEDIA_TYPE, new PrimitiveValue(readableCode));
    return this;
  }

  /**
   * @param model Model of the mobile device, max 10 chars.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setModel(@NonNull String model) {
    String m = model;
    // Cut to 10 characters: an 11-character model such as "SM-G973F-XX" is stored as "SM-G973F-X".
    if (m.length() > 10) {
      m = m.substring(0, 10);
    }
    mValues.put(CStatsTracker.KEY_MODEL, new PrimitiveValue(m));
    return this;
  }

  /**
   * @param networkType Type of Network the Device is currently using(e.g. Edge, 3G, LTE, etc.)
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setNetworkType(@NonNull String networkType) {
    mValues.put(CStatsTracker.KEY_NETWORK_TYPE, new PrimitiveValue(networkType));
    return this;
  }

  /**
   * @param orientation 1 for portrait, 2 for landscape, anything else is unknown.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setOrientation(int orientation) {
    // Starts as "u", so any value other than 1 or 2, such as 0 or 3, is reported as unknown.
    String readableOrientation = "u"; // u - unknown

    switch (orientation) {
      case 1:
        readableOrientation = "p";
        break;
      case 2:
        readableOrientation = "l";
        break;
      default:
        break;
    }

    mValues.put(CStatsTracker.KEY_ORIENTATION, new PrimitiveValue(readableOrientation));
    return this;
  }

  /**
   * @param count Number of segments where the per-segment download time exceeded the segment
   *              duration indicating a heightened risk of stalling.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setOverdueSegmentCount(int count) {
    mValues.put(CStatsTracker.KEY_OVERDUE_SEGMENTS, new PrimitiveValue(count));
    return this;
  }

  /**
   * @param playerTime Time elapsed for the player.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setPlayerTime(float playerTime) {
    mValues.put(CStatsTracker.KEY_PLAYER_TIME, new PrimitiveValue(playerTime));
    return this;
  }

  /**
   * @param streamName Decoded stream name from the currently playing url
   *                   (only from KHLS streams).
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setStreamName(String streamName) {
    // Unlike the other string setters, streamName is not marked @NonNull.
    mValues.put(CStatsTracker.KEY_STREAM_NAME, new PrimitiveValue(streamName));
    return this;
  }

  /**
   * @param stalls Number of stalls due to reasons other than server getting back early or
   *               dropping the connection.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setStallsCount(int stalls) {
    mValues.put(CStatsTracker.KEY_STALLS, new PrimitiveValue(stalls));
    return this;
  }

  /**
   * @param stalls Number of stalls because of server getting back early or dropping the connection.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setStalls2Count(int stalls) {
    mValues.put(CStatsTracker.KEY_STALLS2, new PrimitiveValue(stalls));
    return this;
  }

  /**
   * @param widgetId Widget id.
   * @return Sample builder object.
   */
  public CStatsSampleBuilder setWidgetId(@NonNull int widgetId) {
    // @NonNull has no effect on a primitive int. The builder stores an integer here, while the
    // tracker's setWidgetId takes a String.
    mValues.put(CStatsTracker.KEY_WIDGET_ID, new PrimitiveValue(widgetId));
    return this;
  }

  /**
   * @return Populated sample map.
   */
  public Map<String, PrimitiveValue> build() {
    // Returns a new map, so the builder can be reused and later setter calls do not change maps
    // already built.
    return new HashMap<>(mValues);
  }
}
