/*
 * Both touch callbacks return false, so the pager never starts a drag from any touch.
 */
package com.welvanex.SportsTrekker.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes: its pages change only through setCurrentItem.
 */
public class ViewPagerUnswipable extends ViewPager {

    public ViewPagerUnswipable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves touches to the page's children rather than taking them as a drag.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not consuming the touch hands it back up to the parent views.
        return false;
    }
}
