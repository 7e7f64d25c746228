/*
 * Marker interface with no methods for listeners given to ClickablesUi.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

public interface ClickablesUiListener {
}
