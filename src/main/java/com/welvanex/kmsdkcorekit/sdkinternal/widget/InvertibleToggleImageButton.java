package com.welvanex.kmsdkcorekit.sdkinternal.widget;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;

/**
 * A ToggleImageButton whose image can be drawn with inverted colours, for light backgrounds.
 */
public class InvertibleToggleImageButton extends ToggleImageButton {
    /**
     * Maps each colour channel c to 255 - c and keeps the alpha.
     */
    private static final float[] INVERT_MATRIX = {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0};

    public InvertibleToggleImageButton(Context context) {
        super(context);
    }

    public InvertibleToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InvertibleToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInverted(boolean inverted) {
        setColorFilter(inverted ? new ColorMatrixColorFilter(INVERT_MATRIX) : null);
    }
}
