/*
 * Wraps a stack trace array with a cursor, mPosition, counted from a fixed top index, mTop, so
 * that frames can be read relative to the current position. The no-argument constructor captures
 * the current thread's stack and skips its first two entries; getCaller and getCurrent build one
 * and read a fixed offset from it. getAt and jumpTo throw when out of range, while moveUp and
 * moveDown silently stop at the ends.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

public class StackTraceNavigator {

    public static StackTraceElement getCaller() {
        // Reads array index mTop + 2, one frame further than getCurrent.
        return(new StackTraceNavigator().getAt(2));
    }

    public static StackTraceElement getCurrent() {
        return(new StackTraceNavigator().getAt(1));
    }



    private final StackTraceElement[] mStack;
    private final int mTop;
    private final int mSize;
    private int mPosition;

    public StackTraceNavigator() {
        mStack = Thread.currentThread().getStackTrace();
        // A null or empty capture gets top 0 and size 0, so get() returns null and isStackEmpty()
        // is true.
        mTop = ((mStack != null) && (mStack.length > 0)) ? 2 : 0;
        mSize = (mStack != null) ? (mStack.length - mTop) : 0;
        mPosition = 0;
    }

    public StackTraceNavigator(StackTraceElement[] stack) {
        this(stack, 0);
    }

    public StackTraceNavigator(StackTraceElement[] stack, int top) {
        mStack = stack;
        mTop = top;
        // Here stack must be non-null. A top beyond its length makes mSize negative, which get()
        // and isStackEmpty() treat as empty.
        mSize = mStack.length - mTop;
        mPosition = 0;
    }

    public StackTraceElement get() {
        return((mSize <= 0) ? null : mStack[mTop + mPosition]);
    }

    public StackTraceElement getAt(int offset) {
        // The relative index position + offset must lie in [0, mSize). Anything else
        // throws.
        if (((mPosition + offset) < 0) || ((mPosition + offset) >= mSize)) {
            throw(new IndexOutOfBoundsException("The specified position is out of bounds!"));
        }

        return(mStack[mTop + mPosition + offset]);
    }

    public void jumpTo(int position) {
        if ((position < 0) || (position >= mSize)) {
            throw(new IndexOutOfBoundsException("The specified position is out of bounds!"));
        }

        mPosition = position;
    }

    public void moveUp() {
        // Clamps at 0 instead of throwing; moveDown likewise stops at mSize - 1.
        if (mPosition > 0) {
            --mPosition;
        }
    }

    public void moveDown() {
        if (mPosition < (mSize - 1)) {
            ++mPosition;
        }
    }

    public int getStackPosition() {
        return(mPosition);
    }

    public int getStackSize() {
        return(mSize);
    }

    public boolean isStackEmpty() {
        return((mStack == null) || (mSize <= 0));
    }

}
