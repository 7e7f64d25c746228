/*
 * Mutable record of one decoded clickable area's position, size, id, frame offset and shape; it
 * hashes by id.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

public class ClickableInfo {
    public int x;
    public int y;
    public int width;
    public int height;
    public int id;
    public int frameOffset;
    public int shape;

    @Override
    public int hashCode() {
        return id;
    }
}
