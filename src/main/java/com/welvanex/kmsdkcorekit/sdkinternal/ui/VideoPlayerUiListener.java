/*
 * Marker interface with no methods for listeners given to VideoPlayerUi.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

public interface VideoPlayerUiListener {

}
