/*
 * Marker interface with no methods for listeners given to WidgetsUi.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

public interface WidgetsUiListener {

}
