/*
 * Tests how EventProvider, ChannelProvider and GenericProvider page through results from the
 * ServerRule server. Every subscriber callback for obtained or invalidated items goes to record,
 * which appends one entry to mPages: the type code, then the item ids. next waits for a given
 * count of entries and then asks the provider for another page; settle runs the main looper for a
 * while, so a page that was not requested can be shown to be absent. ids merges the ids of all
 * entries, so an id repeated across pages is counted once.
 */
package com.welvanex.SportsTrekker.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Parcelable;

import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.manager.AccountManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagingTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /** What the providers delivered, one entry per page: the type, then the ids. */
    private final List<List<String>> mPages = new ArrayList<>();
    private Context mContext;

    @Before
    public void logOut() {
        // Each test starts logged out, so the providers make their requests as the guest.
        AccountManager.getInstance().logout();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Pages count from 1 at the provider's size; a full page keeps paging, a short one without "more" ends it. */
    @Test
    public void pagingRules() throws Exception {
        EventProvider events = new EventProvider(mContext);
        // With a page size of 2, each entry below is expected to hold the type plus 2 ids for a
        // full page.
        events.setPageSize(2);
        events.setSubscriber(new EventProvider.Subscriber() {
            // Cleared events add no entry, so only delivered pages count.
            public void onEventsCleared() { }
            public void onEventsObtained(List<Event> list) { record(1, list); }
            public void onEventsInvalidated(List<Event> list) { record(1, list); }
            // A failure is stored as a one-item entry, so it still counts as a page and adds no
            // ids.
            public void onFailure(Exception e) { mPages.add(Arrays.asList("failed")); }
        });
        events.obtainEventsForChannel("11");
        // Waits for the first page, which obtainEventsForChannel requested, then asks for page 2.
        next(events::nextPage, 1);
        assertTrue(events.hasMore());
        next(events::nextPage, 2);
        // An empty Runnable waits for the third page without asking for a fourth.
        next(() -> { }, 3);
        assertFalse(events.hasMore());
        // Entry sizes 3, 3, 1 mean 2 events, 2 events, then an empty page, which ends the paging:
        // 4 events in all, matching the four ids below.
        assertEquals(Arrays.asList(3, 3, 1), Arrays.asList(mPages.get(0).size(), mPages.get(1).size(), mPages.get(2).size()));
        assertEquals(new HashSet<>(Arrays.asList("100", "101", "102", "108")), ids());

        mPages.clear();
        ChannelProvider channels = new ChannelProvider(mContext);
        channels.setPageSize(2);
        channels.setSubscriber(new ChannelProvider.Subscriber() {
            public void onChannelsObtained(List<Channel> list) { record(0, list); }
            public void onChannelsInvalidated(List<Channel> list) { record(0, list); }
            public void onChannelsCleared() { }
            public void onFailure(Exception e) { mPages.add(Arrays.asList("failed")); }
        });
        // Searching channel titles for "o" with a page size of 2: a full first page, then a short
        // second page.
        channels.obtainByTitle("o");
        next(channels::nextPage, 1);
        next(channels::nextPage, 2);
        // After the second page no callback is expected, so the looper is run for a while to show
        // that no third page is delivered.
        settle();
        assertFalse(channels.hasMore());
        assertEquals(2, mPages.size());
        // Three ids over two entries: 2 on the full first page, 1 on the short last one.
        assertEquals(new HashSet<>(Arrays.asList("10", "11", "12")), ids());
    }

    /** A generic api path answers with its "type": channels, events or clips, parsed as such, paged like the others. */
    @Test
    public void genericResultTypes() throws Exception {
        // Category 1 answers with events; with a page size of 3, the full first page leaves
        // hasMore true.
        GenericProvider events = generic("/api/category/1/content");
        next(events::nextPage, 1);
        assertTrue(events.hasMore());
        next(events::nextPage, 2);
        settle();
        assertFalse(events.hasMore());
        assertEquals(2, mPages.size());
        // Both entries start with type code 1, the code the event subscriber above records; the 4
        // ids split into 3 and 1.
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(mPages.get(0).get(0), mPages.get(1).get(0)));
        assertEquals(new HashSet<>(Arrays.asList("100", "101", "102", "108")), ids());

        mPages.clear();
        // Three requests run at once, so their answers can arrive in any order.
        generic("/api/category/2/content");
        generic("/api/category/3/content");
        generic("/api/category/9/content");
        ServerRule.idleUntil(() -> mPages.size() == 3);
        // Compared as sets for that reason: category 2 gives channel 12 under type 0, category 3
        // clip 202 under type 2, and category 9 fails.
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("0", "12"), Arrays.asList("2", "202"),
                Arrays.asList("failed"))), new HashSet<>(mPages));
    }

    private GenericProvider generic(String api) {
        GenericProvider provider = new GenericProvider(mContext);
        // A page size of 3 for every generic provider.
        provider.setPageSize(3);
        provider.setSubscriber(new GenericProvider.Subscriber() {
            public void onItemsCleared(int type) { }
            public void onItemsObtained(List<Parcelable> list, int type) { record(type, list); }
            public void onItemsInvalidated(List<Parcelable> list, int type) { record(type, list); }
            public void onItemsFailure(Exception e, int type) { mPages.add(Arrays.asList("failed")); }
        });
        // obtainFromApi requests the first page; callers wait on mPages for its answer.
        provider.obtainFromApi(api);
        return provider;
    }

    private void record(int type, List<? extends Parcelable> items) {
        List<String> page = new ArrayList<>();
        page.add(String.valueOf(type));
        for (Parcelable item : items) {
            // Any item that is neither an Event nor a Channel is cast to Clip.
            page.add(item instanceof Event ? ((Event) item).getId()
                    : item instanceof Channel ? ((Channel) item).getId() : ((Clip) item).getId());
        }
        mPages.add(page);
    }

    private HashSet<String> ids() {
        HashSet<String> ids = new HashSet<>();
        for (List<String> page : mPages) {
            // subList skips the type code at index 0; a failed entry has size 1, so it adds
            // nothing.
            ids.addAll(page.subList(1, page.size()));
        }
        return ids;
    }

    /** Waits for the given number of pages, then asks for the next one. */
    private void next(Runnable nextPage, int pages) throws Exception {
        // The count is of all entries recorded so far, including failures, not of entries for this
        // provider only.
        ServerRule.idleUntil(() -> mPages.size() == pages);
        nextPage.run();
    }

    /** Runs the main looper long enough for a request that was sent to answer. */
    private static void settle() throws Exception {
        // About 30 rounds of idling with a 20 ms sleep each, some 600 ms in all, giving a reply
        // time to arrive and be delivered on the main looper.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
