/*
 * Base for a rectangular hit area that draws itself and reacts to clicks. It keeps an id, a frame
 * offset, bounds and enabled, pressed and selected flags, and turns the flags into an Android
 * drawable state array when asked. Setters only mark the state dirty; getState rebuilds the array
 * lazily through refreshDrawableState and onCreateDrawableState, which subclasses may extend.
 * Geometry setters change one Rect in place, keeping width or height where they should. Clicks go
 * to one registered listener via notifyClick. equals compares id, bounds, frame offset and flags,
 * while hashCode uses only the id.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

public abstract class Clickable implements Interactable, Renderable {
    private static final int STATE_ENABLED = android.R.attr.state_enabled;
    private static final int STATE_PRESSED = android.R.attr.state_pressed;
    private static final int STATE_SELECTED = android.R.attr.state_selected;
    /**
     * Number of flags that can be active at once, so the state array can hold enabled, selected
     * and pressed together.
     */
    private static final int STATE_COUNT = 3;

    private int mId;
    private int mFrameOffset;
    private int[] mState;

    private boolean mIsEnabled;
    private boolean mIsPressed;
    private boolean mIsSelected;
    private boolean mIsStateDirty;

    private OnInteractableClickedListener mOnInteractableClickedListener;

    private Rect mBounds;

    public Clickable() {
        // An instance built this way has id -1 until setId is called.
        this(-1);
    }

    public Clickable(int id) {
        mId = id;
        mState = new int[STATE_COUNT];
        mBounds = new Rect(0, 0, 1, 1);
        mFrameOffset = -1;
        mIsEnabled = true;
        mIsPressed = false;
        mIsSelected = false;
        // Dirty from the start, so the first getState builds the array.
        mIsStateDirty = true;
    }

    @CallSuper
    public void copy(Clickable clickable) {
        Rect b = clickable.mBounds;
        mBounds.set(b.left, b.top, b.right, b.bottom);
        mId = clickable.mId;
        mFrameOffset = clickable.mFrameOffset;
        mIsSelected = clickable.mIsSelected;
        mIsPressed = clickable.mIsPressed;
        mIsEnabled = clickable.mIsEnabled;
        mIsStateDirty = true;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public boolean isPressable() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public final boolean isClickable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public boolean isPressed() {
        return mIsPressed;
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    public int getFrameOffset() {
        return mFrameOffset;
    }

    public int[] getState() {
        // Returns the cached array itself, so a caller that edits it changes the cached state
        // until the next rebuild.
        if (mIsStateDirty) {
            refreshDrawableState();
        }
        return mState;
    }

    public int getX() {
        return getBounds().left;
    }

    public int getY() {
        return getBounds().top;
    }

    public int getWidth() {
        return getBounds().width();
    }

    public int getHeight() {
        return getBounds().height();
    }

    @Override
    public Rect getBounds() {
        return mBounds;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setFrameOffset(int offset) {
        mFrameOffset = offset;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
        mIsStateDirty = true;
    }

    @Override
    public void setPressed(boolean pressed) {
        // When a subclass reports isPressable as false, the call is ignored and the state stays
        // clean.
        if (isPressable()) {
            mIsPressed = pressed;
            mIsStateDirty = true;
        }
    }

    @Override
    public void setSelected(boolean selected) {
        if (isSelectable()) {
            mIsSelected = selected;
            mIsStateDirty = true;
        }
    }

    public void setX(int x) {
        // Shifts horizontally and keeps the width. With left 10, right 30 and x 50, right becomes
        // 30 - 10 + 50 = 70 before left becomes 50, so right must be computed first.
        mBounds.right = mBounds.right - mBounds.left + x;
        mBounds.left = x;
    }

    public void setY(int y) {
        // Same as setX on the vertical axis: bottom is moved by the same distance as top before
        // top is overwritten.
        mBounds.bottom = mBounds.bottom - mBounds.top + y;
        mBounds.top = y;
    }

    public void setWidth(int width) {
        // Moves only the right edge; left stays where it is.
        mBounds.right = mBounds.left + width;
    }

    public void setHeight(int height) {
        mBounds.bottom = mBounds.top + height;
    }

    public void moveTo(int x, int y) {
        // Combines setX and setY, so the size is kept while both edges move.
        mBounds.right = mBounds.right - mBounds.left + x;
        mBounds.left = x;
        mBounds.bottom = mBounds.bottom - mBounds.top + y;
        mBounds.top = y;
    }

    public void offset(int dx, int dy) {
        mBounds.offset(dx, dy);
    }

    public void resize(int width, int height) {
        mBounds.right = mBounds.left + width;
        mBounds.bottom = mBounds.top + height;
    }

    public void set(int x, int y, int width, int height) {
        // Takes a width and height, not right and bottom edges.
        mBounds.set(x, y, x + width, y + height);
    }

    public void copy(Rect rect) {
        mBounds.set(rect.left, rect.top, rect.right, rect.bottom);
    }

    public boolean contains(int x, int y) {
        // Follows Rect.contains: left and top are inclusive, right and bottom exclusive, and an
        // empty rect contains no point.
        return mBounds.contains(x, y);
    }

    @Override
    public void notifyClick() {
        // Does nothing when no listener is set; a later setOnClickListener replaces the one
        // listener held.
        if (mOnInteractableClickedListener != null) {
            mOnInteractableClickedListener.onInteractableClicked(this);
        }
    }

    @Override
    public void setOnClickListener(OnInteractableClickedListener listener) {
        mOnInteractableClickedListener = listener;
    }

    @Override
    public abstract void draw(@NonNull Canvas canvas);

    @Override
    public int hashCode() {
        // Uses only the id, which equals also compares, so objects that are equal always hash
        // alike.
        return mId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        // The dirty flag and the listener are not part of the comparison.
        if (obj != null && obj instanceof Clickable) {
            Clickable o = (Clickable)obj;
            equals = mId == o.mId &&
                    mBounds.equals(o.mBounds) &&
                    mFrameOffset == o.mFrameOffset &&
                    mIsEnabled == o.mIsEnabled &&
                    mIsPressed == o.mIsPressed &&
                    mIsSelected == o.mIsSelected;
        }
        return equals;
    }

    protected final void refreshDrawableState() {
        // Passes STATE_COUNT as the extra space, so the built array has exactly three slots.
        mState = onCreateDrawableState(STATE_COUNT);
        mIsStateDirty = false;
    }

    @CallSuper
    protected int[] onCreateDrawableState(int extraSpace) {
        // newState always has three slots and unused ones stay 0; for example, enabled and pressed
        // gives {state_enabled, state_pressed, 0}. When disabled, every slot is 0.
        int[] drawableState = new int[extraSpace];
        int[] newState = new int[STATE_COUNT];
        int i = 0;
        // selected and pressed only apply to an enabled clickable
        if (mIsEnabled) {
            newState[i++] = STATE_ENABLED;
            if (mIsSelected) { newState[i++] = STATE_SELECTED; }
            if (mIsPressed) { newState[i++] = STATE_PRESSED; }
        }
        // drawableState is freshly zeroed, so the merge places newState from index 0; arraycopy
        // throws if extraSpace is smaller than STATE_COUNT.
        mergeDrawableStates(drawableState, newState);
        return drawableState;
    }

    protected static int[] mergeDrawableStates(int[] baseState, int[] additionalState) {
        // Scans from the end for the last nonzero entry and appends additionalState just after it,
        // keeping any zeros before that entry. Example: base {5, 0, 0, 0, 0} with additional {7,
        // 8} gives {5, 7, 8, 0, 0}; an all-zero base receives it from index 0.
        int i = baseState.length - 1;
        while (i >= 0) {
            if (baseState[i] == 0) {
                i--;
            }
            else {
                break;
            }
        }
        // Throws IndexOutOfBoundsException when the tail of baseState is shorter than
        // additionalState.
        System.arraycopy(additionalState, 0, baseState, i + 1, additionalState.length);
        return baseState;
    }


}
