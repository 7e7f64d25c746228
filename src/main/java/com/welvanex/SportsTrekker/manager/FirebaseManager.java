/*
 * Keeps one push config number for the app, read from the default preferences when the singleton
 * is created and written back whenever setConfig changes it. initialize must run after
 * PreferencesManager has been initialized and before getInstance, which returns null until then.
 * Listeners added with addOnConfigChangedListener are called on the thread that calls setConfig,
 * and getApp names the Firebase app after the current number.
 */
package com.welvanex.SportsTrekker.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.welvanex.SportsTrekker.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the selected push config (1, 2 or 3, one Firebase app each), kept across restarts, and
 * tells listeners when it changes.
 */
public class FirebaseManager {
    private static final String TAG = "FirebaseManager";
    private static FirebaseManager gInstance;

    /* ----------------------------------------- PREFERENCES ------------------------------------*/

    private static final PreferencesManager.Preferences PREFS = PreferencesManager.Preferences.DEFAULT;
    private static final String PREF_FIREBASE_CONFIG
        = PreferencesManager.newKey(PREFS, "welvanex_firebase_config");

    /* ---------------------------------------- CONFIGS -----------------------------------------*/

    private static final int DEFAULT_CONFIG = 1;
    private static final int MAX_CONFIG = 3;

    /* ---------------------------------------- MEMBERS -----------------------------------------*/

    private final Context mContext;
    private final List<OnConfigChangedListener> mOnConfigChangedListeners;
    private int mConfig;

    /* -------------------------------------- LIFE CYCLE ----------------------------------------*/

    public static void initialize(Context context) {
        // The constructor reads the stored number through PreferencesManager, so initializing out
        // of order fails here rather than later.
        if (! PreferencesManager.initialized()) {
            throw new IllegalStateException(
                "PreferencesManager must be initialized before this!"
            );
        }

        if (gInstance == null) {
            gInstance = new FirebaseManager(context);
        }
    }

    public static FirebaseManager getInstance() {
        return gInstance;
    }

    static boolean initialized() {
        return gInstance != null;
    }

    private FirebaseManager(Context context) {
        // The application context is kept so that the singleton holds no activity alive, however
        // long it lives.
        mContext = context.getApplicationContext();
        mOnConfigChangedListeners = new ArrayList<>();

        SharedPreferences pref = PreferencesManager.getPreferences(PREFS);
        mConfig = pref.getInt(PREF_FIREBASE_CONFIG, DEFAULT_CONFIG);
        // A stored number outside 1 to 3, such as 0 or 7, is replaced by 1 in memory only; the
        // preference keeps its value until setConfig writes a new one.
        if (mConfig < DEFAULT_CONFIG || mConfig > MAX_CONFIG) {
            AppLog.w(TAG, "(FirebaseManager) Invalid stored config " + mConfig + ", using "
                + DEFAULT_CONFIG);
            mConfig = DEFAULT_CONFIG;
        }
    }

    /* ---------------------------------------- MEMBERS -----------------------------------------*/

    public int getConfig() {
        return mConfig;
    }

    /**
     * Selects and stores a config (1 to 3); listeners are told when it differs from the current one.
     */
    public void setConfig(int config) {
        if (config < DEFAULT_CONFIG || config > MAX_CONFIG) {
            throw new IllegalArgumentException("Invalid Firebase config: " + config);
        }

        // Selecting the current number again writes nothing and calls no listener.
        if (config != mConfig) {
            mConfig = config;
            SharedPreferences pref = PreferencesManager.getPreferences(PREFS);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so this call does not block.
            pref.edit().putInt(PREF_FIREBASE_CONFIG, mConfig).apply();

            // Listeners run while the list lock is held, so addOnConfigChangedListener from
            // another thread waits until all of them have been called.
            synchronized (mOnConfigChangedListeners) {
                for (OnConfigChangedListener listener : mOnConfigChangedListeners) {
                    listener.onConfigChanged(mConfig);
                }
            }
        }
    }

    /**
     * The Firebase app of the current config.
     */
    public FirebaseApp getApp() {
        // The app name follows the number, so config 2 gives the name welvanex_config_2.
        return FirebaseApp.initializeApp(mContext, "welvanex_config_" + mConfig);
    }

    public void addOnConfigChangedListener(OnConfigChangedListener listener) {
        synchronized (mOnConfigChangedListeners) {
            mOnConfigChangedListeners.add(listener);
        }
    }

    /* ---------------------------------- LISTENERS/CALLBACKS -----------------------------------*/

    public interface OnConfigChangedListener {
        void onConfigChanged(int newConfig);
    }
}
