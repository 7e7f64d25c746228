/*
 * Hosts two toggle buttons, one for the PiPs and one for the playback controls, where checked
 * means hidden. User toggles reach an OnUiToggleListener as visibility flags, inverting the
 * checked state. setPipsVisibility arms a one-shot flag so the callback caused by its own
 * setChecked is not echoed to the listener. Inversion comes from the inverted attribute or
 * setInverted, and saveState and restoreState store the hierarchy in a Bundle.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvanex.kmsdkcorekit.R;

/**
 * Displays UI control buttons such as toggling the PiPs window and toggling the playback controls.
 * The buttons can be drawn inverted.
 */
public class UiControlView extends LinearLayout implements ToggleImageButton.OnCheckedChangeListener {

    private static final String KEY_STATE =
            "com_welvanex_mediaplayerfragment_uicontrolview_state";

    private InvertibleToggleImageButton mPipsButton;
    private InvertibleToggleImageButton mControlsButton;
    private OnUiToggleListener mOnUiToggleListener;
    /**
     * One-shot flag set by setPipsVisibility and cleared by the next onCheckedChanged from either
     * button, which is then not reported.
     */
    private boolean mShouldIgnoreCallback;

    public interface OnUiToggleListener {
        void onChangePipsVisibility(boolean isVisible);
        void onChangePlaybackControlVisibility(boolean isVisible);
    }

    public UiControlView(Context context) {
        // Chains to the three-argument constructor with no attributes and default style 0.
        this(context, null);
    }

    public UiControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UiControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepare(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public UiControlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        prepare(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnUiToggleListener(OnUiToggleListener onUiToggleListener) {
        mOnUiToggleListener = onUiToggleListener;
    }

    public boolean isPipsVisible() {
        // Checked means hidden, so the result is the inverse of the checked state.
        return !mPipsButton.isChecked();
    }

    public boolean isControlVisible() {
        return !mControlsButton.isChecked();
    }

    public void setPipsVisibility(boolean isVisible) {
        // Armed before setChecked so the callback from this programmatic change is consumed rather
        // than reported.
        mShouldIgnoreCallback = true;
        mPipsButton.setChecked(!isVisible);
    }

    public void setInverted(boolean inverted) {
        mPipsButton.setInverted(inverted);
        mControlsButton.setInverted(inverted);
    }

    public void saveState(@NonNull Bundle state) {
        SparseArray<Parcelable> container = new SparseArray<>();
        dispatchSaveInstanceState(container);
        state.putSparseParcelableArray(KEY_STATE, container);
    }

    public void restoreState(@NonNull Bundle state) {
        SparseArray<Parcelable> container = state.getSparseParcelableArray(KEY_STATE);
        if (container != null) {
            dispatchRestoreInstanceState(container);
        }
    }

    @Override
    public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
        // Example: setPipsVisibility(false) checks the pips button, the callback finds the flag
        // set, clears it and returns; a later user tap reports onChangePipsVisibility(true).
        if (mShouldIgnoreCallback) {
            mShouldIgnoreCallback = false;
        } else {
            if (mOnUiToggleListener != null) {
                int id = buttonView.getId();
                if (id == R.id.playbackControl_togglePipsButton) {
                    mOnUiToggleListener.onChangePipsVisibility(!isChecked);
                } else if (id == R.id.playbackControl_toggleControlsButton) {
                    mOnUiToggleListener.onChangePlaybackControlVisibility(!isChecked);
                }
            }
        }
    }

    private void prepare(Context context,
                         AttributeSet attrs,
                         int defStyleAttr,
                         int defStyleRes) {

        // Both buttons are dereferenced without checks, so the layout must contain them.
        LayoutInflater.from(context).inflate(R.layout.view_ui_control, this, true);

        mControlsButton = (InvertibleToggleImageButton) findViewById(R.id.playbackControl_toggleControlsButton);
        mPipsButton = (InvertibleToggleImageButton) findViewById(R.id.playbackControl_togglePipsButton);

        mControlsButton.setOnCheckedChangeListener(this);
        mPipsButton.setOnCheckedChangeListener(this);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.UiControlView,
                defStyleAttr,
                defStyleRes);
        boolean inverted;
        try {
            // Defaults to false; recycle runs in finally even if reading fails, and the buttons
            // are inverted only when the attribute is true.
            inverted = a.getBoolean(R.styleable.UiControlView_inverted, false);
        }
        finally {
            a.recycle();
        }
        if (inverted) {
            mControlsButton.setInverted(true);
            mPipsButton.setInverted(true);
        }
    }
}
