/*
 * Lets the owner decide when a downward swipe should scroll the content instead of starting a
 * refresh, through an optional callback that replaces the built-in check.
 */
package com.welvanex.SportsTrekker.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class WelvanexSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface CanChildScrollUpCallback {
        boolean canChildScrollUp(WelvanexSwipeRefreshLayout view);
    }

    private CanChildScrollUpCallback mCanChildScrollUpCallback;

    public WelvanexSwipeRefreshLayout(Context context) {
        super(context);
    }

    public WelvanexSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback callback) {
        mCanChildScrollUpCallback = callback;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mCanChildScrollUpCallback != null) {
            // True means the child can still scroll up, so the gesture goes to it and no refresh
            // starts.
            return mCanChildScrollUpCallback.canChildScrollUp(this);
        }
        return super.canChildScrollUp();
    }
}
