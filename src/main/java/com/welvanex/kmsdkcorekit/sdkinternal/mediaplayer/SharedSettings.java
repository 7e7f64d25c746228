package com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer;

/**
 * Settings shared by the players of the app. It holds none yet; getInstance makes the one
 * instance before a player opens.
 */
public class SharedSettings {
    private static SharedSettings gInstance;

    private SharedSettings() { }

    public static synchronized SharedSettings getInstance() {
        if (gInstance == null) {
            gInstance = new SharedSettings();
        }
        return gInstance;
    }
}
