package com.welvanex.SportsTrekker.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's toggle image button (e.g. follow / following): the SDK's, under the app's widget
 * package.
 */
public class ToggleImageButton extends com.welvanex.kmsdkcorekit.sdkinternal.widget.ToggleImageButton {

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
