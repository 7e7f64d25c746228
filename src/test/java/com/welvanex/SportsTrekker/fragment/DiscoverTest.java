/*
 * A Robolectric test of the Discover tab for a logged-out user, run against the ServerRule server.
 * After switching tabs it waits for the list to fill, checks the first row is not a category row,
 * and scrolls near the end so that category rows get bound. The helper category only searches rows
 * that are laid out, and matches names without regard to case. Clicking Football is expected to
 * open a category page titled Football whose list holds 4 events.
 */
package com.welvanex.SportsTrekker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.activity.CategoryActivity;
import com.welvanex.SportsTrekker.manager.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    /**
     * The rule wraps the test, and its static idleUntil waits for data and layout.
     */
    @Rule
    public ServerRule mServer = new ServerRule();

    /** A5: the Discover tab shows recommendations, then the categories; a category opens its own list. */
    @Test
    public void a5_discoverOpensCategoryPage() throws Exception {
        AccountManager.getInstance().logout();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AHBottomNavigation) main.findViewById(R.id.main_bottom_navigation)).setCurrentItem(MainActivity.TAB_DISCOVERY);
        final RecyclerView list = main.findViewById(R.id.discover_recyclerView);
        // Two waits are needed: the adapter has to hold more than 3 items first, and then rows
        // have to be laid out.
        ServerRule.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3);
        ServerRule.idleUntil(() -> list.getChildCount() > 0);
        // The first row has no category name view, which shows recommendations come before the
        // categories.
        assertNull(list.getChildAt(0).findViewById(R.id.categoryItem_name));
        // A RecyclerView only has children for bound rows, so the list is scrolled to three before
        // the end to bind the category rows.
        list.scrollToPosition(list.getAdapter().getItemCount() - 3);
        ServerRule.idleUntil(() -> category(list, "Football") != null);

        category(list, "Football").performClick();
        // The category page is built from the Intent that the row click recorded on MainActivity.
        CategoryActivity page = Robolectric.buildActivity(CategoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Football", page.getTitle().toString());
        final RecyclerView events = page.findViewById(R.id.category_recyclerView);
        ServerRule.idleUntil(() -> events.getAdapter() != null && events.getAdapter().getItemCount() == 4);
    }

    private static View category(RecyclerView list, String name) {
        // Only the current children are searched, and null is returned when no laid-out row
        // matches, so callers wait on a non-null result.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.categoryItem_name);
            if (text != null && text.getText().toString().equalsIgnoreCase(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
