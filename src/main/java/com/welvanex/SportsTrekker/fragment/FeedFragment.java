/*
 * Shows a paged feed of events, clips and featured channel lists in a RecyclerView, filled by a
 * FeedProvider that reports back through the Subscriber callbacks. Obtained, invalidated and
 * failed loads pass through updateItems, which maps each FeedItem to a typed adapter row. All four
 * provider callbacks then stop the refresh spinner through onLoaded. The next page is requested
 * when binding reaches ten rows from the end. Pull-to-refresh, a finished event edit, a deletion,
 * and server config, session or purchase changes all call reload. Taps go to outside listeners,
 * and item options open a bottom sheet.
 */
package com.welvanex.SportsTrekker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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
import com.welvanex.SportsTrekker.activity.EditEventActivity;
import com.welvanex.SportsTrekker.adapter.ArrayRecyclerAdapter;
import com.welvanex.SportsTrekker.adapter.MultiTypeAdapter;
import com.welvanex.SportsTrekker.bottomsheet.FeedOptionsBottomSheet;
import com.welvanex.SportsTrekker.controller.FeedController;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.fragment.viewholder.ClipFeedViewHolder;
import com.welvanex.SportsTrekker.fragment.viewholder.EventFeedViewHolder;
import com.welvanex.SportsTrekker.fragment.viewholder.FeaturedChannelsFeedViewHolder;
import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnFeedActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.PurchaseManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.SportsTrekker.provider.FeedProvider;
import com.welvanex.SportsTrekker.purchase.Purchase;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.FeedUtils;
import com.welvanex.SportsTrekker.util.InterfaceUtil;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.LayoutUtil;
import com.welvanex.SportsTrekker.widget.WelvanexSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

/**
 * Fragment that handles showing a vertical list of feed items.
 */
