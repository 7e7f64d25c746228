/*
 * Draws a clickable as a shape drawable looked up from a ShapeProvider. draw clears the area
 * inside the bounds, inset 2 pixels on each side, to transparent and restores the caller's clip.
 * It then draws the drawable for the current shape, stretched to the bounds, with the state from
 * getState applied when the drawable is stateful. copy and equals extend the superclass versions
 * with the shape field.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ShapeClickable extends Clickable {

    public static final int SHAPE_RECTANGLE = 0;
    public static final int SHAPE_ELLIPSE = 1;

    /**
     * Pixels trimmed from each side before clearing, so a 2-pixel ring at the edge of the bounds
     * is left uncleared.
     */
    private static final float BOUNDS_INSET_FIX = 2f;

    /**
     * Defaults to 0, which is SHAPE_RECTANGLE.
     */
    private int mShape;
    private ShapeProvider mProvider;
    private final Rect mClipBounds;

    public int getShape() {
        return mShape;
    }

    public ShapeClickable(@NonNull final ShapeProvider provider) {
        this(Interactable.NULL_ID, provider);
    }

    public ShapeClickable(final int id, @NonNull final ShapeProvider provider) {
        super(id);
        mProvider = provider;
        mClipBounds = new Rect();
    }

    public void setShape(@Shape int shape) {
        mShape = shape;
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        // Saves the caller's clip so it can be restored with REPLACE after clearing; otherwise the
        // drawable would also be clipped to the inset area.
        canvas.getClipBounds(mClipBounds);
        canvas.clipRect(
                getBounds().left + BOUNDS_INSET_FIX,
                getBounds().top + BOUNDS_INSET_FIX,
                getBounds().right - BOUNDS_INSET_FIX,
                getBounds().bottom - BOUNDS_INSET_FIX,
                Region.Op.INTERSECT
        );
        // CLEAR erases every pixel inside the current clip to transparent.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.clipRect(mClipBounds, Region.Op.REPLACE);

        // The drawable belongs to the provider and can be shared by every ShapeClickable using it.
        // State and bounds are therefore set again on each draw before drawing.
        Drawable drawable = mProvider.getShape(mShape);

        if (drawable != null) {
            if (drawable.isStateful()) {
                drawable.setState(getState());
            }

            drawable.setBounds(getBounds());
            drawable.draw(canvas);
        }
    }

    @Override
    public void copy(Clickable other) {
        // The shape is copied only from another ShapeClickable; for other Clickables only the
        // superclass fields are copied.
        if (other != null) {
            if (other instanceof ShapeClickable) {
                ShapeClickable o = (ShapeClickable) other;
                mShape = o.mShape;
            }

            super.copy(other);
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if ((obj != null) && (obj instanceof ShapeClickable)) {
            ShapeClickable other = (ShapeClickable) obj;
            isEqual = super.equals(obj) && (mShape == other.mShape);
        }

        return isEqual;
    }

    /**
     * Lint checks that only these two constants are passed where Shape is required; the annotation
     * is dropped at compile time.
     */
    @IntDef({SHAPE_RECTANGLE, SHAPE_ELLIPSE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Shape {}

}
