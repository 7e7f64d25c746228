package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.support.annotation.MainThread;

import com.welvanex.kmsdkcorekit.sdkinternal.util.PrimitiveValue;

import java.util.Map;

/**
 * Simple inner interface that providing a method for updating stats.
 */
public interface CStatsProvider {
  /** Collect and return the latest stats. */
  @MainThread
  Map<String, PrimitiveValue> collectSample();
}
