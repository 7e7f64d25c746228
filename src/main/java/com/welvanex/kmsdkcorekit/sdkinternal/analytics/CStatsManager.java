package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.XmlRes;

import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
* Manages the creation of CStatsTrackers. This purposely keeps a list of weak references to
* previously created tracker instances, and cleans out GCed weak references whenever a new
* tracker is created.
*/
public class CStatsManager {
  private static final String TAG = "CStatsManager";

  private CStatsDispatcher mDispatcher;
  private CStatsTrackerFactory mFactory;
  private CStatsTrackerLoader mLoader;

  private String mDefaultCStatsServer;
  /**
   * Only weak references are kept, so the manager never keeps a tracker alive. Callers must hold
   * the returned instance themselves.
   */
  private List<WeakReference<CStatsTracker>> mTrackers;

  /**
   * Constructor.
   *
   * @param context           the Android Context
   * @param clientStatsServer CStats server URL
   */
  public CStatsManager(Context context, @NonNull String clientStatsServer) {
    mDefaultCStatsServer = clientStatsServer;

    mDispatcher = new WelvanexCStatsDispatcher(context);
    mLoader = new CStatsTrackerLoader(context);
    mFactory = new CStatsTrackerFactory();
    mTrackers = new ArrayList<>();
  }

  /**
   * Create a new tracker instance with default configuration.
   *
   * @return CStatsTracker
   */
  public CStatsTracker newTracker() {
    // Nothing is loaded from configuration here. Only the default server is applied, in
    // prepareTracker.
    CStatsTracker tracker = mFactory.construct(mDispatcher);

    return prepareTracker(tracker);
  }

  /**
   * Create new Tracker instance.
   *
   * @param configResId XML resource ID for tracker configuration
   * @return Configured tracker instance
   */
  public CStatsTracker newTracker(@XmlRes int configResId) {
    CStatsTracker tracker = mFactory.construct(mDispatcher);

    // A failed load is only logged. The tracker is still returned with whatever the loader managed
    // to apply.
    boolean result = mLoader.load(tracker, configResId);
    if (!result) {
      WelvanexLog.w(TAG, "(newTracker) Failed to apply tracker configuration");
    }

    return prepareTracker(tracker);
  }

  /**
   * Prepare tracker for use.
   *
   * @param tracker Tracker instance to initialize.
   * @return Initialized tracker instance.
   */
  private CStatsTracker prepareTracker(CStatsTracker tracker) {
    // Applied after loading, so this server replaces any server the configuration may have set.
    tracker.setServer(mDefaultCStatsServer);

    mTrackers.add(new WeakReference<>(tracker));
    cleanTrackers();

    return tracker;
  }

  /**
   * Process tracker list to remove all stale references
   */
  private void cleanTrackers() {
    for (int i = 0; i < mTrackers.size(); i++) {
      WeakReference<CStatsTracker> reference = mTrackers.get(i);

      if (reference.get() == null) {
        // The decrement rechecks the element that shifted into the removed slot. For example,
        // removing index 2 of 5 makes the next pass check the new index 2.
        mTrackers.remove(i--);
      }
    }
  }
}
