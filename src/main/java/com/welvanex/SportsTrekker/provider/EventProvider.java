package com.welvanex.SportsTrekker.provider;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * This event provider allows for ordered access to stored paging results.
 * Additionally, it handles the events returned for a channels paging results.
 *
 */
public class EventProvider {
    //---------------------------------------------------------
    // Static members
    //---------------------------------------------------------

    private static final String TAG = "EventProvider";

    /**
     * Mode values below are written to the saved Bundle, so renumbering them changes what a
     * restored state means.
     */
    private static final String KEY_QUERY = "event_provider_query";
    private static final String KEY_MODE = "event_provider_mode";
    private static final String KEY_PAGE_NUMBER = "event_provider_page_number";
    private static final String KEY_PAGE_SIZE = "event_provider_page_size";
    private static final String KEY_HAS_MORE = "event_provider_has_more";
    private static final String KEY_SET_ITEMS = "event_provider_set_items";

    public static final int DEF_PAGE_SIZE = 25;

    /**
     * The two negative modes never issue a network request; query() answers them at once, inside
     * the calling method.
     */
    private static final int MODE_MANUAL = -1;
    private static final int MODE_CLEAR = -2;

    private static final int MODE_LIVE = 2;
    private static final int MODE_FEATURED = 3;
    private static final int MODE_CHANNEL_EVENTS = 6;
    private static final int MODE_CHANNEL_SCHEDULED = 7;
    private static final int MODE_CHANNEL_ARCHIVED = 8;
    private static final int MODE_TITLE = 10;

    @IntDef({MODE_LIVE, MODE_FEATURED, MODE_MANUAL, MODE_CLEAR,
            MODE_CHANNEL_EVENTS, MODE_CHANNEL_SCHEDULED, MODE_CHANNEL_ARCHIVED, MODE_TITLE})
    @Retention(RetentionPolicy.SOURCE)
    private @interface Mode {}


    //---------------------------------------------------------
    // Class members
    //---------------------------------------------------------

    private Context mContext;
    private Subscriber mSubscriber;
    /**
     * Only read in MODE_MANUAL; holds the copy made in setItems().
     */
    private List<Event> mSetItems;

    private String mQuery;
    /**
     * Starts as MODE_CLEAR, so the first obtain call always differs from it and triggers a
     * request.
     */
    private int mMode;
    /**
     * Counts from 1. It is reset to 1 whenever the mode, query or page size changes.
     */
    private int mPageNumber;
    private int mPageSize;
    /**
     * Cleared by query() for unpaged modes or by a short response. Reset to true on a new query, a
     * page size change or refresh().
     */
    private boolean mHasMore;
    private int mQueryGeneration;

    //---------------------------------------------------------
    // Public interface
    //---------------------------------------------------------

    /**
     * Callback interface that a subscriber must implement to receive results.
     */
    public interface Subscriber {
        /**
         * Called when events are cleared.
         */
        void onEventsCleared();

        /**
         * Called when the next page of events is obtained.
         * @param events List of obtained events
         */
        void onEventsObtained(List<Event> events);

        /**
         * Called when events are obtained by a new paging query.
         * @param events List of obtained events
         */
        void onEventsInvalidated(List<Event> events);

        /**
         * Called when a query fails.
         * @param e {@link Exception}
         */
        void onFailure(Exception e);
    }

    /**
     * Constructs a new {@link EventProvider}
     * @param context Application {@link Context}
     */
    public EventProvider(Context context) {
        mContext = context;
        mPageSize = DEF_PAGE_SIZE;
        mMode = MODE_CLEAR;
    }

    /**
     * Retrieves the page size being used by this provider.
     * @return The page size
     */
    public int getPageSize() {
        return mPageSize;
    }

    /**
     * Sets the {@link Subscriber} for this provider.
     * @param subscriber The subscriber
     */
    public void setSubscriber(Subscriber subscriber) {
        mSubscriber = subscriber;
    }

