package com.welvanex.SportsTrekker.provider;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * This feed provider allows for ordered access to stored paging results.
 * Additionally, it handles the feeds returned for a channels paging results.
 *
 */
public class FeedProvider {
    //---------------------------------------------------------
    // Static members
    //---------------------------------------------------------

    private static final String TAG = "FeedProvider";

    private static final String KEY_QUERY = "feed_provider_query";
    private static final String KEY_MODE = "feed_provider_mode";
    private static final String KEY_PAGE_NUMBER = "feed_provider_page_number";
    private static final String KEY_PAGE_SIZE = "feed_provider_page_size";
    private static final String KEY_HAS_MORE = "feed_provider_has_more";
    private static final String KEY_SET_ITEMS = "feed_provider_set_items";

    private static final int DEF_PAGE_SIZE = 25;

    /**
     * Mode values are stored in the saved Bundle, so renumbering them changes what a restored
     * state means. Negative modes send no request.
     */
    private static final int MODE_MANUAL = -1;
    private static final int MODE_CLEAR = -2;

    private static final int MODE_HOME = 0;
    private static final int MODE_CHANNEL = 1;
    private static final int MODE_RECOMMENDATIONS = 2;

    @IntDef({MODE_HOME, MODE_CHANNEL, MODE_RECOMMENDATIONS, MODE_MANUAL, MODE_CLEAR})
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
    private List<FeedItem> mSetItems;

    private String mQuery;
    /**
     * Starts as MODE_CLEAR, so the first obtain call always counts as a change and sends a
     * request.
     */
    private int mMode;
    private int mPageNumber;
    private int mPageSize;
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
         * Called when feed items are cleared.
         */
        void onFeedCleared();

        /**
         * Called when the next page of feed items is obtained.
         * @param feedItems List of obtained feed items
         */
        void onFeedObtained(List<FeedItem> feedItems);

        /**
         * Called when feed items are obtained by a new paging query.
         * @param feedItems List of obtained feed items
         */
        void onFeedInvalidated(List<FeedItem> feedItems);

