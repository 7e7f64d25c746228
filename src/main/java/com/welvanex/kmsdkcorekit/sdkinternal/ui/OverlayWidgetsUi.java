/*
 * Contract for an overlay widget layer that is attached to a holder view and fed widgets as JSON
 * objects.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

import android.view.ViewGroup;

import org.json.JSONObject;

public interface OverlayWidgetsUi {
    public void setUiListener(OverlayWidgetsUiListener listener);

    /**
     * The getter is named getListener here, unlike the getUiListener used by the other UI
     * interfaces.
     */
    public OverlayWidgetsUiListener getListener();

    public void attach(ViewGroup holderView);

    public void addWidget(JSONObject widget);
}
