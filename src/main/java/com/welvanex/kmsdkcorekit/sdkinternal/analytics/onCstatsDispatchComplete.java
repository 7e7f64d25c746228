/*
 * Callback that reports a dispatch's outcome as an exception and an HTTP status code.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

public interface onCstatsDispatchComplete {
    void onCompleted(Exception e, int httpStatus);
}
