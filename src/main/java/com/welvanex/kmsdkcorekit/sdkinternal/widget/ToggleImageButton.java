/*
 * An ImageButton that keeps its own checked flag and shows it both through Checkable and as the
 * state_checked drawable state. A click goes through performClick to toggle, then to setChecked,
 * which stores the flag, refreshes the drawable state and tells the optional listener. The flag
 * survives view save and restore through the nested SavedState, which writes it to a Parcel as an
 * int.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An image button with a checked state that each click flips. The drawables show it through
 * state_checked, and a listener hears of every change.
 */
public class ToggleImageButton extends ImageButton implements Checkable {
    /**
     * This is the single state merged in while checked. Selectors keyed on state_checked pick
     * their checked drawable from it.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked);
    }

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * The listener is called only when the state changes.
     */
    @Override
    public void setChecked(boolean checked) {
        // A repeated value changes nothing. For example, calling setChecked(true) twice refreshes
        // and notifies only once.
        if (mChecked != checked) {
            mChecked = checked;
            // This must come after the field is set, because it leads to onCreateDrawableState,
            // which reads isChecked.
            refreshDrawableState();
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * The state flips before the click listener runs, so the listener reads the new state.
     */
    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room to add state_checked to the
        // array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * The checked state is kept when the playback controls save and restore their views.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.checked = mChecked;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a SavedState, including null, goes to the superclass unchanged, and
        // the checked flag is left as it is.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restoring goes through setChecked, so the listener fires when the restored value differs
        // from the current one.
        setChecked(ss.checked);
    }

    static class SavedState extends BaseSavedState {
        boolean checked;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The int written in writeToParcel is read back in the same order, after the
            // superclass's part: 1 means checked, 0 unchecked.
            checked = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(checked ? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
