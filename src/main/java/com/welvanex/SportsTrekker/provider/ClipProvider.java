package com.welvanex.SportsTrekker.provider;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * *****************************************************************************
 * ClipProvider a utility class that simplifies invoking and listening
 * network request for clips.
 * *****************************************************************************
 */
public class ClipProvider {

    /**
     * Every callback except onClipsCleared passes the provider, so one subscriber can tell several
     * providers apart.
     */
    public interface Subscriber {
        void onClipsObtained(ClipProvider provider, List<Clip> clips);
        void onClipsInvalidated(ClipProvider provider, List<Clip> clips);
        void onClipsCleared();
        void onFailure(ClipProvider provider, Exception e);
    }


    private static final String TAG = "ClipProvider";
    public static final int DEF_PAGE_SIZE = 25;
    /**
     * Keys carry a per-class prefix, so providers of different classes can share one Bundle. Two
     * ClipProviders would overwrite each other.
     */
    private static final String KEY_QUERY = "clip_provider_query";
    private static final String KEY_MODE = "clip_provider_mode";
    private static final String KEY_PAGE_NUMBER = "clip_provider_page_number";
    private static final String KEY_PAGE_SIZE = "clip_provider_page_size";
    private static final String KEY_HAS_MORE = "clip_provider_has_more";
    private static final String KEY_SET_ITEMS = "clip_provider_set_items";
    @IntDef({MODE_CREATED_BY_USER, MODE_TITLE, MODE_MANUAL, MODE_CLEAR})
    @Retention(RetentionPolicy.SOURCE)
    private @interface Mode{}
    /**
     * Modes are saved as ints, so renumbering them changes what a saved state restores to.
     */
    private static final int MODE_CREATED_BY_USER = 0;
    private static final int MODE_TITLE = 10;
    private static final int MODE_MANUAL = -1;
    private static final int MODE_CLEAR = -2;

    private Context mContext;
    private int mPageSize;
    private int mPageNumber;
    private boolean mHasMore;
    private @Mode int mMode;
    private String mQuery;
    private List<Clip>  mSetItems;
    private Subscriber mSubscriber;
    private int mQueryGeneration;

    /**
     * mPageNumber starts at 0, but setSearchMode sets it to 1 before any paged request. Starting
     * in MODE_CLEAR makes a first clear() a no-op.
     */
    public ClipProvider(Context context) {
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

    public void setItems(List<Clip> clips) {
        // The copy keeps later changes to the caller's list out. A null list throws
        // NullPointerException here.
        mSetItems = new ArrayList<>(clips);
        if (mMode == MODE_MANUAL)
            refresh();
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

    public void obtainCreatedByUser(@NonNull String userId) {
        setSearchMode(MODE_CREATED_BY_USER, userId);
    }

    public void obtainByTitle(@NonNull String title) {
        setSearchMode(MODE_TITLE, title);
    }

    /**
     * Continuation
     */

    /**
     * Increases the page number and calls query()
     */
    public void nextPage() {
        // There is no hasMore() guard here: every call advances the page and sends a request.
        // Callers that must stop at the end check hasMore() first.
        mPageNumber++;
        query(false);
    }

    public void refresh() {
        mPageNumber = 1;
        mHasMore = true;
        query(true);
    }

    public boolean hasMore() {
        return mHasMore;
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
        /** Clips In Set Mode */
        if (mMode == MODE_MANUAL) {
            // Only manually set clips cannot be fetched again, so only they are stored.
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
        // Only fields are restored. No request is made and the subscriber is kept. A null bundle
        // changes nothing.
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
        /** Clips In Manual Mode */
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
     * Start the network request for obtaining a list of clips based on the current search mode,
     * query, page number and page size. It effects the provider's has more flag also.
     *
     * @param invalidated - Whether or not the retrieved data should invalidate an existing data set.
     */
    @SuppressWarnings("ConstantConditions")
    private void query(boolean invalidated) {
        // Mode and page changes made before this point still stand, but nothing is fetched.
        // Setting a subscriber later does not fetch by itself.
        if (mSubscriber == null) {
            AppLog.d(TAG, "(query) No subscriber has been registered.");
            return;
        }
        ResponseDelegate handler = new ResponseDelegate(invalidated);
        switch (mMode) {
            case MODE_CREATED_BY_USER:
                // Set true before every paged request. The response clears it when fewer than
                // mPageSize clips come back.
                mHasMore = true;
                K360Api.with(mContext)
                        .getClipsCreatedByUser(mQuery, mPageNumber, mPageSize, handler);
                break;
            case MODE_TITLE:
                mHasMore = true;
                K360Api.with(mContext)
                        .getClipsByTitle(mQuery, mPageNumber, mPageSize, handler);
                break;
            case MODE_MANUAL:
                // Manual items are delivered synchronously in one go, so there is never a next
                // page.
                mHasMore = false;
                if (invalidated)
                    mSubscriber.onClipsInvalidated(ClipProvider.this, mSetItems);
                else
                    mSubscriber.onClipsObtained(ClipProvider.this, mSetItems);
                break;
            case MODE_CLEAR:
                mHasMore = false;
                mSubscriber.onClipsCleared();
                break;
            default:
                // Reached by an int outside the declared modes, such as one read from a bundle.
                // The subscriber gets an empty list.
                mHasMore = false;
                if (invalidated)
                    mSubscriber.onClipsInvalidated(ClipProvider.this, new ArrayList<Clip>());
                else
                    mSubscriber.onClipsObtained(ClipProvider.this, new ArrayList<Clip>());
                break;
        }
    }

    /**
     * Keeps the invalidated flag of the request that created it, so overlapping requests each
     * report with their own flag.
     */
    private class ResponseDelegate implements K360Api.ResponseListener<List<Clip>> {
        private boolean mInvalidated;
        private final int mGeneration;
        public ResponseDelegate(boolean invalidated) {
            mInvalidated = invalidated;
            mGeneration = invalidated ? ++mQueryGeneration : mQueryGeneration;
        }

        @Override
        public void onResponse(K360Api.RequestException error, List<Clip> result) {
            // A null result counts as a failure even without an error, so onFailure may get null.
            // With page size 25, 10 clips end paging, while 25 or more leave mHasMore as it was.
            if (mGeneration != mQueryGeneration)
                return;
            if (error != null || result == null) {
                if (!mInvalidated)
                    mPageNumber--;
                mSubscriber.onFailure(ClipProvider.this, error);
            } else {
                // Calculate whether we still have more based on the result size.
                if (result.size() < mPageSize)
                    mHasMore = false;
                if (mInvalidated)
                    mSubscriber.onClipsInvalidated(ClipProvider.this, result);
                else
                    mSubscriber.onClipsObtained(ClipProvider.this, result);
            }
        }
    }
}
