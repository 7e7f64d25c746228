/*
 * Contract for an event controller UI, exposing only a replaceable listener.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

public interface EventControllerUi {
    public void setUiListener(EventControllerUiListener listener);
    public EventControllerUiListener getUiListener();
}