    /**
     * Sets the page size. (i.e. how many events in each page of results).
     * This call is safe to add to objects states prior to {@link #restoreState(Bundle)} being
     * called.
     * @param pageSize Number of events in results
     */
    public void setPageSize(int pageSize) {
        // Changing the size restarts paging at page 1 but sends no request; refresh() reloads.
        // Passing the current size again does nothing, so the check below is skipped for it.
        if (mPageSize != pageSize) {
            if (pageSize < 1) {
                throw new IllegalArgumentException("Page size must be greater than zero!");
            }

            mPageNumber = 1;
            mPageSize = pageSize;
            mHasMore = true;
        }
    }

    /**
     * Specifies a fixed list of items to access (no paging is possible)
     * @param events A list of events
     */
    public void setItems(List<Event> events) {
        // The list is copied, so later changes to the caller's list do not reach the provider. A
        // null list throws here.
        mSetItems = new ArrayList<>(events);
        // When already in manual mode, the new list is delivered through refresh().
        if (mMode == MODE_MANUAL) {
            refresh();
        } else {
            setSearchMode(MODE_MANUAL, null);
        }
    }

    /**
     * Clears the content of the view.
     */
    public void clear() {
        setSearchMode(MODE_CLEAR, null);
    }

    public void obtainByTitle(@NonNull String title) {
        setSearchMode(MODE_TITLE, title);
    }

    public void obtainLive() {
        setSearchMode(MODE_LIVE, null);
    }

    public void obtainFeatured() {
        setSearchMode(MODE_FEATURED, null);
    }

    public void obtainEventsForChannel(@NonNull String channelId) {
        setSearchMode(MODE_CHANNEL_EVENTS, channelId);
    }

    public void obtainScheduledForChannel(@NonNull String channelId) {
        setSearchMode(MODE_CHANNEL_SCHEDULED, channelId);
    }

    public void obtainArchivedForChannel(@NonNull String channelId) {
        setSearchMode(MODE_CHANNEL_ARCHIVED, channelId);
    }

    /**
     * Queries for the next page of results.
     */
    public void nextPage() {
        // hasMore() is not consulted here. In manual mode this delivers the whole fixed list again
        // through onEventsObtained.
        mPageNumber++;
        query(false);
    }

    /**
     * Queries for a refreshed version of the paging results.
     */
    public void refresh() {
        mPageNumber = 1;
        mHasMore = true;
        query(true);
    }

    /**
     * Queries for if there are more pages of results to obtain
     * @return True if there is at least one more page of results
     */
    public boolean hasMore() {
        return mHasMore;
    }

    /**
     * Saves the state of the event provider for later retrieval.
     * @return A {@link Bundle} containing the provider state
     */
    public Bundle saveState() {
        // Only plain values are saved. The subscriber and context must be set again on a restored
        // provider.
        Bundle outState = new Bundle();
        outState.putString(KEY_QUERY, mQuery);
        outState.putInt(KEY_MODE, mMode);
        outState.putInt(KEY_PAGE_NUMBER, mPageNumber);
        outState.putInt(KEY_PAGE_SIZE, mPageSize);
        outState.putBoolean(KEY_HAS_MORE, mHasMore);

        // The fixed list is saved only in manual mode. It is copied into an ArrayList because
        // putParcelableArrayList takes that type.
        if (mMode == MODE_MANUAL) {
            outState.putParcelableArrayList(KEY_SET_ITEMS, new ArrayList<>(mSetItems));
        }

        return outState;
    }

    /**
     * Restores the state of the event provider from {@code inState}.
     *
     * @param inState A {@link Bundle} obtained by calling {@link #saveState()}
     */
    public void restoreState(Bundle inState) {
        // Restoring sends no request and fires no callback. Because mode and query are restored, a
        // later obtain call with the same mode and query is ignored; refresh() reloads. The page
        // size read here skips the check in setPageSize().
        if (inState != null) {
            mQuery = inState.getString(KEY_QUERY, null);
            mMode = inState.getInt(KEY_MODE, MODE_CLEAR);
            mPageNumber = inState.getInt(KEY_PAGE_NUMBER, 1);
            mPageSize = inState.getInt(KEY_PAGE_SIZE, DEF_PAGE_SIZE);
            mHasMore = inState.getBoolean(KEY_HAS_MORE, true);

            if (mMode == MODE_MANUAL) {
                mSetItems = inState.getParcelableArrayList(KEY_SET_ITEMS);
            }
        }
    }

