/*
 * Contract for a debug UI component, exposing only a replaceable listener.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

public interface DebugUi {
    public void setUiListener(DebugUiListener listener);

    public DebugUiListener getUiListener();
}
