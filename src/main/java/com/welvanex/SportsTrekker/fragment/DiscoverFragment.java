/*
 * Builds the Discover screen: a two-column grid that mixes recommended feed items (events, clips,
 * channels) with visible categories, loaded by a FeedProvider and a CategoryProvider that both
 * report back to this fragment. onCreate starts both requests and raises a waiting flag for each.
 * Every success or failure callback stores its result, lowers its flag and calls updateItems,
 * which rebuilds the adapter only once neither flag is up. Taps from the view holders come back
 * through the fragment's listener methods and are passed on to listeners set through the
 * DiscoverController setters, while session changes, purchases and pull-to-refresh all lead to
 * reload.
 */
package com.welvanex.SportsTrekker.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.activity.CategoryActivity;
import com.welvanex.SportsTrekker.adapter.MultiTypeAdapter;
import com.welvanex.SportsTrekker.bottomsheet.FeedOptionsBottomSheet;
import com.welvanex.SportsTrekker.controller.DiscoverController;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.fragment.viewholder.CategoryViewHolder;
import com.welvanex.SportsTrekker.fragment.viewholder.ChannelViewHolder;
import com.welvanex.SportsTrekker.fragment.viewholder.ClipFeedViewHolder;
import com.welvanex.SportsTrekker.fragment.viewholder.EventFeedViewHolder;
import com.welvanex.SportsTrekker.listener.OnCategorySelectedListener;
import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnFeedActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.PurchaseManager;
import com.welvanex.SportsTrekker.provider.CategoryProvider;
import com.welvanex.SportsTrekker.provider.FeedProvider;
import com.welvanex.SportsTrekker.purchase.Purchase;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.FeedUtils;
import com.welvanex.SportsTrekker.util.InterfaceUtil;
import com.welvanex.SportsTrekker.util.LayoutUtil;
import com.welvanex.SportsTrekker.widget.WelvanexSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

/**
 * Serves as subscriber for both providers and as the action listener handed to every view holder,
 * so all data arrival and user actions on the list go through this object's methods.
 */
