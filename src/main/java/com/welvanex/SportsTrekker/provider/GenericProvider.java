package com.welvanex.SportsTrekker.provider;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * This provider allows for ordered access to paging results obtained from a given api.
 *
 */
public class GenericProvider {
    //---------------------------------------------------------
    // Static members
    //---------------------------------------------------------

    private static final String TAG = "GenericProvider";

    private static final String KEY_QUERY = "generic_provider_query";
    private static final String KEY_TYPE = "generic_provider_type";
    private static final String KEY_MODE = "generic_provider_mode";
    private static final String KEY_PAGE_NUMBER = "generic_provider_page_number";
    private static final String KEY_PAGE_SIZE = "generic_provider_page_size";
    private static final String KEY_HAS_MORE = "generic_provider_has_more";

    public static final int DEF_PAGE_SIZE = 25;

    /**
     * Mode and type values are written to the saved Bundle, so renumbering them changes what a
     * restored state means.
     */
    private static final int MODE_CUSTOM = 0;
    private static final int MODE_CLEAR = -2;

    /**
     * The type is reported by each api response; the provider only stores it and passes it on.
     */
    public static final int TYPE_CHANNEL = 0;
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_CLIP = 2;

    @IntDef({MODE_CUSTOM, MODE_CLEAR})
    @Retention(RetentionPolicy.SOURCE)
    private @interface Mode {}

    @IntDef({TYPE_CHANNEL, TYPE_EVENT, TYPE_CLIP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}


    //---------------------------------------------------------
    // Class members
    //---------------------------------------------------------

    private Context mContext;
    private Subscriber mSubscriber;

    private String mApi;
    /**
     * Last type reported by a successful response. It starts as TYPE_CHANNEL and is the type that
     * onItemsCleared receives.
     */
    private int mType;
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
         * Called when items are cleared.
         * @param type Parcelable {@link Type} representing the parcelable type
         */
        void onItemsCleared(@Type int type);

        /**
         * Called when the next page of items is obtained.
         * @param list List of obtained items
         * @param type Parcelable {@link Type} of the items in the list
         */
        void onItemsObtained(List<Parcelable> list, @Type int type);

        /**
         * Called when items are obtained by a new paging query.
         * @param list List of obtained items
         * @param type Parcelable {@link Type} of the items in the list
         */
        void onItemsInvalidated(List<Parcelable> list, @Type int type);

        /**
         * Called when a query fails.
         * @param e {@link Exception}
         * @param type Parcelable {@link Type} of the items in the list
         */
        void onItemsFailure(Exception e, @Type int type);
    }

    /**
     * Constructs a new {@link GenericProvider}
     * @param context Application {@link Context}
     */
    public GenericProvider(Context context) {
        mContext = context;
        mPageSize = DEF_PAGE_SIZE;
        mMode = MODE_CLEAR;
        mType = TYPE_CHANNEL;
    }

    /**
     * Retrieves the page size being used by this provider.
     * @return The page size
     */
    public int getPageSize() {
        return mPageSize;
    }

    /**
     * Queries for if there are more pages of results to obtain
     * @return True if there is at least one more page of results
     */
    public boolean hasMore() {
        return mHasMore;
    }

    /**
     * Sets the {@link Subscriber} for this provider.
     * @param subscriber The subscriber
     */
    public void setSubscriber(Subscriber subscriber) {
        mSubscriber = subscriber;
    }

