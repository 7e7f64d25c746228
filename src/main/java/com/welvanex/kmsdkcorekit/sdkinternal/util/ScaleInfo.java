/*
 * Fits a fixed base canvas into an output size: 640x360 for VERSION_3 or 6400x3600 for VERSION_4.
 * The result is a uniform scale plus an x or y offset that centres the canvas. Every constructor
 * and setter stores its inputs and reruns recalculate, so the getters reflect the latest size and
 * version. The output is treated as landscape, so a portrait size gives the same result as its
 * swap.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ScaleInfo {
    private static final float BASE_WIDTH_V4    = 6400f;
    private static final float BASE_HEIGHT_V4   = 3600f;

    private static final float BASE_WIDTH_V3    = 640f;
    private static final float BASE_HEIGHT_V3   = 360f;


    @IntDef({VERSION_4, VERSION_3})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Version {}

    public static final int VERSION_3 = 3;
    public static final int VERSION_4 = 4;


    /**
     * Derived by recalculate and never set directly.
     */
    private float   mScale;
    private float   mXOffset;
    private float   mYOffset;
    private float   mOutWidth;
    private float   mOutHeight;
    @Version private int      mVersion;



    public ScaleInfo(@Version int version, @NonNull Rect outSize) {
        this(version, (float) outSize.width(), (float) outSize.height());
    }


    public ScaleInfo(@Version int version, int outWidth, int outHeight) {
        this(version, (float) outWidth, (float) outHeight);
    }


    public ScaleInfo(@Version int version, @NonNull RectF outSize) {
        this(version, outSize.width(), outSize.height());
    }


    public ScaleInfo(@Version int version, float outWidth, float outHeight) {
        mOutWidth   = outWidth;
        mOutHeight  = outHeight;
        mVersion    = version;

        recalculate();
    }


    public float getScale() {
        return mScale;
    }


    public float getXOffset() {
        return mXOffset;
    }


    public float getYOffset() {
        return mYOffset;
    }


    public float getOutWidth() {
        return mOutWidth;
    }


    public float getOutHeight() {
        return mOutHeight;
    }


    @Version public int getVersion() {
        return mVersion;
    }


    public void setSize(Rect outSize) {
        setSize((float) outSize.width(), (float) outSize.height());
    }


    public void setSize(int outWidth, int outHeight) {
        setSize((float) outWidth, (float) outHeight);
    }


    public void setSize(RectF outSize) {
        setSize(outSize.width(), outSize.height());
    }


    public void setSize(float outWidth, float outHeight) {
        mOutWidth   = outWidth;
        mOutHeight  = outHeight;

        recalculate();
    }


    public void setVersion(@Version int version) {
        mVersion = version;

        recalculate();
    }


    private void recalculate() {
        // Any version other than 3 or 4 leaves scale and offsets at their previous values, which
        // are 0 if never computed.
        switch (mVersion) {
            case VERSION_3:
                recalculate(mOutWidth, mOutHeight, BASE_WIDTH_V3, BASE_HEIGHT_V3);
                break;
            case VERSION_4:
                recalculate(mOutWidth, mOutHeight, BASE_WIDTH_V4, BASE_HEIGHT_V4);
                break;
        }
    }


    private void recalculate(float outWidth, float outHeight, float baseWidth, float baseHeight) {
        float baseAspect    = baseHeight / baseWidth;

        float outWidthTmp   = outWidth;
        float outHeightTmp  = outHeight;

        // Always treat the output as landscape
        if (outHeightTmp > outWidthTmp) {
            // For example, 800x1280 becomes 1280x800.
            outWidthTmp     = outHeight;
            outHeightTmp    = outWidth;
        }

        float width     = outWidthTmp;
        float height    = outHeightTmp;

        float scale;
        float xOffset;
        float yOffset;

        float localScale    = width / baseWidth;
        float verticalScale = height / baseHeight;

        // Scales within 0.001 count as a matching aspect, so their average is used with no
        // offsets; 1920x1080 against 640x360 gives 3 and 3, so the scale is 3.
        if (Math.abs(localScale - verticalScale) < 0.001) {
            scale   = (localScale + verticalScale) / 2;
            xOffset = 0;
            yOffset = 0;
        }
        else if (localScale < verticalScale) {
            // Width is the tighter fit, so the canvas fills the width and is centred vertically:
            // 1280x800 gives scale 2 and yOffset (800 - 720) / 2 = 40.
            scale   = localScale;
            xOffset = 0;
            yOffset = (outHeightTmp - (baseHeight * localScale)) / 2;
        }
        else {
            // Height is the tighter fit, so the canvas is centred horizontally: 2000x900 gives
            // scale 2.5 and xOffset (2000 - 1600) / 2 = 200.
            scale   = verticalScale;
            xOffset = (outWidthTmp - (baseWidth * verticalScale)) / 2;
            yOffset = 0;
        }

        // Offsets are in the swapped landscape orientation, so for a portrait output yOffset runs
        // along its original width.
        mScale      = scale;
        mXOffset    = xOffset;
        mYOffset    = yOffset;
    }
}
