/*
 * Keeps the current login session in a lazily created singleton and tells registered listeners
 * each time the session is set or cleared. login and loginWithJwtToken replace the session and
 * logout clears it. Each of these then notifies every listener synchronously on the calling thread
 * while mMutex is held.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.internal;

import com.welvanex.kmsdkcorekit.sdkinternal.data.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();

    private static SessionManager gInstance;

    private final Object mMutex = new Object();
    private final List<OnSessionChangedListener> mOnSessionChangedListeners = new ArrayList<>();

    private Session mSession;

    public interface OnSessionChangedListener {
        void onSessionChanged(Session newSession);
    }

    private SessionManager() { }

    public static void initialize() {
        if (gInstance == null) {
            gInstance = new SessionManager();
        }
    }

    /**
     * Returns null until initialize has run.
     */
    public static SessionManager getInstance() {
        return gInstance;
    }

    static boolean initialized() {
        return gInstance != null;
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice; remove drops only one
     * occurrence.
     */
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

    public void login(String name, String apiID) {
        mSession = new Session(name, apiID);
        onSessionChanged(mSession);
    }

    /**
     * The token goes into the second Session slot, the one login fills with apiID, and the name is
     * null.
     */
    public void loginWithJwtToken(String token) {
        mSession = new Session(null, token);
        onSessionChanged(mSession);
    }

    public void logout() {
        mSession = null;
        // Listeners receive null, which is how a logout is told apart from a login.
        onSessionChanged(null);
    }

    public Session getSession() {
        return mSession;
    }

    public boolean isLoggedIn() {
        return mSession != null;
    }

    private void onSessionChanged(Session newSession) {
        synchronized (mMutex) {
            // The loop walks a copy of the list and mMutex is held during callbacks. A listener
            // that adds or removes listeners from inside its callback changes only the original.
            List<OnSessionChangedListener> listeners = new ArrayList<>(mOnSessionChangedListeners);
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                listeners.get(i).onSessionChanged(newSession);
            }
        }
    }
}
