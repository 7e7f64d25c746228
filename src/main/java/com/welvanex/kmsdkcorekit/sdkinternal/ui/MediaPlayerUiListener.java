/*
 * Marker interface with no methods for listeners given to MediaPlayerUi.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

public interface MediaPlayerUiListener {

}