        /**
         * Called when a query fails.
         * @param e {@link Exception}
         */
        void onFeedFailure(Exception e);
    }

    /**
     * Constructs a new {@link FeedProvider}
     * @param context Application {@link Context}
     */
    public FeedProvider(Context context) {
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
     * Sets the page size. (i.e. how many feed items in each page of results).
     * This call is safe to add to objects states prior to {@link #restoreState(Bundle)} being
     * called.
     * @param pageSize Number of feed items in results
     */
    public void setPageSize(int pageSize) {
        // A new size restarts paging at page 1 without sending a request; refresh() reloads. The
        // same size again is ignored entirely.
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
     * @param feedItems A list of feed items
     */
    public void setItems(List<FeedItem> feedItems) {
        // The list is copied, so the caller's later edits are not seen. A null list throws here.
        mSetItems = new ArrayList<>(feedItems);
        // When already in manual mode, the new list is delivered through refresh().
        if (mMode == MODE_MANUAL) {
            refresh();
        } else {
            setModeAndQuery(MODE_MANUAL, null);
        }
    }

    /**
     * Clears the content of the view.
     */
    public void clear() {
        setModeAndQuery(MODE_CLEAR, null);
    }

    /**
     * Obtains the homepage feed results.
     */
    public void obtainHomeFeed() {
        setModeAndQuery(MODE_HOME, null);
    }

    /**
     * Obtains the channel feed results.
     */
    public void obtainChannelFeed(@NonNull String channelId) {
        setModeAndQuery(MODE_CHANNEL, channelId);
    }

    /**
     * Obtains the recommended feed results.
     */
    public void obtainRecommendations() {
        setModeAndQuery(MODE_RECOMMENDATIONS, null);
    }

    /**
     * Queries for the next page of results.
     */
    public void nextPage() {
        // Advances whether or not mHasMore is set. In manual mode the whole fixed list is
        // delivered again.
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
     * Saves the state of the feed provider for later retrieval.
     * @return A {@link Bundle} containing the provider state
     */
    public Bundle saveState() {
        Bundle outState = new Bundle();
        outState.putString(KEY_QUERY, mQuery);
        outState.putInt(KEY_MODE, mMode);
        outState.putInt(KEY_PAGE_NUMBER, mPageNumber);
        outState.putInt(KEY_PAGE_SIZE, mPageSize);
        outState.putBoolean(KEY_HAS_MORE, mHasMore);

        // The fixed list is saved only in manual mode. It is copied into an ArrayList as
        // putParcelableArrayList requires.
        if (mMode == MODE_MANUAL) {
            outState.putParcelableArrayList(KEY_SET_ITEMS, new ArrayList<>(mSetItems));
        }

        return outState;
    }

    /**
     * Restores the state of the feed provider from {@code inState}.
     *
     * @param inState A {@link Bundle} obtained by calling {@link #saveState()}
     */
    public void restoreState(Bundle inState) {
        // Restoring sends no request. An obtain call matching the restored mode and query is then
        // ignored; refresh() reloads. The page size read here skips the check in setPageSize().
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

    private void setModeAndQuery(@Mode int searchMode, @Nullable String query) {
        // A request is sent only if the mode changes or the query differs, compared null-safely.
        // E.g. obtainChannelFeed("a") twice sends one request.
        if (mMode != searchMode || (query != null || mQuery != null) && (query == null || !query.equals(mQuery))) {
            mMode = searchMode;
            mQuery = query;
            mPageNumber = 1;
            mHasMore = true;
            query(true);
        }
    }

    private void query(boolean isInitialRequest) {
        // With no subscriber nothing is fetched, yet mode and page number are already updated.
        // refresh() after setSubscriber() loads page 1.
        if (mSubscriber == null) {
            AppLog.d(TAG, "(query) No subscriber has been registered.");
            return;
        }

        ResponseDelegate handler = new ResponseDelegate(isInitialRequest);
        switch (mMode) {
            case MODE_HOME:
                K360Api.with(mContext).getHomeActivityFeed(mPageNumber, mPageSize, handler);
                break;

            case MODE_CHANNEL:
                K360Api.with(mContext).getChannelActivityFeed(mQuery, mPageNumber, mPageSize, handler);
                break;

            // Recommendations take no paging arguments, so they form a single page: mHasMore is
            // cleared and a later nextPage() reports an empty page instead of a repeated request.
            case MODE_RECOMMENDATIONS:
                mHasMore = false;
                if (isInitialRequest) {
                    K360Api.with(mContext).getRecommendationsFeed(handler);
                } else {
                    mSubscriber.onFeedObtained(new ArrayList<FeedItem>());
                }
                break;

            case MODE_CLEAR:
                mHasMore = false;
                mSubscriber.onFeedCleared();
                break;

            case MODE_MANUAL:
                mHasMore = false;
                if (isInitialRequest) {
                    mSubscriber.onFeedInvalidated(mSetItems);
                } else {
                    mSubscriber.onFeedObtained(mSetItems);
                }
                break;

            // Reached by a mode with no request, such as an unknown value restored from a Bundle.
            // It reports an empty page and ends paging.
            default:
                mHasMore = false;
                if (isInitialRequest) {
                    mSubscriber.onFeedInvalidated(new ArrayList<FeedItem>());
                } else {
                    mSubscriber.onFeedObtained(new ArrayList<FeedItem>());
                }
                break;
        }
    }

    //---------------------------------------------------------
    // ResponseDelegate
    //---------------------------------------------------------

    private class ResponseDelegate implements K360Api.ResponseListener<List<FeedItem>> {
        private boolean mInvalidated;
        private final int mGeneration;

        ResponseDelegate(boolean invalidated) {
            mInvalidated = invalidated;
            mGeneration = invalidated ? ++mQueryGeneration : mQueryGeneration;
        }

        @Override
        public void onResponse(K360Api.RequestException e, List<FeedItem> list) {
            // A null list is a failure even with no exception, and then onFeedFailure receives
            // null.
            if (mGeneration != mQueryGeneration) {
                return;
            }
            if (e != null || list == null) {
                if (!mInvalidated) {
                    mPageNumber--;
                }
                mSubscriber.onFeedFailure(e);
            } else {
                // A short page ends paging. E.g. with size 25, 25 items keep mHasMore true and 3
                // items set it false.
                if (list.size() < mPageSize) {
                    mHasMore = false;
                }

                if (mInvalidated) {
                    mSubscriber.onFeedInvalidated(list);
                } else {
                    mSubscriber.onFeedObtained(list);
                }
            }
        }
    }
}
