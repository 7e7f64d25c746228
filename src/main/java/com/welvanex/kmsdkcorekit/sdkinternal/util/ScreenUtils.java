/*
 * Static helpers that map between screen pixels and fixed 16:9 design coordinate spaces, plus a
 * few unrelated conversions (hex strings, dp to px, color lookup, path prefixes). getScreenSize
 * reads the physical display size from an Activity. getScreenScaleInfo turns that size into one
 * uniform scale and centering offsets for a chosen base space, which xyScale2Actual and
 * size720ToScreen then apply to positions and sizes. xyActual2JS runs the inverse mapping against
 * a 1280x720 base. The small holder classes carry results in public mutable fields.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.Display;

import java.lang.reflect.Method;

public class ScreenUtils {

    private static final String TAG = "ScreenUtils";
    /**
     * Base coordinate spaces selected by metadata version: 640x360 below version 4, 6400x3600 from
     * version 4 on. Both are 16:9, so a 16:9 screen gets equal x and y scales.
     */
    private static final float SCALE_BASE_WIDTH_V_3 = 640f;
    private static final float SCALE_BASE_HEIGHT_V_3 = 360f;
    private static final float SCALE_BASE_WIDTH_V_4 = 6400f;
    private static final float SCALE_BASE_HEIGHT_V_4 = 3600f;

    public enum provisionType {
        VSS_FILEPATH,
        VOD_FILEPATH
    };

    // vod, vss provisioned url
    public static String  getServerURL(Context pContext, ScreenUtils.provisionType typeID) {
        // Only a relative path prefix is returned; on the default branch it stays null.
        String  configedURL = null;
        switch (typeID) {
            case VSS_FILEPATH:
                configedURL = "/media/";
                break;
            case VOD_FILEPATH:
                configedURL = "/vod/";
                break;
            default:
                break;
        }
        WelvanexLog.d(TAG, "(getServerURL) provisioningURL("+configedURL+")");
        return configedURL;
    }

    /**
     * Pixel rectangle produced by size720ToScreen: top-left position plus width and height.
     */
    public static class ObjDimensions {
        public int xpos;
        public int ypos;
        public int width;
        public int height;

        public ObjDimensions(int xpos, int ypos, int w, int h) {
            this.xpos = xpos;
            this.ypos = ypos;
            this.width = w;
            this.height = h;
        }
    }

    public static class PositionFloat {
        public float xpos;
        public float ypos;
        public PositionFloat(float xpos, float ypos) {
            this.xpos = xpos;
            this.ypos = ypos;
        }
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Encodes each byte as two uppercase hex digits, high nibble first, so the result is twice the
     * array length. An empty array gives an empty string, and a null array throws.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255; without it, a negative byte
            // such as -1 would shift to an index far beyond the 16-entry table. Example: 0x3C
            // picks HEX_ARRAY[3] and HEX_ARRAY[12], giving "3C".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }


    public static void resetLastRunTime(Context pContext) {
        Utils.resetLastRunTime(pContext);
    }

    /**
     * Uniform scale from a base space to screen pixels, plus the margin added on the axis with
     * spare room so the base content is centered.
     */
    public static class ScreenScale {
        public float scale;
        public float xOffset;
        public float yOffset;

        public ScreenScale(float s, float x, float y) {
            scale = s;
            xOffset = x;
            yOffset = y;
        }
    }

    public static class ScreenSize {
        public int width;
        public int height;

        public ScreenSize(int w, int h) {
            width = w;
            height = h;
        }
    }

    // real display size in the current orientation
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static ScreenSize getScreenSize(Context pContext) {
        // pContext must be an Activity, or the cast below throws ClassCastException. API 17 and
        // later use getRealSize, which includes system decoration areas. Older releases call
        // getRawWidth and getRawHeight by reflection, and any failure there leaves the size at
        // 0x0.
        WelvanexLog.d(TAG, "(getScreenSize) called");
        int screenWidth = 0;
        int screenHeight = 0;
        Display display = ((Activity) pContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
            screenHeight = size.y;
            screenWidth = size.x;
        } else {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                screenWidth = (Integer) mGetRawW.invoke(display);
                screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return (new ScreenSize(screenWidth,screenHeight));
    }
    
    public static Rect getScreenBounds(Context context) {
        WelvanexLog.d(TAG, "(getScreenSize) called");
        int screenWidth = 0;
        int screenHeight = 0;
        // Same measurement as getScreenSize, returned as a Rect anchored at the origin; reflection
        // failures likewise leave an empty 0x0 rect.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
            screenHeight = size.y;
            screenWidth = size.x;
        } else {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                try {
                    screenWidth = (Integer) mGetRawW.invoke(display);
                    screenHeight = (Integer) mGetRawH.invoke(display);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new Rect(0, 0, screenWidth, screenHeight);
    }

    // pre-calculate orientation independent scale, xoffset, yoffset for layout widgets
    public static ScreenScale getScreenScaleInfo(Context pContext, int metadataVersion ) {
        // Takes the orientation from the current resource configuration; the overload below
        // accepts it explicitly.
        int orientation = pContext.getResources().getConfiguration().orientation;
        return getScreenScaleInfo(pContext, metadataVersion, orientation);
    }

    /**
     * After the swap below, width is always the longer side, so the result does not depend on
     * which way the device is held. Example for a 2340x1080 landscape screen with version 3:
     * xscale is 3.65625 and yscale is 3, so scale is 3, xoffset is (2340 - 1920) / 2 = 210, and
     * yoffset is 0.
     */
    public static ScreenScale getScreenScaleInfo(Context pContext, int metadataVersion, int orientation) {
        float scaleBaseHeight;
        float scaleBaseWidth;
        ScreenSize screenSize = getScreenSize(pContext);
        Float screenHeight = (float) screenSize.height;
        Float screenWidth = (float) screenSize.width;

        // in portrait mode, use a 16:9 height derived from the width
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            screenHeight = screenWidth/16.0f*9.0f;

        // In portrait the derived 16:9 height is already the smaller side. For example, a real
        // size of 1080x2340 becomes 1080x607.5, so no swap occurs and version 3 yields 1.6875 on
        // both axes.
        if (screenHeight > screenWidth) {
            float tempVal = screenHeight;
            screenHeight = screenWidth;
            screenWidth = tempVal;
        }

        WelvanexLog.d(TAG, "(getScreenScaleInfo) height="+screenHeight+", width="+screenWidth);

        if (metadataVersion < 4) {
            scaleBaseWidth  = SCALE_BASE_WIDTH_V_3;
            scaleBaseHeight = SCALE_BASE_HEIGHT_V_3;
        } else {
            scaleBaseWidth = SCALE_BASE_WIDTH_V_4;
            scaleBaseHeight = SCALE_BASE_HEIGHT_V_4;
        }

        float xoffset = 0;
        float yoffset = 0;
        float scale = 1f;
        float xscale = screenWidth / scaleBaseWidth;
        float yscale = screenHeight / scaleBaseHeight;

        // scale factor is similar
        if (Math.abs(xscale - yscale)<0.001) {
            // Scales within 0.001 of each other are treated as equal and averaged, leaving both
            // offsets at 0.
            scale = (xscale + yscale)/2f;
        } else {
            // align to width
            if (xscale < yscale) {
                // The smaller scale wins so that the whole base space fits; the other axis is
                // centered by half of its leftover pixels.
                scale = xscale;
                yoffset = (screenHeight - scale * scaleBaseHeight)/2f;
            } else {
                scale = yscale;
                xoffset = (screenWidth - scale * scaleBaseWidth)/2f;
            }
        }

        return (new ScreenScale(scale, xoffset, yoffset));
    }

    /**
     * converter x,y from Scaled location to actual location
     * @return actual x, y position
    */
    @TargetApi(17)
    public static PositionFloat xyScale2Actual(Context pContext, float xpos, float ypos, int version) {
        WelvanexLog.d(TAG, "(xyScale2Actual) called");

        ScreenScale scaleInfo = getScreenScaleInfo(pContext, version);
        // Forward mapping: pixel = scale * base + offset, rounded to a whole pixel but kept as a
        // float. Example with scale 3 and xOffset 210: base x 100 becomes 510.
        float actualXpos = Math.round(scaleInfo.scale * xpos + scaleInfo.xOffset);
        float actualYpos = Math.round(scaleInfo.scale * ypos + scaleInfo.yOffset);
        return (new PositionFloat(actualXpos, actualYpos));
    }

    /**
     * converter x,y from actual location to JS unscaled location (1280x720)
     *
    * @return JS x, y position
    */
    @TargetApi(17)
    public static PositionFloat xyActual2JS(Context pContext, float xpos, float ypos) {
        WelvanexLog.d(TAG, "(xyActual2JS) called");

        // Inverse of the forward mapping for a 1280x720 base: base = (pixel - offset) / scale.
        // Unlike getScreenScaleInfo, no 16:9 height is substituted in portrait; only the swap is
        // applied.
        float baseWidth = 1280f;
        float baseHeight = 720f;
        ScreenSize screenSize = getScreenSize(pContext);
        float screenHeight = (float)screenSize.height;
        float screenWidth = (float)screenSize.width;

        // normalize between landscape & portrait mode
        if (screenHeight > screenWidth) {
            float tempVal = screenHeight;
            screenHeight = screenWidth;
            screenWidth = tempVal;
        }
        WelvanexLog.d(TAG, "(xyActual2JS) height="+screenHeight+", width="+screenWidth);

        float xscale = screenWidth/baseWidth;
        float yscale = screenHeight/baseHeight;
        float scale = 1f;
        float xoffset = 0f;
        float yoffset = 0f;

        if (Math.abs(xscale - yscale) < 0.001) {  // approximate diff between x and y, take the average
            scale = (xscale + yscale)/2f;
        } else {
            // align to width
            if (xscale < yscale) {
                scale = xscale;
                yoffset = (screenHeight - scale * baseHeight)/2f;
            } else {
                scale = yscale;
                xoffset = (screenWidth - scale * baseWidth)/2f;
            }
        }
        // Example on a 2340x1080 screen: xscale is 1.828125 and yscale is 1.5, so scale is 1.5 and
        // xoffset is 210; pixel (1380, 540) maps to (780, 360).
        float actualXpos = Math.round((xpos - xoffset)/scale);
        float actualYpos = Math.round((ypos - yoffset)/scale);

        return (new PositionFloat(actualXpos, actualYpos));
    }

    // convert dp to pixels
    public static int dp2pxi(Fragment pContext, int dp) {
        float scale = pContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative results to the nearest integer. For
        // example, 10 dp at density 2.625 gives 26.75, hence 26. Negative results are truncated
        // toward zero instead.
        return (int) (dp * scale + 0.5f);
    }

    // convert dp to pixels
    public static int dp2pxi(Context pContext, int dp) {
        // Same rounding as the Fragment overload, with density read from this context's resources.
        float scale = pContext.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static int getColorUtil(Context mContext, int colorRsId ) {
        int retColor;
        // The one-argument getColor is used up to API 22; later releases use the overload with a
        // null theme.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            retColor = mContext.getResources().getColor(colorRsId);
        } else {
            retColor = mContext.getResources().getColor(colorRsId, null); // null: Resources.Theme
        }
        return retColor;
    }

    /**
     * convert metadata related 720 pixel based dimensions into pixel based to current screen
     */
    @TargetApi(17)
    public static ObjDimensions size720ToScreen(Context context, int xpos, int ypos, int w, int h) {
        WelvanexLog.d(TAG, "(sizeToScreen) called");

        // The scale is computed for ScaleInfo.VERSION_3 and then halved. If that version selects
        // the 640x360 base, a 1920x1080 screen gets scale 3, halved to 1.5, which maps a 720-high
        // input onto 1080 pixels. The offsets are not halved.
        ScreenScale scaleInfo = getScreenScaleInfo(context, ScaleInfo.VERSION_3);

        // compensate for v3 special case
        scaleInfo.scale = scaleInfo.scale/2;

        // negative values give no dimensions
        if (xpos < 0 || ypos < 0 || w < 0 || h < 0)
            return null;

        // The position gets the centering offset, while width and height are lengths and are only
        // scaled.
        int displayX = Math.round(scaleInfo.scale * xpos + scaleInfo.xOffset);
        int displayY = Math.round(scaleInfo.scale * ypos + scaleInfo.yOffset);
        int width = Math.round(scaleInfo.scale * w);
        int height = Math.round(scaleInfo.scale * h);

        return new ObjDimensions(displayX, displayY, width, height);
    }

}
