/*
 * Supplies RawClickableInfo records through the base Pool. getNewInstance creates a blank record,
 * and reset returns the same object with every field set to zero.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import com.welvanex.kmsdkcorekit.sdkinternal.util.Pool;

public class RawClickableInfoPool extends Pool<RawClickableInfo> {

    public RawClickableInfoPool() {
    }

    public RawClickableInfoPool(int limit) {
        super(limit);
    }

    @Override
    protected RawClickableInfo getNewInstance() {
        return new RawClickableInfo();
    }

    @Override
    protected RawClickableInfo reset(RawClickableInfo value) {
        value.version = 0;
        value.id = 0;
        value.x = 0;
        value.y = 0;
        value.width = 0;
        value.height = 0;
        value.frameOffset = 0;
        return value;
    }

}
