/*
 * Keeps the device's push notification registration in step with the user's stored preference, the
 * login session, the server configuration and the Firebase configuration. initialize requires four
 * other managers to be ready and creates the singleton only once. The constructor registers a
 * receiver for four broadcast actions, reads the auth key, both configurations and the stored
 * token and flags, subscribes to changes in each, then starts a register or unregister to match
 * the stored preference. Register, unregister and invalidate each start NotifRegService with an
 * action and extras. RegistrationReceiver handles the incoming broadcasts, stores any new token
 * and notifies the listeners.
 */
package com.welvanex.SportsTrekker.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.dialog.NotificationsDialog;
import com.welvanex.SportsTrekker.service.NotifRegService;
import com.welvanex.SportsTrekker.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class NotificationManager {
    private static final String TAG = "NotificationManager";
    /**
     * Returned as is by getInstance, so it is null until initialize has run.
     */
    private static NotificationManager gInstance;

    /* ----------------------------------------- PREFERENCES ------------------------------------*/

    private static final PreferencesManager.Preferences PREFS = PreferencesManager.Preferences.DEFAULT;
    /**
     * Stored registration token; a null value means the device counts as not registered.
     */
    private static final String PREF_NOTIF_REG_TOKEN
        = PreferencesManager.newKey(PREFS, "welvanex_notif_reg_token");
    /**
     * Whether this device wants notifications; false until set.
     */
    public static final String PREF_DOES_DEVICE_PREFERS_NOTIFS
        = PreferencesManager.newKey(PREFS, "welvanex_should_receive_notif");
    /**
     * Whether the user has answered the notifications dialog; false until set.
     */
    public static final String PREF_HAS_USER_ANSWERED
        = PreferencesManager.newKey(PREFS, "welvanex_notif_has_asked");

    /* ---------------------------------------- ACTION -----------------------------------------*/

    public static final String ACTION_REGISTRATION_COMPLETE = "action_welvanex_notif_reg_complete";
    /**
     * These action strings are switch labels in RegistrationReceiver, so they must remain
     * compile-time constants.
     */
    public static final String ACTION_UPDATE_TOKEN = "action_update_welvanex_notif_token";
    public static final String ACTION_INVALIDATE_TOKEN = "action_invalidate_welvanex_noif_token";
    public static final String ACTION_NOTIFY_FAILURE = "action_failure";

    /* ----------------------------------------- EXTRAS -----------------------------------------*/

    public static final String EXTRA_REG_TOKEN = "extra_reg_token";

    /* ---------------------------------------- MEMBERS -----------------------------------------*/

    private final Context mContext;
    /**
     * Guarded by synchronizing on the list itself in every add, remove and notify.
     */
    private final List<OnTokenUpdatedListener> mOnTokenUpdatedListeners;
    private ServerConfig mServerConfig;
    /**
     * Null while logged out; the public register and unregister methods and invalidate do nothing
     * without it.
     */
    private String mAuthKey;
    private String mRegToken;
    /**
     * Forwarded unchanged to NotifRegService with every request.
     */
    private int mFirebaseConfig;
    private boolean mDoesDevicePrefersNotifs;
    private boolean mHasUserReplied;

    /* -------------------------------------- LIFE CYCLE ----------------------------------------*/

    public static void initialize(Context context) {
        // The four dependency checks run before anything else, and each throws if its manager is
        // not ready; a second call is ignored, along with its context.
        if (! PreferencesManager.initialized()) {
            throw new IllegalStateException(
                "PreferencesManager must be initialized before this!"
            );
        }

        if (! ServerConfigManager.initialized()) {
            throw new IllegalStateException(
                "ServerConfigManager must be initialized before this!"
            );
        }

        if (! AccountManager.initialized()) {
            throw new IllegalStateException(
                "AccountManager must be initialized before this!"
            );
        }

        if (! FirebaseManager.initialized()) {
            throw new IllegalStateException(
                "FirebaseManager must be initialized before this!"
            );
        }

        if (gInstance == null) {
            gInstance = new NotificationManager(context);
        }
    }

    public static NotificationManager getInstance() {
        return gInstance;
    }

    static boolean initialized() {
        return gInstance != null;
    }

    private NotificationManager(Context context) {
        // Indirect dependencies.
        mContext = context;
        mOnTokenUpdatedListeners = new ArrayList<>();

        // Helpers.
        RegistrationReceiver receiver = new RegistrationReceiver();

        // Registration receiver.
        registerPrivateReceiver(receiver,
            new IntentFilter(ACTION_REGISTRATION_COMPLETE));
        registerPrivateReceiver(receiver,
            new IntentFilter(ACTION_UPDATE_TOKEN));
        registerPrivateReceiver(receiver,
            new IntentFilter(ACTION_INVALIDATE_TOKEN));
        registerPrivateReceiver(receiver,
            new IntentFilter(ACTION_NOTIFY_FAILURE));

        // Class: ServerConfigManager
        mServerConfig = ServerConfigManager.getInstance().getConfig();

        // Class: AccountManager
        // Read current AuthKey.
        Session session = AccountManager.getInstance().getSession();
        // The auth key is read only when logged in; otherwise it stays null.
        if (AccountManager.getInstance().isLoggedIn()) {
            mAuthKey = session.getAuthKey();
        }

        // Class: FirebaseManager
        mFirebaseConfig = FirebaseManager.getInstance().getConfig();

        // Read preferences.
        SharedPreferences pref = PreferencesManager.getPreferences(PREFS);
        mRegToken = pref.getString(PREF_NOTIF_REG_TOKEN, null);
        mDoesDevicePrefersNotifs = pref.getBoolean(PREF_DOES_DEVICE_PREFERS_NOTIFS, false);
        mHasUserReplied = pref.getBoolean(PREF_HAS_USER_ANSWERED, false);

        // Register listeners.
        ConfigChangeDelegate delegate = new ConfigChangeDelegate();
        ServerConfigManager.getInstance().addOnServerConigChangedListener(delegate);
        AccountManager.getInstance().addOnSessionChangedListener(delegate);
        FirebaseManager.getInstance().addOnConfigChangedListener(delegate);

        // Sync registration with the device preference.
        if (mDoesDevicePrefersNotifs && mRegToken == null) {
            register(false);
        }
        else if (! mDoesDevicePrefersNotifs && mRegToken != null && mAuthKey != null) {
            // Unregister notification.
            unregister(false);
        }
    }

    /* ---------------------------------------- MEMBERS -----------------------------------------*/

    public void addOnTokenUpdatedListener(OnTokenUpdatedListener listener) {
        // Synchronized because the notify loops iterate over this same list.
        synchronized (mOnTokenUpdatedListeners) {
            mOnTokenUpdatedListeners.add(listener);
        }
    }

    public void removeOnTokenUpdatedListener(OnTokenUpdatedListener listener) {
        synchronized (mOnTokenUpdatedListeners) {
            mOnTokenUpdatedListeners.remove(listener);
        }
    }

    /**
     * Starts registration only when logged in and no token is stored, and also saves the
     * preference as true; it returns whether a request was started, so a logged-out call returns
     * false and saves nothing.
     */
    public boolean register() {
        boolean isWelvanex;

        // If never registered before.
        if (mAuthKey != null && mRegToken == null) {
            register(true);
            isWelvanex = true;
        }
        else {
            isWelvanex = false;
        }

        return isWelvanex;
    }

    /**
     * Starts unregistration only when logged in and a token is stored, and saves the preference as
     * false; it returns whether a request was started.
     */
    public boolean unregister() {
        boolean isWelvanex;

        if (mAuthKey != null && mRegToken != null ) {
            unregister(true);
            isWelvanex = true;
        }
        else {
            isWelvanex = false;
        }

        return isWelvanex;
    }

    /**
     * Based only on whether a token is stored, not on the service's state.
     */
    public boolean isRegistered() {
        return mRegToken != null;
    }

    /**
     * Rereads storage on each call and refreshes the cached field.
     */
    public boolean doesDevicePrefersToReceiveNotifs() {
        SharedPreferences pref = PreferencesManager.getPreferences(PREFS);
        mDoesDevicePrefersNotifs = pref.getBoolean(PREF_DOES_DEVICE_PREFERS_NOTIFS, false);
        return mDoesDevicePrefersNotifs;
    }

    public boolean hasUserAnsweredDialog() {
        SharedPreferences pref = PreferencesManager.getPreferences(PREFS);
        mHasUserReplied = pref.getBoolean(PREF_HAS_USER_ANSWERED, false);
        return mHasUserReplied;
    }

    /**
     * The dialog opens until the user has answered it once.
     */
    public void askAboutNotificationsIfNeeded(Context context) {
        if (! hasUserAnsweredDialog()) {
            context.startActivity(NotificationsDialog.newIntent(context));
        }
    }

    /**
     * Both flags are saved through two separate edits, each applied asynchronously.
     */
    public void onUserAnsweredDialog(boolean doesUserWantsIt) {
        mHasUserReplied = true;
        mDoesDevicePrefersNotifs = doesUserWantsIt;

        // Store in persistent storage.
        SharedPreferences pref = PreferencesManager.getPreferences(PREFS);
        pref.edit().putBoolean(PREF_HAS_USER_ANSWERED, mHasUserReplied).apply();
        pref.edit().putBoolean(PREF_DOES_DEVICE_PREFERS_NOTIFS, mDoesDevicePrefersNotifs).apply();
    }

    /* ---------------------------------------- HELPERS -----------------------------------------*/

    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 and later (TIRAMISU), RECEIVER_NOT_EXPORTED keeps other apps from sending
        // these broadcasts; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            mContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * With true it also saves the preference as true; the service's outcome is not returned here.
     */
    protected void register(boolean changeDeviceStatus) {
        // Mark in preferences that user wants to receive notifications.
        if (changeDeviceStatus) {
            mDoesDevicePrefersNotifs = true;
            SharedPreferences pref = PreferencesManager.getPreferences(PREFS);
            pref.edit().putBoolean(PREF_DOES_DEVICE_PREFERS_NOTIFS, mDoesDevicePrefersNotifs)
                .apply();
        }

        // Create registration service.
        Intent intent = new Intent(mContext, NotifRegService.class);
        intent.setAction("action_register");
        intent.putExtra("extra_server_config", mServerConfig);
        intent.putExtra("extra_auth_key", mAuthKey);
        intent.putExtra("extra_firebase_config", mFirebaseConfig);

        // Start service.
        mContext.startService(intent);
    }

    protected void unregister(boolean changeDeviceStatus) {
        // No-op without a stored token; mRegToken itself is not cleared here.
        if (mRegToken != null) {
            // Mark in preferences that user doesn't wants to receive notifications.
            if (changeDeviceStatus) {
                mDoesDevicePrefersNotifs = false;
                SharedPreferences pref = PreferencesManager.getPreferences(PREFS);
                pref.edit().putBoolean(PREF_DOES_DEVICE_PREFERS_NOTIFS,
                    mDoesDevicePrefersNotifs).apply();
            }

            // Create registration service.
            Intent intent = new Intent(mContext, NotifRegService.class);
            intent.setAction("action_unregister");
            intent.putExtra("extra_server_config", mServerConfig);
            intent.putExtra("extra_auth_key", mAuthKey);
            intent.putExtra("extra_reg_token", mRegToken);
            intent.putExtra("extra_firebase_config", mFirebaseConfig);

            // Start service.
            mContext.startService(intent);
        }
    }

    /**
     * Runs on ACTION_INVALIDATE_TOKEN and needs both an auth key and a stored token.
     */
    protected void invalidate() {
        if (mAuthKey != null && isRegistered()) {
            // Create registration service.
            Intent intent = new Intent(mContext, NotifRegService.class);
            intent.setAction("action_invalidate");
            intent.putExtra("extra_server_config", mServerConfig);
            intent.putExtra("extra_auth_key", mAuthKey);
            intent.putExtra("extra_reg_token", mRegToken);
            intent.putExtra("extra_firebase_config", mFirebaseConfig);

            // Start service.
            mContext.startService(intent);
        }
    }

    /**
     * A requested token, from registration complete, is always stored; an unrequested update is
     * stored only when a token already exists. For example, ACTION_UPDATE_TOKEN with nothing
     * stored is ignored, and a missing extra stores null, which makes isRegistered false.
     */
    private void onTokenUpdated(String newToken, boolean requested) {
        if (requested || mRegToken != null) {
            // Update current registration token and persist.
            mRegToken = newToken;
            SharedPreferences pref = PreferencesManager.getPreferences(PREFS);
            pref.edit().putString(PREF_NOTIF_REG_TOKEN, mRegToken).apply();

            // Notify listeners.
            synchronized (mOnTokenUpdatedListeners) {
                for (OnTokenUpdatedListener listener : mOnTokenUpdatedListeners) {
                    listener.onTokenUpdated(mRegToken, requested);
                }
            }
        }
    }

    private void onFailure() {
        synchronized (mOnTokenUpdatedListeners) {
            for (OnTokenUpdatedListener listener : mOnTokenUpdatedListeners) {
                listener.onTokenRequestFailure();
            }
        }
    }

    /* ---------------------------------- LISTENERS/CALLBACKS -----------------------------------*/

    public interface OnTokenUpdatedListener {
        void onTokenUpdated(String registrationToken, boolean requested);

        void onTokenRequestFailure();
    }

    /**
     * On server or Firebase changes, unregister runs before the new value is stored, so the
     * request still carries the old configuration; nothing re-registers afterwards.
     */
    private class ConfigChangeDelegate
        implements ServerConfigManager.OnServerConfigChangedListener,
            AccountManager.OnSessionChangedListener,
            FirebaseManager.OnConfigChangedListener {
        @Override
        public void onServerConfigChanged(ServerConfig newConfig) {
            // Invalidate current registration.
            unregister(false);

            // Save new config.
            mServerConfig = newConfig;
        }

        @Override
        public void onSessionChanged(Session newSession) {
            // On login, the new auth key is stored and registration starts if the device prefers
            // notifications; on logout, unregister runs while the old auth key is still set, and
            // only then is the key cleared.
            if (AccountManager.getInstance().isLoggedIn()) {
                // Setup new AuthKey.
                mAuthKey = newSession.getAuthKey();

                // If device prefers to receive notifications.
                if (mDoesDevicePrefersNotifs) {
                    register(false);
                }
            }
            else {
                // Invalidate current registration.
                unregister(false);

                // Destroy AuthKey.
                mAuthKey = null;
            }
        }

        @Override
        public void onConfigChanged(int newConfig) {
            // Invalidate current registration.
            unregister(false);

            mFirebaseConfig = newConfig;
        }
    }

    private class RegistrationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no action is only logged.
            if (intent.getAction() == null) {
                AppLog.e(TAG, "(onReceive) No action specified!");
            }
            else {
                switch (intent.getAction()) {
                    case ACTION_INVALIDATE_TOKEN:
                        invalidate();
                        break;
                    case ACTION_REGISTRATION_COMPLETE:
                        onTokenUpdated(getToken(intent), true);
                        break;
                    case ACTION_UPDATE_TOKEN:
                        onTokenUpdated(getToken(intent), false);
                        break;
                    case ACTION_NOTIFY_FAILURE:
                        onFailure();
                        break;
                    default:
                        AppLog.w(TAG, "(onReceive) Invalid action specified: \""
                            + intent.getAction() + "\"!");
                        break;
                }
            }
        }

        /**
         * Null when the broadcast carries no token extra.
         */
        private String getToken(Intent intent) {
            return intent.getStringExtra(EXTRA_REG_TOKEN);
        }
    }
}
