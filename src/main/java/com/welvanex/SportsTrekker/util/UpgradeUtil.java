/*
 * Holds migration hooks run on app upgrade; each returns an int status where 0 means done. Only
 * preferencesManagerUpgrade does any work, and the others return 0 immediately. That method finds
 * the default preference store in the given map. If the version-code key is missing, it logs out
 * of Facebook, wipes the store and writes back the current version code plus the intro-shown and
 * notification-answer flags. The old notification-preference key is carried over under
 * NotificationManager's key. A store that already has the version code only gets it refreshed.
 */
package com.welvanex.SportsTrekker.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.login.LoginManager;
import com.welvanex.SportsTrekker.activity.IntroSlidesActivity;
import com.welvanex.SportsTrekker.manager.NotificationManager;
import com.welvanex.SportsTrekker.manager.PreferencesManager;

import java.util.Map;

public class UpgradeUtil
{
    private static final String TAG = "UpgradeUtil";

    /**
     * The only map key preferencesManagerUpgrade acts on; entries under any other name are
     * skipped.
     */
    private static final String defaultPreferences = "welvanex_app_default";

    private static final PreferencesManager.Preferences PREFS = PreferencesManager.Preferences.DEFAULT;

    /**
     * When this key is absent from the default store the full reset runs. Otherwise its value is
     * overwritten with the current versionCode on every run.
     */
    private static final String PREF_VERSION_CODE = PreferencesManager.newKey(PREFS, "credentials_version_code");
    /**
     * Read only during the reset, and then only if the notification-answer flag also exists. Its
     * value moves to NotificationManager.PREF_DOES_DEVICE_PREFERS_NOTIFS.
     */
    private static final String PREV50_PREF_DOES_DEVICE_PREFERS_NOTIFS = PreferencesManager.newKey(PREFS, "welvanex_notif_is_registered");

    /**
     * Runs over the named preference stores, but only the "welvanex_app_default" store is touched.
     * Returns 0 when done, or -1 if the app's own package info cannot be read.
     */
    public static int preferencesManagerUpgrade(Context context, Map<String, SharedPreferences> preferencesMap)
    {
        // Stays -1 only when getPackageInfo throws NameNotFoundException. A null pInfo, an empty
        // map or a map without the default store still returns 0.
        int retCode = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if(pInfo != null)
            {
                final int verCode = pInfo.versionCode;
                for( Map.Entry<String, SharedPreferences> preferencesEntry : preferencesMap.entrySet()) {
                    if(preferencesEntry != null) {
                        String key = preferencesEntry.getKey();

                        if (key.equals(String.valueOf(defaultPreferences))) {
                            SharedPreferences sharedPreferences = preferencesEntry.getValue();
                            // The kept flags are read from this map while the editor below only
                            // stages changes, and nothing is written until apply().
                            Map<String, ?> preferenceValueSets = sharedPreferences.getAll();

                            if(!preferenceValueSets.containsKey(PREF_VERSION_CODE))
                            {
                                LoginManager fbLoginManager = LoginManager.getInstance();
                                if(fbLoginManager != null) {
                                    fbLoginManager.logOut();
                                }

                                // SharedPreferences.Editor performs clear() before any puts
                                // regardless of call order, so the version code and copied flags
                                // survive the wipe.
                                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                                sharedPreferencesEditor.clear();
                                sharedPreferencesEditor.putInt(PREF_VERSION_CODE, verCode);

                                if(preferenceValueSets.containsKey(IntroSlidesActivity.PREF_KEY))
                                {
                                    // If the stored value is not a Boolean, this cast throws
                                    // ClassCastException, which the NameNotFoundException catch
                                    // does not handle.
                                    Boolean introShowed = (Boolean)preferenceValueSets.get(IntroSlidesActivity.PREF_KEY);
                                    sharedPreferencesEditor.putBoolean(IntroSlidesActivity.PREF_KEY, introShowed);
                                }

                                if(preferenceValueSets.containsKey(NotificationManager.PREF_HAS_USER_ANSWERED))
                                {
                                    Boolean notificationReplied = (Boolean)preferenceValueSets.get(NotificationManager.PREF_HAS_USER_ANSWERED);
                                    sharedPreferencesEditor.putBoolean(NotificationManager.PREF_HAS_USER_ANSWERED, notificationReplied);

                                    if(preferenceValueSets.containsKey(PREV50_PREF_DOES_DEVICE_PREFERS_NOTIFS))
                                    {
                                        Boolean notificationPrefers = (Boolean)preferenceValueSets.get(PREV50_PREF_DOES_DEVICE_PREFERS_NOTIFS);
                                        sharedPreferencesEditor.putBoolean(NotificationManager.PREF_DOES_DEVICE_PREFERS_NOTIFS, notificationPrefers);
                                    }
                                }
                                sharedPreferencesEditor.apply();
                            }
                            else
                            {
                                // Stores that already carry the version code keep all their data;
                                // only that value is updated.
                                sharedPreferences.edit().putInt(PREF_VERSION_CODE, verCode).apply();
                            }


                        }
                    }
                }
            }

            retCode = 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return retCode;
    }

    /**
     * This hook and every one after it do no work and report 0.
     */
    public static int serverConfigManagerUpgrade(Application application)
    {
        return 0;
    }

    public static int accountManagerUpgrade(Application application)
    {
        return 0;
    }

    public static int eventSystemUpgrade(Application application)
    {
        return 0;
    }

    public static int firebaseManagerUpgrade(Application application)
    {
        return 0;
    }

    public static int notificationManagerUpgrade(Application application)
    {
        return 0;
    }

    public static int mediaPlayerManagerUpgrade(Application application)
    {
        return 0;
    }
}
