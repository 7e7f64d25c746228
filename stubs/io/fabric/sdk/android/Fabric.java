// Stand-in for Fabric (io.fabric.sdk.android), the host of a crash-report service: it keeps the kits it is given and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the kits started for this process.
 */
public class Fabric {
    private static Fabric gInstance;

    private final Context mContext;
    private final List<Kit> mKits = new ArrayList<>();

    private Fabric(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Starts the given kits; later calls add theirs to the same instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (gInstance == null) {
            gInstance = new Fabric(context);
        }
        Collections.addAll(gInstance.mKits, kits);
        return gInstance;
    }
}
