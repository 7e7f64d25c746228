package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.support.annotation.NonNull;
import android.support.annotation.XmlRes;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.xmlpull.v1.XmlPullParserException;

/**
* Manages Google Analytics trackers.
*/
public class AnalyticsManager {
  private static final String TAG = "AnalyticsManager";
  /**
   * Internal ID of the tracker built from defTrackerRes. addTracker rejects duplicate IDs, so
   * callers cannot replace it.
   */
  private static final String DEFAULT_TRACKER_ID = "kmsdk_default_tracker";

  private Context mContext;
  /**
   * Holds every tracker by ID, both the ones created here and the external ones.
   * mExternalTrackerIds records which IDs came from addExternalTracker.
   */
  private Map<String, Tracker> mTrackers;
  private Map<String, String> mScreens;
  private Set<String> mExternalTrackerIds;

  /**
   * Constructor.
   *
   * @param context        context
   * @param defTrackerRes  Tracker configuration resource ID for default tracker.
   * @param screensResId   Screen configuration resource ID for default tracker.
   */
  public AnalyticsManager(Context context, @XmlRes int defTrackerRes,
      @XmlRes int screensResId) {
    mContext = context;
    mTrackers = new ConcurrentHashMap<>();
    mScreens = new ConcurrentHashMap<>();
    mExternalTrackerIds = new ConcurrentSkipListSet<>();

    Resources resources = mContext.getResources();

    // The default tracker is added before anything else. No method here removes trackers, so
    // getDefaultTracker has a value after construction.
    addTracker(DEFAULT_TRACKER_ID, defTrackerRes);
    // Reads screen names from XML. A parse or read error is logged, and any names read before it
    // are kept.
    parse(resources.getXml(screensResId));
  }

  /**
   * Returns the default tracker.
   *
   * @return default tracker.
   */
  @NonNull
  public Tracker getDefaultTracker() {
    return mTrackers.get(DEFAULT_TRACKER_ID);
  }

  /**
   * Create and add new tracker.
   *
   * @param trackerId        Tracker ID. Suggested to use a unique string per Tracker.
   * @param trackerResId     Tracker configuration resource ID.
   * @return {@code false} if {@code trackerId} is duplicate.
   */
  public boolean addTracker(@NonNull String trackerId, @XmlRes int trackerResId) {
    // The first registration wins. A duplicate ID leaves the existing tracker in place and returns
    // false.
    if (mTrackers.containsKey(trackerId)) {
      return false;
    }

    Tracker tracker = GoogleAnalytics.getInstance(mContext).newTracker(trackerResId);

    addInternalTracker(trackerId, tracker);

    return true;
  }

  /**
   * Create and add new tracker for a GA tracking ID.
   *
   * @param trackerId        Tracker ID. Suggested to use a unique string per Tracker.
   * @param trackingId       the GA tracking ID to send tracking data to
   *                         (e.g. "UA-XXXX-Y"). Must be non-null.
   * @return {@code false} if {@code trackerId} is duplicate.
   */
  public boolean addTracker(@NonNull String trackerId, @NonNull String trackingId) {
    if (mTrackers.containsKey(trackerId)) {
      return false;
    }

    Tracker tracker = GoogleAnalytics.getInstance(mContext).newTracker(trackingId);

    addInternalTracker(trackerId, tracker);

    return true;
  }

  /**
   * Returns a tracker instance by ID.
   *
   * @param trackerId  the ID of the tracker to use
   * @return           the corresponding Tracker object if one exists, or {@code null} otherwise.
   */
  public Tracker getTracker(@NonNull String trackerId) {
    return mTrackers.get(trackerId);
  }

  /**
   * Adds external tracker instance to internal tracker set.
   *
   * @param trackerId  the ID of the tracker to use
   * @param tracker    the Tracker object
   * @return           {@code false} if {@code trackerId} is duplicate or {@code true} otherwise.
   */
  public boolean addExternalTracker(@NonNull String trackerId, @NonNull Tracker tracker) {
    if (mTrackers.containsKey(trackerId)) {
      return false;
    }

    // External trackers are stored as given, without the app ID, name and version that
    // addInternalTracker sets.
    mExternalTrackerIds.add(trackerId);
    mTrackers.put(trackerId, tracker);

    return true;
  }

