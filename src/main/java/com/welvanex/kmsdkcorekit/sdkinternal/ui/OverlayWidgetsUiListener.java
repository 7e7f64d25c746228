/*
 * Marker interface with no methods for listeners given to OverlayWidgetsUi.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

public interface OverlayWidgetsUiListener {

}
