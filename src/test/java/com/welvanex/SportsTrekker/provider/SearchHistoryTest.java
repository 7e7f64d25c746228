package com.welvanex.SportsTrekker.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {
    /**
     * The history keeps each search once, newest first (a repeat moves to the top), up to the
     * limit; a filter matches anywhere in a search; empty searches are neither kept nor matched.
     */
    @Test
    public void searchHistoryRules() throws Exception {
        SearchHistoryProvider history = SearchHistoryProvider.getInstance(RuntimeEnvironment.getApplication());
        for (String query : new String[] {"zq alpha", "zq beta", "zq it's", "zq alpha"}) {
            history.saveQuery(query);
            // the stored time has one-second steps
            Thread.sleep(1100);
        }
        history.saveQuery(null);
        history.saveQuery("");

        assertEquals(Arrays.asList("zq alpha", "zq it's"), history.getHistory(2));
        assertEquals(Arrays.asList("zq alpha", "zq it's", "zq beta"), history.getHistory("zq", 10));
        assertEquals(Arrays.asList("zq it's"), history.getHistory("'s", 3));
        assertEquals(Arrays.asList("zq beta"), history.getHistory("ET", 3));
        assertTrue(history.getHistory("", 3).isEmpty());
    }
}
