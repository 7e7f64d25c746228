package com.welvanex.SportsTrekker.provider;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * *****************************************************************************
 * ChannelProvider a utility class that simplifies invoking and listening
 * network request for channels.
 * *****************************************************************************
 */
public class ChannelProvider {

    /**
     * Invalidated means the list replaces the subscriber's data; obtained means it follows the
     * previous page. onFailure may receive a null exception.
     */
    public interface Subscriber {
        void onChannelsObtained(List<Channel> channels);
        void onChannelsInvalidated(List<Channel> channels);
        void onChannelsCleared();
        void onFailure(Exception e);
    }


    private static final String TAG = "ChannelProvider";
    public static final int DEF_PAGE_SIZE = 25;
    /**
     * Keys carry a per-class prefix, so providers of different classes can share one Bundle. Two
     * ChannelProviders would overwrite each other.
     */
    private static final String KEY_QUERY = "channel_provider_query";
    private static final String KEY_MODE = "channel_provider_mode";
    private static final String KEY_PAGE_NUMBER = "channel_provider_page_number";
    private static final String KEY_PAGE_SIZE = "channel_provider_page_size";
    private static final String KEY_HAS_MORE = "channel_provider_has_more";
    private static final String KEY_SET_ITEMS = "channel_provider_set_items";
    @IntDef({MODE_CATEGORY, MODE_TITLE, MODE_FOLLOWING, MODE_FOLLOWERS, MODE_FEATURED, MODE_MANUAL, MODE_CLEAR})
    @Retention(RetentionPolicy.SOURCE)
    private @interface Mode{}
    /**
     * Positive values are server-backed modes, and the negative ones are local. All are saved as
     * ints, so renumbering changes what a saved state restores to.
     */
    private static final int MODE_CATEGORY = 1;
    private static final int MODE_TITLE = 2;
    private static final int MODE_FOLLOWING = 3;
    private static final int MODE_FOLLOWERS = 4;
    private static final int MODE_FEATURED = 5;
    private static final int MODE_MANUAL = -1;
    private static final int MODE_CLEAR = -2;

    private Context mContext;
    private int mPageSize;
    private int mPageNumber;
    private boolean mHasMore;
    private @Mode int mMode;
    private String mQuery;
    private List<Channel>  mSetItems;
    private Subscriber mSubscriber;
    private int mQueryGeneration;

    /**
     * mPageNumber starts at 0, but setSearchMode sets it to 1 before any paged request. Starting
     * in MODE_CLEAR makes a first clear() a no-op.
     */
    public ChannelProvider(Context context) {
        mContext = context;
        mPageSize = DEF_PAGE_SIZE;
        mMode = MODE_CLEAR;
    }

    /**
     * Getter and Setters
     */

    public int getPageSize() {
        return mPageSize;
    }

    public boolean hasMore() {
        return mHasMore;
    }

    public void setSubscriber(Subscriber subscriber) {
        mSubscriber = subscriber;
    }

    /**
     * A new size restarts at page 1 without sending a request. Passing the current size does
     * nothing.
     */
    public void setPageSize(int pageSize) {
        if (mPageSize != pageSize) {
            if (pageSize < 1)
                throw new IllegalArgumentException("Page size must be greater than zero!");
            mPageNumber = 1;
            mPageSize = pageSize;
            mHasMore = true;
        }
    }

    public void setItems(List<Channel> channels) {
        // A null list is accepted and treated as empty.
        if (channels == null)
            mSetItems = new ArrayList<>();
        else
            mSetItems = new ArrayList<>(channels);
        if (mMode == MODE_MANUAL)
            query(true);
        else
            setSearchMode(MODE_MANUAL, null);
    }

    public void clear() {
        setSearchMode(MODE_CLEAR, null);
    }

    /**
     * Search Modalities
     * Set the search mode and then starts searching.
     */

    public void obtainByCategory(@NonNull String categoryId) {
        // The string passed to each obtain method becomes mQuery and is handed to the matching
        // K360Api call as-is.
        setSearchMode(MODE_CATEGORY, categoryId);
    }

    public void obtainByTitle(@NonNull String search) {
        setSearchMode(MODE_TITLE, search);
    }

    public void obtainFollowingChannels(@NonNull String userId) {
        setSearchMode(MODE_FOLLOWING, userId);
    }

    public void obtainFollowersChannels(@NonNull String channelId) {
        setSearchMode(MODE_FOLLOWERS, channelId);
    }

    public void obtainFeatured() {
        // Featured has no query, so calling this again while already in featured mode does
        // nothing.
        setSearchMode(MODE_FEATURED, null);
    }


    /**
     * Continuation
     */

    /**
     * Increases the page number and calls query()
     */
    public void nextPage() {
        // Skipped once a response has cleared mHasMore.
        if (mHasMore) {
            mPageNumber++;
            query(false);
        }
    }

    public void refresh() {
        mPageNumber = 1;
        mHasMore = true;
        query(true);
    }


    /**
     * State Management
     */

    /**
     * Saves the current parameters and state of the provider.
     * Can be stored to the app's savedInstanceState bundle and used to restore the provider.
     */
    public Bundle saveState() {
        Bundle outState = new Bundle();
        /** Query */
        outState.putString(KEY_QUERY, mQuery);
        /** Mode */
        outState.putInt(KEY_MODE, mMode);
        /** Page Number */
        outState.putInt(KEY_PAGE_NUMBER, mPageNumber);
        /** Page Size */
        outState.putInt(KEY_PAGE_SIZE, mPageSize);
        /** Has More Pages */
        outState.putBoolean(KEY_HAS_MORE, mHasMore);
        /** Channels In Set Mode */
        if (mMode == MODE_MANUAL) {
            // Only manually set channels cannot be fetched again, so only they are stored.
            outState.putParcelableArrayList(KEY_SET_ITEMS, new ArrayList<>(mSetItems));
        }
        return outState;
    }