public class DiscoverFragment
        extends Fragment
        implements DiscoverController,
        AccountManager.OnSessionChangedListener,
        PurchaseManager.OnPurchaseSuccessfulListener,
        OnChannelActionListener,
        OnEventActionListener,
        OnClipActionListener,
        FeedProvider.Subscriber,
        CategoryProvider.Subscriber,
        OnFeedActionListener,
        OnCategorySelectedListener {
    private static final String TAG = "DiscoverFragment";

    /**
     * Request code passed with the activity to FeedUtils.shareFeedItem when sharing from the
     * options sheet.
     */
    private static final int REQUEST_SHARE_ITEM= 1;

    /**
     * View-type id used by both the adapter and the span lookup; each ROW_SPAN value is how many
     * of the grid's ROW_SPAN_TOTAL columns the type fills, so an event takes a whole row.
     */
    public static final int TYPE_RECOMMENDATION_EVENT = 2001;
    private static final int ROW_SPAN_EVENT = 2;

    /**
     * A clip fills one of the two columns, so two clips, or a clip and a channel, can share a row.
     */
    public static final int TYPE_RECOMMENDATION_CLIP = 2003;
    private static final int ROW_SPAN_CLIP = 1;

    public static final int TYPE_RECOMMENDATION_CHANNEL = 2005;
    private static final int ROW_SPAN_CHANNEL = 1;

    /**
     * Categories and the error panel have no span constant of their own: the span lookup gives
     * categories one or two columns depending on grid mode, and the error panel falls to its
     * default of a full row.
     */
    public static final int TYPE_CATEGORY = 2000;
    public static final int TYPE_MESSAGE_ERROR = 2010;
    /**
     * Column count of the GridLayoutManager; updateItems also treats any item whose span equals
     * this as full width when it interleaves items.
     */
    private static final int ROW_SPAN_TOTAL = 2;

    /**
     * The arguments Bundle is empty; nothing is read back from it.
     */
    public static DiscoverFragment newInstance() {
        Bundle args = new Bundle();

        DiscoverFragment fragment = new DiscoverFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Created in onCreate and kept while the view is destroyed and rebuilt; each onCreateView
     * attaches this same adapter to its new RecyclerView.
     */
    private DiscoverAdapter mAdapter;

    private RecyclerView mRecyclerView;

    private WelvanexSwipeRefreshLayout mRefreshLayout;

    /**
     * Null until onCreate; the null checks there keep an existing provider instead of creating a
     * new one and issuing a second request.
     */
    private FeedProvider mRecommendationProvider;

    private CategoryProvider mCategoryProvider;

    /**
     * Receivers for forwarded taps; while one is null the matching action is dropped.
     */
    private OnChannelActionListener mOnChannelActionListener;

    private OnEventActionListener mOnEventActionListener;

    private OnClipActionListener mOnClipActionListener;

    private OnListScrolledListener mOnListScrolledListener;

    /**
     * True from the moment a request or refresh is issued until the provider reports either a
     * result or a failure; while either flag is true, updateItems leaves the adapter untouched.
     */
    private boolean mWaitingForRecommendations;

    private boolean mWaitingForCategories;

    /**
     * Latest results kept between callbacks so that whichever provider answers second can build
     * the combined list.
     */
    private List<FeedItem> mRecommendations = new ArrayList<>();

    private List<Category> mCategories = new ArrayList<>();

    public DiscoverFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");

        // The adapter must exist before the providers start, because their callbacks end in
        // updateItems, which fills mAdapter.
        mAdapter = new DiscoverAdapter(getChildFragmentManager());

        // The flag is raised before the request so that a result from the other provider cannot
        // build a list without recommendations.
        if (mRecommendationProvider == null) {
            mWaitingForRecommendations = true;
            mRecommendationProvider = new FeedProvider(getContext());
            mRecommendationProvider.setSubscriber(this);
            mRecommendationProvider.obtainRecommendations();
        }

        if (mCategoryProvider == null) {
            mWaitingForCategories = true;
            mCategoryProvider = new CategoryProvider(getContext());
            mCategoryProvider.setSubscriber(this);
            mCategoryProvider.obtainAll();
        }

        // Registered here and removed in onDestroy, so session and purchase changes trigger reload
        // for the fragment's whole lifetime, even while no view exists.
        AccountManager.getInstance().addOnSessionChangedListener(this);
        PurchaseManager.getInstance().addPurchaseSuccessfulListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppLog.d(TAG, "(onCreateView) called");

        View root = inflater.inflate(R.layout.fragment_discover, container, false);

        // Read once per view creation; it decides whether categories take one column or a full
        // row.
        final boolean useGrids = LayoutUtil.shouldUseGrids(getContext());

        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), ROW_SPAN_TOTAL);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mAdapter == null) {
                    return -1;
                }
                int spanSize;
                // With two columns, an event fills a row, clips and channels take half a row each,
                // categories pair up only in grid mode, and any other type such as the error panel
                // fills a row.
                switch (mAdapter.getItemViewType(position)) {
                    case TYPE_RECOMMENDATION_EVENT: spanSize = ROW_SPAN_EVENT; break;
                    case TYPE_CATEGORY: spanSize = (useGrids ? ROW_SPAN_CLIP : ROW_SPAN_EVENT);  break;
                    case TYPE_RECOMMENDATION_CLIP: spanSize = ROW_SPAN_CLIP; break;
                    case TYPE_RECOMMENDATION_CHANNEL: spanSize = ROW_SPAN_CHANNEL; break;
                    default: spanSize = ROW_SPAN_TOTAL;
                }
                return spanSize;
            }
        });

        // Spacing comes from a dimension resource converted to pixels; see ItemOffsetDecoration
        // for how it is applied.
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.discovery_item_spacing);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.discover_recyclerView);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setItemAnimator(new SlideInUpAnimator(new DecelerateInterpolator(1f)));

        SlideInBottomAnimationAdapter adapter = new SlideInBottomAnimationAdapter(mAdapter);
        adapter.setInterpolator(new DecelerateInterpolator());

        mRecyclerView.setAdapter(mAdapter);
        // The scroll listener only forwards the vertical delta to mOnListScrolledListener.
        mRecyclerView.addOnScrollListener(new DiscoverRecyclerViewScrollListener());

        // One handler both decides whether the pull gesture may start and runs reload when it
        // does.
        final DiscoverRefreshHandler handler = new DiscoverRefreshHandler();

        mRefreshLayout = (WelvanexSwipeRefreshLayout) root.findViewById(R.id.discover_refreshLayout);
        mRefreshLayout.setCanChildScrollUpCallback(handler);
        mRefreshLayout.setOnRefreshListener(handler);
        mRefreshLayout.setEnabled(true);
        // The spinner stays on until updateItems reaches onLoaded, which happens only after both
        // providers have answered.
        InterfaceUtil.setRefreshing(mRefreshLayout, true);

        // Fills the list at once if both results arrived before this view existed, such as when
        // the view is rebuilt; otherwise it does nothing and the provider callbacks fill the list
        // later.
        updateItems();

        return root;
    }

    @Override
    public void onDestroyView() {
        AppLog.d(TAG, "(onDestroyView) called");

        // Stops the refresh spinner and its animation before the view is dropped.
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.destroyDrawingCache();
            mRefreshLayout.clearAnimation();
        }

        mRefreshLayout = null;
        if (mRecyclerView != null) {
            // Detaching the adapter lets the RecyclerView let go of its holders while mAdapter
            // survives for the next onCreateView; the view fields are then nulled, which the null
            // checks in canScrollVertically, scrollToHome and canChildScrollUp rely on.
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");

        // Pairs with the registration in onCreate.
        AccountManager.getInstance().removeOnSessionChangedListener(this);
        PurchaseManager.getInstance().removePurchaseSuccessfulListener(this);
        super.onDestroy();
    }

    @Override
    public void setOnChannelSelectedListener(OnChannelActionListener listener) {
        mOnChannelActionListener = listener;
    }

    @Override
    public void setOnEventSelectedListener(OnEventActionListener listener) {
        mOnEventActionListener = listener;
    }

    @Override
    public void setOnClipSelectedListener(OnClipActionListener listener) {
        mOnClipActionListener = listener;
    }

    @Override
    public void setOnListScrolledListener(OnListScrolledListener listener) {
        mOnListScrolledListener = listener;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // True only when the first visible position is above 0, so it reports whether the list is
        // scrolled away from its first item; false while no view exists.
        boolean canScroll = false;
        if (mRecyclerView != null) {
            // With the GridLayoutManager set in onCreateView the else branch runs; the cast there
            // holds because GridLayoutManager extends LinearLayoutManager.
            if (LayoutUtil.shouldUseGrids(getContext())
                    && mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) mRecyclerView.getLayoutManager();
                // Only the first span's first visible position is checked, for example {3, 4}
                // gives true and {0, 1} gives false.
                int[] positions = manager.findFirstVisibleItemPositions(new int[] {0, 0});
                canScroll = positions.length > 0 && positions[0] > 0;
            } else {
                LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                canScroll = manager.findFirstVisibleItemPosition() > 0;
            }
        }
        return canScroll;
    }

    @Override
    public void reload() {
        // Both flags go up before refreshing, so the list is rebuilt once, after both providers
        // answer again, rather than twice with partial data.
        if (mRecommendationProvider != null) {
            mWaitingForRecommendations = true;
            mRecommendationProvider.refresh();
        }

        if (mCategoryProvider != null) {
            mWaitingForCategories = true;
            mCategoryProvider.refresh();
        }
    }

    @Override
    public void scrollToHome() {
        if (mRecyclerView != null) {
            // The cast holds because onCreateView always installs a GridLayoutManager.
            GridLayoutManager manager = (GridLayoutManager) mRecyclerView.getLayoutManager();

            // beyond this position, jump instead of animating
            int maxScrollLimit = 25;
            // For example, a first visible position of 10 animates back to the top, while 40 jumps
            // straight there.
            boolean canScrollSmoothly = manager.findFirstVisibleItemPosition() <
                    maxScrollLimit;
            if (canScrollSmoothly) {
                mRecyclerView.smoothScrollToPosition(0);
            } else {
                mRecyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onSessionChanged(Session session) {
        // Logging in or out changes what the providers return, so both are refreshed.
        reload();
    }

    @Override
    public void onPurchaseSuccessful(Purchase purchase) {
        // A completed purchase also refreshes both providers.
        reload();
    }

    @Override
    public void onChannelSelected(Channel channel, @Nullable View transitionIconView) {
        // Holder taps are forwarded to the host listener; a null listener drops the tap.
        if (mOnChannelActionListener != null) {
            mOnChannelActionListener.onChannelSelected(channel, transitionIconView);
        }
    }

    @Override
    public void onClipSelected(Clip clip, View transitionView) {
        // Only the clip is forwarded; the transition view is not passed on.
        if (mOnClipActionListener != null) {
            mOnClipActionListener.onClipSelected(clip);
        }
    }

    @Override
    public void onFeedOptionsRequested(final FeedItem feedItem) {
        // A null item cannot offer options, so a toast is shown instead of the sheet.
        if(feedItem!=null) {
            FeedOptionsBottomSheet modalBottomSheet = new FeedOptionsBottomSheet();

            modalBottomSheet.setCancelable(true);
            // Share and copy-link actions are wired for every item; both act on the hosting
            // activity.
            modalBottomSheet.setShareButtonListened(
                    new FeedOptionsBottomSheet.OnButtonPressedListener() {
                        @Override
                        public void onButtonPressed() {
                            FeedUtils.shareFeedItem(
                                    DiscoverFragment.this.getActivity(),
                                    REQUEST_SHARE_ITEM,
                                    feedItem);
                        }
                    }
            );
            modalBottomSheet.setCopyLinkButtonListener(
                    new FeedOptionsBottomSheet.OnButtonPressedListener() {
                        @Override
                        public void onButtonPressed() {
                            FeedUtils.copyFeedLink(
                                    DiscoverFragment.this.getActivity(),
                                    feedItem);
                        }
                    }
            );

            // Follow or unfollow is offered only to a logged-in user on an item with an author,
            // and which of the two depends on whether the profile already follows the author's
            // channel id.
            boolean isLoggedIn = AccountManager.getInstance().isLoggedIn();
            if (isLoggedIn && feedItem.getAuthor() != null) {
                final Channel channel = feedItem.getAuthor();
                final Profile profile = AccountManager.getInstance().getProfile();
                if (profile.doesFollow(channel.getId())) {
                    modalBottomSheet.setUnfollowButtonListener(
                            new FeedOptionsBottomSheet.OnButtonPressedListener() {
                                @Override
                                public void onButtonPressed() {
                                    // Passing false removes the follow, true in the other branch
                                    // adds it.
                                    FeedUtils.setFollowing(getContext(), profile, channel, false);
                                }
                            }
                    );
                } else {
                    modalBottomSheet.setFollowButtonListener(
                            new FeedOptionsBottomSheet.OnButtonPressedListener() {
                                @Override
                                public void onButtonPressed() {
                                    FeedUtils.setFollowing(getContext(), profile, channel, true);
                                }
                            }
                    );
                }
            }

            // Shown through this fragment's FragmentManager under a fixed tag.
            modalBottomSheet.show(getFragmentManager(), "feed bottom sheet");
        } else {
            Toast.makeText(getContext(),
                    getString(R.string.error_feed_options),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onEventSelected(Event event, OnOperationCallback<Event> callback) {
        if (mOnEventActionListener != null) {
            mOnEventActionListener.onEventSelected(event, callback);
        }
    }

    @Override
    public void onEventOptions(Event event) {
        if (mOnEventActionListener != null) {
            mOnEventActionListener.onEventOptions(event);
        }
    }

    @Override
    public void onClipSelected(Clip clip) {
        if (mOnClipActionListener != null) {
            mOnClipActionListener.onClipSelected(clip);
        }
    }

    @Override
    public void onClipOptionsRequested(Clip clip) {
        if (mOnClipActionListener != null) {
            mOnClipActionListener.onClipOptionsRequested(clip);
        }
    }

    @Override
    public void onCategorySelected(Category category) {
        // Opens a separate activity built for the chosen category.
        Intent intent = CategoryActivity.newIntent(getContext(), category);
        startActivity(intent);
    }

    /**
     * The list is rebuilt only from onFeedInvalidated, so this callback changes nothing.
     */
    @Override
    public void onFeedObtained(List<FeedItem> feedItems) {
        // no-op
    }

    @Override
    public void onFeedInvalidated(List<FeedItem> feedItems) {
        // Replaces the stored recommendations rather than appending, then tries to rebuild.
        mWaitingForRecommendations = false;
        mRecommendations.clear();
        mRecommendations.addAll(feedItems);
        updateItems();
    }

    @Override
    public void onFeedCleared() {
        // no-op
    }

    @Override
    public void onFeedFailure(Exception exception) {
        // A failure empties the recommendations and lowers the flag, so categories can still be
        // shown on their own.
        mRecommendations.clear();
        mWaitingForRecommendations = false;
        updateItems();
    }


    @Override
    public void onCategoriesObtained(List<Category> categories) {
        // no-op
    }

    @Override
    public void onCategoriesInvalidated(List<Category> categories) {
        // Same pattern as onFeedInvalidated: replace the stored categories, lower the flag, try to
        // rebuild.
        mWaitingForCategories = false;
        mCategories.clear();
        mCategories.addAll(categories);
        updateItems();
    }

    @Override
    public void onCategoriesCleared() {
        // no-op
    }

    /**
     * Category failure mirrors onFeedFailure: the category list is emptied so the screen still
     * renders with recommendations only.
     */
    @Override
    public void onFailure(Exception exception) {
        mCategories.clear();
        mWaitingForCategories = false;
        updateItems();
    }

    protected void updateItems() {
        // Runs only when neither provider is still pending; otherwise the callback that arrives
        // later will call it again.
        if (!mWaitingForRecommendations && !mWaitingForCategories) {
            List<MultiTypeAdapter.Item> fullSpanitems = new ArrayList<>();
            List<MultiTypeAdapter.Item> items = new ArrayList<>();
            if (!mRecommendations.isEmpty()) {
                for (int i = 0; i < mRecommendations.size(); i++) {
                    FeedItem item = mRecommendations.get(i);
                    int spanSize;
                    int itemType;
                    // Each feed type maps to a view type and span; any other type is skipped by
                    // continue and never shown.
                    switch (item.getType()) {
                        case FeedItem.TYPE_EVENT:
                            itemType = TYPE_RECOMMENDATION_EVENT;
                            spanSize = ROW_SPAN_EVENT;
                            break;
                        case FeedItem.TYPE_CLIP:
                            itemType = TYPE_RECOMMENDATION_CLIP;
                            spanSize = ROW_SPAN_CLIP;
                            break;
                        case FeedItem.TYPE_CHANNEL:
                            itemType = TYPE_RECOMMENDATION_CHANNEL;
                            spanSize = ROW_SPAN_CHANNEL;
                            break;
                        default: continue;
                    }
                    // Since ROW_SPAN_EVENT equals ROW_SPAN_TOTAL, events go to fullSpanitems and
                    // clips and channels to items.
                    if (spanSize == ROW_SPAN_TOTAL) {
                        fullSpanitems.add(new MultiTypeAdapter.Item(itemType, item));
                    } else {
                        items.add(new MultiTypeAdapter.Item(itemType, item));
                    }
                }
            }

            // Spreads full-width items through the half-width ones; items grows with each insert.
            // Example with 6 half-width items and 3 events: event 0 goes to index 0 (size 7),
            // event 1 to 1*(7/2)=3, which is odd and stays (size 8), event 2 to 2*(8/2)=8, which
            // is even and becomes 9, and since 9 is not below 8 it is appended.
            for (int i = 0; i < fullSpanitems.size(); i++) {
                int desiredIndex = i * (items.size() / 2);
                if (i != 0 && desiredIndex % 2 == 0) {
                    desiredIndex += 1;
                }
                if (desiredIndex < items.size()) {
                    items.add(desiredIndex, fullSpanitems.get(i));
                } else {
                    items.add(fullSpanitems.get(i));
                }
            }

            // Categories always come after all recommendations, and only those whose getIsVisible
            // is true.
            if (!mCategories.isEmpty()) {
                for (Category item : mCategories) {
                    if (item.getIsVisible()) {
                        items.add(new MultiTypeAdapter.Item(TYPE_CATEGORY, item));
                    }
                }
            }

            // With no recommendations and no visible categories, a single error panel item is
            // shown instead of an empty list.
            if (items.isEmpty()) {
                items.add(new MultiTypeAdapter.Item(TYPE_MESSAGE_ERROR, null));
            }

            // The adapter's contents are replaced in full on every rebuild.
            mAdapter.clear();
            mAdapter.addAll(items);

            onLoaded();
        }
    }

    /**
     * Turns off the spinner started in onCreateView or by the pull gesture.
     */
    private void onLoaded() {
        InterfaceUtil.setRefreshing(mRefreshLayout, false);
    }

    private class DiscoverAdapter extends MultiTypeAdapter {

        DiscoverAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected boolean isFragment(int type) {
            return false;
        }

        @Override
        protected ViewHolder newViewHolder(@NonNull View view, int type) {
            // Each holder gets this fragment as its listener, which is how taps reach the
            // forwarding methods; a type not listed yields a null holder.
            ViewHolder holder = null;
            switch (type) {
                case TYPE_RECOMMENDATION_EVENT:
                    holder = new EventFeedViewHolder(
                            view, view.getContext(), DiscoverFragment.this,
                            LayoutUtil.shouldUseGrids(DiscoverFragment.this.getContext()));
                    break;
                case TYPE_CATEGORY:
                    holder = new CategoryViewHolder(view, view.getContext(), DiscoverFragment.this);
                    break;
                case TYPE_RECOMMENDATION_CLIP:
                    holder = new ClipFeedViewHolder(view, view.getContext(), DiscoverFragment.this);
                    break;
                case TYPE_RECOMMENDATION_CHANNEL:
                    holder = new ChannelViewHolder(view, view.getContext(), DiscoverFragment.this);
                    break;
                case TYPE_MESSAGE_ERROR:
                    holder = new MessagePanelViewHolder(view);
                    break;
            }
            return holder;
        }

        @Override
        protected FragmentHolder newFragmentHolder(@NonNull Fragment fragment, int type) {
            return null;
        }

        @Override
        protected View newItemView(LayoutInflater inflater, ViewGroup container, int type) {
            View v = null;
            switch (type) {
                case TYPE_RECOMMENDATION_EVENT:
                    v = inflater.inflate(R.layout.recommendation_event_item, container, false);
                    break;
                case TYPE_CATEGORY:
                    v = inflater.inflate(R.layout.view_category_item, container, false);
                    break;
                case TYPE_RECOMMENDATION_CLIP:
                    v = inflater.inflate(R.layout.recommendation_clip_item, container, false);
                    break;
                case TYPE_RECOMMENDATION_CHANNEL:
                    v = inflater.inflate(R.layout.recommendation_channel_item, container, false);
                    break;
                case TYPE_MESSAGE_ERROR:
                    v = inflater.inflate(R.layout.content_message_panel, container, false);
                    // The error panel gets its image and text here, at inflate time, which is why
                    // MessagePanelViewHolder.bind does nothing.
                    ImageView errorImage = (ImageView) v.findViewById(R.id.messagePanel_image);
                    TextView errorText = (TextView) v.findViewById(R.id.messagePanel_text);
                    errorImage.setImageResource(R.drawable.icon_no_live_events);
                    errorText.setText(v.getContext().getString(R.string.error_api_load));
                    break;
            }
            return v;
        }

        @Override
        protected Fragment newItemFragment(int type) {
            return null;
        }
    }

    /**
     * Adds spacing between grid cells without doubling it at the shared edge.
     */
    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int mItemOffset;

        ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        /**
         * Converts the dimension resource to whole pixels and delegates to the pixel constructor.
         */
        ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The cast relies on the GridLayoutManager set in onCreateView. With a spacing of 8px,
            // a cell in the left column gets (0,0,0,8) and a cell in the right column gets
            // (8,0,0,8): the gap goes only between columns and below each row.
            int spanIndex = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            outRect.set(spanIndex > 0 ? mItemOffset : 0, 0, 0, mItemOffset);
        }
    }

    private class MessagePanelViewHolder extends MultiTypeAdapter.ViewHolder {
        MessagePanelViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Nothing to bind; the panel's content was set when its view was inflated.
         */
        @Override
        public void bind(MultiTypeAdapter.Item item, int position) {}
    }

    private class DiscoverRefreshHandler implements SwipeRefreshLayout.OnRefreshListener, WelvanexSwipeRefreshLayout.CanChildScrollUpCallback {
        @Override
        public void onRefresh() {
            reload();
        }

        @Override
        public boolean canChildScrollUp(WelvanexSwipeRefreshLayout layout) {
            // Direction -1 asks whether the list can still scroll toward its top; false when no
            // view exists.
            return mRecyclerView != null && ViewCompat.canScrollVertically(mRecyclerView, -1);
        }
    }

    private class DiscoverRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only the vertical delta is forwarded, positive when scrolling down.
            if (mOnListScrolledListener != null) {
                mOnListScrolledListener.onListVerticalScroll(dy);
            }
        }
    }
}
