/*
 * Tests the intro slides on a first run and when they are reopened from Settings, against the test
 * server. Default preferences are cleared and a deferred deep link is seeded in MainActivity's
 * preferences. The intro is then built from the intent StartupActivity fires and paged through.
 * The test checks that the last "next" both marks the intro seen and forwards the link to
 * MainActivity. The reopened intro must close on skip without starting anything.
 */
package com.welvanex.SportsTrekker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;

import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.StartupActivity;
import com.welvanex.SportsTrekker.manager.PreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroSlidesActivityTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * A2: on a first run the four intro pages lead, through "next", into MainActivity with the
     * deferred deep link and mark the intro seen; Settings (with its action bar) opens it again,
     * and skipping it then just closes it.
     */
    @Test
    public void a2_introPagesMarkSeenAndOpenMainAndSettingsReopensIt() throws Exception {
        // Clearing the default preferences removes PREF_KEY, so StartupActivity treats this as a
        // first run and the assertion before the last click can expect the key to be absent.
        SharedPreferences preferences = PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT);
        preferences.edit().clear().apply();
        // The deep link sits in MainActivity's own preferences file, not the cleared default one,
        // and the final intent must carry these two values as extras.
        PreferencesManager.getPreferences(MainActivity.PREFS).edit()
                .putString(MainActivity.PREF_DEEPLINK_TYPE, "event")
                .putString(MainActivity.PREF_DEEPLINK_CONTENT, "101").apply();
        StartupActivity startup = Robolectric.setupActivity(StartupActivity.class);
        // The intro is built from the intent StartupActivity actually started, so any extras
        // StartupActivity set reach the intro.
        IntroSlidesActivity intro = Robolectric.buildActivity(IntroSlidesActivity.class,
                shadowOf(startup).getNextStartedActivity()).setup().get();

        ViewPager pager = intro.findViewById(R.id.introSlides_viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // Pages are zero-based: clicks one to three move from page 0 to pages 1, 2 and 3, so the
        // loop's counter equals the expected current item.
        for (int page = 1; page < 4; page++) {
            intro.findViewById(R.id.introSlides_nextButton).performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        assertFalse(preferences.contains(IntroSlidesActivity.PREF_KEY));
        // On the last page (index 3) "next" no longer pages; it finishes the intro and records it
        // as seen.
        intro.findViewById(R.id.introSlides_nextButton).performClick();
        assertTrue(preferences.getBoolean(IntroSlidesActivity.PREF_KEY, false));
        assertTrue(intro.isFinishing());
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(MainActivity.EXTRA_HAS_DEEP_LINK, false));
        assertEquals("event", main.getStringExtra(MainActivity.EXTRA_DEEP_LINK_TYPE));
        assertEquals("101", main.getStringExtra(MainActivity.EXTRA_DEEP_LINK_CONTENT));

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(settings.getSupportActionBar().isShowing());
        settings.findViewById(R.id.settings_view_tutorial).performClick();
        // Opened from Settings, the intro is built from the intent the tutorial button started.
        intro = Robolectric.buildActivity(IntroSlidesActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        intro.findViewById(R.id.introSlides_skipButton).performClick();
        assertTrue(intro.isFinishing());
        // Skipping this time finishes without starting MainActivity, since nothing is pending
        // after the intro.
        assertNull(shadowOf(intro).getNextStartedActivity());
    }
}