  /**
   * Returns a tracker set containing the {@link #getDefaultTracker()} and all external trackers.
   *
   * @return TrackerSet
   */
  public TrackerSet getStandardSet() {
    // getExternalTrackers returns a new list, so appending does not change stored state. The
    // default tracker is always the last element.
    List<Tracker> trackers = getExternalTrackers();
    trackers.add(getDefaultTracker());
    return new TrackerSet(trackers);
  }

  /**
   * Returns all external trackers.
   *
   * @return the external trackers
   */
  @NonNull
  public List<Tracker> getExternalTrackers() {
    List<Tracker> result = new ArrayList<>();

    // Order follows the sorted order of ConcurrentSkipListSet, not the order in which trackers
    // were added.
    for (String id : mExternalTrackerIds) {
      result.add(mTrackers.get(id));
    }

    return result;
  }

  /**
   * Returns screen name for activity
   *
   * @param activityClass  activity
   * @return Screen name.
   */
  @NonNull
  public String getName(@NonNull Class activityClass) {
    // With no configured screen name, the canonical class name itself is used as the screen name.
    if (!mScreens.containsKey(activityClass.getCanonicalName())) {
      return activityClass.getCanonicalName();
    }

    return mScreens.get(activityClass.getCanonicalName());
  }

  /**
   * Associates a screen name with an activity.
   *
   * @param screenClass the activity whose screen is sent to
   * @param screenName  the screen name whose data is sent to
   */
  public void addScreen(@NonNull Class screenClass, @NonNull String screenName) {
    addScreen(screenClass.getCanonicalName(), screenName);
  }

  /**
   * Adds ID / tracker pair to internal map. (without synchronization)
   *
   * @param trackerId the ID of the tracker to use
   * @param tracker   the Tracker object
   */
  private void addInternalTracker(@NonNull String trackerId, @NonNull Tracker tracker) {
    // Every tracker created through addTracker reports these fixed SDK values, not the host
    // application's.
    tracker.setAppId("com.welvanex.kmsdkcorekit");
    tracker.setAppName("KMSDKCoreKit");
    tracker.setAppVersion("2.1.000015");

    mTrackers.put(trackerId, tracker);
  }

  /**
   * Associates a screen name with an activity.
   *
   * @param screenCanonicalName  the canonical name of activity
   *                             that sends screen name
   * @param screenName           screen name for the activity
   */
  private void addScreen(@NonNull String screenCanonicalName, @NonNull String screenName) {
    mScreens.put(screenCanonicalName, screenName);
  }

  /**
   * Parses a XML file and extracts the screen names.
   *
   * @param xml XmlResourceParser
   */
  private void parse(@NonNull XmlResourceParser xml) {
    try {
      // next() moves past START_DOCUMENT. The expected shape is an element named screenName with a
      // name attribute holding the class, and its trimmed text as the screen name.
      int eventType = xml.next();
      String screenClass = null;

      while ((eventType != XmlResourceParser.END_DOCUMENT)) {
        String tagName = xml.getName();

        switch (eventType) {
          case XmlResourceParser.START_TAG:
            if (tagName != null && tagName.equals("screenName")) {
              screenClass = xml.getAttributeValue(null, "name");
            }
            break;

          case XmlResourceParser.TEXT:
            if (screenClass != null) {
              addScreen(screenClass, xml.getText().trim());
            }
            break;

          case XmlResourceParser.END_TAG:
            // Clearing on every end tag stops text that follows an element from being attached to
            // the previous class.
            screenClass = null;
            break;

          default:
            break;
        }

        eventType = xml.next();
      }
    } catch (XmlPullParserException e) {
      WelvanexLog.e(TAG, "Failed to res/xml/parse_screens.xml.", e);
    } catch (IOException e) {
      WelvanexLog.e(TAG, "Failed to read res/xml/sdk_screens.xml.", e);
    } finally {
      xml.close();
    }
  }
}
