/*
 * Robolectric tests of the refresh spinner on the event list of the search screen, run against the
 * ServerRule server. searchEvents builds a search for "City", takes the last EventListFragment
 * among its fragments and waits until events have loaded. The first test steps the main looper one
 * task at a time after reload to catch the spinner while it is on. The second gives the list its
 * events directly and then starts a pull by hand, and the spinner must go off.
 */
package com.welvanex.SportsTrekker.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.activity.SearchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventListFragmentTest {
    /**
     * The rule wraps each test, and its static idleUntil waits for the server's answers.
     */
    @Rule
    public ServerRule mServer = new ServerRule();

    /** An event list shows its refresh spinner while it loads, and hides it once loaded. */
    @Test
    public void spinnerShowsWhileLoading() throws Exception {
        final EventListFragment list = searchEvents();

        SwipeRefreshLayout spinner = list.getView().findViewById(R.id.eventList_refreshLayout);
        // Idling first clears any pending spinner changes from the first load, so only the
        // reload's own changes are seen afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        list.reload();
        // The spinner's change is posted before the request goes out, so it runs before the answer.
        boolean shown = false;
        // A full idle would run the spinner-on step and the answer together and miss the spinner;
        // running one task at a time stops as soon as it is on.
        while (!shown && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shown = spinner.isRefreshing();
        }
        assertTrue(shown);
        ServerRule.idleUntil(() -> !spinner.isRefreshing());
    }

    /** Pulling a list that was handed its events fetches nothing and stops the spinner. */
    @Test
    public void pullOnGivenEventsStopsSpinner() throws Exception {
        EventListFragment list = searchEvents();
        // An empty list is handed in, and the test expects pulling on such a list to fetch
        // nothing.
        list.setEvents(new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout spinner = list.getView().findViewById(R.id.eventList_refreshLayout);
        spinner.setRefreshing(true);
        // SwipeRefreshLayout has no public getter for its listener, so the private field mListener
        // is read by reflection and called as a pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(spinner, "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(spinner.isRefreshing());
    }

    private static EventListFragment searchEvents() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.newIntent(RuntimeEnvironment.getApplication(), "City")).setup().get();
        EventListFragment events = null;
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            // The loop keeps the last EventListFragment it finds, and if there is none, list is
            // null and the wait below fails.
            events = fragment instanceof EventListFragment ? (EventListFragment) fragment : events;
        }
        final EventListFragment list = events;
        // The wait needs both: loading has to have ended and at least one event has to be loaded.
        ServerRule.idleUntil(() -> !list.isLoading() && list.getNumberOfEventsLoaded() > 0);
        return list;
    }
}
