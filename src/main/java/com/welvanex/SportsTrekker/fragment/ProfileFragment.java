/*
 * Shows the signed-in user's own profile. A header shows the user's channel, and below it a tabbed
 * pager holds feed, events and clips pages. A profile arrives from AccountManager through
 * onProfileChanged, or from GetProfileDelegate's fallback, and goes into setProfile. setProfile
 * asks K360Api for the first owned channel. onResponse stores the channel, and updateChannelInfo
 * fills the header and gives each live page controller a new provider. Page controllers are
 * captured in onInstantiateItem and released in onDestroyItem. mLoadedCounter ties the refresh
 * spinner to the channel response plus the load reports from pages. App bar offsets turn
 * swipe-to-refresh on and off, and their deltas are passed on as list scrolls.
 */
package com.welvanex.SportsTrekker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.activity.CategoryActivity;
import com.welvanex.SportsTrekker.activity.ChannelListActivity;
import com.welvanex.SportsTrekker.activity.ClipActivity;
import com.welvanex.SportsTrekker.activity.DescriptionActivity;
import com.welvanex.SportsTrekker.activity.EditChannelActivity;
import com.welvanex.SportsTrekker.activity.ImageActivity;
import com.welvanex.SportsTrekker.adapter.FragmentItemPagerAdapter;
import com.welvanex.SportsTrekker.controller.ClipListController;
import com.welvanex.SportsTrekker.controller.EventListController;
import com.welvanex.SportsTrekker.controller.FeedController;
import com.welvanex.SportsTrekker.controller.ProfileController;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.factory.CategoryFactory;
import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;
import com.welvanex.SportsTrekker.listener.OnLoadedListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.SportsTrekker.provider.ChannelProvider;
import com.welvanex.SportsTrekker.provider.ClipProvider;
import com.welvanex.SportsTrekker.provider.EventProvider;
import com.welvanex.SportsTrekker.provider.FeedProvider;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.AppsFlyerUtil;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.IntentUtil;
import com.welvanex.SportsTrekker.util.InterfaceUtil;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.StringUtil;
import com.welvanex.SportsTrekker.util.Validator;
import com.welvanex.SportsTrekker.widget.WelvanexSwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The fragment is the single hub for its pages and header. It acts as the listener for pages,
 * tabs, the app bar and the singletons, then passes events on to the host's listeners or acts on
 * them.
 */
