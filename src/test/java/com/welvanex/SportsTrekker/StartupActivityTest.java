package com.welvanex.SportsTrekker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.welvanex.SportsTrekker.activity.IntroSlidesActivity;
import com.welvanex.SportsTrekker.manager.PreferencesManager;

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

    /** A1: the launcher opens the intro on a first run, and MainActivity with the home feed on the next. */
    @Test
    public void launcherOpensIntroThenMain() throws Exception {
        StartupActivity first = Robolectric.setupActivity(StartupActivity.class);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroSlidesActivity.class.getName(), next.getComponent().getClassName());

        PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT).edit()
                .putBoolean(IntroSlidesActivity.PREF_KEY, true).apply();
        StartupActivity second = Robolectric.setupActivity(StartupActivity.class);
        next = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ServerRule.idleUntil(() -> {
            RecyclerView list = main.findViewById(R.id.feed_recyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
    }
}
