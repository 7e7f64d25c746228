/*
 * No-op WidgetsUi: attaching, adding widgets and setting a listener do nothing. Because the
 * listener passed in is never stored, getUiListener always returns null.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui.placeholder;

import android.view.ViewGroup;

import com.welvanex.kmsdkcorekit.sdkinternal.ui.WidgetsUi;
import com.welvanex.kmsdkcorekit.sdkinternal.ui.WidgetsUiListener;

import org.json.JSONObject;

public class LandscapeWidgetsUiPlaceholder implements WidgetsUi {
    @Override
    public void attach(ViewGroup widgetContainer) {
    }

    @Override
    public void addWidget(JSONObject widgetMessage) {
    }

    @Override
    public void setUiListener(WidgetsUiListener listener) {
    }

    @Override
    public WidgetsUiListener getUiListener() {
        return null;
    }
}