public class ProfileFragment extends Fragment implements ProfileController, OnChannelActionListener,
        OnEventActionListener, ServerConfigManager.OnServerConfigChangedListener,
        FragmentItemPagerAdapter.OnInstantiateItemListener, FragmentItemPagerAdapter.OnDestroyItemListener,
        K360Api.ResponseListener<Channel>, OnLoadedListener, AppBarLayout.OnOffsetChangedListener,
        OnListScrolledListener, TabLayout.OnTabSelectedListener, View.OnClickListener,
        AccountManager.OnProfileChangedListener, OnClipActionListener {

    private static final String TAG = "ProfileFragment";

    /**
     * Bundle key read in onCreateView to choose the starting pager item after recreation.
     */
    private static final String KEY_TAB = "profile_tab";

    /**
     * Page identifiers, kept separate from pager positions. Each adapter maps positions to these
     * ids through getPageId, so any code that branches on the visible page must go through that
     * mapping.
     */
    private static final int TAB_FEED = 101;
    private static final int TAB_EVENTS = 102;
    private static final int TAB_CLIPS = 103;

    /**
     * Request codes that let onActivityResult tell the share chooser apart from the edit screen.
     */
    private static final int REQUEST_SHARE = 23;
    private static final int REQUEST_EDIT_CHANNEL = 42;

    /**
     * Compared in onNestedFling against the vertical fling velocity. An upward fling reports a
     * negative value, so a velocityY of -900 passes the check and -500 does not.
     */
    private static final int FLING_VELOCITY_COLLAPSE_HEADER_THRESHOLD = 750;

    /**
     * Set by onInstantiateItem and cleared by onDestroyItem. They are null whenever their page
     * fragment is not live, so the load and tab methods check them first.
     */
    private FeedController mFeedController;
    private EventListController mEventsController;
    private ClipListController mClipsController;

    /**
     * Created once in onCreate and kept across view recreation. Each onCreateView binds the new
     * ViewPager to this same instance.
     */
    private ProfileAdapter mAdapter;
    private ViewPager mViewPager;

    /**
     * Host listeners set through the ProfileController setters. Pages report to this fragment,
     * which passes the calls on to these listeners, and a null listener means the event is
     * dropped.
     */
    private OnChannelActionListener mOnChannelActionListener;
    private OnEventActionListener mOnEventActionListener;
    private OnListScrolledListener mOnListScrolledListener;
    /**
     * Last AppBarLayout offset seen. onOffsetChanged subtracts the new offset from it to turn
     * absolute positions into per-callback deltas.
     */
    private int mLastOffsetReceived = 0;

    /**
     * Toggled as a pair by setNotFoundFeedbackVisible: the content shows on success and the
     * feedback panel shows on failure.
     */
    private View mContentView;
    private View mFeedbackView;
    private WelvanexSwipeRefreshLayout mRefreshLayout;
    private AppBarLayout mAppBarLayout;

    /**
     * Number of onLoaded calls since the last onStartLoading or onFinishLoading, which both set it
     * back to 0.
     */
    private int mLoadedCounter;
    /**
     * True from onCreateView until the first successful channel response, which clears it and
     * expands the header once more.
     */
    private boolean mIsFirstLoad;
    /**
     * Stops a second share chooser from opening. onSharePressed sets it just before launching the
     * chooser. A non-cancelled share result or the next onResume clears it.
     */
    private boolean mIsWaitingShareResponse;
    /**
     * Set to false in onCreateView. While it is false, the refresh handler's canChildScrollUp
     * returns false without asking the pages.
     */
    private boolean mIsTouchingViewPager;

    private TabLayout mTabLayout;

    private TextView mCategory;
    private TextView mTitle;
    private TextView mUsername;
    private TextView mDescription;
    private TextView mFollowerCount;
    private TextView mFollowingCount;
    private CircleImageView mAvatar;
    private ImageView mHeaderBackground;

    /**
     * Channel of mProfile. It is null while a load is in flight, after a failure, and for profiles
     * without channels. onClick, onEditPressed and onSharePressed all stop early when it is null.
     */
    private Channel mChannel;
    /**
     * Last profile passed to setProfile. refresh and the error path of GetProfileDelegate feed it
     * back in to request the channel again.
     */
    private Profile mProfile;

    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads arguments
     * back.
     */
    public static ProfileFragment newInstance() {
        Bundle args = new Bundle();

        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Registers with both singletons here and unregisters in onDestroy, so callbacks can arrive
     * while the view is destroyed. This is why the methods that touch views check getView or null
     * fields first. The adapter is a PublisherAdapter, so there are three pages.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "onCreate) called");

        ServerConfigManager.getInstance().addOnServerConigChangedListener(this);
        AccountManager.getInstance().addOnProfileChangedListener(this);

        // The child fragment manager nests the page fragments under this fragment, so they are
        // saved and restored along with it.
        mAdapter = new PublisherAdapter(getContext(), getChildFragmentManager());
        mAdapter.setOnInstantiateListener(this);
        mAdapter.setOnDestroyItemListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        AppLog.d(TAG, "(onCreateView) called");
        View root = inflater.inflate(R.layout.fragment_profile, container, false);

        // Reset for each new view, so a recreated view expands its header again after its first
        // channel load.
        mIsFirstLoad = true;
        mIsTouchingViewPager = false;

        mViewPager = (ViewPager) root.findViewById(R.id.profile_viewPager);
        mViewPager.setAdapter(mAdapter);
        // A limit of 5 is above the three pages, so every page stays instantiated once created.
        // Its controller then stays attached for loadActivityFeed, loadChannelEvents and
        // loadClips.
        mViewPager.setOffscreenPageLimit(5);

        mTabLayout = (TabLayout) root.findViewById(R.id.profile_tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setOnTabSelectedListener(this);

        // Must run after setupWithViewPager has created the tabs, because setCustomTabView looks
        // each tab up by position and skips missing ones.
        mAdapter.setupCustomTabViews();

        // Position 0 is the feed page when there is no saved state.
        int tab = 0;
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt(KEY_TAB, TAB_FEED);
        }

        // Passing false jumps straight to the page with no scroll animation.
        mViewPager.setCurrentItem(tab, false);

        // One handler object serves both the pull-to-refresh trigger and the refresh layout's
        // question of whether the child can scroll up.
        ProfileRefreshHandler handler = new ProfileRefreshHandler();

        mAppBarLayout = (AppBarLayout) root.findViewById(R.id.profile_appbarLayout);

        mRefreshLayout = (WelvanexSwipeRefreshLayout) root.findViewById(R.id.profile_refreshLayout);
        mRefreshLayout.setCanChildScrollUpCallback(handler);
        mRefreshLayout.setOnRefreshListener(handler);

        mCategory = (TextView) root.findViewById(R.id.profileHeader_category);
        mTitle = (TextView) root.findViewById(R.id.profileHeader_title);
        mUsername = (TextView) root.findViewById(R.id.profileHeader_username);
        mDescription = (TextView) root.findViewById(R.id.profileHeader_description);
        mFollowerCount = (TextView) root.findViewById(R.id.profileHeader_followerCount);
        mFollowingCount = (TextView) root.findViewById(R.id.profileHeader_followingCount);
        mAvatar = (CircleImageView) root.findViewById(R.id.profileHeader_avatar);
        mHeaderBackground = (ImageView) root.findViewById(R.id.profileHeader_image);
        mFeedbackView = root.findViewById(R.id.profile_noContentFeedback);
        mContentView = root.findViewById(R.id.profile_contentView);

        mFollowerCount.setOnClickListener(this);
        mFollowingCount.setOnClickListener(this);
        mAvatar.setOnClickListener(this);
        mHeaderBackground.setOnClickListener(this);
        mCategory.setOnClickListener(this);
        mDescription.setOnClickListener(this);
        mAppBarLayout.addOnOffsetChangedListener(this);

        // Needs mAppBarLayout assigned above, since it replaces that view's CoordinatorLayout
        // behavior.
        setAppBarLayoutScrollBehaviour();
        // The header's id matches no case in onClick, so clicks on it fall through to the default
        // branch.
        root.findViewById(R.id.profile_header).setOnClickListener(this);

        // On versions before Lollipop the avatar gets an explicit border width taken from the
        // dimension resource.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mAvatar.setBorderWidth((int) getResources().getDimension(R.dimen.channel_header_icon_border));
        }

        // Only signed-in users fetch a profile. On success GetProfileDelegate passes it to
        // AccountManager.updateProfile instead of calling setProfile directly.
        if (AccountManager.getInstance().isLoggedIn()) {
            K360Api.with(getContext()).getProfile(new GetProfileDelegate());
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view hierarchy exists, so expandHeader finds a non-null mAppBarLayout.
        expandHeader();
    }

    /**
     * Cancelled results are ignored entirely, so a cancelled share leaves mIsWaitingShareResponse
     * set until onResume. A completed edit calls refresh so the header and pages show the edited
     * channel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_SHARE:
                    mIsWaitingShareResponse = false;
                    break;
                case REQUEST_EDIT_CHANNEL:
                    refresh();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the share guard on return from the chooser even when onActivityResult skipped a
        // RESULT_CANCELED result.
        mIsWaitingShareResponse = false;
    }

    /**
     * Stops the spinner and drops view references. The null checks in setAvatar,
     * setHeaderBackground, onTabSelected and expandHeader then skip work when late callbacks
     * arrive after the view is gone.
     */
    @Override
    public void onDestroyView() {
        AppLog.d(TAG, "(onDestroyView) called");

        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.destroyDrawingCache();
            mRefreshLayout.clearAnimation();
        }

        mViewPager = null;
        mCategory = null;
        mTitle = null;
        mUsername = null;
        mDescription = null;
        mFollowerCount = null;
        mFollowingCount = null;
        mAvatar = null;
        mHeaderBackground = null;
        mRefreshLayout = null;
        // Unregisters from the app bar, because onOffsetChanged uses mRefreshLayout, which was
        // just set to null.
        mAppBarLayout.removeOnOffsetChangedListener(this);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");

        ServerConfigManager.getInstance().removeOnServerConfigChangedListener(this);
        AccountManager.getInstance().removeOnProfileChangedListener(this);

        super.onDestroy();
    }

    // Begin - ProfileController Implementation

    @Override
    public void setProfile(Profile profile) {
        // Starts a load cycle by resetting the counter and showing the spinner. It then either
        // requests the profile's channel, with the result handled in onResponse, or ends the cycle
        // at once, clears the header and shows the not-found panel.
        onStartLoading();

        Profile oldProfile = mProfile;
        mProfile = profile;
        // Clearing the channel first makes pending image loads fail their Validator, because their
        // captured channel id no longer matches.
        mChannel = null;

        // getContext is null while the fragment is detached, and profiles without channels take
        // the else branch as well.
        if (getContext() != null && mProfile != null && mProfile.hasChannels()) {
            String channelId = mProfile.getOwnedChannelIds().get(0);

            // For now we just assume a profile has only a single channel and request that one
            K360Api.with(getContext()).getChannelById(channelId, this);
        } else {
            // Stops the spinner first, then blanks the header, which also gives the pages empty
            // providers, then swaps in the feedback panel.
            onFinishLoading();
            clearChannelInfo();
            setNotFoundFeedbackVisible(true);
        }

    }

    /**
     * Only stored. Pages get this fragment as their listener, and it passes their events on to the
     * stored listener.
     */
    @Override
    public void setOnChannelSelectedListener(OnChannelActionListener listener) {
        mOnChannelActionListener = listener;
    }

    @Override
    public void setOnEventSelectedListener(OnEventActionListener listener) {
        mOnEventActionListener = listener;
    }

    @Override
    public void setOnListScrolledListener(OnListScrolledListener listener) {
        mOnListScrolledListener = listener;
    }

    /**
     * Fetches a fresh profile from the server, and the result arrives in GetProfileDelegate. It
     * does nothing while detached or signed out.
     */
    @Override
    public void reload() {
        if (getContext() != null && AccountManager.getInstance().isLoggedIn()) {
            K360Api.with(getContext()).getProfile(new GetProfileDelegate());
        }
    }

    /**
     * The channel goes under the "extra_channel" key. Any non-cancelled result with
     * REQUEST_EDIT_CHANNEL triggers refresh.
     */
    @Override
    public void onEditPressed() {
        if (mChannel == null) {
            Toast.makeText(getContext(), getString(R.string.error_profile_edit), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(getContext(), EditChannelActivity.class);
            intent.putExtra("extra_channel", mChannel);
            startActivityForResult(intent, REQUEST_EDIT_CHANNEL);
        }
    }

    /**
     * Three outcomes: an error toast when there is no channel, a warning log while a share is
     * already pending, or a share chooser built from the channel title and share URL. The guard is
     * set before the chooser starts, and the share is then reported with the channel id.
     */
    @Override
    public void onSharePressed() {
        if (mChannel == null) {
            Toast.makeText(getContext(), getString(R.string.error_profile_share), Toast.LENGTH_LONG).show();
            AppLog.e(TAG, "(onSharePressed) No channel found for user profile!");
        } else if (mIsWaitingShareResponse) {
            AppLog.w(TAG, "(onSharePressed) Trying to share while sharing!");
        } else {
            Intent shareIntent = IntentUtil.createShareChannelIntent(getContext(),
                    mChannel.getTitle(), mChannel.getShareUrl());
            mIsWaitingShareResponse = true;
            startActivityForResult(shareIntent, REQUEST_SHARE);
            AppsFlyerUtil.shared(getContext(), "Channel", mChannel.getId());
        }
    }

    // End - ProfileController Implementation

    // Begin - OnAppBarLayoutOffsetChanged

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // An offset of 0 means the app bar is fully expanded, and only then is pull-to-refresh
        // allowed. Checking isEnabled first avoids redundant setEnabled calls on every offset
        // change.
        if (offset == 0 && !mRefreshLayout.isEnabled()) {
            mRefreshLayout.setEnabled(true);
        } else if (offset != 0 && mRefreshLayout.isEnabled()) {
            mRefreshLayout.setEnabled(false);
        }

        // Collapsing moves the offset negative. From 0 to -40 gives dy = 0 - (-40) = 40, which is
        // passed on like a downward list scroll of 40.
        int dy = mLastOffsetReceived - offset;
        onListVerticalScroll(dy);

        mLastOffsetReceived = offset;
    }

    // End - OnAppBarLayoutOffsetChanged

    // Begin - OnChannelActionListener Implementation

    @Override
    public void onChannelSelected(Channel channel, View transitionIconView) {
        // Relays channel taps from the feed page to the host, and drops them when no host listener
        // is set.
        if (mOnChannelActionListener != null) {
            mOnChannelActionListener.onChannelSelected(channel, transitionIconView);
        }
    }

    // End - OnChannelActionListener Implementation

    // Begin - OnEventActionListener Implementation

    @Override
    public void onEventSelected(Event event, OnOperationCallback<Event> callback) {
        // Passes the event and its callback through unchanged, so the host answers the page
        // directly.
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

    // End - OnEventActionListener Implementation

    // Begin - OnServerConfigChangedListener Implementation

    @Override
    public void onServerConfigChanged(ServerConfig config) {
        // Re-requests the channel for the current profile, so the header and pages reload under
        // the new server configuration.
        refresh();
    }

    // End - OnServerConfigChangedListener Implementation

    // Begin - OnInstantiateItemListener Implementation

    @Override
    public void onInstantiateItem(FragmentPagerAdapter adapter, Object object, int position) {
        // Maps the pager position to a page id and casts the instantiated fragment to that page's
        // controller interface. The feed page is also wired for clip taps, and the events and
        // clips pages report loads to onLoaded.
        int id = ((ProfileAdapter) adapter).getPageId(position);
        switch (id) {
            case TAB_FEED:
                mFeedController = (FeedController) object;
                mFeedController.setOnEventSelectedListener(this);
                mFeedController.setOnChannelSelectedListener(this);
                mFeedController.setOnClipSelectedListener(this);
                mFeedController.setOnListScrolledListener(this);
                break;
            case TAB_EVENTS:
                mEventsController = (EventListController) object;
                mEventsController.setOnEventSelectedListener(this);
                mEventsController.setOnLoadedListener(this);
                mEventsController.setOnListScrolledListener(this);
                break;
            case TAB_CLIPS:
                mClipsController = (ClipListController) object;
                mClipsController.setOnLoadedListener(this);
                mClipsController.setOnListScrolledListener(this);
                break;
            default:
                break;
        }
    }

    // End - OnInstantiateItemListener Implementation

    // Begin - OnDestroyItemListener Implementation

    @Override
    public void onDestroyItem(FragmentPagerAdapter adapter, Object object, int position) {
        // Drops the controller of a destroyed page, so later loads and tab reselects skip that
        // page until it is instantiated again.
        int id = ((ProfileAdapter) adapter).getPageId(position);
        switch (id) {
            case TAB_FEED:
                mFeedController = null;
                break;
            case TAB_EVENTS:
                mEventsController = null;
                break;
            case TAB_CLIPS:
                mClipsController = null;
                break;
            default:
                break;
        }
    }

    // End - OnDestroyItemListener Implementation

    // Begin - ResponseListener Implementation

    @Override
    public void onResponse(K360Api.RequestException e, Channel result) {
        // A missing result counts as a failure even without an exception. Either case stops the
        // spinner and shows the not-found panel.
        if (e != null || result == null) {
            AppLog.e(TAG, "(onResponse) Failed to obtain channel!", e);
            onFinishLoading();
            setNotFoundFeedbackVisible(true);
        } else {
            // Order matters: the panel is hidden and the channel stored before updateChannelInfo
            // reads mChannel. onLoaded then counts the channel as one of the loads the spinner
            // waits for.
            setNotFoundFeedbackVisible(false);
            mChannel = result;
            updateChannelInfo();
            onLoaded();

            if (mIsFirstLoad) {

                // If is first load, must expand header to set the correct
                // view state for the channel info
                mIsFirstLoad = false;
                expandHeader();
            }
        }
    }

    // End - ResponseListener Implementation

    // Begin - OnRefreshListener Implementation

    private class ProfileRefreshHandler implements SwipeRefreshLayout.OnRefreshListener,
            WelvanexSwipeRefreshLayout.CanChildScrollUpCallback {

        /**
         * A pull re-fetches the whole profile rather than only the channel.
         */
        @Override
        public void onRefresh() {
            reload();
        }

        /**
         * Returning true tells the refresh layout that the visible page can still scroll toward
         * its top, so the pull gesture goes to the list instead of triggering a refresh.
         */
        @Override
        public boolean canChildScrollUp(WelvanexSwipeRefreshLayout layout) {
            if (!mIsTouchingViewPager)
                return false;

            // Logs the missing pager to Crashlytics and lets the refresh gesture proceed.
            if (mViewPager == null) {
                Crashlytics.log(Log.ERROR, TAG, "mViewPager = null @ canChildScrollUp");
                return false;
            }

            int current = mAdapter.getPageId(mViewPager.getCurrentItem());
            switch (current) {
                case TAB_FEED:
                    return mFeedController.canScrollVertically(-1);
                case TAB_EVENTS:
                    return mEventsController.canScrollVertically(-1);
                case TAB_CLIPS:
                    return mClipsController.canScrollVertically(-1);
                default:
                    return false;
            }
        }
    }

    // End - OnRefreshListener Implementation

    // Begin - OnListScrolledListener Implementation

    @Override
    public void onListVerticalScroll(int scroll) {
        // Both app bar deltas from onOffsetChanged and list scrolls from the pages end up here, so
        // the host sees one combined scroll stream.
        if (mOnListScrolledListener != null) {
            mOnListScrolledListener.onListVerticalScroll(scroll);
        }
    }

    // End - OnListScrolledListener Implementation

    // Begin - OnLoadedListener Implementation

    @Override
    public void onLoaded() {
        mLoadedCounter += 1;
        // The spinner stops once the count reaches one per counted page plus one for the channel.
        // With PublisherAdapter that is 2 + 1 = 3 calls. onStartLoading and onFinishLoading both
        // reset the count to 0, so calls that arrive later start a new count.
        if (mLoadedCounter >= (mAdapter.getLoadItemCount() + 1)) { // Add 1 for channel load
            onFinishLoading();
        }
    }

    // End - OnLoadedListener Implementation

    // Begin - TabLayout.OnTabSelectedListener Implementation

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Keeps the pager in step with tab taps. The check covers taps that arrive after
        // onDestroyView.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) { }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting a tab scrolls that page back to its start, but only if its controller is
        // live.
        int id = mAdapter.getPageId(tab.getPosition());
        switch (id) {
            case TAB_FEED:
                if (mFeedController != null)
                    mFeedController.scrollToHome();
                break;
            case TAB_EVENTS:
                if (mEventsController != null)
                    mEventsController.scrollToHome();
                break;
            case TAB_CLIPS:
                if (mClipsController != null)
                    mClipsController.scrollToHome();
                break;
            default:
                break;
        }
    }

    // End - TabLayout.OnTabSelectedListener Implementation

    // Begin - View.OnClickListener

    @Override
    public void onClick(View v) {
        // Header taps are ignored until both the profile and its channel are loaded.
        if (mChannel == null || mProfile == null)
            return;

        // The tapped view's context builds the providers and intents below.
        Context context = v.getContext();
        switch (v.getId()) {
            case R.id.profileHeader_image:
                if (mChannel.getImageUri() != null) {

                    // Opens the banner full screen with a shared-element transition named
                    // "imageView", the same name the avatar case uses.
                    Intent backgroundIntent = ImageActivity.newIntent(getContext(),
                            mChannel.getImageUri(), 0);

                    ActivityOptionsCompat backgroundOptions = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(getActivity(), mHeaderBackground,
                                    "imageView");
                    startActivity(backgroundIntent, backgroundOptions.toBundle());
                }
                break;
            case R.id.profileHeader_avatar:
                if (mChannel.getIconUri() != null) {

                    Intent iconIntent = ImageActivity.newIntent(getContext(),
                            mChannel.getIconUri(), 1);

                    ActivityOptionsCompat iconOptions = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(getActivity(), mAvatar,
                                    "imageView");
                    startActivity(iconIntent, iconOptions.toBundle());
                }
                break;
            case R.id.profileHeader_category:
                // The default category is not opened, which matches the DEFAULT fallback that
                // updateChannelInfo shows when the channel has no category.
                if (mChannel.getCategory() != null && !mChannel.getCategory().getIsDefault()) {
                    Intent intent = CategoryActivity.newIntent(getContext(),
                            mChannel.getCategory());
                    startActivity(intent);
                }
                break;
            case R.id.profileHeader_description:
                // Opens the full description only when the view shows as many lines as its limit.
                // With a limit of 3, a three-line description opens and a two-line one does not,
                // and text that fits exactly in 3 lines opens too.
                if (mDescription.getMaxLines() == mDescription.getLineCount()) {
                    startActivity(DescriptionActivity.newIntent(context, mChannel.getTitle(),
                            mChannel.getDescription()));
                }
                break;
            case R.id.profileHeader_followerCount:
                ChannelProvider followersProvider = new ChannelProvider(context);
                // Followers are looked up by channel id, while the following list below is looked
                // up by profile id.
                followersProvider.obtainFollowersChannels(mChannel.getId());

                String followersTitle = getString(R.string.followers_count_parenthesis,
                        StringUtil.approximate(mChannel.getFollowerCount()));

                startActivity(ChannelListActivity.newIntent(context, followersProvider, followersTitle,
                        getString(R.string.message_no_followers), R.drawable.icon_no_followers));
                break;
            case R.id.profileHeader_followingCount:
                ChannelProvider followingProvider = new ChannelProvider(context);
                followingProvider.obtainFollowingChannels(mProfile.getId());

                // A negative following count drops the number from the title and uses the plain
                // word instead. updateChannelInfo skips the same case.
                String followingTitle = mChannel.getFollowingCount() >= 0
                        ? getString(R.string.following_count_parenthesis,
                                StringUtil.approximate(mChannel.getFollowingCount()))
                        : getString(R.string.word_following);


                startActivity(ChannelListActivity.newIntent(context, followingProvider, followingTitle,
                        getString(R.string.message_no_following), R.drawable.icon_no_followers));
                break;
            default:
                break;
        }
    }

    // End - View.OnClickListener

    // Begin - AccountManager.OnProfileChangedListener Implementation

    @Override
    public void onProfileChanged(Profile profile) {
        // Every profile change from AccountManager runs through setProfile and starts a new load
        // cycle.
        setProfile(profile);
    }

    // End - AccountManager.OnProfileChangedListener Implementation

    private void refresh() {
        // Re-requests only the channel for the stored profile, without fetching the profile again.
        setProfile(mProfile);
    }

    /**
     * Subclasses overriding this must call super so the counter is reset and the spinner starts.
     * The reset also discards counts left over from an earlier cycle.
     */
    @CallSuper
    protected void onStartLoading() {
        mLoadedCounter = 0;
        if (mRefreshLayout != null)
            InterfaceUtil.setRefreshing(mRefreshLayout, true);
    }

    /**
     * Also resets the counter, so a late onLoaded after the spinner stopped starts counting a new
     * cycle.
     */
    @CallSuper
    protected void onFinishLoading() {
        mLoadedCounter = 0;
        if (mRefreshLayout != null)
            InterfaceUtil.setRefreshing(mRefreshLayout, false);
    }

    /**
     * Returns early without a view, profile or channel. Otherwise it fills the header, fades the
     * parts in, loads both images tagged with the channel id, and then gives the feed, events and
     * clips pages new providers.
     */
    private void updateChannelInfo() {
        if (getView() == null || mProfile == null || mChannel == null)
            return;

        Category category = mChannel.getCategory();

        String username = mProfile.getUsername();
        String channelId = mChannel.getId();
        String title = mChannel.getTitle();
        String description = mChannel.getDescription();
        if (description != null) {
            description = description.trim();
        }
        Uri avatar = mChannel.getIconUri();
        Uri background = mChannel.getImageUri();
        int followerCount = mChannel.getFollowerCount();
        int followingCount = mChannel.getFollowingCount();

        if (category == null) {
            // Channels without a category show the default one, both its name and its color.
            category = CategoryFactory.DEFAULT;
        }

        // Counts are shortened by StringUtil.approximate and then upper-cased as a whole string.
        String followers = getString(R.string.followers_count,
                StringUtil.approximate(followerCount)).toUpperCase();

        String following = getString(R.string.following_count,
                StringUtil.approximate(followingCount)).toUpperCase();

        Drawable categoryBackground = ImageUtil.createRoundedRectangle(category.getColor(),
                getResources().getDimensionPixelSize(R.dimen.channel_category_radius));

        mCategory.setText(StringUtil.toUpperCase(category.getName()));
        mCategory.setBackground(categoryBackground);
        mTitle.setText(title);
        mUsername.setText("@" + username);
        mFollowerCount.setText(followers);

        // A negative following count leaves whatever text the view already had.
        if (followingCount >= 0) {
            mFollowingCount.setText(following);
        }

        // The description was trimmed above, so whitespace-only text is treated as empty and hides
        // the view.
        if (description == null || description.isEmpty()) {
            mDescription.setText("");
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setText(description);
            mDescription.setVisibility(View.VISIBLE);
        }

        // One Animation instance is started on several views, so they fade in together.
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_fast);

        mCategory.setVisibility(View.VISIBLE);
        mCategory.startAnimation(fadeInAnimation);

        mTitle.setVisibility(View.VISIBLE);
        mTitle.startAnimation(fadeInAnimation);

        mUsername.setVisibility(View.VISIBLE);
        mUsername.startAnimation(fadeInAnimation);

        mDescription.startAnimation(fadeInAnimation);

        mFollowerCount.setVisibility(View.VISIBLE);
        mFollowerCount.startAnimation(fadeInAnimation);

        // The channel id lets each image callback check that the same channel is still shown when
        // the image arrives.
        setAvatar(channelId, avatar);
        setHeaderBackground(channelId, background);

        loadActivityFeed();
        loadChannelEvents();
        loadClips();
    }

    /**
     * Blanks the header and uses INVISIBLE so the layout keeps its size. It then runs the page
     * loads, which give feed and events empty providers because mChannel is null. Clips still load
     * by profile id when a profile is set.
     */
    private void clearChannelInfo() {
        if (getView() == null)
            return;

        mCategory.setText("");
        mTitle.setText("");
        mUsername.setText("");
        mDescription.setText("");
        mFollowerCount.setText("");

        mCategory.setVisibility(View.INVISIBLE);
        mTitle.setVisibility(View.INVISIBLE);
        mUsername.setVisibility(View.INVISIBLE);
        mFollowerCount.setVisibility(View.INVISIBLE);

        // Placeholders are set as backgrounds, so any image already drawn on top of them is not
        // removed here.
        mAvatar.setBackgroundResource(R.drawable.placeholder_avatar);
        mHeaderBackground.setBackgroundResource(R.drawable.placeholder_banner);

        loadActivityFeed();
        loadChannelEvents();
        loadClips();
    }

    /**
     * Each branch needs all four views. If any is missing, for example after onDestroyView, the
     * call does nothing.
     */
    private void setNotFoundFeedbackVisible(boolean showFeedback) {
        if (showFeedback) {
            if (mAppBarLayout == null || mViewPager == null
                    || mFeedbackView == null || mContentView == null)
                return;

            mAppBarLayout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            mContentView.setVisibility(View.GONE);

            mFeedbackView.setVisibility(View.VISIBLE);
            TextView textView = (TextView) mFeedbackView.findViewById(R.id.messagePanel_text);
            if (textView != null) {
                // The feedback text is the generic load error whether the profile had no channel
                // or the request failed.
                textView.setText(getString(R.string.error_api_load));
            }
        } else {
            if (mAppBarLayout == null || mViewPager == null
                    || mFeedbackView == null || mContentView == null)
                return;

            mAppBarLayout.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.VISIBLE);

            mFeedbackView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new provider on each call and replaces the page's provider. With no channel the
     * provider is cleared, so the page shows empty. It does nothing while the feed page is not
     * instantiated.
     */
    private void loadActivityFeed() {
        if (mFeedController != null) {
            FeedProvider provider = new FeedProvider(getContext());
            if (mChannel != null) {
                provider.obtainChannelFeed(mChannel.getId());
            } else {
                provider.clear();
            }
            mFeedController.setFeedProvider(provider);
        }
    }

    /**
     * Same pattern as the feed, keyed on the channel id.
     */
    private void loadChannelEvents() {
        if (mEventsController != null) {
            EventProvider provider = new EventProvider(getContext());
            if (mChannel != null) {
                provider.obtainEventsForChannel(mChannel.getId());
            } else {
                provider.clear();
            }
            mEventsController.setEventProvider(provider);
        }
    }

    /**
     * Clips are keyed on the profile's id rather than the channel's, so clips stay available even
     * when the channel is missing.
     */
    private void loadClips() {
        if (mClipsController != null) {
            ClipProvider provider = new ClipProvider(getContext());
            if (mProfile != null) {
                provider.obtainCreatedByUser(mProfile.getId());
            } else {
                provider.clear();
            }
            mClipsController.setClipProvider(provider);
        }
    }

    /**
     * Safe to call before the view exists or after it is destroyed; it does nothing then.
     */
    private void expandHeader() {
        if (mAppBarLayout != null) {
            mAppBarLayout.setExpanded(true);
        }
    }

    /**
     * The Validator accepts the image only if mChannel still has the id captured at call time.
     * This stops a slow image from an earlier channel replacing the current one. The fade runs
     * only when the loader reports shouldAnimate and the view still exists.
     */
    private void setAvatar(final String id, @Nullable Uri uri) {
        if (mAvatar == null)
            return;

        // The context is captured up front so the completion callback can load the animation
        // without calling getContext again.
        final Context context = getContext();
        ImageUtil.setAvatarImage(mAvatar, uri, new Validator() {
            @Override
            public boolean isValid() {
                String currentId = null;
                if (mChannel != null) {
                    currentId = mChannel.getId();
                }
                return currentId != null && currentId.equals(id);
            }
        }, new OnOperationCallback<Boolean>() {
            @Override
            public void onCompleted(Exception e, Boolean shouldAnimate) {
                if (mAvatar != null && shouldAnimate) {
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(context,
                            R.anim.fade_in_fast);
                    mAvatar.startAnimation(myFadeInAnimation);
                }
            }
        });
    }

    /**
     * Works like setAvatar, but uses the banner placeholder and the slower fade_in animation.
     */
    private void setHeaderBackground(final String id, @Nullable Uri uri) {
        if (mHeaderBackground == null)
            return;

        final Context context = getContext();
        ImageUtil.setImage(mHeaderBackground, uri, R.drawable.placeholder_banner,
                new Validator() {
                    @Override
                    public boolean isValid() {
                        String currentId = null;
                        if (mChannel != null) {
                            currentId = mChannel.getId();
                        }
                        return currentId != null && currentId.equals(id);
                    }
                }, new OnOperationCallback<Boolean>() {
                    @Override
                    public void onCompleted(Exception e, Boolean shouldAnimate) {
                        if (shouldAnimate && mHeaderBackground != null) {
                            Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                            mHeaderBackground.startAnimation(anim);
                        }
                    }
                });
    }

    /**
     * Null-safe check of whether the visible page can scroll toward its top. The fling behavior
     * uses it to expand the header only when the list is already at its top.
     */
    public boolean canChildScrollUp() {
        int currentId = mAdapter.getPageId(mViewPager.getCurrentItem());
        switch (currentId) {
            case TAB_FEED:
                return mFeedController != null && mFeedController.canScrollVertically(-1);
            case TAB_EVENTS:
                return mEventsController != null && mEventsController.canScrollVertically(-1);
            case TAB_CLIPS:
                return mClipsController != null && mClipsController.canScrollVertically(-1);
            default:
                return false;
        }
    }

    private void setAppBarLayoutScrollBehaviour() {
        // The behavior is replaced so a fast upward fling can open the collapsed header. For
        // example, a velocityY of -1000 with the list at its top expands the header with animation
        // and consumes the fling. Everything else falls back to the default handling.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior() {
            @Override
            public boolean onNestedFling(CoordinatorLayout coordinatorLayout,
                    AppBarLayout child, View target, float velocityX,
                    float velocityY, boolean consumed) {

                // A fast upward fling at the top of the list expands the header
                if (velocityY < -FLING_VELOCITY_COLLAPSE_HEADER_THRESHOLD
                        && !canChildScrollUp()) {
                    mAppBarLayout.setExpanded(true, true);
                    return true;

                } else {
                    return super.onNestedFling(coordinatorLayout, child, target,
                            velocityX, velocityY, consumed);
                }
            }
        };

        ((CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams())
                .setBehavior(behavior);
    }

    private void setCustomTabView(int position) {
        TabLayout.Tab tab = mTabLayout.getTabAt(position);
        if (tab != null) {
            // Inflated without a parent, and only the icon ImageView from the inflated layout
            // becomes the tab's custom view.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_channel, null);
            ImageView image = (ImageView) v.findViewById(R.id.tabChannel_icon);
            switch (mAdapter.getPageId(position)) {
                case TAB_FEED:
                    image.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tab_selector_activities));
                    // Marks the feed icon selected and selects its tab, so the first tab state
                    // matches pager position 0.
                    image.setSelected(true);
                    tab.select();
                    break;
                case TAB_EVENTS:
                    image.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tab_selector_events));
                    break;
                case TAB_CLIPS:
                    image.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tab_selector_clips));
                    break;
                default:
                    break;
            }
            tab.setCustomView(image);
        }
    }

    private class LayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
        }
    }

    /**
     * On failure it re-runs setProfile with the cached profile, so the channel is still requested
     * and the spinner still settles. On success the new profile goes to AccountManager.
     */
    private class GetProfileDelegate implements K360Api.ResponseListener<Profile> {
        @Override
        public void onResponse(K360Api.RequestException e, Profile result) {
            if (e != null) {
                AppLog.e(TAG, "(GetProfileDelegate) Failed to get profile.", e);
                setProfile(mProfile);
            } else {
                AccountManager.getInstance().updateProfile(result);
            }
        }
    }

    /**
     * Base adapter keyed by page id. Subclasses define how positions and ids map to each other.
     * getItemId returns the page id, so FragmentPagerAdapter tags fragments by page id and
     * restored fragments stay tied to the right page.
     */
    private abstract static class ProfileAdapter extends FragmentItemPagerAdapter {
        private Context mContext;

        public ProfileAdapter(Context context, FragmentManager fm) {
            super(fm);

            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built only for a known page id; an unknown id returns null.
            Fragment fragment;
            int id = getPageId(position);
            switch (id) {
                case TAB_FEED:
                    fragment = FeedFragment.newInstance(false);
                    break;
                case TAB_EVENTS:
                    fragment = EventListFragment.newInstance("event_profile_archived", mContext.getString(R.string.message_no_events),
                            R.drawable.icon_no_events, false);
                    break;
                case TAB_CLIPS:
                    fragment = ClipListFragment.newInstance();
                    break;
                default:
                    fragment = null;
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle;
            int id = getPageId(position);
            switch (id) {
                case TAB_FEED:
                    pageTitle = mContext.getString(R.string.channel_tab_feed);
                    break;
                case TAB_EVENTS:
                    pageTitle = mContext.getString(R.string.channel_tab_events);
                    break;
                case TAB_CLIPS:
                    pageTitle = mContext.getString(R.string.channel_tab_clips);
                    break;
                default:
                    pageTitle = null;
                    break;
            }

            return pageTitle;
        }

        @Override
        public long getItemId(int position) {
            return getPageId(position);
        }

        /**
         * The abstract members define each layout: tab setup, which ids exist, how ids and
         * positions map both ways with -1 for unknown values, and how many pages report to
         * onLoaded.
         */
        public abstract void setupCustomTabViews();

        public abstract boolean hasPage(int pageId);

        public abstract int getPosition(int pageId);

        public abstract int getPageId(int position);

        public abstract int getLoadItemCount();
    }

    /**
     * Maps only the feed and clips page ids and has no events page. Only one page is counted
     * toward loading.
     */
    private class RegularAdapter extends ProfileAdapter {
        private static final int PAGE_FEED = 1;
        private static final int PAGE_CLIPS = 2;

        public RegularAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public void setupCustomTabViews() {
            setCustomTabView(0);
            setCustomTabView(1);
        }

        @Override
        public boolean hasPage(int pageId) {
            switch (pageId) {
                case TAB_FEED:
                case TAB_CLIPS:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public int getPosition(int pageId) {
            switch (pageId) {
                case TAB_FEED:
                    return PAGE_FEED;
                case TAB_CLIPS:
                    return PAGE_CLIPS;
                default:
                    // Should never reach
                    return -1;
            }
        }

        @Override
        public int getPageId(int position) {
            switch (position) {
                case PAGE_FEED:
                    return TAB_FEED;
                case PAGE_CLIPS:
                    return TAB_CLIPS;
                default:
                    // Should never reach
                    return -1;
            }
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public int getLoadItemCount() {
            return 1;
        }
    }

    /**
     * The adapter onCreate installs. Positions 0, 1 and 2 map to feed, events and clips, and the
     * tab setup covers all three positions.
     */
    private class PublisherAdapter extends ProfileAdapter {
        private static final int PAGE_FEED = 0;
        private static final int PAGE_EVENTS = 1;
        private static final int PAGE_CLIPS = 2;

        public PublisherAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public void setupCustomTabViews() {
            setCustomTabView(0);
            setCustomTabView(1);
            setCustomTabView(2);
        }

        @Override
        public boolean hasPage(int pageId) {
            switch (pageId) {
                case TAB_FEED:
                case TAB_EVENTS:
                case TAB_CLIPS:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public int getPosition(int pageId) {
            switch (pageId) {
                case TAB_FEED:
                    return PAGE_FEED;
                case TAB_EVENTS:
                    return PAGE_EVENTS;
                case TAB_CLIPS:
                    return PAGE_CLIPS;
                default:
                    // Should never reach
                    return -1;
            }
        }

        @Override
        public int getPageId(int position) {
            switch (position) {
                case PAGE_FEED:
                    return TAB_FEED;
                case PAGE_EVENTS:
                    return TAB_EVENTS;
                case PAGE_CLIPS:
                    return TAB_CLIPS;
                default:
                    // Should never reach
                    return -1;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public int getLoadItemCount() {
            // Only the events and clips pages report loads, so only those two are counted.
            return 2;
        }
    }

    @Override
    public void onClipSelected(Clip clip) {
        // Opens the clip screen for a non-null clip. The feed page is the only page given this
        // fragment as its clip listener.
        if (clip != null) {
            startActivity(ClipActivity.newIntent(getContext(), clip));
        }
    }

    @Override
    public void onClipOptionsRequested(Clip clip) {

    }
}
