/*
 * Contract for an on-screen item that InteractionDetector hit-tests by its bounds and drives
 * through enabled, pressed, selected and click states.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import android.graphics.Rect;

public interface Interactable {
    /**
     * InteractionDetector uses this value for "no item" in its clicked and selected ids.
     */
    int NULL_ID = -1;

    int getId();

    Rect getBounds();

    boolean isEnabled();
    void setEnabled(boolean enable);

    boolean isPressable();
    boolean isPressed();
    void setPressed(boolean press);

    boolean isSelectable();
    boolean isSelected();
    void setSelected(boolean select);

    boolean isClickable();
    void setOnClickListener(OnInteractableClickedListener listener);
    void notifyClick();
}
