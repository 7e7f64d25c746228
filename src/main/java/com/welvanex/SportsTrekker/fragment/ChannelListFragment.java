/*
 * Shows an animated, scrollable list of channels that come either from a ChannelProvider, which
 * loads pages and refreshes, or from a list passed in directly. The provider reports back through
 * the Subscriber callbacks, which fill the shared adapter and then call onFinishedLoading() to
 * clear the loading flag, stop the spinner and notify the loaded listener. While mSetChannels is
 * non-null the fragment is in explicit-list mode: reload() and the server-config and session
 * callbacks only redraw the adapter instead of refreshing the provider. The next page is requested
 * from the adapter's bind callback when the item ten from the end is bound. Saved state keeps the
 * provider's paging state and any explicit channels across recreation.
 */
package com.welvanex.SportsTrekker.fragment;

import android.content.Context;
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
import com.welvanex.SportsTrekker.adapter.ArrayRecyclerAdapter;
import com.welvanex.SportsTrekker.adapter.ChannelListAdapter;
import com.welvanex.SportsTrekker.controller.ChannelListController;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;
import com.welvanex.SportsTrekker.listener.OnLoadedListener;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.SportsTrekker.provider.ChannelProvider;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.InterfaceUtil;
import com.welvanex.SportsTrekker.widget.WelvanexSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

/**
 * Acts as its own bind listener, provider subscriber, config and session listener and click
 * listener, so every callback works on the one adapter and loading flag.
 */