    /**
     * Sets the page size. (i.e. how many items in each page of results).
     * This call is safe to add to objects states prior to {@link #restoreState(Bundle)} being
     * called.
     * @param pageSize Number of items in results
     */
    public void setPageSize(int pageSize) {
        // A new size restarts paging at page 1 without sending a request; refresh() reloads. The
        // same size again is ignored.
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
     * Clears the content of the view.
     */
    public void clear() {
        setSearchMode(MODE_CLEAR, null);
    }

    /**
     * Queries provider for the given api string.
     * @param api String to query
     */
    public void obtainFromApi(@NonNull String api) {
        setSearchMode(MODE_CUSTOM, api);
    }

    /**
     * Queries for the next page of results.
     */
    public void nextPage() {
        // Paging stops here once mHasMore is false, so extra calls send nothing.
        if (mHasMore) {
            mPageNumber++;
            query(false);
        }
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
     * Saves the state of the generic provider for later retrieval.
     * @return A {@link Bundle} containing the provider state
     */
    public Bundle saveState() {
        // No item list is saved, since this provider has no manual mode. The subscriber and
        // context must be set again on a restored provider.
        Bundle outState = new Bundle();
        outState.putString(KEY_QUERY, mApi);
        outState.putInt(KEY_TYPE, mType);
        outState.putInt(KEY_MODE, mMode);
        outState.putInt(KEY_PAGE_NUMBER, mPageNumber);
        outState.putInt(KEY_PAGE_SIZE, mPageSize);
        outState.putBoolean(KEY_HAS_MORE, mHasMore);

        return outState;
    }

    /**
     * Restores the state of the generic provider from {@code inState}.
     *
     * @param inState A {@link Bundle} obtained by calling {@link #saveState()}
     */
    public void restoreState(Bundle inState) {
        // Restoring sends no request. An obtainFromApi() call with the restored api string is then
        // ignored; refresh() reloads.
        if (inState != null) {
            mApi = inState.getString(KEY_QUERY, null);
            mMode = inState.getInt(KEY_MODE, MODE_CLEAR);
            mType = inState.getInt(KEY_TYPE, TYPE_CHANNEL);
            mPageNumber = inState.getInt(KEY_PAGE_NUMBER, 1);
            mPageSize = inState.getInt(KEY_PAGE_SIZE, DEF_PAGE_SIZE);
            mHasMore = inState.getBoolean(KEY_HAS_MORE, true);
        }
    }

    //---------------------------------------------------------
    // Class methods
    //---------------------------------------------------------

    private void setSearchMode(@Mode int searchMode, @Nullable String api) {
        // A request is sent only when the mode changes or the api string differs, compared
        // null-safely. E.g. obtainFromApi("x") twice sends one request.
        if (mMode != searchMode || (api != null || mApi != null) && (api == null || !api.equals(mApi))) {
            mMode = searchMode;
            mApi = api;
            mPageNumber = 1;
            mHasMore = true;
            query(true);
        }
    }

    private void query(boolean isInitialRequest) {
        // Nothing is fetched without a subscriber, but mode and page number have already changed.
        if (mSubscriber == null) {
            AppLog.d(TAG, "(query) No subscriber has been registered.");
            return;
        }

        ResponseDelegate handler = new ResponseDelegate(isInitialRequest);
        switch (mMode) {
            case MODE_CUSTOM:
                mHasMore = true; // okay if this is wrong as it will auto correct on the next attempt
                K360Api.with(mContext).getDataFromApi(mApi, mPageNumber, mPageSize, handler);
                break;

            case MODE_CLEAR:
                mHasMore = false;
                mSubscriber.onItemsCleared(mType);
                break;

            // Always reports TYPE_CHANNEL, not mType.
            default:
                mHasMore = false;
                if (isInitialRequest) {
                    mSubscriber.onItemsInvalidated(new ArrayList<Parcelable>(), TYPE_CHANNEL);
                } else {
                    mSubscriber.onItemsObtained(new ArrayList<Parcelable>(), TYPE_CHANNEL);
                }
                break;
        }
    }

    //---------------------------------------------------------
    // ResponseDelegate
    //---------------------------------------------------------

    private class ResponseDelegate implements K360Api.GenericResponseListener<List<Parcelable>> {
        private boolean mInvalidated;
        private final int mGeneration;

        ResponseDelegate(boolean invalidated) {
            mInvalidated = invalidated;
            mGeneration = invalidated ? ++mQueryGeneration : mQueryGeneration;
        }

        @Override
        public void onResponse(K360Api.RequestException e, List<Parcelable> list, boolean hasMore, @Type int type) {
            // A null list is a failure even with no exception. Failures report the response's type
            // and leave mType and mHasMore unchanged.
            if (mGeneration != mQueryGeneration) {
                return;
            }
            if (e != null || list == null) {
                if (!mInvalidated) {
                    mPageNumber--;
                }
                mSubscriber.onItemsFailure(e, type);
            } else {
                // Either signal keeps paging on. E.g. with size 25, 25 items give true whatever
                // the api says, while 10 items follow the api's hasMore flag.
                mHasMore = hasMore || (list.size() >= mPageSize);
                // Stored before the callback, so a later clear() reports the same type.
                mType = type;
                if (mInvalidated) {
                    mSubscriber.onItemsInvalidated(list, mType);
                } else {
                    mSubscriber.onItemsObtained(list, mType);
                }
            }
        }
    }
}
