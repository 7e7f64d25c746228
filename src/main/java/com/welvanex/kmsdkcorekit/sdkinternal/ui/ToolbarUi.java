/*
 * Contract for a playback toolbar that is attached with a Context and holder view and later
 * detached. The player pushes position, length, paused, ended and at-end state into it, toggles
 * the visibility of its controls, pips and rotate controls, and saves and restores its state
 * through a Bundle.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

public interface ToolbarUi {
    public void setUiListener(ToolbarUiListener listener);

    public ToolbarUiListener getUiListener();

    public void attach(Context context, ViewGroup holderView);

    public void detach();

    public boolean isControlVisible();

    public boolean isControlEnabled();

    public void setControlVisibility(boolean visible);

    public void setPipsVisibility(boolean visible);

    public boolean isPipsVisible();

    /**
     * Rotate control visibility is passed as an int, unlike the boolean setters above.
     */
    public void setRotateControlsVisibility(int visibility);

    public int getRotateControlsVisibility();

    public void setPosition(int position);

    public void setLength(int length);

    public void restoreState(Bundle state);

    public void saveState(Bundle state);

    public void setPaused(boolean paused);

    public void setEnded(boolean ended);

    public void enableControls(boolean enable);

    public void setAtEnd(boolean atEnd);
}
