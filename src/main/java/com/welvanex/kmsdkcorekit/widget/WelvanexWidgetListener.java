package com.welvanex.kmsdkcorekit.widget;

import android.view.MotionEvent;

import com.welvanex.kmsdkcorekit.sdkinternal.clipeditor.ClipEditorInformationListener;

/**
 * Listener for WelvanexTabWidget and WelvanexWebViewWidget.
 *
 */

public interface WelvanexWidgetListener {

    /**
     * Get position of video player. Use this to update the WelvanexWidgetFragment playhead.
     *
     * @return int.
     */
    int getPosition();

    /**
     * Get the name of the current video stream.
     *
     * @return String.
     */
    String getStreamName();

    /**
     * Get the video epoch time.
     *
     * @return long.
     */
    long getVideoEpochTime();

    /**
     * This is called when a WelvanexWidget has a link that you need to open in an external browser, preferably avoiding WebViews.
     *
     * @param url
     */
    void goToOpenUrl(String url);

    /**
     * Toggles the playback controls of the customPlayer.
     */
    void jsTogglePlaybackControls();

    /**
     * Called with a touch event coming from the widget.
     *
     * @param event
     */
    void jsTouchEvent(MotionEvent event);

    /**
     * Sets the video player to play the specified video URL path.
     *
     * Think of the video URL as a playlist. You can have multiple video streams within a single playlist.
     *
     * @param src
     */
    void setStream(String src);

    /**
     * Sets the video player's playhead to the specified milliseconds.
     *
     * @param ms
     */
    void setPlayhead(int ms);

    /**
     * Gets essential information for Clip Editing.
     *
     * Implement ClipEditorInformationListener in your view controller, and return specific information to the SDK using the 'infoReceived' method.
     *
     * @param session   The clips.active property found in the session response. A String.
     * @param listener  The ClipEditorInformationListener interface which will receive return information.
     */
    void getClipEditorInfo(String session, ClipEditorInformationListener listener);
}
