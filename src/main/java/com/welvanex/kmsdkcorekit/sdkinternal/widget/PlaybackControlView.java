/*
 * Inflates either a live or an archive playback toolbar into this FrameLayout and reports user
 * actions on its buttons and seek bar to a ToolbarUiListener. Player-side code drives it through
 * setPosition, setLength, setPaused and similar setters, most of which do nothing while the view
 * is detached or while the user is dragging the seek bar. A drag runs through
 * onStartTrackingTouch, then onProgressChanged for each move, then onStopTrackingTouch, which
 * sends the final position. State is kept in two ways: saveState and restoreState store the whole
 * view hierarchy in a caller's Bundle, and onSaveInstanceState packs the time texts, seek bar
 * maximum and visibility into a SavedState parcel. setUiListener must be called before clicks,
 * drags or setControlVisibility calls arrive, since those paths call the listener without a null
 * check.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.ui.ToolbarUi;
import com.welvanex.kmsdkcorekit.sdkinternal.ui.ToolbarUiListener;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

import java.util.concurrent.TimeUnit;

public class PlaybackControlView
        extends FrameLayout
        implements ToolbarUi,
        View.OnClickListener,
        ToggleImageButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "PlaybackControls";

    /**
     * Layout selectors read from the config attribute or passed to a constructor; getLayout maps
     * CONFIG_LIVE to the live layout and every other value to the archive layout.
     */
    public static final int CONFIG_ARCHIVE = 0;
    public static final int CONFIG_LIVE = 1;

    /**
     * Bundle key used by both saveState and restoreState, so the two must stay equal.
     */
    private static final String KEY_STATE =
            "com_welvanex_mediaplayerfragment_playbackcontrolview_hierarchy_state";

    // Seconds to jump forward or back.
    private static final int JUMP_INTERVAL = 10;

    /**
     * Receives every user action from this view; set through setUiListener.
     */
    private ToolbarUiListener mUiListener;
    private TextView mCurTimeView;
    private TextView mTotalTimeView;
    private SeekBar mSeekBar;
    private ToggleImageButton mPauseButton;
    private LiveButton mLiveButton;
    private ToggleImageButton mPipsButton;
    /**
     * Last position the user dragged to, sent through onSeekTo when the drag ends.
     */
    private int mSeekToPosition;
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch or detach; while true, setPosition
     * and setLength are ignored so playback updates do not move the thumb under the user's finger.
     */
    private boolean mIsSeeking;
    /**
     * Set by attach and cleared by detach; gates most setters and the visibility queries.
     */
    private boolean mIsAttached;

    /**
     * Last value passed to enableControls, true until it is first called.
     */
    private boolean mEnableControl = true;

    public PlaybackControlView(Context context) {
        super(context);
        prepare(context, CONFIG_ARCHIVE);
    }

    public PlaybackControlView(Context context, int config) {
        super(context);
        prepare(context, config);
    }

    public PlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // XML-built views take their config from attributes; the no-config constructor uses
        // CONFIG_ARCHIVE.
        int config = getConfig(context, attrs, 0, 0);
        prepare(context, config);
    }

    public PlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int config = getConfig(context, attrs, defStyleAttr, 0);
        prepare(context, config);
    }

    @TargetApi(21)
    public PlaybackControlView(Context context,
                               AttributeSet attrs,
                               int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        int config = getConfig(context, attrs, defStyleAttr, defStyleRes);
        prepare(context, config);
    }

    @Override
    public void setUiListener(ToolbarUiListener listener) {
        mUiListener = listener;
    }

    @Override
    public ToolbarUiListener getUiListener() {
        return mUiListener;
    }

    @Override
    public void attach(Context context, ViewGroup root) {
        // A second attach is a no-op, which avoids adding a view that already has a parent,
        // something ViewGroup.addView rejects with an exception.
        if (!mIsAttached) {
            root.addView(this);
            mIsAttached = true;
        }
    }

    @Override
    public void setPosition(int position) {
        if (mIsAttached && !mIsSeeking) {
            // Positions are in seconds, and negatives clamp to zero, so -3 displays as 00:00:00.
            if (position < 0) {
                position = 0;
            }
            mSeekBar.setProgress(position);
            mCurTimeView.setText(formatInterval(position));
            // The live indicator is recomputed because the progress just changed relative to the
            // maximum.
            if (mLiveButton != null) {
                mLiveButton.setLive(isAtLive());
            }
        }
    }

    @Override
    public void setLength(int length) {
        if (mIsAttached && !mIsSeeking) {
            // The seek bar maximum becomes the length in seconds, so progress and max share one
            // unit; the total time view and live button may be absent from the inflated layout.
            mSeekBar.setMax(length);
            if (mTotalTimeView != null) {
                mTotalTimeView.setText(formatInterval(length));
            }
            if (mLiveButton != null) {
                mLiveButton.setLive(isAtLive());
            }
        }
    }

    @Override
    public void setPaused(boolean paused) {
        // Checked means paused, matching onCheckedChanged, which forwards isChecked to
        // onTogglePaused.
        mPauseButton.setChecked(paused);
    }

    @Override
    public void setAtEnd(boolean atEnd) {
        WelvanexLog.d(TAG, "(setAtEnd) " + atEnd);
        // Unlike the position setters, this applies even while detached.
        mPauseButton.setEnabled(!atEnd);
        mPipsButton.setEnabled(!atEnd);
    }

    @Override
    public void setEnded(boolean ended) {
        if (mLiveButton != null) {
            mLiveButton.setEnabled(!ended);
        }
    }

    @Override
    public boolean isControlVisible() {
        return mIsAttached && getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isPipsVisible() {
        // The pips toggle has inverted meaning: checked means the PiPs are hidden.
        return mIsAttached && !mPipsButton.isChecked();
    }

    @Override
    public void setControlVisibility(boolean isVisible) {

        final int visibility;

        if (isVisible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        // Nothing happens while detached or when the view already has the target visibility and
        // is not fading out.
        if (mIsAttached && (visibility != getVisibility() || (isVisible && getAlpha() < 1.0f))) {
            // Example: a fade-out is running with alpha at 0.5 and visibility still VISIBLE; a
            // call with true passes the alpha check above and starts a new 100 ms fade back to
            // 1.0.
            clearAnimation();

            // Fade in and out with different timings.
            animate().alpha(isVisible ? 1.0f : 0.0f)
                    .setDuration(isVisible ? 100 : 200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The target visibility is applied only once the fade finishes, so a
                            // fade-out ends as GONE.
                            setVisibility(visibility);
                        }
                    });

            // Made visible at once so a fade-in is seen from its first frame.
            setVisibility(View.VISIBLE);

            // The listener learns of the change when the fade starts, not when it ends.
            mUiListener.onChangePlaybackControlVisibility(isVisible);
        }
    }

    @Override
    public void setPipsVisibility(boolean isVisible) {
        if (mIsAttached) {
            // Checked means hidden, so the toggle is set to the opposite of isVisible.
            mPipsButton.setChecked(!isVisible);
        }
    }

    @Override
    public int getRotateControlsVisibility() {
        // A layout without a rotate button reports GONE.
        View rotateControlView = findViewById(R.id.playbackControl_rotateButton);
        return rotateControlView != null ? rotateControlView.getVisibility() : View.GONE;
    }

    @Override
    public void setRotateControlsVisibility(int visibility) {
        View rotateControlView = findViewById(R.id.playbackControl_rotateButton);
        if (rotateControlView != null) {
            rotateControlView.setVisibility(visibility);
        }
    }

    @Override
    public void enableControls(boolean enabled) {
        // Enabling restores visibility and clickability. Disabling hides the pause and pips
        // buttons, hides replay and forward as GONE, leaves the live button visible but
        // unclickable, and disables the seek bar.
        this.mEnableControl = enabled;

        View replayButtonView = findViewById(R.id.playbackControl_replayButton);
        View forwardButtonView = findViewById(R.id.playbackControl_forwardButton);

        if (enabled) {

            // The rotate view is left untouched here.

            if (mPipsButton != null) {
                mPipsButton.setClickable(true);
                mPipsButton.setVisibility(View.VISIBLE);
            }
            if (mPauseButton != null) {
                mPauseButton.setClickable(true);
                mPauseButton.setVisibility(View.VISIBLE);
            }
            if (replayButtonView != null) {
                replayButtonView.setClickable(true);
                replayButtonView.setVisibility(View.VISIBLE);
            }
            if (forwardButtonView != null) {
                forwardButtonView.setClickable(true);
                forwardButtonView.setVisibility(View.VISIBLE);
            }
            if (mLiveButton != null) {
                mLiveButton.setClickable(true);
            }

            if (mSeekBar != null) {
                mSeekBar.setEnabled(true);
            }

        } else {

            // Orientation is read at call time: in landscape the pause and pips buttons become
            // INVISIBLE and keep their space, otherwise GONE; a later rotation does not change
            // this choice.
            int orientation = getResources().getConfiguration().orientation;

            if (mPipsButton != null) {
                mPipsButton.setClickable(false);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mPipsButton.setVisibility(View.INVISIBLE);
                } else {
                    mPipsButton.setVisibility(View.GONE);
                }
            }
            if (mPauseButton != null) {
                mPauseButton.setClickable(false);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mPauseButton.setVisibility(View.INVISIBLE);
                } else {
                    mPauseButton.setVisibility(View.GONE);
                }
            }
            if (replayButtonView != null) {
                replayButtonView.setClickable(false);
                replayButtonView.setVisibility(View.GONE);
            }
            if (forwardButtonView != null) {
                forwardButtonView.setClickable(false);
                forwardButtonView.setVisibility(View.GONE);
            }
            if (mLiveButton != null) {
                mLiveButton.setClickable(false);
            }

            if (mSeekBar != null) {
                mSeekBar.setEnabled(false);
            }
        }
    }

    @Override
    public boolean isControlEnabled() {
        return mEnableControl;
    }

    @Override
    public void detach() {
        if (mIsAttached) {
            // Clearing mIsSeeking ensures a drag cut short by detaching cannot keep setPosition
            // blocked after a later attach.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            mIsAttached = false;
            mIsSeeking = false;
        }
    }

    @Override
    public void saveState(Bundle state) {
        // Collects saved state from this view and its children, keyed by view id, which also calls
        // onSaveInstanceState below.
        SparseArray<Parcelable> container = new SparseArray<>();
        dispatchSaveInstanceState(container);
        state.putSparseParcelableArray(KEY_STATE, container);
    }

    @Override
    public void restoreState(Bundle state) {
        // Does nothing when the Bundle holds nothing under KEY_STATE.
        SparseArray<Parcelable> container = state.getSparseParcelableArray(KEY_STATE);
        if (container != null) {
            dispatchRestoreInstanceState(container);
        }
    }

    // Click events are passed off to the UiListener rather than handled here.
    @Override
    public void onClick(View v) {
        // The pause and pips buttons are handled in onCheckedChanged, so their ids are not matched
        // here; unknown ids are ignored, and both jumps use JUMP_INTERVAL, 10 seconds.
        int id = v.getId();
        if (id == R.id.playbackControl_liveButton) {
            mUiListener.onJumpToLive();
        } else if (id == R.id.playbackControl_forwardButton) {
            mUiListener.onJumpForward(JUMP_INTERVAL);
        } else if (id == R.id.playbackControl_replayButton) {
            mUiListener.onJumpBack(JUMP_INTERVAL);
        } else if (id == R.id.playbackControl_rotateButton) {
            mUiListener.rotateScreen();
        }
    }

    @Override
    public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
        // Nothing is reported while no listener is set.
        if (mUiListener != null) {
            int id = buttonView.getId();
            if (id == R.id.playbackControl_pauseButton) {
                mUiListener.onTogglePaused(isChecked);
            } else if (id == R.id.playbackControl_togglePipsButton) {
                // The PiPs are visible when the button is not checked.
                mUiListener.onChangePipsVisibility(!buttonView.isChecked());
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are reported; setProgress calls from setPosition arrive with fromUser
        // false, so they do not loop back to the listener.
        if (fromUser) {
            mSeekToPosition = progress;
            // The current time text follows the drag even though setPosition is blocked while
            // seeking.
            mCurTimeView.setText(formatInterval(progress));

            mUiListener.onSeeking(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Seeded with the current progress, so a touch that never moves seeks to the position
        // already shown.
        mSeekToPosition = seekBar.getProgress();
        mIsSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The live indicator uses the final thumb position, and mIsSeeking is cleared before
        // onSeekTo so position updates after the seek are shown.
        if (mLiveButton != null) {
            mLiveButton.setLive(isAtLive());
        }
        mIsSeeking = false;
        if (mUiListener != null) {
            mUiListener.onSeekTo(mSeekToPosition);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        // Holds the two time texts, the seek bar maximum and whether the controls are showing; the
        // seek bar progress is not stored.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.curTimeText = mCurTimeView.getText().toString();
        if (mTotalTimeView != null) {
            ss.totalTimeText = mTotalTimeView.getText().toString();
        }
        ss.seekBarMax = mSeekBar.getMax();
        ss.areControlsVisible = isControlVisible();

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state not of this type goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        if (ss.curTimeText != null) {
            mCurTimeView.setText(ss.curTimeText);
        }

        if (ss.totalTimeText != null && mTotalTimeView != null) {
            mTotalTimeView.setText(ss.totalTimeText);
        }
        mSeekBar.setMax(ss.seekBarMax);

        // Only hides: a saved visible state leaves the current visibility unchanged.
        if (!ss.areControlsVisible) {
            setVisibility(View.GONE);
        }
    }

    private int getConfig(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Resolves the config attribute through the theme with the given default style; without it
        // the result is CONFIG_ARCHIVE, and recycle runs in finally even if getInt throws.
        TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs,
                        R.styleable.PlaybackControlView,
                        defStyleAttr,
                        defStyleRes);
        try {
            return a.getInt(R.styleable.PlaybackControlView_config, CONFIG_ARCHIVE);
        } finally {
            a.recycle();
        }
    }

    private void prepare(Context context, int config) {

        // Inflates into this view, which must happen before any findViewById below; the pause and
        // pips buttons are dereferenced without checks, so every layout must contain them.
        View.inflate(context, getLayout(config), this);

        mCurTimeView = (TextView) findViewById(R.id.playbackControl_curTimeText);
        mTotalTimeView = (TextView) findViewById(R.id.playbackControl_totalTimeText);
        mSeekBar = (SeekBar) findViewById(R.id.playbackControl_seekBar);

        if (mSeekBar == null) {
            WelvanexLog.e(TAG, "(prepare) The seek bar was not found!");
        } else {
            mSeekBar.setOnSeekBarChangeListener(this);
        }

        mPauseButton = (ToggleImageButton) findViewById(R.id.playbackControl_pauseButton);
        mPauseButton.setOnCheckedChangeListener(this);

        mLiveButton = (LiveButton) findViewById(R.id.playbackControl_liveButton);
        if (mLiveButton != null) {
            mLiveButton.setOnClickListener(this);
        }

        mPipsButton = (ToggleImageButton) findViewById(R.id.playbackControl_togglePipsButton);
        mPipsButton.setOnCheckedChangeListener(this);

        // Replay, forward and rotate buttons route to onClick; a missing one is only logged.
        configureButton(R.id.playbackControl_replayButton, true);
        configureButton(R.id.playbackControl_forwardButton, true);
        configureButton(R.id.playbackControl_rotateButton, true);
    }

    private void configureButton(@IdRes int id, boolean required) {
        View button = findViewById(id);
        if (button == null) {
            if (required) {
                WelvanexLog.e(TAG, "(configureButton) required button not found!");
            }
        } else {
            button.setOnClickListener(this);
        }
    }

    @LayoutRes
    private int getLayout(int config) {
        int layout;
        // Example: config 1 selects the live layout; 0, or any other value such as 5, selects the
        // archive layout.
        switch (config) {
            case CONFIG_LIVE: {
                layout = R.layout.view_playback_control_live;
            }
            break;
            case CONFIG_ARCHIVE:
            default: {
                layout = R.layout.view_playback_control_archive;
            }
            break;
        }
        return layout;
    }

    // Formats a number of seconds as HH:MM:SS.
    private String formatInterval(long interval) {
        // Example: 3725 gives h = 1, m = minutes of 125 = 2, s = 3725 - (3600 + 120) = 5, so
        // "01:02:05"; hours are not capped at two digits, so 360000 gives "100:00:00".
        long h = TimeUnit.SECONDS.toHours(interval);
        long m = TimeUnit.SECONDS.toMinutes(interval - TimeUnit.HOURS.toSeconds(h));
        long s =
                interval - (TimeUnit.HOURS.toSeconds(h) +
                        TimeUnit.MINUTES.toSeconds(m));
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Determines if we're close enough to the end of the seek bar to consider that we're at the
     * live point. A small offset is allowed, since being at 100% of the seek bar isn't required.
     *
     * @return True if we're "at Live", false otherwise.
     */
    private boolean isAtLive() {
        // Example: with max 3600, progress 3585 counts as live (3585 >= 3585) and 3584 does not.
        return mSeekBar != null && mSeekBar.getProgress() >= mSeekBar.getMax() - 15;
    }

    /**
     * Parcelable state for onSaveInstanceState and onRestoreInstanceState; the time texts may be
     * null.
     */
    public static class SavedState extends BaseSavedState {
        String curTimeText;
        String totalTimeText;
        int seekBarMax;
        boolean areControlsVisible;

        /**
         * Constructor called from {@link View#onSaveInstanceState()}
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the same sequence writeToParcel writes: superclass state, a presence byte and
         * string for each text, the max, then the visibility byte; changing the order on either
         * side breaks the other.
         */
        private SavedState(Parcel in) {
            super(in);
            if (in.readByte() != 0) {
                this.curTimeText = in.readString();
            }
            if (in.readByte() != 0) {
                this.totalTimeText = in.readString();
            }
            this.seekBarMax = in.readInt();
            this.areControlsVisible = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // A presence byte precedes each text so a null string comes back as null.
            out.writeByte(this.curTimeText != null ? (byte) 1 : (byte) 0);
            if (this.curTimeText != null) {
                out.writeString(this.curTimeText);
            }

            out.writeByte(this.totalTimeText != null ? (byte) 1 : (byte) 0);
            if (this.totalTimeText != null) {
                out.writeString(this.totalTimeText);
            }

            out.writeInt(this.seekBarMax);
            out.writeByte(!this.areControlsVisible ? (byte) 0 : (byte) 1);
        }

        /**
         * Required by Parcelable to rebuild SavedState instances from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

}
