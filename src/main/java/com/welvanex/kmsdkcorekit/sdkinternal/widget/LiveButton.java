package com.welvanex.kmsdkcorekit.sdkinternal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The playback controls' "live" button: a click jumps to the live edge, and the button is
 * selected (state_selected) while playback is at it.
 */
public class LiveButton extends Button {

    public LiveButton(Context context) {
        super(context);
    }

    public LiveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLive(boolean live) {
        setSelected(live);
    }
}
