/*
 * Static registry of SharedPreferences sets, one per Preferences constant, each opened in private
 * mode under that constant's id. initialize runs once, keeps the application context and then runs
 * the upgrade step over the loaded sets. Other managers call initialized() to check this
 * precondition.
 */
package com.welvanex.SportsTrekker.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.welvanex.SportsTrekker.util.UpgradeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PreferencesManager {
    /* ---------------------------------------- DELCARATION -------------------------------------*/

    public enum Preferences {
        /**
         * Each id is the name of the SharedPreferences file.
         */
        DEFAULT("welvanex_app_default"),
        STARTUP("welvanex_app_startup");

        private String mId;

        Preferences(String id) {
            mId = id;
        }
    }

    private static Map<String, SharedPreferences> gPreferences;
    private static Context gContext;
    private static final Map<String, Set<String>> gKnownKeys;

    static {
        gKnownKeys = null;
    }

    /* ------------------------------------------ METHODS ---------------------------------------*/

    public static void initialize(Context context) {
        // If not initialized yet.
        if (gPreferences == null) {
            // Kept for the managers whose initialize() takes no context (ServerConfigManager).
            gContext = context.getApplicationContext();

            // Load preferences.
            gPreferences = new HashMap<>();
            for (Preferences pref : Preferences.values()) {
                String preferencesId = pref.mId;
                gPreferences.put(preferencesId,
                    context.getSharedPreferences(preferencesId, Context.MODE_PRIVATE));
            }

            // Upgrade preferences to latest version.
            UpgradeUtil.preferencesManagerUpgrade(context, gPreferences);
        }
    }

    /**
     * Only valid after initialize, because gPreferences is null before it.
     */
    public static SharedPreferences getPreferences(@NonNull Preferences preferences) {
        return gPreferences.get(preferences.mId);
    }

    public static Context getContext() {
        return gContext;
    }

    /**
     * Returns the key unchanged; the Preferences argument does not alter it.
     */
    public static String newKey(@NonNull Preferences preferences,  @NonNull String key) {
        return key;
    }

    /* -------------------------------------- INITIALIZATION ----------------------------------*/

    static boolean initialized() {
        return gPreferences != null;
    }

    private PreferencesManager() {
        // DO NOT CONSTRUCT!
    }
}
