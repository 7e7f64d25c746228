/*
 * Robolectric tests of ChannelActivity, run against ServerRule's server. The first test reaches
 * the page as a user would: it searches in SearchActivity, taps the single channel result, and
 * builds ChannelActivity from the intent the search screen started. The second fetches channel
 * "12" through K360Api and opens its page directly. Follow state is checked on the server through
 * serverProfile, not only on the button's text. The texts helper flattens a view tree's TextView
 * contents into one string for contains checks.
 */
package com.welvanex.SportsTrekker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.K360Api;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /** A7: a channel picked from search results opens its page with the server's data and events. */
    @Test
    public void a7_channelPageFromSearchShowsChannelData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The search screen is built from its own newIntent, as the app would start it.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.newIntent(context)).setup().get();
        ((MaterialSearchView) search.findViewById(R.id.search_view)).setQuery("Hoops Daily", true);
        RecyclerView channels = search.findViewById(R.id.channelList_recyclerView);
        // The query matches exactly one channel, so the test waits for a count of one rather than
        // just a non-empty list.
        ServerRule.idleUntil(() -> channels.getAdapter().getItemCount() == 1);
        // This advances the main looper by one second so any work posted with a delay runs before
        // the row's view holder is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // findViewHolderForAdapterPosition gives a holder only for a row that has been laid out,
        // which the previous waits allow for.
        channels.findViewHolderForAdapterPosition(0).itemView.performClick();

        // getNextStartedActivity removes the intent from the shadow's queue as it returns it.
        Intent intent = shadowOf(search).getNextStartedActivity();
        ChannelActivity page = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        // The page's title and description must come from the server's data for the channel.
        assertEquals("Hoops Daily", page.getTitle().toString());
        assertEquals("Basketball nights.",
                ((TextView) page.findViewById(R.id.channel_description)).getText().toString());
        RecyclerView events = page.findViewById(R.id.eventList_recyclerView);
        ServerRule.idleUntil(() -> events.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // All the list's row texts are joined, so a single contains check covers every visible
        // event.
        String shown = texts(events);
        // Passing shown as the message makes a failure print every text the list showed.
        assertTrue(shown, shown.contains("Season opener") && shown.contains("Hoops Night"));
        // City vs Harbour must not be listed on this page; only the channel's own events belong
        // there.
        assertTrue(shown, !shown.contains("City vs Harbour"));
    }

    /** A8: the page's follow button asks a logged-out person to log in, then follows and unfollows. */
    @Test
    public void a8_followFromChannelPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the callback lambda store its result, since a lambda can only
        // capture effectively final locals.
        Channel[] channel = new Channel[1];
        // The error argument is ignored; a failed request leaves channel[0] null, so the wait
        // below does not end on it.
        K360Api.with(context).getChannelById("12", (e, result) -> channel[0] = result);
        ServerRule.idleUntil(() -> channel[0] != null);
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class,
                ChannelActivity.newIntent(context, channel[0])).setup();
        ChannelActivity page = controller.get();
        Button follow = page.findViewById(R.id.channel_follow);
        // The label of a logged-out viewer.
        assertEquals("Follow", follow.getText().toString());

        // While logged out, the click shows a snackbar instead of following; the one-second idle
        // lets the snackbar appear.
        follow.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The snackbar's action must start LoginActivity.
        page.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // Logs in directly through K360Api and AccountManager, without going through the login
        // screen the snackbar opened.
        K360Api.with(context).authenticateBasic("trekker", "trekker-pass",
                (e, session, profile) -> AccountManager.getInstance().login(session, profile));
        ServerRule.idleUntil(() -> AccountManager.getInstance().isLoggedIn());
        // The page was created while logged out, so it is paused and resumed before the next click
        // to pick up the new login.
        controller.pause().resume();
        follow.performClick();
        ServerRule.idleUntil(() -> follow.getText().toString().equals("Unfollow"));
        // The follow is checked on the server, not just on the button's label.
        assertTrue(serverProfile(context).doesFollow("12"));

        follow.performClick();
        ServerRule.idleUntil(() -> follow.getText().toString().equals("Follow"));
        assertFalse(serverProfile(context).doesFollow("12"));
        // Channel 11 stays followed, so unfollowing 12 removed only that one channel.
        assertTrue(serverProfile(context).doesFollow("11"));
    }

    /**
     * Each call fetches a fresh profile from the server, so assertions see the server's state
     * rather than the profile AccountManager stored at login.
     */
    private static Profile serverProfile(Context context) throws Exception {
        Profile[] profile = new Profile[1];
        K360Api.with(context).getProfile((e, result) -> profile[0] = result);
        ServerRule.idleUntil(() -> profile[0] != null);
        return profile[0];
    }

    /**
     * Recursive: a TextView yields its text plus a newline, a ViewGroup yields its children's
     * texts in order, and any other view yields "". For example, a row holding "Season opener" and
     * "Hoops Night" gives "Season opener\nHoops Night\n".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }
}