    /**
     * Restores the provider's state based on given data set.
     * Useful for re-creating an existing provider.
     *
     * @param inState
     */
    public void restoreState(Bundle inState) {
        // Only fields are restored. No request is made and the subscriber is kept, so a new query
        // is needed to notify it. A null bundle changes nothing.
        if (inState == null)
            return;

        /** Query */
        mQuery = inState.getString(KEY_QUERY, null);
        /** Mode */
        mMode = inState.getInt(KEY_MODE, MODE_CLEAR);
        /** Page Number */
        mPageNumber = inState.getInt(KEY_PAGE_NUMBER, 1);
        /** Page Size */
        mPageSize = inState.getInt(KEY_PAGE_SIZE, DEF_PAGE_SIZE);
        /** Has More Pages */
        mHasMore = inState.getBoolean(KEY_HAS_MORE, true);
        /** Channels In Manual Mode */
        if (mMode == MODE_MANUAL) {
            mSetItems = inState.getParcelableArrayList(KEY_SET_ITEMS);
        }
    }

    /**
     * Changes the search mode for the provider and calls query()
     */
    private void setSearchMode(@Mode int mode, @Nullable String query) {
        // Restarts only when the mode or query differs, and null matches null. Repeating the same
        // search does nothing; use refresh() to reload.
        if (mMode != mode ||
                ((query == null && mQuery != null) || (query != null && !query.equals(mQuery)))) {

            mMode = mode;
            mQuery = query;

            mPageNumber = 1;
            mHasMore = true;
            query(true);
        }
    }

    /**
     * Start the network request for obtaining a list of channels based on the current search mode,
     * query, page number and page size. It effects the provider's has more flag also.
     *
     * @param invalidated - Whether or not the retrieved data should invalidate an existing data set.
     */
    @SuppressWarnings("ConstantConditions")
    private void query(boolean invalidated) {
        // Mode and page changes made before this point still stand, but nothing is fetched.
        // Setting a subscriber later does not fetch by itself.
        if (invalidated)
            mQueryGeneration++;
        if (mSubscriber == null) {
            AppLog.d(TAG, "(query) No subscriber has been registered.");
            return;
        }
        ResponseDelegate handler = new ResponseDelegate(invalidated);
        switch (mMode) {
            case MODE_CATEGORY:
                // Paged modes leave mHasMore as set by setSearchMode, refresh or the previous
                // response.
                K360Api.with(mContext)
                        .getChannelsByCategory(mQuery, mPageNumber, mPageSize, handler);
                break;
            case MODE_TITLE:
                K360Api.with(mContext)
                        .getChannelsByTitle(mQuery, mPageNumber, mPageSize, handler);
                break;
            case MODE_FOLLOWING:
                K360Api.with(mContext)
                        .getChannelsUserIsFollowing(mQuery, mPageNumber, mPageSize, handler);
                break;
            case MODE_FOLLOWERS:
                K360Api.with(mContext)
                        .getChannelFollowers(mQuery, mPageNumber, mPageSize, handler);
                break;
            case MODE_FEATURED:
                // Cleared before the request, and the response leaves it false, since featured
                // channels are not paged.
                mHasMore = false;
                K360Api.with(mContext).getFeaturedChannels(handler);
                break;
            case MODE_MANUAL:
                // Manual items are delivered synchronously in one go, so there is never a next
                // page.
                mHasMore = false;
                if (invalidated)
                    mSubscriber.onChannelsInvalidated(mSetItems);
                else
                    mSubscriber.onChannelsObtained(mSetItems);
                break;
            case MODE_CLEAR:
                mHasMore = false;
                mSubscriber.onChannelsCleared();
                break;
            // Reached by an int outside the declared modes, such as one read from a bundle. The
            // subscriber gets an empty list.
            default:
                mHasMore = false;
                if (invalidated)
                    mSubscriber.onChannelsInvalidated(new ArrayList<Channel>());
                else
                    mSubscriber.onChannelsObtained(new ArrayList<Channel>());
                break;
        }
    }

    /**
     * Implements both listener shapes, so one delegate serves paged calls that report hasMore and
     * unpaged calls that do not.
     */
    private class ResponseDelegate implements K360Api.ResponseListener<List<Channel>>,
            K360Api.PagedResponseListener<List<Channel>> {
        private boolean mInvalidated;
        private int mGeneration;
        public ResponseDelegate(boolean invalidated) {
            mInvalidated = invalidated;
            mGeneration = mQueryGeneration;
        }

        @Override
        public void onResponse(K360Api.RequestException error, List<Channel> result, boolean hasMore) {
            // A null result counts as a failure even without an error. Either the server flag or a
            // full page keeps paging. With page size 25, 25 results give true even when hasMore is
            // false; with 24, only the flag decides.
            if (mGeneration != mQueryGeneration)
                return;
            if (error != null || result == null) {
                if (!mInvalidated)
                    mPageNumber--;
                mSubscriber.onFailure(error);
            } else {
                // Calculate whether we still have more from response and page size comparison.
                mHasMore = (mMode != MODE_FEATURED && (hasMore || result.size() >= mPageSize));
                if (mInvalidated)
                    mSubscriber.onChannelsInvalidated(result);
                else
                    mSubscriber.onChannelsObtained(result);
            }
        }
        @Override
        public void onResponse(K360Api.RequestException error, List<Channel> result) {
            // Unpaged responses carry no flag, and featured mode never reports more.
            onResponse(error, result, false);
        }
    }
}
