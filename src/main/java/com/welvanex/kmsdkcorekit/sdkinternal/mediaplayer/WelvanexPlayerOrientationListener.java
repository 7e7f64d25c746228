/*
 * Single callback through which a player asks its host for an orientation change.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer;

public interface WelvanexPlayerOrientationListener {
    void onOrientationChangeRequested();
}
