/*
 * Marker interface with no methods for listeners given to DebugUi.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

public interface DebugUiListener {

}
