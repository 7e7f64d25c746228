/*
 * Marker interface with no methods for listeners given to EventControllerUi.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

public interface EventControllerUiListener {
}
