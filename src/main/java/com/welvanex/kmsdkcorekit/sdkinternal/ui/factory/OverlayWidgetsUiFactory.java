/*
 * Factory for the overlay widget layer; construct ignores the context and returns a new
 * OverlayWidgetUisPlaceholder on each call.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui.factory;

import android.content.Context;

import com.welvanex.kmsdkcorekit.sdkinternal.ui.OverlayWidgetsUi;
import com.welvanex.kmsdkcorekit.sdkinternal.ui.placeholder.OverlayWidgetUisPlaceholder;

public class OverlayWidgetsUiFactory {
    public OverlayWidgetsUi construct(Context context) {
        return new OverlayWidgetUisPlaceholder();
    }
}
