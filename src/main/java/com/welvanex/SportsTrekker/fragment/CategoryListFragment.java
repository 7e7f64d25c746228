/*
 * Shows categories in a RecyclerView with pull-to-refresh and an empty-state message panel,
 * working in one of two modes. In provider mode a CategoryProvider fetches data and calls back
 * through its Subscriber methods. In fixed mode a list comes in through setCategories and is kept
 * in mSetCategories; while that list is set, reload and server-config changes only redraw instead
 * of refetching. Every delivered list goes through addCategories, which filters it and replaces
 * the adapter contents. onStartLoading and onFinishedLoading keep mIsLoading, the spinner and the
 * OnLoadedListener in step. Binding a row near the end asks the provider for the next page.
 */
package com.welvanex.SportsTrekker.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.activity.CategoryActivity;
import com.welvanex.SportsTrekker.adapter.ArrayRecyclerAdapter;
import com.welvanex.SportsTrekker.adapter.CategoryListAdapter;
import com.welvanex.SportsTrekker.controller.CategoryListController;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.listener.OnLoadedListener;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.SportsTrekker.provider.CategoryProvider;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.InterfaceUtil;
import com.welvanex.SportsTrekker.widget.WelvanexSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class CategoryListFragment extends MessagePanelFragment
        implements CategoryListController,
        CategoryProvider.Subscriber,
        ArrayRecyclerAdapter.OnBindItemListener,
        Category.OnModifiedListener,
        CategoryListAdapter.OnClickCategoryListener,
        ServerConfigManager.OnServerConfigChangedListener {
    private static final String TAG = "CategoryListFragment";
    private static final String KEY_LABEL = "category_list_label";
    private static final String KEY_EMPTY_MESSAGE = "category_list_empty_message";
    private static final String KEY_EMPTY_DRAWABLE = "category_list_empty_drawable";
    private static final String KEY_SELECTABLE = "category_list_selectable";
    private static final String KEY_PROVIDER_STATE = "category_list_provider_state";
    private static final String KEY_SET_CATEGORIES = "category_list_set_categories";
    private static final String KEY_PULL_TO_REFRESH = "category_list_pull_to_refresh";
    /**
     * Paging starts when the bound position equals itemCount minus 10. With 30 items, binding
     * position 20 triggers it. Lists of fewer than 10 items never match, so binding alone never
     * pages them.
     */
    private static final int REQUEST_MORE_THRESHOLD = 10;
    @StringRes
    private static final int DEFAULT_PANEL_MESSAGE = R.string.message_no_categories;
    @DrawableRes
    private static final int DEFAULT_PANEL_DRAWABLE = R.drawable.icon_no_channels;
    /**
     * Created once in the constructor and kept through view destruction, so the loaded rows
     * survive onDestroyView and onCreateView.
     */
    private final CategoryListAdapter mAdapter;
    /**
     * Gates both the swipe gesture and the spinner shown by onStartLoading and onFinishedLoading.
     */
    private boolean mCanPullToRefresh;
    private RecyclerView mRecyclerView;
    private WelvanexSwipeRefreshLayout mRefreshLayout;
    private String mLabel;
    private OnLoadedListener mOnLoadedListener;
    private CategoryProvider mProvider;
    /**
     * A non-null value means fixed mode. reload, onServerConfigChanged and onSaveInstanceState all
     * branch on it.
     */
    private List<Category> mSetCategories;
    private boolean mIsLoading;

    /**
     * The bind listener is set here, before any view exists, so onBoundItem paging works from the
     * first bind.
     */
    public CategoryListFragment() {
        mAdapter = new CategoryListAdapter(new ArrayList<Category>());
        mAdapter.setOnBindItemListener(this);
    }

    /**
     * The selectable flag is not stored, so onCreate falls back to true and category clicks open
     * CategoryActivity.
     */
    public static CategoryListFragment newInstance() {
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, "channel_categories");
        args.putBoolean(KEY_PULL_TO_REFRESH, true);

        CategoryListFragment fragment = new CategoryListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * No empty message or drawable is stored, so onViewCreated uses the defaults.
     */
    public static CategoryListFragment newInstance(String label, boolean canSelect, boolean canPullToRefresh) {
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putBoolean(KEY_SELECTABLE, canSelect);
        args.putBoolean(KEY_PULL_TO_REFRESH, canPullToRefresh);

        CategoryListFragment fragment = new CategoryListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The selectable key is absent, so rows are clickable by default.
     */
    public static CategoryListFragment newInstance(String label, String emptyMessage, @DrawableRes int emptyDrawable, boolean canPullToRefresh) {
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putString(KEY_EMPTY_MESSAGE, emptyMessage);
        args.putInt(KEY_EMPTY_DRAWABLE, emptyDrawable);
        args.putBoolean(KEY_PULL_TO_REFRESH, canPullToRefresh);

        CategoryListFragment fragment = new CategoryListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static CategoryListFragment newInstance(String label, String emptyMessage, @DrawableRes int emptyDrawable, boolean canSelect, boolean canPullToRefresh) {
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putString(KEY_EMPTY_MESSAGE, emptyMessage);
        args.putInt(KEY_EMPTY_DRAWABLE, emptyDrawable);
        args.putBoolean(KEY_SELECTABLE, canSelect);
        args.putBoolean(KEY_PULL_TO_REFRESH, canPullToRefresh);

        CategoryListFragment fragment = new CategoryListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");

        Bundle args = getArguments();

        if (args != null) {
            // Missing keys fall back to an "unlabeled" label and pull-to-refresh turned on.
            mLabel = args.getString(KEY_LABEL, "unlabeled");
            mCanPullToRefresh = args.getBoolean(KEY_PULL_TO_REFRESH, true);

            // The adapter gets the click listener only when the fragment is selectable.
            if (args.getBoolean(KEY_SELECTABLE, true)) {
                mAdapter.setOnClickCategoryListener(this);
            }
        } else {
            mLabel = "unlabeled";
            mAdapter.setOnClickCategoryListener(this);
            mCanPullToRefresh = true;
        }

        /* Initialize the provider, if needed */
        if (mProvider == null) {
            // The null check keeps any provider set through setCategoryProvider before onCreate.
            // On first creation nothing is fetched here; loading begins with setCategoryProvider,
            // setCategories or reload.
            mProvider = new CategoryProvider(getContext());
            mProvider.clear();
            mProvider.setSubscriber(this);
        }

        /* Add a listener for changes in the server config */
        ServerConfigManager.getInstance().addOnServerConigChangedListener(this);

        // On recreation, the provider state is restored and fetched again unless a fixed list was
        // saved. A saved fixed list is put straight back into the adapter.
        if (savedInstanceState != null) {
            mProvider.restoreState(savedInstanceState.getBundle(KEY_PROVIDER_STATE));

            // Returns null when no fixed list was saved, which selects the refresh branch below.
            mSetCategories = savedInstanceState.getParcelableArrayList(KEY_SET_CATEGORIES);

            if (mSetCategories != null) {
                addCategories(mSetCategories);
            } else {
                mProvider.refresh();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppLog.d(TAG, "(onCreateView) called");

        View root = inflater.inflate(R.layout.fragment_category_list, container, false);

        /* Setup the category list */
        mRecyclerView = (RecyclerView) root.findViewById(R.id.categoryList_recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The item animator slides rows up when single items change, while the wrapper adapter
        // below animates rows as they are bound.
        mRecyclerView.setItemAnimator(new SlideInUpAnimator(new DecelerateInterpolator(1f)));

        /* Setup the animation adapter */
        SlideInBottomAnimationAdapter adapter = new SlideInBottomAnimationAdapter(mAdapter);
        adapter.setInterpolator(new DecelerateInterpolator());
        mRecyclerView.setAdapter(adapter);

        // One handler serves as both the refresh listener and the scroll-up check.
        CategoryListRefreshHandler handler = new CategoryListRefreshHandler();

        /* Setup the refresh layout */
        mRefreshLayout = (WelvanexSwipeRefreshLayout) root.findViewById(R.id.categoryList_refreshLayout);
        // While the list can still scroll up, the layout must not start a refresh gesture.
        mRefreshLayout.setCanChildScrollUpCallback(handler);
        mRefreshLayout.setOnRefreshListener(handler);

        /* Set whether or not this fragment can pull to refresh. */
        mRefreshLayout.setEnabled(mCanPullToRefresh);

        return root;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        String defPanelMessage = getString(DEFAULT_PANEL_MESSAGE);
        Bundle args = getArguments();

        if (args != null) {
            // Bundle.getString returns the default when the key is absent or holds null, so
            // passing null as emptyMessage still shows the default text.
            setMessagePanelText(args.getString(KEY_EMPTY_MESSAGE, defPanelMessage));
            setMessagePanelDrawable(args.getInt(KEY_EMPTY_DRAWABLE, DEFAULT_PANEL_DRAWABLE));
        } else {
            setMessagePanelText(defPanelMessage);
            setMessagePanelDrawable(DEFAULT_PANEL_DRAWABLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mProvider != null) {
            // The provider state is saved whatever the mode, so onCreate can restore it even when
            // a fixed list is also restored.
            outState.putBundle(KEY_PROVIDER_STATE, mProvider.saveState());
        }

        if (mSetCategories != null) {
            // Copied into an ArrayList because putParcelableArrayList takes only that type.
            outState.putParcelableArrayList(KEY_SET_CATEGORIES, new ArrayList<>(mSetCategories));
        }
    }

    @Override
    public void onDestroyView() {
        AppLog.d(TAG, "(onDestroyView) called");

        if (mRecyclerView != null) {
            // Detaching the adapter frees its ties to the old views while mAdapter keeps its rows
            // for the next view.
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
        mRefreshLayout = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");

        // Matches the registration in onCreate. Without it the manager would keep calling a
        // destroyed fragment.
        ServerConfigManager.getInstance().removeOnServerConfigChangedListener(this);

        super.onDestroy();
    }

    @Override
    protected View getMessagePanel() {
        // Null before the view is created and after it is destroyed.
        return getView() == null ? null : getView().findViewById(R.id.categoryList_messagePanel);
    }

    @Override
    public void setOnLoadedListener(OnLoadedListener listener) {
        mOnLoadedListener = listener;
    }

    /**
     * Leaves fixed mode but keeps the provider, so a later reload refetches. It also ends loading,
     * which stops the spinner and notifies the listener.
     */
    @Override
    public void clear() {
        mSetCategories = null;

        if (mProvider != null) {
            mProvider.clear();
        }

        mAdapter.clear();
        onFinishedLoading();
    }

    /**
     * Enters fixed mode. The provider is cleared but not dropped, so it can still be restored and
     * saved.
     */
    @Override
    public void setCategories(@NonNull List<Category> categories) {
        setMessagePanelVisible(categories.isEmpty());

        /* Temporarily set this list as the "set" categories */
        mSetCategories = categories;

        /* Clear the previous provider */
        if (mProvider != null) {
            mProvider.clear();
        }

        addCategories(categories);
        onFinishedLoading();
    }

    @Override
    public void setCategoryProvider(@NonNull CategoryProvider provider) {
        // The order matters: spinner on, leave fixed mode, empty the rows. Then the subscriber is
        // set before refresh, so results come back to this fragment.
        onStartLoading();
        mSetCategories = null;
        mAdapter.clear();

        /* Integrate the new provider */
        mProvider = provider;
        mProvider.setSubscriber(this);
        mProvider.refresh();
    }

    @Override
    public void reload() {
        // Only provider mode refetches and shows the spinner; a fixed list is just redrawn, and a
        // pull's spinner stops.
        if (mProvider != null && mSetCategories == null) {
            onStartLoading();
            mProvider.refresh();
        } else {
            // Also the path taken from a pull in fixed mode, which is why the spinner is stopped
            // here.
            mAdapter.notifyDataSetChanged();
            InterfaceUtil.setRefreshing(mRefreshLayout, false);
        }
    }

    @Override
    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * A negative direction means up. With no view it reports false.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return (mRecyclerView != null) && ViewCompat.canScrollVertically(mRecyclerView, direction);
    }

    @Override
    public void onCategoriesObtained(List<Category> categories) {
        setMessagePanelVisible(categories.isEmpty());
        // addCategories replaces all rows, so each delivered list must be the full set to show.
        addCategories(categories);
        onFinishedLoading();
    }

    @Override
    public void onCategoriesInvalidated(List<Category> categories) {
        setMessagePanelVisible(categories.isEmpty());
        addCategories(categories);
        onFinishedLoading();
    }

    @Override
    public void onCategoriesCleared() {
        // Only hides the panel. The rows and the loading flag are left as they are.
        setMessagePanelVisible(false);
    }

    @Override
    public void onFailure(Exception e) {
        AppLog.e(TAG, "(onFeedFailure) [" + mLabel + "] Failed to obtain categories!", e);
        // Rows already shown are kept. The panel appears only if nothing was loaded.
        setMessagePanelVisible(mAdapter.isEmpty());
        onFinishedLoading();
    }

    @Override
    public void onBoundItem(ArrayRecyclerAdapter adapter, int position) {
        // The provider's hasMore guard stops requests once the last page has arrived.
        if (mProvider != null && mProvider.hasMore() && position == (adapter.getItemCount() - REQUEST_MORE_THRESHOLD)) {
            mProvider.nextPage();
        }
    }

    @Override
    public void onModified(Category category) {
        if (mAdapter != null) {
            // Repaints just that row. A category not in the adapter gives -1 and is ignored.
            int index = mAdapter.getPosition(category);

            if (index != -1) {
                mAdapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onClickCategory(CategoryListAdapter adapter, Category category) {
        Intent intent = CategoryActivity.newIntent(getContext(), category);
        startActivity(intent);
    }

    @Override
    public void onServerConfigChanged(ServerConfig config) {
        // Same mode split as reload, but with no spinner, because this change was not started by
        // the user.
        if (mProvider != null && mSetCategories == null) {
            mProvider.refresh();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drops null, default and invisible categories, then replaces the adapter contents. Example:
     * [A, null, defaultB, hiddenC, D] shows [A, D].
     */
    private void addCategories(List<Category> categories) {
        List<Category> filteredCategories = new ArrayList<>();

        for (Category category : categories) {
            if (category != null && !category.getIsDefault() && category.getIsVisible()) {
                filteredCategories.add(category);
            }
        }

        mAdapter.clear();
        mAdapter.addAll(filteredCategories);
    }

    /**
     * The flag is always set, but the spinner is touched only when a view exists and pulling is
     * enabled.
     */
    protected final void onStartLoading() {
        mIsLoading = true;

        if (getView() != null && mCanPullToRefresh) {
            InterfaceUtil.setRefreshing(mRefreshLayout, true);
        }
    }

    /**
     * Clears the flag and stops the spinner under the same view and pull checks. The listener is
     * notified even when no view exists.
     */
    protected final void onFinishedLoading() {
        mIsLoading = false;

        if (getView() != null && mCanPullToRefresh) {
            InterfaceUtil.setRefreshing(mRefreshLayout, false);
        }

        if (mOnLoadedListener != null) {
            mOnLoadedListener.onLoaded();
        }
    }

    private class CategoryListRefreshHandler implements SwipeRefreshLayout.OnRefreshListener, WelvanexSwipeRefreshLayout.CanChildScrollUpCallback {
        CategoryListRefreshHandler() {
            // Intentionally empty
        }

        @Override
        public void onRefresh() {
            CategoryListFragment.this.reload();
        }

        @Override
        public boolean canChildScrollUp(WelvanexSwipeRefreshLayout layout) {
            // Upward scroll is direction -1. Returning true keeps the swipe from starting a
            // refresh.
            return CategoryListFragment.this.mRecyclerView != null
                    && ViewCompat.canScrollVertically(CategoryListFragment.this.mRecyclerView, -1);
        }
    }
}
