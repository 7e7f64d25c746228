package com.welvanex.SportsTrekker.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welvanex.SportsTrekker.R;

/**
 * Convenience methods for working with layout properties.
 */
public class LayoutUtil {
    /**
     * Zero means not yet read. The first non-zero value is kept for the life of the process, so
     * later orientation changes do not update it.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    /**
     * Returns whether grid layouts should be used on the device running the application.
     * 
     * @param context The current context of the application.
     * @return The value of the {@code enableGrids} boolean resource.
     */
    public static boolean shouldUseGrids(Context context) {
        return context.getResources().getBoolean(R.bool.enableGrids);
    }
    
    /**
     * The animation does not change the view's visibility property.
     */
    public static void fadeIn(Context context, View viewToFade) {
        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.tab_fade_in);
        viewToFade.startAnimation(fadeIn);
    }
    
    public static void fadeOut(Context context, View viewToFade) {
        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.tab_fade_out);
        viewToFade.startAnimation(fadeIn);
    }

    /**
     * Returns the height of the screen.
     *
     * @param context the application context used to get the window manager.
     * @return height of the screen.
     */
    public static int getScreenHeight(Context context) {
        // A null context returns the cached value, which is 0 if the height was never read.
        if ((screenHeight == 0) && (context != null)) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
        }

        return screenHeight;
    }

    /**
     * Returns the width of the screen.
     *
     * @param context the application context used to get the window manager.
     * @return width of the screen.
     */
    public static int getScreenWidth(Context context) {
        if ((screenWidth == 0) && (context != null)) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }

        return screenWidth;
    }

    /*=========================================================================*
     * Density calculators                                                     *
     *=========================================================================*/

    /**
     * Converts pixels to dp.
     *
     * @param context The application context.
     * @param pixel The value in pixels to convert to dp.
     * @return The value in dp.
     */
    public static int pixelToDp(Context context, int pixel) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Negative values, such as the layout constants MATCH_PARENT and WRAP_CONTENT, are
        // returned unchanged. At density 2.0, 45 px gives 22.5, which rounds to 23 dp.
        return pixel >= 0 ? Math.round(pixel / displayMetrics.density) : pixel;
    }

    /**
     * Converts dp to pixels.
     *
     * @param context The application context.
     * @param dp The value in dp to convert to pixels.
     * @return The number of pixels.
     */
    public static int dpToPixel(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // At density 1.5, 10 dp gives 15 px. Negative values are returned unchanged.
        return dp >= 0 ? Math.round(dp * displayMetrics.density) : dp;
    }

    /**
     * Converts sp to pixels.
     *
     * @param context The application context.
     * @param sp The value in sp to convert to pixels.
     * @return The number of pixels.
     */
    public static int spToPixel(Context context, int sp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Uses scaledDensity, so the result includes the user's font scale.
        return sp >= 0 ? Math.round(sp * displayMetrics.scaledDensity) : sp;
    }
}
