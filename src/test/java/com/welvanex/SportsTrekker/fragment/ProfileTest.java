package com.welvanex.SportsTrekker.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.activity.ChannelListActivity;
import com.welvanex.SportsTrekker.activity.DescriptionActivity;
import com.welvanex.SportsTrekker.activity.ImageActivity;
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
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * A6: the profile tab shows the first owned channel with its feed, events and clips; its
     * followers, full description and avatar open on their own screens.
     */
    @Test
    public void a6_profileShowsOwnChannelAndOpensItsLists() throws Exception {
        TestSteps.logIn("coach", "coach-pass");
        Application app = RuntimeEnvironment.getApplication();
        File avatar = new File(app.getCacheDir(), "avatar.png");
        new FileOutputStream(avatar).write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        final int[] done = new int[1];
        K360Api.with(app).setChannelInfo("11", null, "Matches.\nTraining.\nInterviews.\nHighlights.", null,
                (e, channel) -> done[0]++);
        K360Api.with(app).setChannelAvatar("11", Uri.fromFile(avatar), (e, channel) -> done[0]++);
        ServerRule.idleUntil(() -> done[0] == 2);

        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_INITIAL_TAB, MainActivity.TAB_PROFILE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final TextView title = main.findViewById(R.id.profileHeader_title);
        ServerRule.idleUntil(() -> "City Football".equals(title.getText().toString()));
        assertEquals("@coach", ((TextView) main.findViewById(R.id.profileHeader_username)).getText().toString());
        final List<Fragment> pages = profile(main).getChildFragmentManager().getFragments();
        ServerRule.idleUntil(() -> pages.size() == 3
                && ((RecyclerView) pages.get(0).getView().findViewById(R.id.feed_recyclerView)).getAdapter().getItemCount() > 0
                && ((EventListFragment) pages.get(1)).getNumberOfEventsLoaded() == 4
                && ((ClipListFragment) pages.get(2)).getNumberOfClipsLoaded() == 1);

        while (shadowOf(main).getNextStartedActivity() != null) {
            // skips what MainActivity opened at its start (the notifications prompt)
        }
        main.findViewById(R.id.profileHeader_description).performClick();
        assertEquals(DescriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.profileHeader_avatar).performClick();
        assertEquals(ImageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.profileHeader_followerCount).performClick();
        ChannelListActivity followers = Robolectric.buildActivity(ChannelListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final RecyclerView list = followers.findViewById(R.id.channelList_recyclerView);
        ServerRule.idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Trekker Cam", ((TextView) list.getChildAt(0).findViewById(R.id.channelItem_title)).getText().toString());
    }

    private static Fragment profile(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no profile page");
    }
}
