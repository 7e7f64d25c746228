/*
 * Converts raw clickable records into screen-space ClickableInfo objects taken from a shared pool.
 * notifyScreenChange must be called first: it stores a scale and an x and y offset for record
 * versions 3 and 4, computed by ScaleInfo from the screen size. Until then every factor is 0, so
 * each rectangle shrinks to the origin with zero size. process drops records covering the whole
 * main video and converts the rest. Version 3 records get a fixed size, a fixed shift and shape 1;
 * version 4 records keep their size and take their shape from the id.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import android.content.Context;
import android.support.annotation.NonNull;

import com.welvanex.kmsdkcorekit.sdkinternal.util.ScaleInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClickablePresenter {
    /**
     * Raw size of a record that spans the whole main video at the origin; process skips such
     * records.
     */
    private static final int MAIN_VIDEO_WIDTH = 6400;
    private static final int MAIN_VIDEO_HEIGHT = 3600;
    private static final int MAIN_VIDEO_X = 0;
    private static final int MAIN_VIDEO_Y = 0;

    /**
     * Version 3 records only carry a position; each gets this fixed width and height, and its x
     * and y are shifted by the offsets below.
     */
    private static final int V3_WIDTH = 40;
    private static final int V3_HEIGHT = 18;
    private static final int V3_X_OFFSET = -13;
    private static final int V3_Y_OFFSET = 38;

    private static final int VERSION_3 = 3;
    private static final int VERSION_4 = 4;

    /**
     * Version 4 ids at or above this value get shape 1, lower ids shape 0.
     */
    private static final int V4_ID_ELLIPSE_OFFSET = 8192; // 0x2000

    private ClickableInfoPool mPool;
    private Context mContext;

    // version based scaling relative to the main video
    private float mV3Scale;
    private float mV3XOffset;
    private float mV3YOffset;
    private float mV4Scale;
    private float mV4XOffset;
    private float mV4YOffset;

    public ClickablePresenter(Context context, ClickableInfoPool pool) {
        mContext = context;
        mPool = pool;
    }

    public void notifyScreenChange(float screenWidth, float screenHeight) {
        ScaleInfo infoV3 = new ScaleInfo(VERSION_3, screenWidth, screenHeight);
        ScaleInfo infoV4 = new ScaleInfo(VERSION_4, screenWidth, screenHeight);

        mV3Scale = infoV3.getScale();
        mV3XOffset = infoV3.getXOffset();
        mV3YOffset = infoV3.getYOffset();

        mV4Scale = infoV4.getScale();
        mV4XOffset = infoV4.getXOffset();
        mV4YOffset = infoV4.getYOffset();
    }

    public List<ClickableInfo> process(@NonNull Collection<RawClickableInfo> items) {
        List<ClickableInfo> clickables = new ArrayList<>();
        for (RawClickableInfo item : items) {
            // skip entries that cover the whole main video
            if(((item.x == MAIN_VIDEO_X) && (item.y == MAIN_VIDEO_Y) && (item.height == MAIN_VIDEO_HEIGHT) && (item.width == MAIN_VIDEO_WIDTH))){
                continue;
            }
            clickables.add(processItem(item));
        }
        return clickables;
    }

    private ClickableInfo processItem(RawClickableInfo raw) {
        ClickableInfo item = null;
        if (raw != null) {
            item = mPool.get();
            item.id = raw.id;
            item.frameOffset = raw.frameOffset;
            // Any other version returns a pooled item with id and frame offset set, but position,
            // size and shape left as they were.
            switch (raw.version) {
                case VERSION_3:
                    // Subtracting the negative x offset moves x right by 13, and y moves down by
                    // 38. Example: raw (100, 50) becomes the box from (113, 88) to (153, 106)
                    // before scaling.
                    position(item, raw.x - V3_X_OFFSET, raw.y + V3_Y_OFFSET,
                            V3_WIDTH, V3_HEIGHT, mV3Scale, mV3XOffset, mV3YOffset);
                    item.shape = 1;
                    break;
                case VERSION_4:
                    position(item, raw.x, raw.y, raw.width, raw.height, mV4Scale, mV4XOffset, mV4YOffset);
                    if (raw.id < V4_ID_ELLIPSE_OFFSET) {
                        item.shape = 0;
                    } else {
                        item.shape = 1;
                    }
                    break;
            }
        }
        return item;
    }

    private void position(ClickableInfo info, int x, int y, int width, int height,
                          float scale, float xOffset, float yOffset) {
        int l = x, t = y, r = x + width, b = y + height;
        l = Math.round(l * scale + xOffset);
        // Adds one unit for each whole 640 in the scaled value: 1280 becomes 1282 and 639 stays
        // 639. Only the horizontal edges get this correction.
        l += l / 640;
        r = Math.round(r * scale + xOffset);
        r += r / 640;
        t = Math.round((t * scale) + yOffset);
        b = Math.round((b * scale) + yOffset);
        info.x = l;
        info.y = t;
        // Width and height come from the rounded edges. Example with scale 0.5 and offsets 0: x
        // 100 and width 40 give l 50, r 70 and width 20.
        info.width = r - l;
        info.height = b - t;

    }
}
