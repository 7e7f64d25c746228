package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.support.annotation.NonNull;

/**
* Default CStatsTracker factory implementation.
*/
class CStatsTrackerFactory {
  /**
   * Creates a usable WelvanexCStatsTracker object.
   *
   * @param dispatcher the dispatcher
   * @return WelvanexCStatsTracker
   */
  public CStatsTracker construct(@NonNull CStatsDispatcher dispatcher) {
    // Every tracker built here uses the dispatcher passed in. CStatsManager always passes its
    // single instance.
    return new WelvanexCStatsTracker(dispatcher);
  }
}
