/*
 * Checks how AccountManager keeps a login across process restarts, simulated by clearing the
 * static singleton fields of three managers through reflection and initializing them again in
 * start-up order. MANAGERS and SINGLETONS are parallel arrays: index i names a class and its
 * static field. The fields are saved before each test and put back after it, so tests that run
 * later in the same JVM keep the instances they had. The test logs in, restarts, checks the stored
 * session and profile, logs out, and finally stores an already expired session.
 */
package com.welvanex.SportsTrekker.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    /**
     * The order matters: restartManagers initializes the managers in this order.
     */
    private static final Class<?>[] MANAGERS =
            {PreferencesManager.class, ServerConfigManager.class, AccountManager.class};
    /**
     * Field names match MANAGERS by index; ServerConfigManager and AccountManager both keep their
     * instance in a field named gInstance.
     */
    private static final String[] SINGLETONS = {"gPreferences", "gInstance", "gInstance"};

    private final Object[] mSavedSingletons = new Object[MANAGERS.length];

    @Before
    public void saveSingletons() throws Exception {
        for (int i = 0; i < MANAGERS.length; i++) {
            // A null target reads a static field.
            mSavedSingletons[i] = singleton(i).get(null);
        }
    }

    @After
    public void restoreSingletons() throws Exception {
        for (int i = 0; i < MANAGERS.length; i++) {
            // Puts back the instances saved before the test, replacing the ones restartManagers
            // built.
            singleton(i).set(null, mSavedSingletons[i]);
        }
    }

    /** A1/A15: a login survives a restart; logged out or expired, requests carry the guest token. */
    @Test
    public void loginSurvivesRestartAndGuestSessionIsUsedWhenLoggedOut() throws Exception {
        restartManagers();
        assertFalse(AccountManager.getInstance().isLoggedIn());
        // With nothing stored, a fresh AccountManager hands out the guest session, whose key is
        // guest-local-token.
        assertEquals("guest-local-token", AccountManager.getInstance().getSession().getAuthKey());

        Profile profile = new Profile();
        profile.setId("user-1");
        profile.setUsername("runner");
        AccountManager.getInstance().login(new Session("user-token"), profile);

        // The new AccountManager can only know the token and username from what the previous
        // instance stored during login.
        restartManagers();
        AccountManager accountManager = AccountManager.getInstance();
        assertTrue(accountManager.isLoggedIn());
        assertEquals("user-token", accountManager.getSession().getAuthKey());
        assertEquals("runner", accountManager.getProfile().getUsername());

        accountManager.logout();
        restartManagers();
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertEquals("guest-local-token", AccountManager.getInstance().getSession().getAuthKey());

        // A stored session past its expiry counts as logged out.
        Session expired = new Session("old-token");
        // Session is made with just its token; reflection sets its private expiry field to one
        // millisecond before now.
        Field expiration = Session.class.getDeclaredField("mExpiration");
        expiration.setAccessible(true);
        expiration.setLong(expired, System.currentTimeMillis() - 1);
        AccountManager.getInstance().login(expired, profile);

        restartManagers();
        accountManager = AccountManager.getInstance();
        // The expired session, read back after a restart, is treated as no login: no profile, and
        // the guest token again.
        assertFalse(accountManager.isLoggedIn());
        assertNull(accountManager.getProfile());
        assertEquals("guest-local-token", accountManager.getSession().getAuthKey());
    }

    /** A new process: no managers yet, then the start-up order of WelvanexApp.onCreate. */
    private void restartManagers() throws Exception {
        for (int i = 0; i < MANAGERS.length; i++) {
            // All three fields are cleared first, so each initialize call below runs with no
            // existing instance of any manager.
            singleton(i).set(null, null);
        }
        Application application = RuntimeEnvironment.getApplication();
        PreferencesManager.initialize(application);
        ServerConfigManager.initialize();
        // AccountManager comes last, after the preferences and server configuration managers are
        // set up.
        AccountManager.initialize(application);
    }

    private static Field singleton(int index) throws Exception {
        // getDeclaredField finds private fields of that exact class; setAccessible lets the static
        // field be read and written.
        Field field = MANAGERS[index].getDeclaredField(SINGLETONS[index]);
        field.setAccessible(true);
        return field;
    }
}
