/*
 * Keeps the current ServerConfig. On creation it rebuilds the config stored in the default
 * preferences, or takes the preset whose index the resources name as the default. loadConfig
 * replaces it, stores each of its fields and passes it to the registered listeners. initialize
 * must follow PreferencesManager's initialization and precede getInstance, which returns null
 * before it. getPresetConfig reads one column across several preset arrays, so an index must be
 * valid in every one of them.
 */
package com.welvanex.SportsTrekker.manager;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the server config every request is built from. It is kept in the preferences across
 * restarts; until one is loaded, the default preset of res/values/server_configs.xml is used.
 */
public class ServerConfigManager {
    private static final String TAG = "ServerConfigManager";
    private static ServerConfigManager gInstance;

    /* ----------------------------------------- PREFERENCES ------------------------------------*/

    private static final PreferencesManager.Preferences PREFS = PreferencesManager.Preferences.DEFAULT;
    private static final String PREF_API_HOST
        = PreferencesManager.newKey(PREFS, "server_config_api_host");
    private static final String PREF_API_PORT
        = PreferencesManager.newKey(PREFS, "server_config_api_port");
    private static final String PREF_MESSAGE_HOST
        = PreferencesManager.newKey(PREFS, "server_config_message_host");
    private static final String PREF_MESSAGE_PORT
        = PreferencesManager.newKey(PREFS, "server_config_message_port");
    private static final String PREF_CLIP_HOST
        = PreferencesManager.newKey(PREFS, "server_config_clip_host");
    private static final String PREF_GUEST_TOKEN
        = PreferencesManager.newKey(PREFS, "server_config_guest_token");
    private static final String PREF_DEFAULT_USERNAME
        = PreferencesManager.newKey(PREFS, "server_config_default_username");
    private static final String PREF_DEFAULT_PASSWORD
        = PreferencesManager.newKey(PREFS, "server_config_default_password");

    /* ---------------------------------------- MEMBERS -----------------------------------------*/

    private final Object mMutex = new Object();
    private final List<OnServerConfigChangedListener> mOnServerConfigChangedListeners = new ArrayList<>();
    private final Resources mResources;

    private ServerConfig mConfig;

    public interface OnServerConfigChangedListener {
        void onServerConfigChanged(ServerConfig newConfig);
    }

    /* -------------------------------------- LIFE CYCLE ----------------------------------------*/

    /**
     * Reads the stored config, so PreferencesManager must be initialized first. Repeat calls keep
     * the first instance.
     */
    public static void initialize() {
        // The constructor reads the preferences and PreferencesManager's context, so it cannot run
        // before PreferencesManager is ready.
        if (! PreferencesManager.initialized()) {
            throw new IllegalStateException(
                "PreferencesManager must be initialized before this!"
            );
        }

        if (gInstance == null) {
            // The resources come from PreferencesManager's context, and later preset lookups read
            // from these same resources.
            gInstance = new ServerConfigManager(PreferencesManager.getContext().getResources());
        }
    }

    public static ServerConfigManager getInstance() {
        return gInstance;
    }

    static boolean initialized() {
        return gInstance != null;
    }

    private ServerConfigManager(Resources resources) {
        mResources = resources;

        SharedPreferences pref = PreferencesManager.getPreferences(PREFS);
        // loadConfig writes all eight keys in one edit, so the API host key stands for the whole
        // stored set; any key that is absent anyway gives null for hosts and texts and 0 for
        // ports.
        if (pref.contains(PREF_API_HOST)) {
            mConfig = new ServerConfig(
                pref.getString(PREF_API_HOST, null), pref.getInt(PREF_API_PORT, 0),
                pref.getString(PREF_MESSAGE_HOST, null), pref.getInt(PREF_MESSAGE_PORT, 0),
                pref.getString(PREF_CLIP_HOST, null),
                pref.getString(PREF_GUEST_TOKEN, null),
                pref.getString(PREF_DEFAULT_USERNAME, null),
                pref.getString(PREF_DEFAULT_PASSWORD, null));
        } else {
            // With nothing stored, the preset named by the server_config_default_preset integer is
            // used without being written, so the preferences stay empty until loadConfig runs.
            mConfig = getPresetConfig(mResources.getInteger(R.integer.server_config_default_preset));
        }
    }

    /* ---------------------------------------- METHODS -----------------------------------------*/

    public ServerConfig getConfig() {
        return mConfig;
    }

    /**
     * Makes the config current, stores it for the next start and tells the listeners.
     */
    public void loadConfig(ServerConfig config) {
        AppLog.d(TAG, "(loadConfig) " + config);
        // The field changes before the preferences are written, so getConfig already returns the
        // new config while the disk write from apply is still pending.
        mConfig = config;

        PreferencesManager.getPreferences(PREFS).edit()
            .putString(PREF_API_HOST, config.getApiServerHost())
            .putInt(PREF_API_PORT, config.getApiServerPort())
            .putString(PREF_MESSAGE_HOST, config.getMessageServerHost())
            .putInt(PREF_MESSAGE_PORT, config.getMessageServerPort())
            .putString(PREF_CLIP_HOST, config.getClipServerHost())
            .putString(PREF_GUEST_TOKEN, config.getGuestToken())
            .putString(PREF_DEFAULT_USERNAME, config.getDefaultUsername())
            .putString(PREF_DEFAULT_PASSWORD, config.getDefaultPassword())
            .apply();

        // The list is copied under the lock and the listeners are called outside it, on the
        // caller's thread, so a listener may add or remove listeners during the call without
        // disturbing this loop.
        List<OnServerConfigChangedListener> listeners;
        synchronized (mMutex) {
            listeners = new ArrayList<>(mOnServerConfigChangedListeners);
        }
        for (OnServerConfigChangedListener listener : listeners) {
            listener.onServerConfigChanged(config);
        }
    }

    /**
     * @param index 0 to 4, the item of the preset arrays in res/values/server_configs.xml.
     */
    public ServerConfig getPresetConfig(int index) {
        // Each array is read again on every call, and an index past the end of any array throws
        // ArrayIndexOutOfBoundsException. The username and password are single strings shared by
        // every preset.
        return new ServerConfig(
            mResources.getStringArray(R.array.server_config_api_hosts)[index],
            mResources.getIntArray(R.array.server_config_api_ports)[index],
            mResources.getStringArray(R.array.server_config_message_hosts)[index],
            mResources.getIntArray(R.array.server_config_message_ports)[index],
            mResources.getStringArray(R.array.server_config_clip_hosts)[index],
            mResources.getStringArray(R.array.server_config_guest_tokens)[index],
            mResources.getString(R.string.server_config_default_username),
            mResources.getString(R.string.server_config_default_password));
    }

    /**
     * Adding the same listener twice registers it twice, so it is then called twice for each
     * loadConfig.
     */
    public void addOnServerConigChangedListener(OnServerConfigChangedListener listener) {
        synchronized (mMutex) {
            mOnServerConfigChangedListeners.add(listener);
        }
    }

    public void removeOnServerConfigChangedListener(OnServerConfigChangedListener listener) {
        // remove drops only the first matching entry, so a listener that was added twice stays
        // registered once.
        synchronized (mMutex) {
            mOnServerConfigChangedListeners.remove(listener);
        }
    }
}
