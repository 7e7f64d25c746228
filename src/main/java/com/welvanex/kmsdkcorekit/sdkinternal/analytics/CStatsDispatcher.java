package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
* A dispatch point for gathered stats.
*/
public interface CStatsDispatcher {
  /**
   * Dispatch a set of samples.
   *
   * @param server      the server to dispatch the stats to
   * @param sampleArray the sample
   */
  void dispatch(@NonNull String server, JsonArray sampleArray);

  /**
   * Dispatch a sample.
   *
   * @param server     the server to dispatch the stats to
   * @param sampleJson the sample
   */
  void dispatch(@NonNull String server, JsonObject sampleJson);

  /**
   * Accessor for the OnDispatchedListener.
   *
   * @return Returns the OnDispatchedListener.
   */
  OnDispatchedListener getOnDispatchedListener();

  /**
   * Mutator for the OnDispatchedListener.
   *
   * @param listener the OnDispatchedListener to set
   */
  void setOnDispatchedListener(OnDispatchedListener listener);
}
