/*
 * Contract for an object that paints itself onto a supplied Android Canvas.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import android.graphics.Canvas;
import android.support.annotation.NonNull;

public interface Renderable {

    void draw(@NonNull Canvas canvas);

}
