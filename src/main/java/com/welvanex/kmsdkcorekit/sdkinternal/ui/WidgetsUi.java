/*
 * Contract for a widget area that is attached to a container view and receives widget messages as
 * JSON objects.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

import android.view.ViewGroup;

import org.json.JSONObject;

public interface WidgetsUi {
    public void setUiListener(WidgetsUiListener listener);

    public WidgetsUiListener getUiListener();

    public void attach(ViewGroup widgetContainer);

    public void addWidget(JSONObject widgetMessage);
}
