/*
 * A static singleton that owns the login state. initialize upgrades the stored data and then
 * builds the instance, which decodes the saved session and profile from preferences. login, logout
 * and updateProfile each set the fields, save both values and then notify listeners: session
 * listeners hear login and logout, while profile listeners hear updateProfile and explicit
 * onProfileChanged calls. The listener lists are guarded by mMutex and copied before each
 * notification.
 */
package com.welvanex.SportsTrekker.manager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.StringUtil;
import com.welvanex.SportsTrekker.util.UpgradeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the logged-in session and profile, kept in the preferences across restarts. While nobody
 * is logged in (or the stored session has expired), getSession() gives a guest session whose key
 * is the current server config's guest token, and getProfile() gives null.
 */
public class AccountManager {
    private static final String TAG = "AccountManager";
    /**
     * Null until initialize runs, so getInstance returns null before then.
     */
    private static AccountManager gInstance;

    /* ----------------------------------------- PREFERENCES ------------------------------------*/

    private static final PreferencesManager.Preferences PREFS = PreferencesManager.Preferences.DEFAULT;
    /**
     * Both keys are made with newKey in the DEFAULT preferences that PREFS names.
     */
    private static final String PREF_SESSION
        = PreferencesManager.newKey(PREFS, "credentials_session");
    private static final String PREF_PROFILE
        = PreferencesManager.newKey(PREFS, "credentials_profile");

    /* ---------------------------------------- MEMBERS -----------------------------------------*/

    private final Object mMutex = new Object();
    private final List<OnSessionChangedListener> mOnSessionChangedListeners = new ArrayList<>();
    private final List<OnProfileChangedListener> mOnProfileChangedListeners = new ArrayList<>();

    private Session mSession;
    /**
     * Caches the guest session; getSession rebuilds it whenever the guest token changes.
     */
    private Session mGuestSession;
    private Profile mProfile;

    public interface OnSessionChangedListener {
        void onSessionChanged(Session newSession);
    }

    public interface OnProfileChangedListener {
        void onProfileChanged(Profile newProfile);
    }

    /* -------------------------------------- LIFE CYCLE ----------------------------------------*/

    /**
     * Reads the stored session and profile, so PreferencesManager and ServerConfigManager must be
     * initialized first. Repeat calls keep the first instance.
     */
    public static void initialize(Context context) {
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

        // A later call does nothing, so the upgrade runs at most once per process.
        if (gInstance == null) {
            // Bring the stored account to the current format before reading it.
            UpgradeUtil.accountManagerUpgrade((Application) context.getApplicationContext());
            gInstance = new AccountManager();
        }
    }

    public static AccountManager getInstance() {
        return gInstance;
    }

    /**
     * Package-private, so other managers can check the initialization order.
     */
    static boolean initialized() {
        return gInstance != null;
    }

    private AccountManager() {
        SharedPreferences pref = PreferencesManager.getPreferences(PREFS);
        Object session = StringUtil.decodeObject(pref.getString(PREF_SESSION, null));
        Object profile = StringUtil.decodeObject(pref.getString(PREF_PROFILE, null));

        // Both values must decode to the expected types. If either is missing or of another type,
        // both fields stay null, and the app starts logged out.
        if (session instanceof Session && profile instanceof Profile) {
            mSession = (Session) session;
            mProfile = (Profile) profile;
        }

        // An expired session is dropped with its profile.
        if (mSession != null && ! mSession.isValid()) {
            AppLog.w(TAG, "(AccountManager) Stored session has expired.");
            mSession = null;
            mProfile = null;
            // Writes the cleared state back, so the expired session is not read again on the next
            // start.
            save();
        }
    }

    /* ---------------------------------------- METHODS -----------------------------------------*/

    public boolean isLoggedIn() {
        // Validity is checked on every call, so a session that expires while the app runs counts
        // as logged out even though the fields still hold it.
        return mSession != null && mSession.isValid();
    }

    /**
     * Never null: logged out, this is the guest session of the current server config.
     */
    public Session getSession() {
        if (isLoggedIn()) {
            return mSession;
        }

        String guestToken = ServerConfigManager.getInstance().getConfig().getGuestToken();
        // Example: if the server config's guest token changes from A to B, the next call finds the
        // cached key A and builds a new Session for B.
        if (mGuestSession == null || ! mGuestSession.getAuthKey().equals(guestToken)) {
            mGuestSession = new Session(guestToken);
        }
        return mGuestSession;
    }

    /**
     * Null while logged out.
     */
    public Profile getProfile() {
        // An expired session hides a stored profile as well.
        return isLoggedIn() ? mProfile : null;
    }

    public void login(Session session, Profile profile) {
        mSession = session;
        mProfile = profile;
        save();

        // Only session listeners are told; profile listeners hear nothing from a login.
        onSessionChanged(session);
    }

    public void logout() {
        mSession = null;
        mProfile = null;
        save();

        // Listeners receive the guest session, never null.
        onSessionChanged(getSession());
    }

    public void updateProfile(Profile profile) {
        mProfile = profile;
        save();

        onProfileChanged();
    }

    /**
     * Tells the profile listeners that the profile (or what it owns) has changed.
     */
    public void onProfileChanged() {
        // This is null while logged out, so profile listeners must accept a null profile.
        Profile profile = getProfile();

        List<OnProfileChangedListener> listeners;
        synchronized (mMutex) {
            // Listeners are called on a copy outside the lock, so a listener may add or remove
            // listeners during the callback without breaking the loop.
            listeners = new ArrayList<>(mOnProfileChangedListeners);
        }
        for (OnProfileChangedListener listener : listeners) {
            listener.onProfileChanged(profile);
        }
    }

    public void addOnSessionChangedListener(OnSessionChangedListener listener) {
        synchronized (mMutex) {
            mOnSessionChangedListeners.add(listener);
        }
    }

    public void removeOnSessionChangedListener(OnSessionChangedListener listener) {
        synchronized (mMutex) {
            mOnSessionChangedListeners.remove(listener);
        }
    }

    public void addOnProfileChangedListener(OnProfileChangedListener listener) {
        synchronized (mMutex) {
            mOnProfileChangedListeners.add(listener);
        }
    }

    public void removeOnProfileChangedListener(OnProfileChangedListener listener) {
        synchronized (mMutex) {
            mOnProfileChangedListeners.remove(listener);
        }
    }

    /* ---------------------------------------- HELPERS -----------------------------------------*/

    /**
     * Stores the session and profile; a null one is removed.
     */
    private void save() {
        PreferencesManager.getPreferences(PREFS).edit()
            .putString(PREF_SESSION, StringUtil.encodeObject(mSession))
            .putString(PREF_PROFILE, StringUtil.encodeObject(mProfile))
            .apply();
    }

    /**
     * Copies the list in the same way as onProfileChanged, for the same reason.
     */
    private void onSessionChanged(Session newSession) {
        List<OnSessionChangedListener> listeners;
        synchronized (mMutex) {
            listeners = new ArrayList<>(mOnSessionChangedListeners);
        }
        for (OnSessionChangedListener listener : listeners) {
            listener.onSessionChanged(newSession);
        }
    }
}
