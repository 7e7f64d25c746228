/*
 * Robolectric tests that drive the Profile tab of MainActivity from the launcher, through the
 * app's login screens, against the server held by ServerRule. The first test sets up channel 11 as
 * the coach, logs out, then logs in twice through logInFromProfileTab. After each login it waits
 * on the header views to show that account's channel, then checks the three child pages and the
 * screens the header opens. The second test waits for the same pages to load and checks that the
 * refresh spinner has stopped. The profile helper finds the ProfileFragment whose child fragment
 * manager holds those pages.
 */
package com.welvanex.SportsTrekker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.StartupActivity;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.activity.ChannelListActivity;
import com.welvanex.SportsTrekker.activity.DescriptionActivity;
import com.welvanex.SportsTrekker.activity.ImageActivity;
import com.welvanex.SportsTrekker.activity.IntroSlidesActivity;
import com.welvanex.SportsTrekker.activity.LoginActivity;
import com.welvanex.SportsTrekker.activity.WelvanexLoginActivity;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.SportsTrekker.util.K360Api;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * JUnit builds a new test instance, and so a new rule, for each test method; every wait in
     * this class goes through ServerRule.idleUntil.
     */
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * A6: from the launcher, Profile asks for a login and then shows the logged-in account's first
     * owned channel (after a log-out, the next account's) with its feed, events and clips; its
     * followers, full description and avatar open on their own screens.
     */
    @Test
    public void a6_profileShowsOwnChannelAndOpensItsLists() throws Exception {
        // Set-up as the channel's owner (a description that fills its lines, an avatar); the app then starts logged out.
        TestSteps.logIn("coach", "coach-pass");
        // The avatar file lives in the application's cache directory and holds only a short
        // PNG-style header; its bytes are what setChannelAvatar sends for channel 11.
        Application app = RuntimeEnvironment.getApplication();
        File avatar = new File(app.getCacheDir(), "avatar.png");
        new FileOutputStream(avatar).write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // A one-element array, because a lambda can only capture effectively final locals; each of
        // the two callbacks below adds one to it.
        final int[] done = new int[1];
        K360Api.with(app).setChannelInfo("11", null, "Matches.\nTraining.\nInterviews.\nHighlights.", null,
                (e, channel) -> done[0]++);
        K360Api.with(app).setChannelAvatar("11", Uri.fromFile(avatar), (e, channel) -> done[0]++);
        // Waits until both callbacks have run, in either order; the error argument of each is not
        // looked at, so the count only shows that both calls answered.
        ServerRule.idleUntil(() -> done[0] == 2);
        // Logging out here makes the app start as a guest, so opening Profile has to go through
        // the login screens.
        AccountManager.getInstance().logout();

        // Marks the intro slides as seen, so the launcher's next started activity is taken to be
        // MainActivity.
        PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT).edit()
                .putBoolean(IntroSlidesActivity.PREF_KEY, true).apply();
        StartupActivity launcher = Robolectric.setupActivity(StartupActivity.class);
        // MainActivity is built from the exact intent the launcher started, so it receives
        // whatever extras the launcher put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The header views are looked up once and read again inside the waits; the expected title
        // tells which account's channel the header shows.
        final TextView title = main.findViewById(R.id.profileHeader_title);
        final TextView username = main.findViewById(R.id.profileHeader_username);
        logInFromProfileTab(main, "trekker@example.com", "trekker-pass");
        ServerRule.idleUntil(() -> "Trekker Cam".equals(title.getText().toString()));
        assertEquals("@trekker", username.getText().toString());
        // Logs the first account out while MainActivity stays up, so the second login must replace
        // the header's channel and username.
        AccountManager.getInstance().logout();
        logInFromProfileTab(main, "coach@example.com", "coach-pass");
        ServerRule.idleUntil(() -> "City Football".equals(title.getText().toString()));
        assertEquals("@coach", username.getText().toString());
        // Pages 0, 1 and 2 are taken to be the feed, the EventListFragment and the
        // ClipListFragment; the wait needs at least one feed item, exactly 4 events and exactly 1
        // clip.
        final List<Fragment> pages = profile(main).getChildFragmentManager().getFragments();
        ServerRule.idleUntil(() -> pages.size() == 3
                && ((RecyclerView) pages.get(0).getView().findViewById(R.id.feed_recyclerView)).getAdapter().getItemCount() > 0
                && ((EventListFragment) pages.get(1)).getNumberOfEventsLoaded() == 4
                && ((ClipListFragment) pages.get(2)).getNumberOfClipsLoaded() == 1);

        main.findViewById(R.id.profileHeader_description).performClick();
        // getNextStartedActivity removes the intent it returns, so each later assertion sees only
        // the activity its own click started.
        assertEquals(DescriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.profileHeader_avatar).performClick();
        assertEquals(ImageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.profileHeader_followerCount).performClick();
        // The follower list is built from the intent the follower count started, so it lists that
        // channel's followers.
        ChannelListActivity followers = Robolectric.buildActivity(ChannelListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final RecyclerView list = followers.findViewById(R.id.channelList_recyclerView);
        // Waits for exactly one laid-out row; it must show the first account's channel.
        ServerRule.idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Trekker Cam", ((TextView) list.getChildAt(0).findViewById(R.id.channelItem_title)).getText().toString());
    }

    /** A6: once the profile's channel and its pages have loaded, the refresh spinner stops. */
    @Test
    public void a6_profileLoadStopsTheSpinner() throws Exception {
        PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT).edit()
                .putBoolean(IntroSlidesActivity.PREF_KEY, true).apply();
        StartupActivity launcher = Robolectric.setupActivity(StartupActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // This test starts on the launcher with the login the previous test may have left behind,
        // so it logs in as the coach itself.
        logInFromProfileTab(main, "coach@example.com", "coach-pass");
        final List<Fragment> pages = profile(main).getChildFragmentManager().getFragments();
        ServerRule.idleUntil(() -> pages.size() == 3
                && ((EventListFragment) pages.get(1)).getNumberOfEventsLoaded() == 4
                && ((ClipListFragment) pages.get(2)).getNumberOfClipsLoaded() == 1);
        // Runs any tasks still queued on the main looper after the counts were reached, so the
        // spinner is read only once those tasks have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.profile_refreshLayout)).isRefreshing());
    }

    /** Taps Profile while logged out, logs in on the app's e-mail login screen, and taps Profile again. */
    private static void logInFromProfileTab(MainActivity main, String email, String password) throws Exception {
        AHBottomNavigation navigation = main.findViewById(R.id.main_bottom_navigation);
        navigation.setCurrentItem(MainActivity.TAB_PROFILE);
        // Choosing Profile while logged out is expected to start LoginActivity; it is built from
        // that intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.login_emailButton).performClick();
        final WelvanexLoginActivity screen = Robolectric.buildActivity(WelvanexLoginActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.welvanexLogin_username)).setText(email);
        ((EditText) screen.findViewById(R.id.welvanexLogin_password)).setText(password);
        screen.findViewById(R.id.welvanexLogin_loginButton).performClick();
        // The e-mail login screen finishing itself is taken as the sign that the server accepted
        // the login.
        ServerRule.idleUntil(screen::isFinishing);
        // Choosing Profile a second time, now logged in, makes the tab show the profile instead of
        // starting the login screen.
        navigation.setCurrentItem(MainActivity.TAB_PROFILE);
    }

    private static Fragment profile(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileFragment) {
                return fragment;
            }
        }
        // A missing ProfileFragment fails the test with this message instead of a
        // NullPointerException in the caller.
        throw new AssertionError("no profile page");
    }
}
