/*
 * A Robolectric test of paging in the profile's clip list, run against the ServerRule server. It
 * logs in, posts 26 clips straight to the API with Ion, and waits for all 26 callbacks. It then
 * opens the profile tab, finds the ClipListFragment nested in ProfileFragment, and waits for a
 * first page of 25. Scrolling to row 15 has to load the next page, for 28 clips in all.
 */
package com.welvanex.SportsTrekker.fragment;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListPagingTest {
    /**
     * The rule wraps the test, and its static idleUntil waits for each batch of answers.
     */
    @Rule
    public ServerRule mServer = new ServerRule();

    /** A24: a list longer than a page (25) loads its next page as it scrolls. */
    @Test
    public void a24_clipListPagesWhileScrolling() throws Exception {
        TestSteps.logIn("trekker", "trekker-pass");
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the callbacks count, and the count goes up on every answer
        // because the error argument is ignored.
        final int[] created = new int[1];
        // 26 clips is one more than a 25-clip page, so a second page is sure to exist.
        for (int i = 0; i < 26; i++) {
            JsonObject clip = new JsonObject();
            clip.addProperty("eventId", "101");
            clip.addProperty("stream", "cam1");
            clip.addProperty("text", "Replay " + i);
            clip.addProperty("start_time", "2026-01-01T10:00:00.000Z");
            clip.addProperty("end_time", "2026-01-01T10:00:10.000Z");
            // The clips go straight to the highlights endpoint with the session's auth key and do
            // not go through the UI.
            Ion.with(app).load("POST", ServerConfigManager.getInstance().getConfig().getApiServer() + "/api/highlights")
                    .addHeader("Authorization", AccountManager.getInstance().getSession().getAuthKey())
                    .setJsonObjectBody(clip).asJsonObject().setCallback((e, result) -> created[0]++);
        }
        ServerRule.idleUntil(() -> created[0] == 26);

        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_INITIAL_TAB, MainActivity.TAB_PROFILE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final ClipListFragment clips = clips(main);
        // The fragment lookup runs once, before this wait, so a null result is never looked up
        // again.
        ServerRule.idleUntil(() -> clips != null && clips.getNumberOfClipsLoaded() == 25);
        final RecyclerView list = clips.getView().findViewById(R.id.clipList_recyclerView);
        // Scrolling to row 15 of the first page has to start the next page, and a total of 28 is
        // expected after it.
        list.scrollToPosition(15);
        ServerRule.idleUntil(() -> clips.getNumberOfClipsLoaded() == 28);
    }

    private static ClipListFragment clips(MainActivity main) {
        // ProfileFragment holds the clip list in its own child fragment manager, so two levels are
        // searched, and null is returned if it is not there.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof ProfileFragment) {
                for (Fragment fragment : page.getChildFragmentManager().getFragments()) {
                    if (fragment instanceof ClipListFragment) {
                        return (ClipListFragment) fragment;
                    }
                }
            }
        }
        return null;
    }
}
