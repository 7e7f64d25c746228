/*
 * Tests that a logged-in user's search from the home feed fills the result tabs and keeps the
 * query as a suggestion. The test waits for the feed to load before opening search from the menu,
 * then submits the query through the editor action. It waits until the three tab badges show the
 * expected counts. A partial query then brings up the earlier query in the suggestion list.
 */
package com.welvanex.SportsTrekker.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /** A14: logged in, the home feed's search finds channels, events and clips, and keeps the query as a suggestion. */
    @Test
    public void a14_searchShowsChannelsEventsAndClips() throws Exception {
        TestSteps.logIn("trekker@example.com", "trekker-pass");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The search menu item is used only after the feed has at least one item, so the main
        // screen has finished loading.
        ServerRule.idleUntil(() -> {
            RecyclerView list = main.findViewById(R.id.feed_recyclerView);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        shadowOf(main).clickMenuItem(R.id.mainMenu_search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        // The text field is found inside the search view, and the query is submitted through the
        // editor action, not by a button.
        EditText field = TestSteps.find(search.findViewById(R.id.search_view), EditText.class);
        field.setText("city");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Each badge is compared as text; the expected counts are 1, 3 and 1 for tabs 0, 1 and 2.
        ServerRule.idleUntil(() -> "1".equals(badge(search, 0)) && "3".equals(badge(search, 1))
                && "1".equals(badge(search, 2)));
        assertEquals("city", search.getTitle().toString());

        // "it" is part of the earlier query "city", so the suggestion list holds exactly that one
        // entry.
        field.setText("it");
        ListView suggestions = TestSteps.find(search.findViewById(R.id.search_view), ListView.class);
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("city", suggestions.getAdapter().getItem(0));
    }

    private static String badge(SearchActivity activity, int tab) {
        TabLayout tabs = activity.findViewById(R.id.search_tabLayout);
        TabLayout.Tab item = tabs.getTabAt(tab);
        // Reads the badge from the tab's custom view; a tab without one would throw
        // NullPointerException here.
        return ((TextView) item.getCustomView().findViewById(R.id.tabSearch_badge)).getText().toString();
    }
}
