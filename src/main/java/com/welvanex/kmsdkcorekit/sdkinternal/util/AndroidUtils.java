/*
 * Static device queries: the orientation taken from the current resource configuration, whether
 * auto-rotate is off, and a persistent random device id. getDeviceId looks in a static cache, then
 * in the SharedPreferences from AppUtils.getPrefs, and generates and saves a new UUID only when
 * both are empty. Private helpers read the telephony phone type, the telephony device id and
 * ANDROID_ID.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class AndroidUtils {

    private static final String TAG = "AndroidUtils";

    private static final String PREF_DEVICE_ID = "com_welvanex_mediaplayerfragment_pref_device_id";
    private static final String DEVICE_ID_NULL = "NoDeviceId";

    /**
     * Process-wide cache of the device id; it stays null until an id has been read from
     * preferences or stored.
     */
    private static String mDeviceId = null;

    public static boolean isPortrait(@NonNull Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape(@NonNull Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isDeviceOrientationLocked(@NonNull Context context) {
        // Auto-rotate is on only when ACCELEROMETER_ROTATION equals 1. Any other value counts as
        // locked, including a missing setting, which reads as the default 0.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1;
    }

    /**
     * Generates a persistent device id.
     *
     * @param context context
     * @return device id
     */
    public static String getDeviceId(@NonNull Context context) {
        String deviceId = getStoredDeviceId(context);

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();

            if (deviceId == null) {
                deviceId = DEVICE_ID_NULL;
            }

            // A failed save is only logged and the new id is still returned. setStoredDeviceId
            // fills the cache before writing, so later calls in the same process return this same
            // id.
            if (!setStoredDeviceId(context, deviceId)) {
                WelvanexLog.w(TAG, "(getDeviceId) Failed to store device id!");
            }
        }

        return deviceId;
    }

    private static String getStoredDeviceId(@NonNull Context context) {
        String retVal = null;

        // Read from cache
        if (mDeviceId != null) {
            retVal = mDeviceId;
        }
        else { // Read from shared pref
            SharedPreferences prefs = getPrefs(context);
            if (prefs != null) {
                // If the key is absent, the cache stays null, so the next call reads the
                // preferences again.
                mDeviceId = prefs.getString(PREF_DEVICE_ID, null);
                retVal = mDeviceId;
            }
        }

        return retVal;
    }

    private static boolean setStoredDeviceId(@NonNull Context context, @NonNull String deviceId) {
        mDeviceId = deviceId;
        SharedPreferences prefs = getPrefs(context);
        // commit writes synchronously and reports success; the result is false when there are no
        // preferences to write to.
        return ((prefs != null) && prefs.edit().putString(PREF_DEVICE_ID, deviceId).commit());
    }

    private static SharedPreferences getPrefs(@NonNull Context context) {
        return AppUtils.getPrefs(context);
    }

    private static boolean isPhone(@NonNull Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // False when there is no telephony service or the device reports PHONE_TYPE_NONE.
        return ((tm != null) && (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static String getTelephoneId(@NonNull Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when no telephony service is available.
        return ((tm == null) ? null : tm.getDeviceId());
    }

    private static String getAndroidId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

}
