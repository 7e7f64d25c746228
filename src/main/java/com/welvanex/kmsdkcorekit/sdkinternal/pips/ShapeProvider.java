/*
 * Holds at most one Drawable per shape id for ShapeClickable, set either directly or from a
 * resource id. Each stored drawable is mutated first, so state changes made while drawing do not
 * spread to other drawables from the same source. getShape returns null for a shape never set, or
 * set to null or to resource 0.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class ShapeProvider {

    private Context mContext;
    private Map<Integer, Drawable> mDrawables;

    public ShapeProvider(final Context context) {
        // The application context lives as long as the process, so the provider holds no Activity.
        mContext = context.getApplicationContext();
        mDrawables = new HashMap<>();
    }

    @Nullable
    public Drawable getShape(@ShapeClickable.Shape int shape) {
        return mDrawables.get(shape);
    }

    public void setShapeDrawable(@ShapeClickable.Shape int shape, @Nullable Drawable drawable) {
        Drawable value = (drawable != null) ? drawable.mutate() : drawable;
        mDrawables.put(shape, value);
    }

    public void setShapeResource(@ShapeClickable.Shape int shape, @DrawableRes int resId) {
        mDrawables.put(shape, getDrawable(resId));
    }

    private Drawable getDrawable(@DrawableRes int drawResId) {
        Drawable drawable;

        // Resource id 0 stores null, which clears that shape.
        if (drawResId == 0) {
            drawable = null;
        }
        else {
            Resources res = mContext.getResources();

            // API 21 added the theme-aware overload, so themed attributes in the drawable resolve;
            // older versions load it without a theme.
            if (Build.VERSION.SDK_INT >= 21) {
                Resources.Theme theme = mContext.getTheme();
                drawable = res.getDrawable(drawResId, theme);
            }
            else {
                drawable = res.getDrawable(drawResId);
            }

            if (drawable != null) {
                drawable = drawable.mutate();
            }
        }

        return drawable;
    }

}
