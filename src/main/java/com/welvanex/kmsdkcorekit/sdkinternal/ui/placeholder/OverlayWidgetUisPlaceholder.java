/*
 * No-op OverlayWidgetsUi that OverlayWidgetsUiFactory hands out. Attach, addWidget and
 * setUiListener have empty bodies, and the listener is never stored.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui.placeholder;

import android.view.ViewGroup;

import com.welvanex.kmsdkcorekit.sdkinternal.ui.OverlayWidgetsUi;
import com.welvanex.kmsdkcorekit.sdkinternal.ui.OverlayWidgetsUiListener;

import org.json.JSONObject;

public class OverlayWidgetUisPlaceholder implements OverlayWidgetsUi {
    @Override
    public void attach(ViewGroup holderView) {
    }

    @Override
    public void addWidget(JSONObject widget) {
    }

    @Override
    public void setUiListener(OverlayWidgetsUiListener listener) {
    }

    /**
     * Always null, even after setUiListener, since nothing is kept.
     */
    @Override
    public OverlayWidgetsUiListener getListener() {
        return null;
    }
}
