/*
 * Robolectric tests of following channels from search results, run against the ServerRule server.
 * The first test follows a channel while logged out, which must fail and offer a login. It then
 * follows again logged in and reads the profile's following count and list. The second test logs
 * in as a channel owner and expects no follow control for that owner's channels, in the result
 * rows or in the channel modal. channelList finds the result list inside the search screen's
 * fragments, and modalButton fetches a channel through the API to open its modal.
 */
package com.welvanex.SportsTrekker.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.activity.ChannelListActivity;
import com.welvanex.SportsTrekker.activity.LoginActivity;
import com.welvanex.SportsTrekker.activity.SearchActivity;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.dialog.ChannelModalActivity;
import com.welvanex.SportsTrekker.fragment.ChannelListFragment;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.widget.ToggleImageButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    /**
     * The rule wraps each test, and its static idleUntil is how they wait for server answers and
     * layout.
     */
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * A8: in the search results, following asks a logged-out user to log in; logged in,
     * it follows the channel, which then shows in the profile's following list.
     */
    @Test
    public void a8_followFromListShowsInFollowingList() throws Exception {
        // Logged out, so the first tap has to be refused.
        AccountManager.getInstance().logout();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.newIntent(RuntimeEnvironment.getApplication(), "hoops")).setup().get();
        final RecyclerView list = channelList(search);
        // The search for "hoops" is expected to return exactly one channel row.
        ServerRule.idleUntil(() -> list.getChildCount() == 1);
        ToggleImageButton follow = list.getChildAt(0).findViewById(R.id.channelItem_followButton);
        follow.performClick();
        // The logged-out tap must leave the toggle unchecked instead of following.
        assertFalse(follow.isChecked());
        final View decor = search.getWindow().getDecorView();
        // The snackbar appears asynchronously. TestSteps.find searches the window's view tree by
        // type, and its action button is the way to the login screen.
        ServerRule.idleUntil(() -> TestSteps.find(decor, Snackbar.SnackbarLayout.class) != null);
        TestSteps.find(decor, Snackbar.SnackbarLayout.class).findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        TestSteps.logIn("trekker@example.com", "trekker-pass");
        // The same row's button is tapped again, now logged in, and the wait lasts until the
        // profile lists channel "12" as followed.
        follow.performClick();
        ServerRule.idleUntil(() -> AccountManager.getInstance().getProfile().doesFollow("12"));

        Intent intent = new Intent(search, MainActivity.class).putExtra(MainActivity.EXTRA_INITIAL_TAB, MainActivity.TAB_PROFILE);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final TextView following = main.findViewById(R.id.profileHeader_followingCount);
        // The count is expected to reach 2, and the list below is expected to show the new channel
        // second.
        ServerRule.idleUntil(() -> following.getText().toString().startsWith("2"));
        following.performClick();
        // The following list is built from the Intent that tapping the count recorded on
        // MainActivity.
        ChannelListActivity channels = Robolectric.buildActivity(ChannelListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final RecyclerView followed = channels.findViewById(R.id.channelList_recyclerView);
        ServerRule.idleUntil(() -> followed.getChildCount() == 2);
        assertEquals("Hoops Daily", ((TextView) followed.getChildAt(1).findViewById(R.id.channelItem_title)).getText());
    }

    /** An owner can't follow an own channel: no follow button for it in lists or the channel modal. */
    @Test
    public void ownerCannotFollowOwnChannel() throws Exception {
        TestSteps.logIn("coach", "coach-pass");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.newIntent(RuntimeEnvironment.getApplication(), "o")).setup().get();
        final RecyclerView list = channelList(search);
        ServerRule.idleUntil(() -> list.getChildCount() == 3);
        // Each row adds its title then "+" if the follow button is visible or "-" if not, which
        // gives one string to compare.
        StringBuilder buttons = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            buttons.append(((TextView) row.findViewById(R.id.channelItem_title)).getText()).append(row
                    .findViewById(R.id.channelItem_followButton).getVisibility() == View.VISIBLE ? "+" : "-");
        }
        assertEquals("Admin Sports+City Football-Hoops Daily-", buttons.toString());

        // The modal for channel "11" must hide its follow button, and the one for "13" must read
        // as unfollow.
        assertEquals(View.GONE, modalButton("11").getVisibility());
        assertEquals(search.getString(R.string.word_unfollow), modalButton("13").getText().toString());
    }

    private static Button modalButton(String channelId) throws Exception {
        // A one-element array lets the callback store the channel, since a lambda cannot assign a
        // local.
        final Channel[] channel = new Channel[1];
        K360Api.with(RuntimeEnvironment.getApplication()).getChannelById(channelId, (e, result) -> channel[0] = result);
        ServerRule.idleUntil(() -> channel[0] != null);
        return Robolectric.buildActivity(ChannelModalActivity.class, ChannelModalActivity.newIntent(
                RuntimeEnvironment.getApplication(), channel[0])).setup().get().findViewById(R.id.channelModal_follow);
    }

    private static RecyclerView channelList(SearchActivity search) {
        // The channel results sit in a ChannelListFragment among the search screen's fragments,
        // and an AssertionError is thrown if none is present.
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChannelListFragment) {
                return fragment.getView().findViewById(R.id.channelList_recyclerView);
            }
        }
        throw new AssertionError("no channel page");
    }
}