public class FeedFragment extends Fragment
        implements FeedController, FeedProvider.Subscriber,
        ServerConfigManager.OnServerConfigChangedListener, OnFeedActionListener,
        AccountManager.OnSessionChangedListener, OnChannelActionListener,
        ArrayRecyclerAdapter.OnBindItemListener, PurchaseManager.OnPurchaseSuccessfulListener {

    /**
     * Adapter view types: FeedViewAdapter maps each one to a layout in newItemView and to a holder
     * in newViewHolder, so a new type must be added to both switches. Featured and plain events
     * share EventFeedViewHolder but inflate different layouts, and the same holds for clips.
     */
    public static final int CARD_TYPE_EVENT = 100;
    public static final int CARD_TYPE_FEATURED_EVENT = 101;
    public static final int CARD_TYPE_FEATURED_CHANNEL_LIST = 102;
    public static final int CARD_TYPE_CLIP = 103;
    public static final int CARD_TYPE_FEATURED_CLIP = 104;
    public static final int CARD_TYPE_STATUS = 105;
    /**
     * The two message cards are added with a null FeedItem. They are bound by
     * MessagePanelViewHolder, whose text and image are set when the view is inflated.
     */
    public static final int CARD_TYPE_MESSAGE_EMPTY = 110;
    public static final int CARD_TYPE_MESSAGE_ERROR = 111;

    /**
     * Argument key read in onCreate; when it is absent, pull-to-refresh defaults to enabled.
     */
    private static final String KEY_PULL_TO_REFRESH = "activity_feed_pull_to_refresh";
    private static final String TAG = "FeedFragment";
    /**
     * The share code goes through FeedUtils with the host activity. The edit code is started from
     * this fragment, so its result arrives in this fragment's onActivityResult.
     */
    private static final int REQUEST_SHARE_ITEM = 1;
    private static final int REQUEST_EDIT_EVENT = 984;
    /**
     * Created in onCreate only if setFeedProvider has not already supplied one, and replaced by
     * any later setFeedProvider call.
     */
    private FeedProvider mFeedProvider;
    private FeedViewAdapter mAdapter;
    private OnChannelActionListener mOnChannelActionListener;
    private OnEventActionListener mOnEventActionListener;
    private OnClipActionListener mOnClipActionListener;
    private OnListScrolledListener mOnListScrolledListener;
    private RecyclerView mRecyclerView;
    private WelvanexSwipeRefreshLayout mRefreshLayout;
    private boolean mCanPullToRefresh;

    /**
     * Set only by onFeedFailure and cleared by the other three provider callbacks; updateItems
     * reads it to decide whether to append the error card.
     */
    private boolean mHasRequestError = false;
    /**
     * Becomes true once either message card is appended. It is reset only where the adapter is
     * cleared: onFeedInvalidated, onFeedCleared and setFeedProvider.
     */
    private boolean mHasDisplayedError = false;

    /**
     * The empty bundle lacks the key, so onCreate reads the default and pull-to-refresh stays
     * enabled.
     */
    public static FeedFragment newInstance() {
        Bundle args = new Bundle();

        FeedFragment fragment = new FeedFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static FeedFragment newInstance(boolean shouldPullToRefresh) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_PULL_TO_REFRESH, shouldPullToRefresh);

        FeedFragment fragment = new FeedFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.d(TAG, "(onCreate) called");

        Bundle args = getArguments();
        // Both a missing bundle and a missing key mean true, so only an explicit false turns
        // pull-to-refresh off.
        mCanPullToRefresh = args == null || args.getBoolean(KEY_PULL_TO_REFRESH, true);
        // The adapter lives from onCreate to destruction, not per view, so rows already loaded are
        // still there when onCreateView runs again after onDestroyView.
        mAdapter = new FeedViewAdapter(getChildFragmentManager());
        mAdapter.setOnBindItemListener(this);

        // Keeps a provider passed through setFeedProvider before onCreate. The subscriber is
        // attached only after clear() has run.
        if (mFeedProvider == null) {
            mFeedProvider = new FeedProvider(getContext());
            mFeedProvider.clear();
            mFeedProvider.setSubscriber(this);
        }

        // Each of these three listeners calls reload; they are removed in onDestroy, matching this
        // registration.
        ServerConfigManager.getInstance().addOnServerConigChangedListener(this);
        AccountManager.getInstance().addOnSessionChangedListener(this);
        PurchaseManager.getInstance().addPurchaseSuccessfulListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        AppLog.d(TAG, "(onCreateView) called");

        View root = inflater.inflate(R.layout.fragment_feed, container, false);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.feed_recyclerView);
        // Grids use two vertical columns. canScrollVertically, scrollToHome and newViewHolder
        // repeat the shouldUseGrids check and cast the layout manager to match, so the check must
        // give the same answer here and there.
        mRecyclerView.setLayoutManager(
                LayoutUtil.shouldUseGrids(getContext()) ? (new StaggeredGridLayoutManager(2,
                        StaggeredGridLayoutManager.VERTICAL))
                        : (new LinearLayoutManager(getContext())));
        mRecyclerView.setItemAnimator(new SlideInUpAnimator(new DecelerateInterpolator(1f)));

        // The wrapper animates rows sliding in from the bottom as they are bound, while the item
        // animator above handles adds and removals.
        SlideInBottomAnimationAdapter animationAdapter = new SlideInBottomAnimationAdapter(mAdapter);
        animationAdapter.setInterpolator(new DecelerateInterpolator());
        mRecyclerView.setAdapter(animationAdapter);
        mRecyclerView.addOnScrollListener(new MyRecyclerViewScrollListener());

        FeedViewRefreshHandler handler = new FeedViewRefreshHandler();
        mRefreshLayout = (WelvanexSwipeRefreshLayout) root.findViewById(R.id.feed_refreshLayout);
        // One handler serves both roles: it decides whether a pull may start and it runs the
        // refresh.
        mRefreshLayout.setCanChildScrollUpCallback(handler);
        mRefreshLayout.setOnRefreshListener(handler);
        mRefreshLayout.setEnabled(mCanPullToRefresh);
        // When no rows have been delivered yet, the spinner stays visible until the first
        // provider callback reaches onLoaded().
        InterfaceUtil.setRefreshing(mRefreshLayout, mAdapter.isEmpty());

        return root;
    }

    @Override
    public void onDestroyView() {
        AppLog.d(TAG, "(onDestroyView) called");

        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.destroyDrawingCache();
            mRefreshLayout.clearAnimation();
        }
        mRefreshLayout = null;
        if (mRecyclerView != null) {
            // Detaches the adapter chain from the view being destroyed; mAdapter outlives it and
            // is wrapped afresh in the next onCreateView.
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");

        ServerConfigManager.getInstance().removeOnServerConfigChangedListener(this);
        AccountManager.getInstance().removeOnSessionChangedListener(this);
        PurchaseManager.getInstance().removePurchaseSuccessfulListener(this);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful edit that returns extras refreshes the feed. The whole feed is
        // reloaded rather than the one row being updated.
        switch (requestCode) {
            case REQUEST_EDIT_EVENT: {
                if (data != null && data.getExtras() != null && resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    Event event = (Event) extras.getParcelable("extra_event");
                    reload();
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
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
    public void setFeedProvider(@NonNull FeedProvider provider) {
        if (mAdapter != null) {
            mAdapter.clear();
        }
        mHasDisplayedError = false;
        mFeedProvider = provider;
        mFeedProvider.setSubscriber(this);
        mFeedProvider.refresh();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        boolean scrollable = false;

        if (mRecyclerView != null) {
            if (LayoutUtil.shouldUseGrids(getContext())) {
                StaggeredGridLayoutManager manager
                        = (StaggeredGridLayoutManager) mRecyclerView.getLayoutManager();
                int firstVisibleItems[] = manager.findFirstVisibleItemPositions(new int[]{0, 0});
                scrollable = (firstVisibleItems.length > 0 && (firstVisibleItems[0] > 0));
            } else {
                LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                scrollable = (manager.findFirstVisibleItemPosition() > 0);
            }
        }

        return scrollable;
    }

    @Override
    public void reload() {
        if (mFeedProvider != null) {
            mFeedProvider.refresh();
        }
    }

    @Override
    public void scrollToHome() {
        if (mRecyclerView != null) {
            final int SMOOTH_SCROLL_POSITION = 25;
            boolean isSmoothScrollPossible = false;
            
            if (LayoutUtil.shouldUseGrids(getContext())) {
                StaggeredGridLayoutManager manager
                        = (StaggeredGridLayoutManager) mRecyclerView.getLayoutManager();

                int firstVisibleItems[] = manager.findFirstVisibleItemPositions(new int[]{0, 0});
                isSmoothScrollPossible = (firstVisibleItems.length > 0
                        && (firstVisibleItems[0] < SMOOTH_SCROLL_POSITION));
            } else {
                LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                isSmoothScrollPossible = (manager.findFirstVisibleItemPosition() < SMOOTH_SCROLL_POSITION);
            }

            if (isSmoothScrollPossible) {
                mRecyclerView.smoothScrollToPosition(0);
            } else {
                mRecyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onChannelSelected(Channel channel, View transitionIconView) {
        onClickChannel(channel, transitionIconView);
    }

    @Override
    public void onClipSelected(Clip clip, View transitionView) {
        if (mOnClipActionListener != null) {
            mOnClipActionListener.onClipSelected(clip);
        }
    }

    @Override
    public void onEventSelected(Event event, OnOperationCallback<Event> operationCallback) {
        if (mOnEventActionListener != null) {
            mOnEventActionListener.onEventSelected(event, operationCallback);
        }
    }

    @Override
    public void onFeedOptionsRequested(final FeedItem feedItem) {
        if (feedItem == null) {
            Toast.makeText(getContext(), getString(R.string.error_feed_options),
                    Toast.LENGTH_LONG).show();
            return;
        }

        FeedOptionsBottomSheet modalBottomSheet = new FeedOptionsBottomSheet();
        modalBottomSheet.setCancelable(true);
        modalBottomSheet.setShareButtonListened(
                new FeedOptionsBottomSheet.OnButtonPressedListener() {
                    @Override
                    public void onButtonPressed() {
                        FeedUtils.shareFeedItem(getActivity(), REQUEST_SHARE_ITEM, feedItem);
                    }
                });

        modalBottomSheet.setCopyLinkButtonListener(new FeedOptionsBottomSheet.OnButtonPressedListener() {
            @Override
            public void onButtonPressed() {
                FeedUtils.copyFeedLink(getActivity(), feedItem);
            }
        });

        final boolean isLoggedIn = AccountManager.getInstance().isLoggedIn();
        if (isLoggedIn && feedItem.getAuthor() != null) {
            final Profile profile = AccountManager.getInstance().getProfile();
            final Channel channel = feedItem.getAuthor();
            final boolean doesOwnChannel = profile.doesOwn(channel.getId());

            if (!doesOwnChannel) {
                final boolean doesFollow = profile.doesFollow(channel.getId());

                if (doesFollow) {
                    modalBottomSheet.setUnfollowButtonListener(new FeedOptionsBottomSheet.OnButtonPressedListener() {
                        @Override
                        public void onButtonPressed() {
                            FeedUtils.setFollowing(getContext(), profile, channel, false);
                        }
                    });
                } else {
                    modalBottomSheet.setFollowButtonListener(new FeedOptionsBottomSheet.OnButtonPressedListener() {
                        @Override
                        public void onButtonPressed() {
                            FeedUtils.setFollowing(getContext(), profile, channel, true);
                        }
                    });
                }
            }
        }

        // Edit and delete appear only for event items with an author whose channel the user owns.
        // The author's id is written into the event before the ownership check, so it is set even
        // when these buttons are not offered.
        if (feedItem.getType() == FeedItem.TYPE_EVENT) {
            if (feedItem.getAuthor() != null) {
                final Profile profile = AccountManager.getInstance().getProfile();
                final Event event = (Event) feedItem.getContent();
                final Channel channel = feedItem.getAuthor();
                event.setChannelId(channel.getId());
                if (profile != null && profile.doesOwn(channel.getId())) {
                    modalBottomSheet.setEditButtonListened(
                            new FeedOptionsBottomSheet.OnButtonPressedListener() {
                                @Override
                                public void onButtonPressed() {
                                    editEvent(event);
                                }
                            }
                    );

                    modalBottomSheet.setDeleteButtonListened(
                            new FeedOptionsBottomSheet.OnButtonPressedListener() {
                                @Override
                                public void onButtonPressed() {
                                    deleteEvent(event);
                                }
                            }
                    );
                }
            }
        }

        // Shown through the host's fragment manager, not the child manager used by the adapter.
        modalBottomSheet.show(getFragmentManager(), "feed bottom sheet");
    }

    @Override
    public void onFeedObtained(List<FeedItem> items) {
        mHasRequestError = false;
        updateItems(items);
        onLoaded();
    }

    @Override
    public void onFeedInvalidated(List<FeedItem> items) {
        mHasRequestError = false;
        mAdapter.clear();
        mHasDisplayedError = false;
        updateItems(items);
        onLoaded();
    }

    @Override
    public void onFeedCleared() {
        mHasRequestError = false;
        mAdapter.clear();
        mHasDisplayedError = false;
        onLoaded();
    }

    @Override
    public void onFeedFailure(Exception e) {
        mHasRequestError = true;
        AppLog.e(TAG, "(onFeedFailure) Failed to retrieve feed!", e);
        updateItems(new ArrayList<FeedItem>());
        onLoaded();
    }

    @Override
    public void onBoundItem(ArrayRecyclerAdapter adapter, int position) {
        int preloadPosition = adapter.getItemCount() - 10;
        if (mFeedProvider != null && mFeedProvider.hasMore() && position == preloadPosition) {
            mFeedProvider.nextPage();
        }
    }

    @Override
    public void onServerConfigChanged(ServerConfig serverConfig) {
        reload();
    }

    @Override
    public void onSessionChanged(Session session) {
        reload();
    }

    @Override
    public void onPurchaseSuccessful(Purchase purchase) {
        reload();
    }

    protected void onClickChannel(Channel channel, View transitionIconView) {
        if (mOnChannelActionListener != null) {
            mOnChannelActionListener.onChannelSelected(channel, transitionIconView);
        }
    }

    /**
     * Protected hook called after every provider callback; the base version only hides the
     * spinner.
     */
    protected void onLoaded() {
        hideRefreshFeedback();
    }

    private void hideRefreshFeedback() {
        // Goes through InterfaceUtil, which receives mRefreshLayout even when it is null after
        // onDestroyView.
        InterfaceUtil.setRefreshing(mRefreshLayout, false);
    }

    protected void updateItems(List<FeedItem> feedItems) {
        // Batches are dropped when the fragment is detached, the adapter is missing or the list is
        // null. Null entries are skipped. Rows are always appended, so replacing callers clear the
        // adapter first.
        if (isAdded() && mAdapter != null && feedItems != null) {
            List<MultiTypeAdapter.Item> items = new ArrayList<>();
            for (FeedItem item : feedItems) {
                if (item != null) {
                    // Any unrecognised item type falls back to a plain event card.
                    int feedType = CARD_TYPE_EVENT;
                    switch (item.getType()) {
                        case FeedItem.TYPE_EVENT: {
                            feedType = item.getIsFeatured()
                                    ? CARD_TYPE_FEATURED_EVENT : CARD_TYPE_EVENT;
                            break;
                        }

                        case FeedItem.TYPE_CLIP: {
                            feedType = item.getIsFeatured()
                                    ? CARD_TYPE_FEATURED_CLIP : CARD_TYPE_CLIP;
                            break;
                        }

                        case FeedItem.TYPE_FEATURED_CHANNELS: {
                            feedType = CARD_TYPE_FEATURED_CHANNEL_LIST;
                            break;
                        }
                    }

                    items.add(new MultiTypeAdapter.Item(feedType, item));
                }
            }

            // Both message cards set the same flag, which is cleared only when the adapter is
            // cleared, so once either card has been added no further error card is appended until
            // then. The empty card needs both the adapter and this batch to be empty, so a
            // failing next page under existing items adds only the error card.
            if (mHasRequestError && !mHasDisplayedError) {
                items.add(new MultiTypeAdapter.Item(CARD_TYPE_MESSAGE_ERROR, null));
                mHasDisplayedError = true;
            } else if (mAdapter.isEmpty() && items.isEmpty()) {
                items.add(new MultiTypeAdapter.Item(CARD_TYPE_MESSAGE_EMPTY, null));
                mHasDisplayedError = true;
            }

            // A single addAll for the page plus any message card, so the card always lands after
            // this batch's rows.
            mAdapter.addAll(items);
        }
    }

    private void editEvent(Event event) {
        // Refetches the event by id before opening the editor, so the editor gets the server's
        // current copy. The callback's parameter shadows the outer event.
        K360Api.with(getContext()).getEventById(event.getId(), new K360Api.ResponseListener<Event>() {
            @Override
            public void onResponse(K360Api.RequestException exception, Event event) {
                // Drops the response if the fragment was detached while the request was in flight.
                if (!isAdded()) {
                    return;
                }
                if (exception == null && event != null) {
                    // Its result returns to onActivityResult under REQUEST_EDIT_EVENT, which
                    // reloads the feed.
                    startActivityForResult(EditEventActivity.newIntent(getContext(), event), REQUEST_EDIT_EVENT);
                } else {
                    // A failed fetch or a null event is reported as the event having been deleted.
                    Toast.makeText(getContext(),
                            R.string.notif_event_deleted,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void deleteEvent(final Event event) {
        // The request is sent only from the dialog's positive button; cancel has no listener and
        // does nothing.
        DialogInterface.OnClickListener deleteCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                K360Api.with(getContext()).deleteEvent(event, new K360Api.ResponseListener<Event>() {
                    @Override
                    public void onResponse(K360Api.RequestException exception, Event event) {
                        if (exception != null) {
                            Toast.makeText(getContext(),
                                    R.string.notif_event_deleted_error,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(),
                                    R.string.notif_event_deleted_success,
                                    Toast.LENGTH_LONG).show();
                            // On success the feed is reloaded rather than the one row being
                            // removed, and AccountManager is told the profile changed.
                            reload();
                            AccountManager.getInstance().onProfileChanged();
                        }
                    }
                });
            }
        };

        (new AlertDialog.Builder(getContext())
                .setIcon(R.drawable.ic_warning_red)
                .setTitle(getString(R.string.delete_event_title))
                .setMessage(getString(R.string.delete_event_message))
                .setPositiveButton(getString(R.string.word_delete), deleteCallback)
                .setNegativeButton(getString(R.string.word_cancel), null))
                .show();
    }

    /**
     * Forwards only the vertical delta to the scroll listener, if one is set.
     */
    private class MyRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (mOnListScrolledListener != null) {
                mOnListScrolledListener.onListVerticalScroll(dy);
            }
        }
    }

    /**
     * Handles pull-to-refresh for the feed view.
     */
    private class FeedViewRefreshHandler implements SwipeRefreshLayout.OnRefreshListener,
            WelvanexSwipeRefreshLayout.CanChildScrollUpCallback {
        @Override
        public void onRefresh() {
            reload();
        }

        @Override
        public boolean canChildScrollUp(WelvanexSwipeRefreshLayout swipeRefreshLayout) {
            // Direction -1 asks whether the list can move further toward its top. While it can,
            // the pull gesture belongs to the list and no refresh starts.
            return mRecyclerView != null && ViewCompat.canScrollVertically(mRecyclerView, -1);
        }
    }

    /**
     * Specialized holder that handles showing an error message in place of list items when errors
     * occur or the list is empty.
     */
    private class MessagePanelViewHolder
            extends MultiTypeAdapter.ViewHolder {
        /**
         * Used for both the empty card and the error card.
         */
        MessagePanelViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(MultiTypeAdapter.Item item, int position) {
            // no-op
        }
    }

    /**
     * Encapsulates events, featured events, clips, featured clips and featured channel lists
     * shown in the feed.
     */
    private class FeedViewAdapter extends MultiTypeAdapter {
        /**
         * Every type is a plain view: isFragment returns false, and the fragment factory methods
         * return null.
         */
        FeedViewAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        protected boolean isFragment(int type) {
            return false;
        }

        @Override
        protected ViewHolder newViewHolder(@NonNull View view, int type) {
            // A type missing from this switch yields a null holder.
            ViewHolder holder = null;
            switch (type) {
                case CARD_TYPE_EVENT:
                case CARD_TYPE_FEATURED_EVENT: {
                    holder = new EventFeedViewHolder(
                            view, view.getContext(), FeedFragment.this, false);
                    break;
                }

                case CARD_TYPE_CLIP:
                case CARD_TYPE_FEATURED_CLIP: {
                    holder = new ClipFeedViewHolder(view, view.getContext(), FeedFragment.this);
                    break;
                }

                case CARD_TYPE_FEATURED_CHANNEL_LIST: {
                    // In grid mode the channel list is made full-span so it stretches across both
                    // columns instead of filling one.
                    boolean useGrids = LayoutUtil.shouldUseGrids(FeedFragment.this.getContext());
                    if (useGrids) {
                        StaggeredGridLayoutManager.LayoutParams params
                                = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                        if (params != null) {
                            params.setFullSpan(true);
                        }
                    }

                    holder = new FeaturedChannelsFeedViewHolder(
                            view, view.getContext(), FeedFragment.this);

                    break;
                }

                case CARD_TYPE_MESSAGE_EMPTY:
                case CARD_TYPE_MESSAGE_ERROR: {
                    holder = new MessagePanelViewHolder(view);
                    break;
                }
            }

            return holder;
        }

        @Override
        protected FragmentHolder newFragmentHolder(@NonNull Fragment fragment, int type) {
            return null;
        }

        @Override
        protected View newItemView(LayoutInflater inflater, ViewGroup parent, int type) {
            // A type missing from this switch yields a null view.
            View itemView = null;

            switch (type) {
                case CARD_TYPE_EVENT: {
                    itemView = inflater.inflate(R.layout.feed_event_item, parent, false);
                    break;
                }

                case CARD_TYPE_FEATURED_EVENT: {
                    itemView = inflater.inflate(R.layout.feed_featured_event_item, parent, false);
                    break;
                }

                case CARD_TYPE_CLIP: {
                    itemView = inflater.inflate(R.layout.feed_clip_item, parent, false);
                    break;
                }

                case CARD_TYPE_FEATURED_CLIP: {
                    itemView = inflater.inflate(R.layout.feed_featured_clip_item, parent, false);
                    break;
                }

                case CARD_TYPE_FEATURED_CHANNEL_LIST: {
                    itemView = inflater.inflate(R.layout.feed_featured_channel_list, parent, false);
                    break;
                }

                // The empty and error cards share a layout and image and differ only in their
                // text.
                case CARD_TYPE_MESSAGE_EMPTY: {
                    itemView = inflater.inflate(R.layout.content_message_panel, parent, false);
                    ImageView emptyImage = (ImageView) itemView.findViewById(R.id.messagePanel_image);
                    TextView emptyText = (TextView) itemView.findViewById(R.id.messagePanel_text);

                    emptyImage.setImageResource(R.drawable.icon_no_live_events);
                    emptyText.setText(itemView.getContext().getString(R.string.message_no_feed));

                    break;
                }

                case CARD_TYPE_MESSAGE_ERROR: {
                    itemView = inflater.inflate(R.layout.content_message_panel, parent, false);
                    ImageView errorImage = (ImageView) itemView.findViewById(R.id.messagePanel_image);
                    TextView errorText = (TextView) itemView.findViewById(R.id.messagePanel_text);

                    errorImage.setImageResource(R.drawable.icon_no_live_events);
                    errorText.setText(itemView.getContext().getString(R.string.error_api_load));

                    break;
                }
            }

            return itemView;
        }

        @Override
        protected Fragment newItemFragment(int type) {
            return null;
        }
    }
}
