/*
 * Supplies a per-install device id and the platform ANDROID_ID. getDeviceId reads the id from a
 * static cache, then from the default preferences set. It generates a random UUID and stores it
 * only when both are empty, so later calls return the same value.
 */
package com.welvanex.SportsTrekker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

import java.util.UUID;

public class AndroidUtils {

    private static final String TAG = "AndroidUtils";
    private static final PreferencesManager.Preferences PREFS = PreferencesManager.Preferences.DEFAULT;
    private static final String PREF_DEVICE_ID =
            PreferencesManager.newKey(PREFS, "welvanex_device_id");
    private static final String DEVICE_ID_NULL = "NoDeviceId";

    /**
     * Process-wide cache of the id. Once it is set, preferences are not read again until the
     * process restarts.
     */
    private static String mDeviceId = null;

    public static String getDeviceId(@NonNull Context context) {
        String deviceId = getStoredDeviceId(context);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            if (deviceId == null) {
                deviceId = DEVICE_ID_NULL;
            }

            // A failed store is only logged. The new id is still returned and kept in mDeviceId,
            // so it stays stable for this process, but a different id may be generated after a
            // restart.
            if (!setStoredDeviceId(context, deviceId)) {
                WelvanexLog.w(TAG, "(getDeviceId) Failed to store device id!");
            }
        }
        return deviceId;
    }

    private static String getStoredDeviceId(@NonNull Context context) {
        String deviceId = null;
        if (mDeviceId != null) {
            deviceId = mDeviceId;
        } else {
            SharedPreferences prefs = getPrefs(context);
            if (prefs != null) {
                // A missing entry yields null, so the caller generates a fresh id.
                mDeviceId = prefs.getString(PREF_DEVICE_ID, null);
                deviceId = mDeviceId;
            }
        }
        return deviceId;
    }

    private static boolean setStoredDeviceId(@NonNull Context context, @NonNull String deviceId) {
        // The cache is set before the write, so the id survives even when preferences are
        // unavailable or commit fails.
        mDeviceId = deviceId;
        SharedPreferences prefs = getPrefs(context);
        // commit() writes synchronously and reports success, which is the result getDeviceId
        // checks.
        return prefs != null && prefs.edit().putString(PREF_DEVICE_ID, deviceId).commit();
    }

    private static SharedPreferences getPrefs(@NonNull Context context) {
        return PreferencesManager.getPreferences(PREFS);
    }

    /**
     * Returns the {@link Settings.Secure#ANDROID_ID} value of the device.
     */
    public static String getAndroidId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

}
