/*
 * Contract for a clickables UI component, exposing only a replaceable listener.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

public interface ClickablesUi {
    public void setUiListener(ClickablesUiListener listener);
    public ClickablesUiListener getUiListener();
}
