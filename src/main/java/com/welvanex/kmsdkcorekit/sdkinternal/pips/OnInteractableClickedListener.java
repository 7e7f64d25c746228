/*
 * Callback an Interactable accepts through setOnClickListener for click notification.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

public interface OnInteractableClickedListener {

    void onInteractableClicked(Interactable interactable);

}
