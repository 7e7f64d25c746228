/*
 * Mutable record of one clickable parsed by ClickableProcessor, with value equality over all its
 * fields.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

public class RawClickableInfo {

    public int version;
    public int id;
    public int x;
    public int y;
    public int width;
    public int height;
    public int frameOffset;

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (obj != null && obj instanceof RawClickableInfo) {
            RawClickableInfo other = (RawClickableInfo) obj;

            if (version == other.version &&
                    id == other.id &&
                    x == other.x &&
                    y == other.y &&
                    width == other.width &&
                    height == other.height &&
                    frameOffset == other.frameOffset) {
                isEqual = true;
            }
        }

        return isEqual;
    }

}
