/*
 * Shows clips from a ClipProvider in a RecyclerView, with pull-to-refresh, paging on scroll, an
 * empty-list message panel and a per-clip options sheet. A caller hands in a provider through
 * setClipProvider, which subscribes this fragment and starts a refresh. The provider answers
 * through the Subscriber callbacks, which append, replace or clear the adapter's items, toggle the
 * message panel and then call onFinishLoading to stop the spinner and notify the loaded listener.
 * Binding an item near the end of the list asks the provider for the next page. The adapter and
 * provider outlive the views, so onDestroyView detaches the adapter, and the network receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.welvanex.SportsTrekker.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.activity.ClipActivity;
import com.welvanex.SportsTrekker.adapter.ArrayRecyclerAdapter;
import com.welvanex.SportsTrekker.adapter.ClipListAdapter;
import com.welvanex.SportsTrekker.bottomsheet.FeedOptionsBottomSheet;
import com.welvanex.SportsTrekker.controller.ClipListController;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;
import com.welvanex.SportsTrekker.listener.OnLoadedListener;
import com.welvanex.SportsTrekker.provider.ClipProvider;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.IntentUtil;
import com.welvanex.SportsTrekker.util.InterfaceUtil;
import com.welvanex.SportsTrekker.util.LayoutUtil;
import com.welvanex.SportsTrekker.util.StringUtil;
import com.welvanex.SportsTrekker.widget.WelvanexSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class ClipListFragment extends MessagePanelFragment
        implements ClipListController, ClipProvider.Subscriber, ArrayRecyclerAdapter.OnBindItemListener, OnClipActionListener {
    private static final String TAG = "ClipListFragment";

    private static final String KEY_PULL_TO_REFRESH = "clip_list_pull_to_refresh";
    private static final String KEY_PROVIDER_STATE = "clip_list_provider_state";
    /**
     * Request code passed to startActivityForResult when the share intent is launched.
     */
    private static final int REQUEST_SHARE_CLIP = 1;
    private static final boolean IS_AUTOPLAY_ENABLED = false;

    /**
     * Built once in the constructor and kept across view re-creation; the RecyclerView only sees
     * it through an animation wrapper.
     */
    private final ClipListAdapter mAdapter;
    private ClipProvider mProvider; // The feedProvider to use in this fragment.
    private RecyclerView mRecyclerView;
    private View mMessagePanel;
    private WelvanexSwipeRefreshLayout mRefreshLayout;

    private NetworkReceiver mNetworkReceiver;   // Receiver for network changes.
    private OnClipActionListener mOnClipActionListener; // Feed action listener.
    private OnLoadedListener mOnLoadedListener; // Loading state listener.
    private OnListScrolledListener mOnListScrolledListener; // List scroll listener.
    /**
     * Read from the arguments in onCreate and applied to the refresh layout in onCreateView, so it
     * must be set before the view is built.
     */
    private boolean mCanPullToRefresh;  // Flag to switch pull to refresh support.

    /**
     * Registers this fragment as both the bind listener, which drives paging, and the action
     * listener, which handles clip taps and option requests.
     */
    public ClipListFragment() {
        mAdapter = new ClipListAdapter(new ArrayList<Clip>());
        mAdapter.setOnBindItemListener(this);
        mAdapter.setOnClipActionListener(this);
        mNetworkReceiver = new NetworkReceiver();
    }

    /**
     * No pull-to-refresh flag is stored, so onCreate reads false and the swipe gesture stays
     * disabled.
     */
    public static ClipListFragment newInstance() {
        Bundle args = new Bundle();
        ClipListFragment fragment = new ClipListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static ClipListFragment newInstance(boolean canPullToRefresh) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_PULL_TO_REFRESH, canPullToRefresh);

        ClipListFragment fragment = new ClipListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");

        final Bundle args = getArguments();
        mCanPullToRefresh = args != null && args.getBoolean(KEY_PULL_TO_REFRESH, false);

        // Saved provider state is restored only when a provider was already set before onCreate;
        // otherwise the saved bundle is ignored.
        if (mProvider != null && savedInstanceState != null) {
            mProvider.restoreState(savedInstanceState.getBundle(KEY_PROVIDER_STATE));
            mProvider.refresh();
        }
        mAdapter.setAutoPlay(IS_AUTOPLAY_ENABLED);

        // Register network receiver to update the autoplay state on connectivity changes.
        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with the unregisterReceiver call in onDestroy; the two must stay in matching
        // lifecycle methods.
        getContext().registerReceiver(mNetworkReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppLog.d(TAG, "(onCreateView) called");

        final View rootView = inflater.inflate(R.layout.fragment_clip_list, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.clipList_recyclerView);
        // Uses two columns when LayoutUtil chooses grids, otherwise a single vertical list;
        // canScrollVertically casts the layout manager on the same test.
        mRecyclerView.setLayoutManager(LayoutUtil.shouldUseGrids(getContext()) ? new GridLayoutManager(getContext(), 2) : new LinearLayoutManager(getContext()));
        mRecyclerView.setItemAnimator(new SlideInUpAnimator(new DecelerateInterpolator(1)));
        // The adapter is wrapped for slide-in animation, so the RecyclerView's adapter is the
        // wrapper, not mAdapter itself.
        SlideInBottomAnimationAdapter slideInBottomAdapter = new SlideInBottomAnimationAdapter(mAdapter);
        slideInBottomAdapter.setInterpolator(new DecelerateInterpolator());
        mRecyclerView.setAdapter(slideInBottomAdapter);
        mRecyclerView.addOnScrollListener(new OnScrollListener());

        ClipListRefreshHandler refreshHandler = new ClipListRefreshHandler();
        mRefreshLayout = (WelvanexSwipeRefreshLayout) rootView.findViewById(R.id.clipList_refreshLayout);
        // One handler supplies both the refresh action and the check that keeps the swipe gesture
        // from starting while the list can still scroll up.
        mRefreshLayout.setCanChildScrollUpCallback(refreshHandler);
        mRefreshLayout.setOnRefreshListener(refreshHandler);
        mRefreshLayout.setEnabled(mCanPullToRefresh);
        mMessagePanel = rootView.findViewById(R.id.clipList_messagePanel);

        // Set feed "no data" placeholder views.
        TextView messageTextView = (TextView) rootView.findViewById(R.id.messagePanel_text);
        ImageView messageDrawableView = (ImageView) rootView.findViewById(R.id.messagePanel_image);
        messageTextView.setText(getString(R.string.message_no_clips));
        messageDrawableView.setImageResource(R.drawable.icon_no_channels);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mProvider != null) {
            // Read back from KEY_PROVIDER_STATE in onCreate when the fragment is re-created.
            outState.putBundle(KEY_PROVIDER_STATE, mProvider.saveState());
        }
    }

    @Override
    public void onDestroyView() {
        AppLog.d(TAG, "(onDestroyView) called");

        if (mRecyclerView != null) {
            // mAdapter outlives the view, so detaching it here stops the adapter from keeping the
            // destroyed RecyclerView attached.
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
        mMessagePanel = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");

        getContext().unregisterReceiver(mNetworkReceiver);

        // The null check covers a fragment whose view was never created.
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.destroyDrawingCache();
            mRefreshLayout.clearAnimation();
        }

        super.onDestroy();
    }

    /**
     * Clip action callback.
     *
     * @param listener Caller of this callback.
     */
    @Override
    public void setOnClipSelectedListener(OnClipActionListener listener) {
        mOnClipActionListener = listener;
    }

    /**
     * Set feed loading state listener.
     *
     * @param listener The caller of the listener.
     */
    @Override
    public void setOnLoadedListener(OnLoadedListener listener) {
        mOnLoadedListener = listener;
    }

    /**
     * List vertical scroll callback
     *
     * @param listener The caller to scroll status.
     */
    @Override
    public void setOnListScrolledListener(OnListScrolledListener listener) {
        mOnListScrolledListener = listener;
    }

    /**
     * Clear all current clips inside this list.
     */
    @Override
    public void clear() {
        // Both the provider's data and the adapter's copy are cleared; onFinishLoading then stops
        // any spinner and reports the load as finished.
        if (mProvider != null) {
            mProvider.clear();
        }
        mAdapter.clear();
        onFinishLoading();
    }

    @Override
    public int getNumberOfClipsLoaded() {
        // Counts items held by the adapter, which includes every page appended so far.
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }

    /**
     * Set the clip feedProvider to load the list.
     *
     * @param provider The feedProvider that will be used to load this list.
     */
    @Override
    public void setClipProvider(@NonNull final ClipProvider provider) {
        // The spinner starts before the refresh so results that arrive synchronously still end
        // with onFinishLoading turning it off.
        onStartLoading();
        mProvider = provider;

        // Aggressively clear the adapter.
        mAdapter.clear();

        // Start loading.
        mProvider.setSubscriber(this);
        // Results arrive through onClipsObtained, onClipsInvalidated or onFailure; callbacks from
        // any earlier provider are ignored because mProvider now points here.
        mProvider.refresh();
    }

    /**
     * Reload the feed list.
     */
    @Override
    public void reload() {
        if (mProvider == null) {
            // With no provider there is nothing to fetch. The list is only redrawn, and the
            // spinner is stopped.
            mAdapter.notifyDataSetChanged();
            InterfaceUtil.setRefreshing(mRefreshLayout, false);
        } else {
            onStartLoading();
            mProvider.refresh();
        }
    }

    /**
     * The result depends only on whether the first visible item is past position 0; the direction
     * argument is not read. With item 3 at the top this returns true, and with item 0 partly
     * scrolled it returns false.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        boolean canScroll = false;

        if (mRecyclerView != null) {
            if (LayoutUtil.shouldUseGrids(getContext())) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
                canScroll = gridLayoutManager.findFirstVisibleItemPosition() > 0;
            } else {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                canScroll = layoutManager.findFirstVisibleItemPosition() > 0;
            }
        }

        return canScroll;
    }

    @Override
    public void scrollToHome() {
        if(mRecyclerView != null)
            mRecyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onClipsObtained(ClipProvider feedProvider, List<Clip> feedItem) {
        // The identity check drops results from a provider that was replaced after it started
        // loading.
        if (mProvider == feedProvider) {
            // Pages are appended, not merged, so each page adds to the end of the list; this path
            // only hides the message panel and never shows it.
            mAdapter.addAll(feedItem);
            if (!mAdapter.isEmpty()) {
                setMessagePanelVisible(false);
            }
            onFinishLoading();
        }
    }

    @Override
    public void onClipsInvalidated(ClipProvider provider, List<Clip> clips) {
        if (mProvider == provider) {
            // Unlike onClipsObtained, this path replaces the whole list, so the panel is shown
            // exactly when the new list is empty.
            setMessagePanelVisible(clips.isEmpty());
            mAdapter.clear();
            mAdapter.addAll(clips);
            onFinishLoading();
        }
    }

    /**
     * There is no provider check here, and the panel is hidden even though the list is now empty.
     */
    @Override
    public void onClipsCleared() {
        setMessagePanelVisible(false);
        mAdapter.clear();
        onFinishLoading();
    }

    @Override
    public void onFailure(ClipProvider provider, Exception e) {
        if (mProvider == provider) {
            AppLog.e(TAG, "(onFeedFailure) Failed to obtain clips!");
            // Items already loaded stay in place after a failure; the panel appears only when
            // nothing has been loaded at all.
            setMessagePanelVisible(mAdapter.isEmpty());
            onFinishLoading();
        }
    }

    @Override
    public void onBoundItem(ArrayRecyclerAdapter adapter, int position) {
        // Request the next page when binding the item ten positions before the end.
        if (mProvider != null && mProvider.hasMore() && position == adapter.getItemCount() - 10) {
            mProvider.nextPage();
        }
    }

    /**
     * Get message panel instance.
     *
     * @return The reference of message panel.
     */
    @Override
    protected View getMessagePanel() {
        return mMessagePanel;
    }

    /**
     * Feed loading state starts.
     */
    @CallSuper
    protected void onStartLoading() {
        InterfaceUtil.setRefreshing(mRefreshLayout, true);
    }

    /**
     * Feed loading state finished.
     */
    @CallSuper
    protected void onFinishLoading() {
        // Called after every provider callback and after clear, so the listener may be notified
        // many times for one session.
        if (mOnLoadedListener != null) {
            mOnLoadedListener.onLoaded();
        }
        // InterfaceUtil receives the layout directly, and the layout is null before onCreateView.
        InterfaceUtil.setRefreshing(mRefreshLayout, false);
    }

    /**
     * Feed selected, start the fullscreen feed activity.
     * FIXME: Don't start a new activity here and use a more elegant method.
     *
     * @param clip The selected feed to play.
     */
    @Override
    public void onClipSelected(Clip clip) {
        // An external listener takes over the selection; only without one does the fragment open
        // ClipActivity for the clip.
        if (mOnClipActionListener != null) {
            mOnClipActionListener.onClipSelected(clip);
        } else {
            startActivity(ClipActivity.newIntent(getContext(), clip));
        }
    }

    /**
     * A button in clip item is clicked, show the options bottom sheet accordingly.
     * @param clip The request of the clip options.
     */
    @Override
    public void onClipOptionsRequested(final Clip clip) {
        // A null clip cannot be offered options, so the user sees a long error toast instead of
        // the sheet.
        if (clip == null) {
            Toast.makeText(getContext(), getString(R.string.error_feed_options), Toast.LENGTH_LONG).show();
        } else {
            FeedOptionsBottomSheet modalBottomSheet = new FeedOptionsBottomSheet();
            modalBottomSheet.setCancelable(true);
            // Both button listeners capture the same final clip, so the sheet acts on the clip
            // that was tapped.
            modalBottomSheet.setShareButtonListened(new FeedOptionsBottomSheet.OnButtonPressedListener() {
                @Override
                public void onButtonPressed() {
                    shareClip(clip);
                }
            });
            modalBottomSheet.setCopyLinkButtonListener(new FeedOptionsBottomSheet.OnButtonPressedListener() {
                @Override
                public void onButtonPressed() {
                    copyClipLink(clip);
                }
            });
            modalBottomSheet.show(getFragmentManager(), "feed bottom sheet");
        }
    }

    /**
     * Request to share the current feed item.
     *
     * @param clip The clip to share.
     */
    private void shareClip(Clip clip) {
        // Without a share URL there is nothing to send, so the request is only logged.
        if (clip == null || clip.getShareUrl() == null) {
            AppLog.e(TAG, "(copyClipLink) No feed item/content to copy link from.");
        } else {
            final String clipName = clip.getText();
            final String clipUrl = clip.getShareUrl();
            final String clipAuthorName = clip.getOwnerUsername();
            // The share intent is built from the clip's text, its owner's username and its share
            // URL.
            final Intent clipIntent = IntentUtil.createShareClipIntent(getContext(), clipName, clipAuthorName, clipUrl);
            startActivityForResult(clipIntent, REQUEST_SHARE_CLIP);
        }
    }

    /**
     * Request to copy the clip share link.
     *
     * @param clip The request of copying this clip link.
     */
    private void copyClipLink(Clip clip) {
        if (clip == null || clip.getShareUrl() == null) {
            AppLog.e(TAG, "(copyClipLink) No feed item/content to copy link from.");
            //TODO: Copying link failed hare, make an error toast.
        } else {
            // Passes the clip's text together with its share URL; a short toast confirms the copy.
            StringUtil.copyToAndroidClipboard(getContext(), clip.getText(), clip.getShareUrl());
            Toast.makeText(getContext(), getString(R.string.phrase_link_copied), Toast.LENGTH_SHORT).show();
        }
    }

    //////////////////////////////////
    //       CLASS DEFINITION       //
    //////////////////////////////////
    private class NetworkReceiver extends BroadcastReceiver {
        /**
         * On every connectivity broadcast the adapter's autoplay is reset to the fixed constant,
         * the same value applied in onCreate.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.setAutoPlay(IS_AUTOPLAY_ENABLED);
        }
    }

    /**
     * Pull to refresh.refresh listener and callback for swipe refresh layout.
     * Fires the refresh action and allow child to scroll. SwipeRefreshLayout needs this
     * to override the default scrolling growth behaviour so that it will also capture
     * the RecyclerView scroll.
     */
    private class ClipListRefreshHandler implements SwipeRefreshLayout.OnRefreshListener, WelvanexSwipeRefreshLayout.CanChildScrollUpCallback {
        @Override
        public void onRefresh() {
            reload();
        }

        @Override
        public boolean canChildScrollUp(WelvanexSwipeRefreshLayout parent) {
            // A negative direction checks upward scrolling, so the pull gesture only starts once
            // the list is at its top.
            return mRecyclerView != null && ViewCompat.canScrollVertically(mRecyclerView, -1);
        }
    }

    /**
     * Feed list recycler view scroll wrapper.
     */
    private class OnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (mOnListScrolledListener != null) {
                // dy is the vertical scroll delta from RecyclerView, positive when the content
                // moves toward later items.
                mOnListScrolledListener.onListVerticalScroll(dy);
            }
        }
    }
}
