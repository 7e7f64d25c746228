/*
 * One Robolectric test checks startup against the local server. First it checks that the managers
 * WelvanexApp sets up exist. Then the launcher sends a first run to the intro. Once the intro is
 * marked seen and an install referrer is broadcast, the launcher opens MainActivity, which loads
 * the home feed and then opens the referred channel. Each started intent is taken from the shadow
 * and used to build the next activity.
 */
package com.welvanex.SportsTrekker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.welvanex.SportsTrekker.activity.ChannelActivity;
import com.welvanex.SportsTrekker.activity.IntroSlidesActivity;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.EventSystem;
import com.welvanex.SportsTrekker.manager.FirebaseManager;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.SportsTrekker.manager.NotificationManager;
import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * A1: WelvanexApp starts its managers; the launcher opens the intro on a first run, and on the
     * next MainActivity with the home feed and the deferred deep link the install referrer stored.
     */
    @Test
    public void a1_startsManagersThenLauncherOpensIntroThenMainWithDeferredLink() throws Exception {
        WelvanexApp app = (WelvanexApp) RuntimeEnvironment.getApplication();
        // The application object is created before the test body, so these checks see what its
        // startup has already set up.
        assertNotNull(app.getTracker());
        assertTrue(FacebookSdk.isInitialized());
        assertNotNull(ServerConfigManager.getInstance().getConfig());
        assertEquals("guest-local-token", AccountManager.getInstance().getSession().getAuthKey());
        assertNotNull(EventSystem.getInstance());
        assertNotNull(FirebaseManager.getInstance());
        assertNotNull(NotificationManager.getInstance());
        assertNotNull(MediaPlayerManager.getInstance());

        // PreferencesManager keeps the preferences of the sandbox's first test: start as a first run.
        PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT).edit().clear().apply();
        StartupActivity first = Robolectric.setupActivity(StartupActivity.class);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroSlidesActivity.class.getName(), next.getComponent().getClassName());

        PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT).edit()
                .putBoolean(IntroSlidesActivity.PREF_KEY, true).apply();
        // The referrer has af_tranid with k_type=channel and k_id=11, and utm_medium=cpc is not
        // organic, so the receiver stores channel/11. setPackage limits delivery to this app's
        // receivers.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_medium=cpc&af_tranid=t1&k_type=channel&k_id=11"));
        // Idling delivers the broadcast. Without it, the second launch could read the preferences
        // before the referrer is stored.
        shadowOf(Looper.getMainLooper()).idle();
        // With the intro seen, the second launch starts MainActivity.
        StartupActivity second = Robolectric.setupActivity(StartupActivity.class);
        next = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The feed must have items first. The channel start is awaited separately after that.
        ServerRule.idleUntil(() -> {
            RecyclerView list = main.findViewById(R.id.feed_recyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        ServerRule.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent channel = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), channel.getComponent().getClassName());
        // Id 11 is the k_id from the referrer, which shows that the stored link reached
        // ChannelActivity.
        assertEquals("11", ((Channel) channel.getParcelableExtra("extra_channel")).getId());
    }
}
