package com.welvanex.SportsTrekker;

import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.K360Api;

import org.robolectric.RuntimeEnvironment;

/**
 * Logs in through the app's own K360Api and AccountManager, as WelvanexLoginActivity does.
 */
public class AppLogin {
    public static void logIn(String username, String password) throws Exception {
        final boolean[] done = new boolean[1];
        K360Api.with(RuntimeEnvironment.getApplication()).authenticateBasic(username, password,
                (error, session, profile) -> {
                    if (error != null) {
                        throw error;
                    }
                    AccountManager.getInstance().login(session, profile);
                    done[0] = true;
                });
        ServerRule.idleUntil(() -> done[0]);
    }
}
