/*
 * One Robolectric test walks MainActivity's main screen against the local server. It checks the
 * toolbar title, the three-item bottom navigation over a three-page pager, tab switching, the
 * login redirect for a guest and the options sheet of a feed card. After a login, it checks the
 * notifications dialog shown on resume. Steps that wait for server answers or posted work use
 * ServerRule.idleUntil. The @After method logs out through the shared AccountManager.
 */
package com.welvanex.SportsTrekker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.welvanex.SportsTrekker.activity.LoginActivity;
import com.welvanex.SportsTrekker.dialog.NotificationsDialog;
import com.welvanex.SportsTrekker.fragment.DiscoverFragment;
import com.welvanex.SportsTrekker.fragment.FeedFragment;
import com.welvanex.SportsTrekker.fragment.ProfileFragment;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.view.ViewPagerUnswipable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * A4: MainActivity (its toolbar as action bar) holds home, discover and profile in a pager that
     * ignores swipes, switched by the bottom navigation (profile asks a guest to log in); the home
     * feed shows the server's cards, and a card's options open the sheet. Logged in, a resume asks
     * about notifications in a dialog activity.
     */
    @Test
    public void a4_homeHasThreeTabsAndFeedCardsWithOptions() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle().toString());
        AHBottomNavigation navigation = main.findViewById(R.id.main_bottom_navigation);
        assertEquals(3, navigation.getItemsCount());
        final ViewPagerUnswipable pager = main.findViewById(R.id.main_viewTabber);
        assertEquals(3, pager.getAdapter().getCount());
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            pages.add(fragment.getClass());
        }
        assertTrue(pages.contains(FeedFragment.class) && pages.contains(DiscoverFragment.class) && pages.contains(ProfileFragment.class));
        // The pager must reject even a plain down event at (10, 10). That shows it never claims a
        // touch gesture.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        navigation.setCurrentItem(MainActivity.TAB_DISCOVERY);
        // The test idles until the pager reaches the discover page before it reads the toolbar
        // title.
        ServerRule.idleUntil(() -> pager.getCurrentItem() == MainActivity.TAB_DISCOVERY);
        assertEquals(main.getString(R.string.word_discover), toolbar.getTitle().toString());
        navigation.setCurrentItem(MainActivity.TAB_PROFILE);
        // As a guest, choosing profile starts LoginActivity. The next assertion shows the pager
        // stays on discover.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.TAB_DISCOVERY, pager.getCurrentItem());
        // Back from a tab other than home returns the pager to home instead of leaving the
        // activity.
        main.onBackPressed();
        ServerRule.idleUntil(() -> pager.getCurrentItem() == MainActivity.TAB_HOME);

        final RecyclerView feed = main.findViewById(R.id.feed_recyclerView);
        // Feed cards come from the server, so the test waits until findOptions finds a bound card
        // with a visible options view.
        ServerRule.idleUntil(() -> findOptions(feed) != null);
        findOptions(feed).performClick();
        FragmentManager fragments = main.getSupportFragmentManager();
        // The sheet is a fragment found by the tag "feed bottom sheet". The wait covers the
        // fragment transaction committing.
        ServerRule.idleUntil(() -> fragments.findFragmentByTag("feed bottom sheet") != null);
        View sheet = fragments.findFragmentByTag("feed bottom sheet").getView();
        // For this card, the sheet shows share and hides follow.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.bottom_sheet_event_share).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.bottom_sheet_event_follow).getVisibility());

        // Logged in, the next resume asks about notifications in a dialog activity.
        final AccountManager accounts = AccountManager.getInstance();
        // The callback stores the returned session and profile in AccountManager. The error is not
        // checked, so a failed login shows as a timeout at the next wait.
        K360Api.with(main).authenticateBasic("trekker", "trekker-pass", (error, session, profile) -> accounts.login(session, profile));
        ServerRule.idleUntil(accounts::isLoggedIn);
        // Pausing and then resuming while logged in makes MainActivity start the notifications
        // question as its next activity.
        controller.pause().resume();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationsDialog.class.getName(), ask.getComponent().getClassName());
        NotificationsDialog dialog = Robolectric.buildActivity(NotificationsDialog.class, ask).setup().get();
        // isFloating confirms that the question is shown in a dialog-style window rather than full
        // screen.
        assertTrue(dialog.getWindow().isFloating());
        dialog.findViewById(R.id.dialogNotif_declineButton).performClick();
        assertTrue(dialog.isFinishing());
    }

    @After
    public void logOut() {
        // This runs even when the test fails, so the login does not reach later tests through the
        // AccountManager singleton.
        AccountManager.getInstance().logout();
    }

    /**
     * Returns the first visible options view in child order, or null while no card with options is
     * bound.
     */
    private static View findOptions(RecyclerView feed) {
        for (int i = 0; i < feed.getChildCount(); i++) {
            View options = feed.getChildAt(i).findViewById(R.id.feedChannelHeader_options);
            if (options != null && options.getVisibility() == View.VISIBLE) {
                return options;
            }
        }
        return null;
    }
}
