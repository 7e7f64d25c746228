/*
 * Shows a scrolling list or two-column grid of events, filled either from a fixed list passed to
 * setEvents or from an EventProvider that pages and refreshes. A fixed list, while held in
 * mSetEvents, takes precedence: reload then only redraws instead of refetching. Provider results
 * arrive through the Subscriber callbacks, which write into the single adapter created in the
 * constructor and end in onFinishedLoading, which clears the loading flag, stops the spinner and
 * notifies the load listener. Binding an item near the end of the list asks the provider for the
 * next page. Server-config, session and purchase listeners are added in onCreate and removed in
 * onDestroy, and each change calls reload.
 */
package com.welvanex.SportsTrekker.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.activity.EditEventActivity;
import com.welvanex.SportsTrekker.adapter.ArrayRecyclerAdapter;
import com.welvanex.SportsTrekker.adapter.EventListAdapter;
import com.welvanex.SportsTrekker.bottomsheet.FeedOptionsBottomSheet;
import com.welvanex.SportsTrekker.controller.EventListController;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;
import com.welvanex.SportsTrekker.listener.OnLoadedListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.PurchaseManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.SportsTrekker.provider.EventProvider;
import com.welvanex.SportsTrekker.purchase.Purchase;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.AppsFlyerUtil;
import com.welvanex.SportsTrekker.util.FeedUtils;
import com.welvanex.SportsTrekker.util.IntentUtil;
import com.welvanex.SportsTrekker.util.InterfaceUtil;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.LayoutUtil;
import com.welvanex.SportsTrekker.widget.WelvanexSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

/**
 * A fragment used to display a list of events.
 */
