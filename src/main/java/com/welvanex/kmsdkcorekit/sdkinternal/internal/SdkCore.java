/*
 * Creates and holds the one process-wide Core, choosing DebugCore or ProdCore from an SdkMode.
 * Callers must run initialize before getCore, which throws otherwise.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.internal;

import android.content.Context;
import android.support.annotation.NonNull;

public final class SdkCore {
    private static final String TAG = SdkCore.class.getSimpleName();

    private static Core sCore;

    private enum SdkMode {
        PROD_RELEASE,
        PROD_TEST,
        DEBUG,
        MOCK;
    }

    @Deprecated
    private enum ServerConfig {
        DEV_SERVER,
        PRODUCTION_SERVER,
        STAGE_SERVER;
    }

    private SdkCore() { }

    /**
     * Only the first call builds the core; later calls are ignored, even with a different context.
     */
    public static void initialize(Context context) {
        if (!wasInitialized()) {
            SdkMode sdkMode = getSdkMode(context);
            sCore = initCore(context, sdkMode);
        }
    }

    @NonNull
    public static Core getCore() {
        // Fails with an unchecked exception rather than returning null.
        if (!wasInitialized()) {
            throw new RuntimeException("The core has not been initialized!");
        }
        return sCore;
    }

    public static boolean wasInitialized() {
        return sCore != null;
    }

    /**
     * Always returns PROD_RELEASE, so initCore always builds a ProdCore.
     */
    private static SdkMode getSdkMode(Context context) {
        return SdkMode.PROD_RELEASE;
    }

    /**
     * PROD_TEST, DEBUG and MOCK all map to DebugCore; PROD_RELEASE and the default branch map to
     * ProdCore.
     */
    private static Core initCore(Context context, @NonNull SdkMode sdkMode) {
        final Core coreImpl;

        switch (sdkMode) {
            case PROD_TEST:
                coreImpl = new DebugCore(context);
                break;
            case DEBUG:
                coreImpl = new DebugCore(context);
                break;
            case MOCK:
                coreImpl = new DebugCore(context);
                break;
            case PROD_RELEASE:
            default:
                coreImpl = new ProdCore(context);
                break;
        }

        return coreImpl;
    }
}
