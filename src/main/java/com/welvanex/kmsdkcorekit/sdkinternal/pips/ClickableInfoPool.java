/*
 * Pool of reusable ClickableInfo objects: getNewInstance creates fresh ones, and reset sets id,
 * frame offset and position to 0 and size to 1x1.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import com.welvanex.kmsdkcorekit.sdkinternal.util.Pool;

public class ClickableInfoPool extends Pool<ClickableInfo> {
    public ClickableInfoPool() {
        super();
    }

    public ClickableInfoPool(int initialSize) {
        super(initialSize);
    }

    @Override
    protected ClickableInfo getNewInstance() {
        return new ClickableInfo();
    }

    @Override
    protected ClickableInfo reset(ClickableInfo value) {
        // shape is left unchanged; ClickablePresenter assigns it only for version 3 and 4 items.
        value.id = 0;
        value.frameOffset = 0;
        value.x = value.y = 0;
        value.width = value.height = 1;
        return value;
    }
}