public class ChannelListFragment extends MessagePanelFragment
    implements ChannelListController,
               ArrayRecyclerAdapter.OnBindItemListener,
               ChannelProvider.Subscriber,
               ServerConfigManager.OnServerConfigChangedListener,
               AccountManager.OnSessionChangedListener,
               ChannelListAdapter.OnClickChannelListener {

    private static final String TAG = "ChannelListFragment";

    /**
     * Fallbacks used by onViewCreated() when the arguments carry no empty-message or
     * empty-drawable entry.
     */
    @StringRes private static final int DEFAULT_PANEL_MESSAGE = R.string.message_no_channels;
    @DrawableRes private static final int DEFAULT_PANEL_DRAWABLE = R.drawable.icon_no_channels;

    /**
     * The first five keys are read from the arguments bundle; the provider-state and set-channels
     * keys are used only in saved instance state.
     */
    private static final String KEY_LABEL = "channel_list_label";
    private static final String KEY_EMPTY_MESSAGE = "channel_list_empty_message";
    private static final String KEY_EMPTY_DRAWABLE = "channel_list_empty_drawable";
    private static final String KEY_SELECTABLE = "channel_list_selectable";
    private static final String KEY_PULL_TO_REFRESH = "channel_list_pull_to_refresh";
    private static final String KEY_PROVIDER_STATE = "channel_list_provider_state";
    private static final String KEY_SET_CHANNELS = "channel_list_set_channels";

    /**
     * Created once per fragment instance. onDestroyView() detaches it from the RecyclerView but
     * does not clear it, so its items are still there when the view is rebuilt.
     */
    private final ChannelListAdapter mAdapter = new ChannelListAdapter(new ArrayList<Channel>());

    /**
     * Appears only in log messages.
     */
    private String mLabel;

    /**
     * Gates both whether the swipe gesture is enabled and whether onStartLoading() and
     * onFinishedLoading() toggle the spinner.
     */
    private boolean mCanPullToRefresh;

    /**
     * Replaced by setChannelProvider(). onCreate() builds one only when none is set, so a provider
     * assigned before onCreate() is kept.
     */
    private ChannelProvider mProvider;

    private WelvanexSwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private View mProgressBar;

    /**
     * True from onStartLoading() until onFinishedLoading(). Refreshes started by config or session
     * changes, and pages requested from onBoundItem(), do not call onStartLoading(), so the flag
     * stays false for them.
     */
    private boolean mIsLoading;

    /**
     * Non-null means explicit-list mode. It is stored by reference, so later changes the caller
     * makes to that list show up in saved state.
     */
    private List<Channel> mSetChannels;

    private OnChannelActionListener mOnChannelActionListener;
    private OnLoadedListener mOnLoadedListener;

    private OnListScrolledListener mOnListScrolledListener;

    /**
     * Leaves the selectable key unset, which onCreate() treats as selectable.
     */
    public static ChannelListFragment newInstance(String label, boolean pullToRefresh) {
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putBoolean(KEY_PULL_TO_REFRESH, pullToRefresh);

        ChannelListFragment f = new ChannelListFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Passing selectable as false means no click listener is installed, so taps are never reported
     * to the channel action listener.
     */
    public static ChannelListFragment newInstance(String label, boolean selectable, boolean pullToRefresh) {
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putBoolean(KEY_SELECTABLE, selectable);
        args.putBoolean(KEY_PULL_TO_REFRESH, pullToRefresh);

        ChannelListFragment f = new ChannelListFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Overrides the message and drawable shown in the empty-list panel.
     */
    public static ChannelListFragment newInstance(String label, String emptyMessage, @DrawableRes int emptyDrawable,
                                                  boolean pullToRefresh) {
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putString(KEY_EMPTY_MESSAGE, emptyMessage);
        args.putInt(KEY_EMPTY_DRAWABLE, emptyDrawable);
        args.putBoolean(KEY_PULL_TO_REFRESH, pullToRefresh);

        ChannelListFragment f = new ChannelListFragment();
        f.setArguments(args);
        return f;
    }

    public static ChannelListFragment newInstance(String label, String emptyMessage, @DrawableRes int emptyDrawable,
                                                  boolean selectable, boolean pullToRefresh) {
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putString(KEY_EMPTY_MESSAGE, emptyMessage);
        args.putInt(KEY_EMPTY_DRAWABLE, emptyDrawable);
        args.putBoolean(KEY_SELECTABLE, selectable);
        args.putBoolean(KEY_PULL_TO_REFRESH, pullToRefresh);

        ChannelListFragment f = new ChannelListFragment();
        f.setArguments(args);
        return f;
    }

    public ChannelListFragment() {
        // Registered in the constructor so next-page requests work for every instance, whatever
        // arguments it has.
        mAdapter.setOnBindItemListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) [" + mLabel + "] called");

        Bundle args = getArguments();

        if (args != null) {
            mLabel = args.getString(KEY_LABEL, "unlabeled");
            mCanPullToRefresh = args.getBoolean(KEY_PULL_TO_REFRESH, true);

            // A missing key counts as true. Only an explicit false leaves the click listener
            // unset.
            if (args.getBoolean(KEY_SELECTABLE, true)) {
                mAdapter.setOnClickChannelListener(this);
            }
        } else {
            mLabel = "unlabeled";
            mAdapter.setOnClickChannelListener(this);
            mCanPullToRefresh = true;
        }

        // The provider is emptied and subscribed, but not refreshed. On a first creation nothing
        // loads here until reload(), setChannels(), setChannelProvider() or a config or session
        // change.
        if (mProvider == null) {
            mProvider = new ChannelProvider(getContext());
            mProvider.clear();
            mProvider.setSubscriber(this);
        }

        // Listen for a change in the configuration so that we can perform a reload
        ServerConfigManager.getInstance().addOnServerConigChangedListener(this);

        // Listen for a change in the session so that we can perform a reload
        AccountManager.getInstance().addOnSessionChangedListener(this);

        // Restore the provider's paging state first, then refresh it unless channels were set
        // explicitly. Explicitly set channels saved by onSaveInstanceState() are added back to
        // the adapter directly.
        if (savedInstanceState != null) {
            mProvider.restoreState(savedInstanceState.getBundle(KEY_PROVIDER_STATE));

            // Null when no explicit channels were saved, which sends the restore down the
            // provider-refresh path.
            mSetChannels = savedInstanceState.getParcelableArrayList(KEY_SET_CHANNELS);
            if (mSetChannels != null) {
                mAdapter.addAll(mSetChannels);
            } else {
                mProvider.refresh();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)  {
        AppLog.d(TAG, "(onCreateView) [" + mLabel + "] called");
        View v = inflater.inflate(R.layout.fragment_channel_list, container, false);

        final Context context = getContext();

        mRecyclerView = (RecyclerView) v.findViewById(R.id.channelList_recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setItemAnimator(new SlideInUpAnimator(new DecelerateInterpolator(1f)));

        // mAdapter is wrapped for the slide-in animation, so the RecyclerView sees the wrapper
        // while this class keeps working on mAdapter.
        SlideInBottomAnimationAdapter slideInAdapter = new SlideInBottomAnimationAdapter(mAdapter);
        slideInAdapter.setInterpolator(new DecelerateInterpolator());
        mRecyclerView.setAdapter(slideInAdapter);
        mRecyclerView.setHasFixedSize(true);
        // Forwards every vertical scroll delta to the scrolled listener.
        mRecyclerView.addOnScrollListener(new MyRecyclerViewScrollListener());

        ChannelListRefreshHandler refreshHandler = new ChannelListRefreshHandler();

        mRefreshLayout =
                (WelvanexSwipeRefreshLayout) v.findViewById(R.id.channelList_refreshLayout);
        // The same handler answers whether the list can still scroll up and starts reload() when a
        // swipe completes.
        mRefreshLayout.setCanChildScrollUpCallback(refreshHandler);
        mRefreshLayout.setOnRefreshListener(refreshHandler);
        // When disabled, no swipe refresh can start and onStartLoading() shows no spinner.
        mRefreshLayout.setEnabled(mCanPullToRefresh);

        mProgressBar = v.findViewById(R.id.channelList_progress);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        String defPanelMessage = getString(DEFAULT_PANEL_MESSAGE);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString with a default also returns the default when the stored value is
            // null, so a null empty message falls back to the stock text.
            setMessagePanelText(args.getString(KEY_EMPTY_MESSAGE, defPanelMessage));
            setMessagePanelDrawable(args.getInt(KEY_EMPTY_DRAWABLE, DEFAULT_PANEL_DRAWABLE));
        } else {
            setMessagePanelText(defPanelMessage);
            setMessagePanelDrawable(DEFAULT_PANEL_DRAWABLE);
        }

        // Starts hidden. It is shown only by setChannels(), onChannelsInvalidated() or onFailure()
        // when there are no items.
        setMessagePanelVisible(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mProvider != null) {
            outState.putBundle(KEY_PROVIDER_STATE, mProvider.saveState());
        }

        if (mSetChannels != null) {
            // Copied into an ArrayList because putParcelableArrayList needs that type and
            // mSetChannels can be any List.
            outState.putParcelableArrayList(KEY_SET_CHANNELS, new ArrayList<Channel>(mSetChannels));
        }
    }

    @Override
    public void onDestroyView() {
        AppLog.d(TAG, "(onDestroyView) [" + mLabel + "] called");

        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.destroyDrawingCache();
            mRefreshLayout.clearAnimation();
        }

        if (mRecyclerView != null) {
            // Detaching the adapter means the adapter, which lives as long as the fragment, no
            // longer has the destroyed RecyclerView registered as an observer.
            mRecyclerView.setAdapter(null);
        }
        // With these nulled, canScrollVertically() returns false and scrollToHome() does nothing
        // until onCreateView() runs again.
        mRecyclerView = null;
        mRefreshLayout = null;
        mProgressBar = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "(onDestroy) [" + mLabel + "] called");

        // Undoes the two registrations made in onCreate().
        ServerConfigManager.getInstance().removeOnServerConfigChangedListener(this);
        AccountManager.getInstance().removeOnSessionChangedListener(this);

        super.onDestroy();
    }

    @Override
    public void setOnChannelSelectedListener(OnChannelActionListener listener) {
        mOnChannelActionListener = listener;
    }

    @Override
    public void setOnLoadedListener(OnLoadedListener listener) {
        mOnLoadedListener = listener;
    }

    @Override
    public void setOnListScrolledListener(OnListScrolledListener listener) {
        mOnListScrolledListener = listener;
    }

    @Override
    public void clear() {
        // Leaves explicit-list mode and empties both sources. The message panel's visibility is
        // left as it was.
        mSetChannels = null;
        if (mProvider != null) {
            mProvider.clear();
        }

        mAdapter.clear();
        onFinishedLoading();
    }

    @Override
    public void setChannels(@NonNull List<Channel> channels) {
        setMessagePanelVisible(channels.isEmpty());
        // Enters explicit-list mode. Clearing the provider keeps its pages from mixing into the
        // explicit list.
        mSetChannels = channels;

        if (mProvider != null) {
            mProvider.clear();
        }

        mAdapter.clear();
        mAdapter.addAll(mSetChannels);
        onFinishedLoading();
    }

    @Override
    public void setChannelProvider(@NonNull ChannelProvider provider) {
        // The old provider is emptied before being replaced. The spinner starts before its
        // refresh, and mSetChannels is nulled before it so later reloads use the new provider.
        if (mProvider != null) {
            mProvider.clear();
        }

        onStartLoading();

        // Clear the set Channels
        mSetChannels = null;

        mAdapter.clear();

        mProvider = provider;
        mProvider.setSubscriber(this);
        mProvider.refresh();
    }

    @Override
    public int getNumberOfChannelsLoaded() {
        // Counts whatever is in the adapter, whether it came from the provider or from an explicit
        // list.
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }

    @Override
    public void reload() {
        // If the mProvider is not null and we have not explicitly set Channels, refresh the provider.
        // If it is null or we have explicitly set Channels, only notify the adapter and stop the
        // spinner.
        if((mProvider != null) && (mSetChannels == null)) {
            onStartLoading();
            mProvider.refresh();
        } else {
            mAdapter.notifyDataSetChanged();
            // No load follows here, so the spinner left running by a swipe gesture has to be
            // stopped directly.
            InterfaceUtil.setRefreshing(mRefreshLayout, false);
        }
    }

    @Override
    public boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // A negative direction asks about scrolling up and a positive one about scrolling down.
        return (mRecyclerView != null) && ViewCompat.canScrollVertically(mRecyclerView, direction);
    }

    @Override
    public void scrollToHome() {
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Appends one page to what is already shown. The message panel is left unchanged.
     */
    @Override
    public void onChannelsObtained(List<Channel> channels) {
        mAdapter.addAll(channels);
        onFinishedLoading();
    }

    @Override
    public void onChannelsInvalidated(List<Channel> channels) {
        // If there are no Channels, show the message panel.
        setMessagePanelVisible(channels.isEmpty());

        // Replaces the whole list, unlike onChannelsObtained(), which appends.
        mAdapter.clear();
        mAdapter.addAll(channels);
        onFinishedLoading();
    }

    @Override
    public void onChannelsCleared() {
        // Hidden rather than shown, so a list emptied this way shows neither items nor the empty
        // message.
        setMessagePanelVisible(false);

        mAdapter.clear();
        onFinishedLoading();
    }

    @Override
    public void onFailure(Exception e) {
        AppLog.e(TAG, "(onFeedFailure) [" + mLabel + "] Failed to obtain channels!", e);

        // If there are no Channels, show the message panel.
        setMessagePanelVisible(mAdapter.isEmpty());

        onFinishedLoading();
    }

    @Override
    public void onBoundItem(ArrayRecyclerAdapter adapter, int position) {
        // Example: with 50 items, binding position 40 requests the next page. This happens each
        // time position 40 is bound while the count stays at 50; once the list grows to 70 the
        // trigger moves to position 60. With fewer than 10 items the target is negative and is
        // never matched.
        if ((mProvider != null) && mProvider.hasMore() && (position == adapter.getItemCount() - 10)) {
            mProvider.nextPage();
        }
    }

    @Override
    public void onServerConfigChanged(ServerConfig serverConfig) {
        // Same rule as reload(), but without onStartLoading(), so no spinner is shown and the
        // loading flag stays false.
        if((mProvider != null) && (mSetChannels == null)) {
            mProvider.refresh();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSessionChanged(Session session) {
        // Same branch as onServerConfigChanged(): the provider refreshes only outside
        // explicit-list mode.
        if((mProvider != null) && (mSetChannels == null)) {
            mProvider.refresh();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClickChannel(ChannelListAdapter adapter, Channel channel,
                               View transitionView) {
        // Reached only when the fragment was created as selectable, since only then is this
        // installed as the adapter's click listener.
        if (mOnChannelActionListener != null) {
            mOnChannelActionListener.onChannelSelected(channel, transitionView);
        }
    }

    @Nullable
    @Override
    protected View getMessagePanel() {
        // Looked up from the current view on each call, so it is null before onCreateView() and
        // after onDestroyView().
        return (getView() == null) ? null : getView().findViewById(R.id.channelList_messagePanel);
    }

    protected final void onStartLoading() {
        // The flag is set even with no view. The spinner is touched only when a view exists and
        // pull-to-refresh is enabled.
        mIsLoading = true;

        if((getView() != null) && mCanPullToRefresh) {
            InterfaceUtil.setRefreshing(mRefreshLayout, true);
        }
    }

    protected final void onFinishedLoading() {
        mIsLoading = false;

        if((getView() != null) && mCanPullToRefresh) {
            InterfaceUtil.setRefreshing(mRefreshLayout, false);
        }

        // Fires after every finish: pages, invalidations, clears, explicit lists and failures
        // alike.
        if (mOnLoadedListener != null) {
            mOnLoadedListener.onLoaded();
        }
    }

    private class ChannelListRefreshHandler
            implements SwipeRefreshLayout.OnRefreshListener,
            WelvanexSwipeRefreshLayout.CanChildScrollUpCallback {

        @Override
        public void onRefresh() {
            reload();
        }

        @Override
        public boolean canChildScrollUp(WelvanexSwipeRefreshLayout parent) {
            // Direction -1 asks whether the list can still scroll toward its top.
            return (mRecyclerView != null)
                    && ViewCompat.canScrollVertically(mRecyclerView, -1);
        }
    }

    private class MyRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (mOnListScrolledListener != null) {
                // dy is positive while the list scrolls down and negative while it scrolls up.
                mOnListScrolledListener.onListVerticalScroll(dy);
            }
        }
    }

}