public class EventListFragment extends MessagePanelFragment implements EventListController,
        ArrayRecyclerAdapter.OnBindItemListener, EventProvider.Subscriber,
        ServerConfigManager.OnServerConfigChangedListener,
        AccountManager.OnSessionChangedListener,
        OnEventActionListener, PurchaseManager.OnPurchaseSuccessfulListener {

    /**
     * Used to tag log messages.
     */
    private static final String TAG = "EventListFragment";

    /**
     * The request code used to share an event.
     */
    private static final int REQUEST_SHARE_EVENT    = 1;
    /**
     * Passed to startActivityForResult by editEvent and matched in onActivityResult; results for
     * REQUEST_SHARE_EVENT fall through to the default branch there.
     */
    private static final int REQUEST_EDIT_EVENT     = 426;

    /*
     * Keys used to identify saved instance data.
     */
    private static final String KEY_LABEL               = "event_list_label";
    /**
     * Holds the Bundle from mProvider.saveState, which onCreate hands back to restoreState before
     * refreshing.
     */
    private static final String KEY_PROVIDER_STATE      = "event_list_provider_state";
    /**
     * Stores a copy of mSetEvents as a parcelable ArrayList so a fixed list survives recreation
     * and keeps its precedence over the provider.
     */
    private static final String KEY_SET_EVENTS          = "event_list_set_events";
    /**
     * The empty-state message and drawable are read from the arguments only in onViewCreated; when
     * absent, DEFAULT_PANEL_MESSAGE and DEFAULT_PANEL_DRAWABLE are used.
     */
    private static final String KEY_EMPTY_MESSAGE       = "event_list_empty_message";
    private static final String KEY_EMPTY_DRAWABLE      = "event_list_empty_drawable";
    /**
     * Read in onCreate with a default of false, so only the five-argument newInstance turns
     * channel names on.
     */
    private static final String KEY_SHOW_CHANNEL_NAMES  = "event_list_show_channel_names";
    /**
     * Read in onCreate with a default of true when the key or the arguments are missing.
     */
    private static final String KEY_PULL_TO_REFRESH     = "event_list_pull_to_refresh";

    /*
     * Default message panel values.
     */
    @StringRes
    private static final int DEFAULT_PANEL_MESSAGE      = R.string.message_no_events;
    @DrawableRes
    private static final int DEFAULT_PANEL_DRAWABLE     = R.drawable.icon_no_events;

    /**
     * The adapter used to hold events.
     */
    private final EventListAdapter mAdapter;

    /**
     * The RecyclerView used to display events.
     */
    private RecyclerView mRecyclerView;

    /**
     * The SwipeRefreshLayout used to pull for refresh.
     */
    private WelvanexSwipeRefreshLayout mRefreshLayout;

    /**
     * The event provider.
     */
    private EventProvider mProvider;

    /**
     * The set list of events.
     */
    private List<Event> mSetEvents;

    /**
     * The list label (for logging).
     */
    private String mLabel;

    /**
     * Gates both the swipe gesture (setEnabled in onCreateView) and whether onStartLoading and
     * onFinishedLoading touch the spinner, so a disabled list never shows it.
     */
    private boolean mCanPullToRefresh;

    /**
     * Indicates loading status.
     */
    private boolean mIsLoading;

    /**
     * The listener to notify of event selections.
     */
    private OnEventActionListener mOnEventActionListener;
    /**
     * The listener to notify when the recycler view is scrolled.
     */
    private OnListScrolledListener mOnListScrolledListener;

    /**
     * The optional listener to notify when provided events have finished loading.
     */
    private OnLoadedListener mOnLoadedListener;

    /**
     *  Returns a new instance of the EventListFragment.
     *
     *  @param label the label of the new fragment (for logging).
     *  @param canPullToRefresh Whether pull to refresh is enabled.
     *  @return a new instance of the event list fragment
     */
    public static EventListFragment newInstance(String label, boolean canPullToRefresh) {
        // Sets no message panel keys, so onViewCreated falls back to the default text and
        // drawable.
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putBoolean(KEY_PULL_TO_REFRESH, canPullToRefresh);
        EventListFragment fragment = new EventListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of the EventListFragment.
     *
     * @param label the label of the new fragment (for logging).
     * @param messagePanelText The optional text to display when no events are displayed.
     * @param messagePanelDrawable The optional drawable to display when no events are displayed.
     * @param canPullToRefresh Whether pull to refresh is enabled.
     * @return a new instance of the event list fragment with the given panel text and drawable.
     */
    public static EventListFragment newInstance(String label, String messagePanelText,
                                                @DrawableRes int messagePanelDrawable,
                                                boolean canPullToRefresh) {
        // The panel text may be null here; getString(key, default) returns the default only for a
        // missing key, so a stored null reaches setMessagePanelText as null.
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putString(KEY_EMPTY_MESSAGE, messagePanelText);
        args.putInt(KEY_EMPTY_DRAWABLE, messagePanelDrawable);
        args.putBoolean(KEY_PULL_TO_REFRESH, canPullToRefresh);
        EventListFragment fragment = new EventListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of an EventListFragment.
     *
     * @param label the label of the new fragment (for logging).
     * @param messagePanelText The optional text to display when no events are displayed.
     * @param messagePanelDrawable The optional drawable to display when no events are displayed.
     * @param shouldShowName Whether the names of associated channels should be displayed.
     * @param canPullToRefresh Whether pull to refresh is enabled.
     * @return a new instance of the EventListFragment with the given panel text and drawable,
     * displaying the names of associated channels.
     */
    public static EventListFragment newInstance(String label, String messagePanelText,
                                                @DrawableRes int messagePanelDrawable,
                                                boolean shouldShowName,
                                                boolean canPullToRefresh) {
        // Same as the four-argument form, plus the flag that makes the adapter show each event's
        // channel name.
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putString(KEY_EMPTY_MESSAGE, messagePanelText);
        args.putInt(KEY_EMPTY_DRAWABLE, messagePanelDrawable);
        args.putBoolean(KEY_SHOW_CHANNEL_NAMES, shouldShowName);
        args.putBoolean(KEY_PULL_TO_REFRESH, canPullToRefresh);
        EventListFragment fragment = new EventListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No-args Constructor.
     */
    public EventListFragment() {
        // The adapter is created here rather than in onCreateView, so it outlives each view and
        // keeps its items while the view is destroyed and rebuilt.
        mAdapter = new EventListAdapter(new ArrayList<Event>());
        // Registering as the bind listener is what drives paging through onBoundItem.
        mAdapter.setOnBindItemListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.d(TAG, "(onCreate) [" + mLabel +  "] called");

        // Determine the fragment label.
        Bundle args = getArguments();
        if (args != null) {
            mLabel = args.getString(KEY_LABEL, "unlabeled");
            // Pull to refresh defaults to enabled whether or not arguments exist.
            mCanPullToRefresh = args.getBoolean(KEY_PULL_TO_REFRESH, true);

            // Determine whether the adapter should display the channel name.
            mAdapter.setEventActionListener(this);
            mAdapter.setShouldDisplayChannelName(
                    args.getBoolean(KEY_SHOW_CHANNEL_NAMES, false));
        } else {
            mAdapter.setEventActionListener(this);
            mLabel = "unlabeled";
            mCanPullToRefresh = true;
        }

        // Create and/or setup the event provider.
        if (mProvider == null) {
            // A provider is created only if none exists yet, so one given through setEventProvider
            // before onCreate is kept. It is cleared and then subscribed so its callbacks reach
            // this fragment.
            mProvider = new EventProvider(getContext());
            mProvider.clear();
            mProvider.setSubscriber(this);
        }

        // Register listeners.
        ServerConfigManager.getInstance().addOnServerConigChangedListener(this);
        // These listeners stay registered until onDestroy, so reload can run while no view exists;
        // reload and onFinishedLoading check getView before touching the spinner.
        AccountManager.getInstance().addOnSessionChangedListener(this);
        PurchaseManager.getInstance().addPurchaseSuccessfulListener(this);

        // Restores in order: provider state first, then a refresh whose results arrive via the
        // Subscriber callbacks, then any saved fixed list.
        if (savedInstanceState != null) {
            // Restore the event provider state.
            mProvider.restoreState(savedInstanceState.getBundle(KEY_PROVIDER_STATE));
            mProvider.refresh();
            // Attempt to restore a provided set of events.
            mSetEvents = savedInstanceState.getParcelableArrayList(KEY_SET_EVENTS);
            if (mSetEvents != null) {
                // Refilling from the saved list restores the screen without a network call, and
                // the non-null mSetEvents keeps later reloads from refetching.
                mAdapter.addAll(mSetEvents);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only edit results are acted on, and only with RESULT_OK plus extras; the list is then
        // reloaded in full rather than patched for one item.
        switch (requestCode) {
            case REQUEST_EDIT_EVENT:
                if (data != null && data.getExtras() != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        Event event = data.getExtras().getParcelable("extra_event");
                        reload();
                    }
                }
                break;
            default:
                break;
        }
        // Passed on to the superclass after handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        AppLog.d(TAG, "(onCreateView) [" + mLabel + "] called");

        View root = inflater.inflate(R.layout.fragment_event_list, container, false);
        mRecyclerView = (RecyclerView) root.findViewById(R.id.eventList_recyclerView);

        // Use a grid where the layout calls for it, otherwise a plain list.
        if (LayoutUtil.shouldUseGrids(getContext())) {
            // Two columns. canScrollVertically and scrollToHome repeat the shouldUseGrids check to
            // pick their layout manager cast, so that check must answer the same way here and
            // there.
            GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
            mRecyclerView.setLayoutManager(manager);
        } else {
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(manager);
        }
        mRecyclerView.setItemAnimator(new SlideInUpAnimator(new DecelerateInterpolator(1f)));
        // The RecyclerView sees this wrapper, not mAdapter directly; changes made to mAdapter
        // reach the view through it.
        SlideInBottomAnimationAdapter animationAdapter = new SlideInBottomAnimationAdapter(mAdapter);
        animationAdapter.setInterpolator(new DecelerateInterpolator());
        mRecyclerView.setAdapter(animationAdapter);
        // Forwards each vertical scroll delta to mOnListScrolledListener.
        mRecyclerView.addOnScrollListener(new MyRecyclerViewScrollListener());

        // One handler serves both roles: the pull gesture calls reload, and the scroll-up check
        // tells the layout when a pull may begin.
        EventListRefreshHandler handler = new EventListRefreshHandler();

        // Setup the refresh layout.
        mRefreshLayout = (WelvanexSwipeRefreshLayout) root.findViewById(R.id.eventList_refreshLayout);
        mRefreshLayout.setCanChildScrollUpCallback(handler);
        mRefreshLayout.setOnRefreshListener(handler);
        // Disables the gesture when pull to refresh is off; the spinner is then also skipped by
        // onStartLoading and onFinishedLoading.
        mRefreshLayout.setEnabled(mCanPullToRefresh);

        return root;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Resolved here rather than in the static fields because getString needs an attached
        // context.
        String defPanelMessage = getString(DEFAULT_PANEL_MESSAGE);
        Bundle args = getArguments();
        if (args != null) {
            setMessagePanelText(args.getString(KEY_EMPTY_MESSAGE, defPanelMessage));
            setMessagePanelDrawable(args.getInt(KEY_EMPTY_DRAWABLE, DEFAULT_PANEL_DRAWABLE));
        } else {
            setMessagePanelText(defPanelMessage);
            setMessagePanelDrawable(DEFAULT_PANEL_DRAWABLE);
        }

        // The panel starts hidden; only the load callbacks and setEvents decide later whether it
        // appears.
        setMessagePanelVisible(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Attempt to save the provider state.
        if (mProvider != null) {
            // Saved whenever a provider exists, even while a fixed list is shown.
            outState.putBundle(KEY_PROVIDER_STATE, mProvider.saveState());
        }

        // Attempt to save a set of events.
        if (mSetEvents != null) {
            // A fresh ArrayList is built because putParcelableArrayList needs an ArrayList and
            // mSetEvents may be another List type.
            outState.putParcelableArrayList(KEY_SET_EVENTS,
                    new ArrayList<>(mSetEvents));
        }
    }

    @Override
    public void onDestroyView() {
        AppLog.d(TAG, "(onDestroyView) [" + mLabel + "] called");

        // Stops the spinner and its animation before the view goes.
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.destroyDrawingCache();
            mRefreshLayout.clearAnimation();
        }

        if (mRecyclerView != null) {
            // Detaching the adapter lets the long-lived mAdapter drop its tie to this view.
            // Nulling both fields makes canScrollVertically, scrollToHome and canChildScrollUp
            // skip their view work until a new view exists.
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
        mRefreshLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        AppLog.d(TAG, "(onDestroy) [" + mLabel + "] called");

        // Unregister listeners.
        ServerConfigManager.getInstance().removeOnServerConfigChangedListener(this);
        // Mirrors the registrations in onCreate, so changes stop triggering reload once the
        // fragment is destroyed.
        AccountManager.getInstance().removeOnSessionChangedListener(this);
        PurchaseManager.getInstance().removePurchaseSuccessfulListener(this);
        super.onDestroy();
    }

    @Override
    public void setOnEventSelectedListener(OnEventActionListener listener) {
        // Receives selections forwarded by onEventSelected; with no listener set, selections are
        // dropped.
        mOnEventActionListener = listener;
    }

    @Override
    public void setOnLoadedListener(OnLoadedListener listener) {
        mOnLoadedListener = listener;
    }

    @Override
    public void setOnListScrolledListener (OnListScrolledListener listener) {
        mOnListScrolledListener = listener;
    }

    @Override
    public void clear() {
        // Dropping the fixed list hands precedence back to the provider, so the next reload
        // refetches. The empty-state panel is not changed here.
        mSetEvents = null;

        // Clear the provider.
        if (mProvider != null) {
            mProvider.clear();
        }

        // Clear the events.
        mAdapter.clear();
        // Resets the loading state and notifies the load listener even though nothing was loaded.
        onFinishedLoading();


    }

    @Override
    public void setEvents(@NonNull List<Event> events) {
        // Empty-state visibility is decided from the argument before the adapter is refilled.
        setMessagePanelVisible(events.isEmpty());

        // Adjust the events.
        mSetEvents = events;

        // Clear the provider.
        if (mProvider != null) {
            // The provider is only cleared, not replaced; while mSetEvents is set, reload will not
            // refresh it.
            mProvider.clear();
        }

        // Clear the events.
        mAdapter.clear();

        // Adjust the events.
        mAdapter.addAll(mSetEvents);
        onFinishedLoading();
    }

    @Override
    public void setEventProvider(@NonNull EventProvider provider) {
        // Starts the spinner, then drops any fixed list so the new provider is the source. Refresh
        // results then arrive through the Subscriber callbacks, which end the loading state.
        onStartLoading();
        mSetEvents = null;
        mProvider = provider;
        mAdapter.clear();
        mProvider.setSubscriber(this);
        mProvider.refresh();
    }

    @Override
    public int getNumberOfEventsLoaded() {
        // Counts the items currently in the adapter, whether they came from the provider or from
        // setEvents.
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }

    @Override
    public void reload() {
        // A list given through setEvents takes precedence over the provider. While mSetEvents is
        // non-null, reload only redraws the existing items, never refetches, and stops the spinner.
        if (mProvider != null && mSetEvents == null) {
            // Refetch path: the spinner runs until a provider callback calls onFinishedLoading.
            onStartLoading();
            mProvider.refresh();
        } else {
            // Fixed-list path: items are redrawn as they are and the spinner is stopped at once,
            // so a pull gesture ends immediately.
            mAdapter.notifyDataSetChanged();
            InterfaceUtil.setRefreshing(mRefreshLayout, false);
        }
    }

    @Override
    public boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // The direction argument is not read. The result is true only when the first visible
        // position is above 0. For example, first visible 3 gives true, while a list scrolled
        // partway into item 0 gives false, and an empty list reports -1, which also gives false.
        boolean result = false;

        if (mRecyclerView != null) {
            if (LayoutUtil.shouldUseGrids(getContext())) {
                GridLayoutManager manager = (GridLayoutManager) mRecyclerView.getLayoutManager();
                result = manager.findFirstVisibleItemPosition() > 0;
            } else {
                LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                result = manager.findFirstVisibleItemPosition() > 0;
            }
        }

        return result;
    }

    @Override
    public void scrollToHome() {
        if (mRecyclerView != null) {
            // Short distances scroll smoothly, long ones jump: first visible 10 animates to the
            // top, while 40 jumps straight there.
            boolean smoothScroll = true;
            if (LayoutUtil.shouldUseGrids(getContext())) {
                GridLayoutManager manager = (GridLayoutManager) mRecyclerView.getLayoutManager();
                smoothScroll = manager.findFirstVisibleItemPosition() < 25;
            } else {
                LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                smoothScroll = manager.findFirstVisibleItemPosition() < 25;
            }
            if (smoothScroll) {
                mRecyclerView.smoothScrollToPosition(0);
            } else {
                mRecyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onEventsObtained(List<Event> events) {
        // Appends one page to the items already shown; empty-state visibility is left as it was.
        mAdapter.addAll(events);
        onFinishedLoading();
    }

    @Override
    public void onEventsInvalidated(List<Event> events) {
        // An invalidation replaces the whole contents, and the panel shows exactly when the new
        // list is empty.
        setMessagePanelVisible(events.isEmpty());

        // The previous feed events are now invalidated. Clear them.
        mAdapter.clear();

        // Add the provided events.
        mAdapter.addAll(events);
        onFinishedLoading();
    }

    @Override
    public void onEventsCleared() {
        // A cleared provider hides the panel rather than showing the empty message.
        setMessagePanelVisible(false);
        mAdapter.clear();
        onFinishedLoading();
    }

    @Override
    public void onFailure(Exception e) {
        AppLog.e(TAG, "(onFeedFailure) [" + mLabel + "] Failed to obtain events!", e);
        // Items already loaded stay on screen; the panel appears only when nothing is shown.
        setMessagePanelVisible(mAdapter.isEmpty());
        onFinishedLoading();
    }

    @Override
    public void onBoundItem(ArrayRecyclerAdapter arrayRecyclerAdapter, int position) {
        // Pages only while the provider reports more. The next page is requested when the bound
        // position equals itemCount minus 10: with 30 items, binding position 20 calls nextPage.
        // With fewer than 10 items the target is negative, so no page is requested.
        if (mProvider != null &&
            mProvider.hasMore()) {

            // Request the next page once the item ten from the end is bound.
            if (position == (arrayRecyclerAdapter.getItemCount() - 10)) {
                mProvider.nextPage();
            }
        }
    }

    @Override
    public void onServerConfigChanged(ServerConfig config) {
        // Each of these callbacks reloads the list, so config, session and purchase changes
        // refetch provider content but only redraw a fixed list.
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

    @Override
    public void onEventSelected(Event event, OnOperationCallback<Event> callback) {
        // Forwards the selection and its callback unchanged to the outer listener, if any.
        if (mOnEventActionListener != null) {
            mOnEventActionListener.onEventSelected(event, callback);
        }
    }

    @Override
    public void onEventOptions(final Event event) {
        // A null event only shows an error toast, and no sheet opens.
        if (event == null) {
            Toast.makeText(getContext(), getContext().getString(R.string.error_feed_options), Toast.LENGTH_LONG).show();
        } else {
            FeedOptionsBottomSheet modalBottomSheet = new FeedOptionsBottomSheet();
            modalBottomSheet.setCancelable(true);
            modalBottomSheet.setShareButtonListened(new FeedOptionsBottomSheet.OnButtonPressedListener() {
                @Override
                public void onButtonPressed() {
                    // Builds a share intent from the event's title, channel name and share URL,
                    // then records the share with AppsFlyerUtil after starting it.
                    String eventName = event.getTitle();
                    String shareUrl = event.getShareUrl();
                    String channelName = event.getChannelName();
                    Intent intent = IntentUtil.createShareEventIntent(
                            getContext(), eventName, channelName, shareUrl);
                    startActivityForResult(intent, REQUEST_SHARE_EVENT);

                    AppsFlyerUtil.shared(getContext(), "Event", event.getId());
                }
            });
            modalBottomSheet.setCopyLinkButtonListener(new FeedOptionsBottomSheet.OnButtonPressedListener() {
                @Override
                public void onButtonPressed() {
                    FeedUtils.copyEventLink(getActivity(), event);
                }
            });
            // Edit and delete buttons get listeners only when the signed-in profile owns the
            // event; with no profile, only share and copy link are wired.
            Profile profile = AccountManager.getInstance().getProfile();
            if (profile != null && profile.doesOwn(event)) {
                modalBottomSheet.setEditButtonListened(new FeedOptionsBottomSheet.OnButtonPressedListener() {
                    @Override
                    public void onButtonPressed() {
                        editEvent(event);
                    }
                });
                modalBottomSheet.setDeleteButtonListened(new FeedOptionsBottomSheet.OnButtonPressedListener() {
                    @Override
                    public void onButtonPressed() {
                        deleteEvent(event);
                    }
                });
            }
            // Shown through the fragment manager under a fixed tag.
            modalBottomSheet.show(getFragmentManager(), "event bottom sheet");
        }
    }

    /**
     * @return the appropriate view to use for this fragment.
     */
    @Override
    protected View getMessagePanel() {
        // Looked up in the current view each time, so it is null before onCreateView and after
        // onDestroyView.
        return getView() == null ? null : getView().findViewById(R.id.eventList_messagePanel);
    }

    /**
     * Called when the fragment has started loading content.
     */
    private void onStartLoading() {
        // The flag is set even without a view, so isLoading reflects provider work while the view
        // is gone.
        mIsLoading = true;
        if (getView() != null && mCanPullToRefresh) {
            InterfaceUtil.setRefreshing(mRefreshLayout, true);
        }

    }

    /**
     * Called when the fragment has finished loading content.
     */
    private void onFinishedLoading() {
        // The load listener is notified on every finish path, including clear, setEvents and
        // failures, not only after fresh data.
        mIsLoading = false;
        if (getView() != null && mCanPullToRefresh) {
            InterfaceUtil.setRefreshing(mRefreshLayout, false);
        }

        // Notify the load listener.
        if (mOnLoadedListener != null) {
            mOnLoadedListener.onLoaded();
        }
    }

    /**
     * A ScrollListener used to propagate the dy value to the scroll listener.
     */
    private class MyRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (mOnListScrolledListener != null) {
                // Positive dy means the content moved up, as the user scrolled down.
                mOnListScrolledListener.onListVerticalScroll(dy);
            }
        }
    }

    private class EventListRefreshHandler
            implements SwipeRefreshLayout.OnRefreshListener,
            WelvanexSwipeRefreshLayout.CanChildScrollUpCallback {

        @Override
        public void onRefresh() {
            // A pull calls reload, which refetches only when no fixed list is set.
            reload();
        }

        @Override
        public boolean canChildScrollUp(WelvanexSwipeRefreshLayout parent) {
            // Direction -1 asks about scrolling up; while the list can still move up, the layout
            // does not start a pull.
            return mRecyclerView != null && ViewCompat.canScrollVertically(mRecyclerView, -1);
        }
    }

    /**
     * Fetches the latest copy of the event by id and opens EditEventActivity with it, so the
     * editor never works from a stale list item.
     */
    private void editEvent(final Event event) {
        // Retrieve the event by id before opening the edit screen.
        K360Api.with(getContext()).getEventById(event.getId(),
                new K360Api.ResponseListener<Event>() {
                    @Override
                    public void onResponse(K360Api.RequestException e, Event result) {
                        // The response can arrive after the fragment is detached, when getContext
                        // would be null, so it is ignored then.
                        if (!isAdded()) {
                            return;
                        }
                        // An error or a missing result is reported as a deleted event, and the
                        // editor is not opened.
                        if (e != null || result == null) {
                            Toast.makeText(getContext(), R.string.notif_event_deleted, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The fetched result, not the tapped item, goes to the editor;
                        // onActivityResult reloads the list when the edit returns RESULT_OK.
                        Intent intent = EditEventActivity.newIntent(getContext(), result);
                        startActivityForResult(intent, REQUEST_EDIT_EVENT);
                    }
                });
    }

    private void deleteEvent(final Event event) {
        // The delete request runs only from the dialog's positive button; the cancel button has a
        // null listener and just dismisses.
        DialogInterface.OnClickListener deleteCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                K360Api.with(getContext()).deleteEvent(event,
                        new K360Api.ResponseListener<Event>() {
                            @Override
                            public void onResponse(K360Api.RequestException e, Event result) {
                                // On error the list is left unchanged and only a toast is shown.
                                if (e != null) {
                                    Toast.makeText(getContext(), R.string.notif_event_deleted_error, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                Toast.makeText(getContext(), R.string.notif_event_deleted_success, Toast.LENGTH_LONG).show();

                                // After a successful delete the list reloads, and AccountManager
                                // is told the profile changed.
                                reload();
                                AccountManager.getInstance().onProfileChanged();
                            }
                        });
            }
        };

        // Asks for confirmation with a warning icon before anything is sent to the server.
        new AlertDialog.Builder(getContext())
                .setIcon(R.drawable.ic_warning_red)
                .setTitle(getString(R.string.delete_event_title))
                .setMessage(getString(R.string.delete_event_message))
                .setPositiveButton(getString(R.string.word_delete), deleteCallback)
                .setNegativeButton(getString(R.string.word_cancel), null)
                .show();
    }
}
