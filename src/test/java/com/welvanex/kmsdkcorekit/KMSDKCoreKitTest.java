package com.welvanex.kmsdkcorekit;

import static org.junit.Assert.assertEquals;

import com.welvanex.kmsdkcorekit.sdkinternal.data.Session;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S1: the SDK starts with the manifest's API key and takes the server and user the app gives it. */
@RunWith(RobolectricTestRunner.class)
public class KMSDKCoreKitTest {
    @Test
    public void initializeThenConfigureAsTheAppDoes() {
        KMSDKCoreKit.initialize(RuntimeEnvironment.getApplication());
        KMSDKCoreKit kit = KMSDKCoreKit.getInstance().setLogLevel(3);
        kit.setCustomConfiguration("https://localhost:8443", "https://localhost:8443", "guest-local-token");
        Session session = SessionManager.getInstance().getSession();
        assertEquals("guest-local-token", session.getAuthToken());
        kit.configUser("fan", "session-key-1");
        session = SessionManager.getInstance().getSession();
        assertEquals("fan", session.getUsername());
        assertEquals("session-key-1", session.getAuthToken());
    }
}
