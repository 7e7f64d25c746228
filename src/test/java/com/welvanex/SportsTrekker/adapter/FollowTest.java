package com.welvanex.SportsTrekker.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.activity.ChannelListActivity;
import com.welvanex.SportsTrekker.activity.LoginActivity;
import com.welvanex.SportsTrekker.activity.SearchActivity;
import com.welvanex.SportsTrekker.fragment.ChannelListFragment;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.widget.ToggleImageButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * A8 (issue 9): in the search results, following asks a logged-out user to log in; logged in,
     * it follows the channel, which then shows in the profile's following list.
     */
    @Test
    public void a8_followFromListShowsInFollowingList() throws Exception {
        AccountManager.getInstance().logout();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.newIntent(RuntimeEnvironment.getApplication(), "hoops")).setup().get();
        final RecyclerView list = channelList(search);
        ServerRule.idleUntil(() -> list.getChildCount() == 1);
        ToggleImageButton follow = list.getChildAt(0).findViewById(R.id.channelItem_followButton);
        follow.performClick();
        assertFalse(follow.isChecked());
        final View decor = search.getWindow().getDecorView();
        ServerRule.idleUntil(() -> TestSteps.find(decor, Snackbar.SnackbarLayout.class) != null);
        TestSteps.find(decor, Snackbar.SnackbarLayout.class).findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        TestSteps.logIn("trekker", "trekker-pass");
        follow.performClick();

        Intent intent = new Intent(search, MainActivity.class).putExtra(MainActivity.EXTRA_INITIAL_TAB, MainActivity.TAB_PROFILE);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final TextView following = main.findViewById(R.id.profileHeader_followingCount);
        ServerRule.idleUntil(() -> following.getText().toString().startsWith("2"));
        following.performClick();
        ChannelListActivity channels = Robolectric.buildActivity(ChannelListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final RecyclerView followed = channels.findViewById(R.id.channelList_recyclerView);
        ServerRule.idleUntil(() -> followed.getChildCount() == 2);
        assertEquals("Hoops Daily", ((TextView) followed.getChildAt(1).findViewById(R.id.channelItem_title)).getText());
    }

    private static RecyclerView channelList(SearchActivity search) {
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChannelListFragment) {
                return fragment.getView().findViewById(R.id.channelList_recyclerView);
            }
        }
        throw new AssertionError("no channel page");
    }
}
