package com.welvanex.SportsTrekker.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class InterfaceUtil {

    private InterfaceUtil() {
        // hide constructor
    }

    /**
     * Hides the soft keyboard.
     * 
     * @param view A view.
     */
    public static void hideSoftKeyboard(@Nullable View view) {
        if ( view != null ) {
            InputMethodManager imm = getInputManager(view.getContext());
            // A flags value of 0 hides the keyboard even if the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the soft keyboard.
     * 
     * @param activity the activity that has the soft keyboard shown.
     */
    public static void hideSoftKeyboard(Activity activity) {
        // Goes through the window's soft input mode instead of hiding the keyboard immediately.
        hideSoftKeyboard(activity.getWindow());
    }

    public static void setRefreshing(final SwipeRefreshLayout swipeRefreshLayout, final boolean refresh) {
        // set the state of the refresher
        if ( swipeRefreshLayout != null ) {
            // post runs the change on the UI thread through the view's queue, so this may be
            // called from any thread.
            swipeRefreshLayout.post(new Runnable() {

                @Override
                public void run() {
                    if ( swipeRefreshLayout != null ) {
                        swipeRefreshLayout.setRefreshing(refresh);
                    }
                }
            });
        }
    }

    /**
     * Hides the soft keyboard.
     * 
     * @param window the window that has the soft keyboard shown.
     */
    public static void hideSoftKeyboard(Window window) {
        // ALWAYS_HIDDEN applies whenever the window gains focus, and stays in effect until the
        // mode is changed again.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private static InputMethodManager getInputManager(Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        return imm;
    }
}