    //---------------------------------------------------------
    // Class methods
    //---------------------------------------------------------

    private void setSearchMode(@Mode int searchMode, @Nullable String query) {
        // Re-queries only when the mode changes or the query differs, using a null-safe compare.
        // E.g. obtainLive() twice sends one request; obtainByTitle("a") then obtainByTitle("b")
        // sends two.
        if (mMode != searchMode || (query != null || mQuery != null) && (query == null || !query.equals(mQuery))) {
            mMode = searchMode;
            mQuery = query;
            mPageNumber = 1;
            mHasMore = true;
            query(true);
        }
    }

    /**
     * isInitialRequest picks the callback. True replaces the subscriber's list through
     * onEventsInvalidated; false appends a page through onEventsObtained.
     */
    private void query(boolean isInitialRequest) {
        // Nothing is requested without a subscriber, but mode and page number have already
        // changed. Calling refresh() after setSubscriber() loads page 1 of the current mode.
        if (mSubscriber == null) {
            AppLog.d(TAG, "(query) No subscriber has been registered.");
            return;
        }

        ResponseDelegate handler = new ResponseDelegate(isInitialRequest);
        switch (mMode) {
            case MODE_LIVE:
                K360Api.with(mContext).getLiveEvents(mPageNumber, mPageSize, handler);
                break;

            case MODE_CHANNEL_EVENTS:
                K360Api.with(mContext).getAllChannelsEvents(mQuery, mPageNumber, mPageSize, handler);
                break;

            case MODE_CHANNEL_SCHEDULED:
                K360Api.with(mContext).getChannelsScheduledEvents(mQuery, mPageNumber, mPageSize, handler);
                break;

            case MODE_CHANNEL_ARCHIVED:
                K360Api.with(mContext).getChannelsArchivedEvents(mQuery, mPageNumber, mPageSize, handler);
                break;

            // Featured results take no paging arguments, so paging stops here. The response can
            // only lower mHasMore, never raise it.
            case MODE_FEATURED:
                mHasMore = false;
                K360Api.with(mContext).getFeaturedEvents(handler);
                break;

            case MODE_TITLE:
                K360Api.with(mContext).getEventsByTitle(mQuery, mPageNumber, mPageSize, handler);
                break;

            case MODE_CLEAR:
                mHasMore = false;
                mSubscriber.onEventsCleared();
                break;

            case MODE_MANUAL:
                mHasMore = false;
                if (isInitialRequest) {
                    mSubscriber.onEventsInvalidated(mSetItems);
                } else {
                    mSubscriber.onEventsObtained(mSetItems);
                }
                break;

            // Reached by any mode without a request, such as an unknown value restored from a
            // Bundle. It reports an empty page and ends paging.
            default:
                mHasMore = false;
                if (isInitialRequest) {
                    mSubscriber.onEventsInvalidated(new ArrayList<Event>());
                } else {
                    mSubscriber.onEventsObtained(new ArrayList<Event>());
                }
                break;
        }
    }

    //---------------------------------------------------------
    // ResponseDelegate
    //---------------------------------------------------------

    private class ResponseDelegate implements K360Api.ResponseListener<List<Event>> {
        private boolean mInvalidated;
        private final int mGeneration;

        public ResponseDelegate(boolean invalidated) {
            mInvalidated = invalidated;
            mGeneration = invalidated ? ++mQueryGeneration : mQueryGeneration;
        }

        @Override
        public void onResponse(K360Api.RequestException e, List<Event> list) {
            // A null list counts as a failure even without an exception. In that case onFailure
            // receives null.
            if (mGeneration != mQueryGeneration) {
                return;
            }
            if (e != null || list == null) {
                if (!mInvalidated) {
                    mPageNumber--;
                }
                mSubscriber.onFailure(e);
            } else {
                // A short page ends paging. E.g. with size 25, 25 items keep mHasMore true and 7
                // items set it false. A full last page leaves it true until the next request
                // returns fewer.
                if (list.size() < mPageSize) {
                    mHasMore = false;
                }

                if (mInvalidated) {
                    mSubscriber.onEventsInvalidated(list);
                } else {
                    mSubscriber.onEventsObtained(list);
                }
            }
        }
    }
}
