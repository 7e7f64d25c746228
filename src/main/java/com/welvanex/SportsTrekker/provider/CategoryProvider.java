package com.welvanex.SportsTrekker.provider;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * *****************************************************************************
 * CategoryProvider a utility class that simplifies invoking and listening
 * network request for categories.
 * *****************************************************************************
 */
public class CategoryProvider {

    /**
     * Invalidated means the list replaces whatever the subscriber holds; obtained means it follows
     * on from the previous page. onFailure may receive a null exception.
     */
    public interface Subscriber {
        void onCategoriesObtained(List<Category> categories);
        void onCategoriesInvalidated(List<Category> categories);
        void onCategoriesCleared();
        void onFailure(Exception e);
    }


    private static final String TAG = "CategoryProvider";
    private static final int DEF_PAGE_SIZE = 25;
    /**
     * Keys carry a per-class prefix, so providers of different classes can share one Bundle. Two
     * providers of the same class would overwrite each other.
     */
    private static final String KEY_QUERY = "category_provier_query";
    private static final String KEY_MODE = "category_provider_mode";
    private static final String KEY_PAGE_NUMBER = "category_provider_page_number";
    private static final String KEY_PAGE_SIZE = "category_provider_page_size";
    private static final String KEY_HAS_MORE = "category_provider_has_more";
    private static final String KEY_SET_ITEMS = "category_provider_set_items";
    @IntDef({MODE_ALL, MODE_MANUAL, MODE_CLEAR})
    @Retention(RetentionPolicy.SOURCE)
    private @interface Mode{}
    /**
     * Modes are saved to the Bundle as plain ints, so renumbering them changes what an earlier
     * saved state restores to.
     */
    private static final int MODE_ALL = 0;
    private static final int MODE_MANUAL = -1;
    private static final int MODE_CLEAR = -2;

    private Context mContext;
    private int mPageSize;
    private int mPageNumber;
    private boolean mHasMore;
    private @Mode int mMode;
    private String mQuery;
    private List<Category>  mSetItems;
    private Subscriber mSubscriber;

    /**
     * Starts in MODE_CLEAR, so a first clear() matches the current mode and notifies nobody.
     */
    public CategoryProvider(Context context) {
        mContext = context;
        mPageNumber = 1;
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
     * A new size restarts paging at page 1 but sends no request; call query or refresh afterwards.
     * Passing the current size does nothing.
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

    public void setItems(List<Category> categories) {
        // The copy keeps later changes to the caller's list out. A null list throws
        // NullPointerException here.
        mSetItems = new ArrayList<>(categories);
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

    public void obtainAll() {
        setSearchMode(MODE_ALL, null);
    }


    /**
     * Continuation
     */

    /**
     * Increases the page number and calls query()
     */
    public void nextPage() {
        // Skipped once a short response has cleared mHasMore.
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
        /** Categories In Set Mode */
        if (mMode == MODE_MANUAL) {
            // Only manual mode holds items that cannot be fetched again, so only it stores them.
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
        // Only fields are restored. No request is made and the subscriber is kept, so call
        // query(true) to notify it again. A null bundle changes nothing.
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
        /** Categories In Manual Mode */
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
            // Invalidated, because a new mode or query replaces the whole list.
            query(true);
        }
    }

    /**
     * Start the network request for obtaining a list of categories based on the current search mode,
     * query, page number and page size. It effects the provider's has more flag also.
     *
     * @param invalidated - Whether or not the retrieved data should invalidate an existing data set.
     */
    @SuppressWarnings("ConstantConditions")
    public void query(boolean invalidated) {
        // Mode and page changes made before this point still stand, but nothing is fetched.
        // Setting a subscriber later does not fetch by itself.
        if (mSubscriber == null) {
            AppLog.d(TAG, "(query) No subscriber has been registered.");
            return;
        }
        ResponseDelegate handler = new ResponseDelegate(invalidated);
        switch (mMode) {
            case MODE_ALL:
                // getAllCategories takes no page arguments, so there is never a next page.
                mHasMore = false;
                K360Api.with(mContext).getAllCategories(handler);
                break;
            case MODE_MANUAL:
                // Manual items are delivered synchronously in one go, so there is never a next
                // page.
                mHasMore = false;
                if (invalidated)
                    mSubscriber.onCategoriesInvalidated(mSetItems);
                else
                    mSubscriber.onCategoriesObtained(mSetItems);
                break;
            case MODE_CLEAR:
                mHasMore = false;
                mSubscriber.onCategoriesCleared();
                break;
            // Reached by an int outside the declared modes, such as one read from a bundle. The
            // subscriber gets an empty list.
            default:
                mHasMore = false;
                if (invalidated)
                    mSubscriber.onCategoriesInvalidated(new ArrayList<Category>());
                else
                    mSubscriber.onCategoriesObtained(new ArrayList<Category>());
                break;
        }
    }

    /**
     * Keeps the invalidated flag of the request that created it, so overlapping requests each
     * report with their own flag.
     */
    private class ResponseDelegate implements K360Api.ResponseListener<List<Category>> {
        private boolean mInvalidated;
        public ResponseDelegate(boolean invalidated) {
            mInvalidated = invalidated;
        }

        @Override
        public void onResponse(K360Api.RequestException error, List<Category> result) {
            // A null result counts as a failure even without an error, so onFailure may get null.
            // With page size 25, 10 results end paging, while 25 or more leave mHasMore as it was.
            if (error != null || result == null) {
                mSubscriber.onFailure(error);
            } else {
                // Calculate whether we still have more based on the result size.
                if (result.size() < mPageSize)
                    mHasMore = false;
                if (mInvalidated)
                    mSubscriber.onCategoriesInvalidated(result);
                else
                    mSubscriber.onCategoriesObtained(result);
            }
        }
    }
}
