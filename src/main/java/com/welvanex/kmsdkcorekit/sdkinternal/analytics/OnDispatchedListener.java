package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

/**
 * Receives the result of each dispatch attempt. WelvanexCStatsDispatcher reports success only for
 * HTTP 200.
 */
public interface OnDispatchedListener {

    /**
     * Callback provided for when a dispatch has occurred.
     * @param isSuccessful <code>true</code> if successful.
     */
    void onDispatched(boolean isSuccessful);

}
