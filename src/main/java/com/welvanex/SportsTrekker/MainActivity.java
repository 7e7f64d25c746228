/*
 * Hosts the app's three-tab main screen: a non-swipeable pager holding the feed, discover and
 * profile fragments, switched through a bottom navigation bar. A tab choice flows from the bar's
 * onTabSelected into setCurrentPage, which sends a signed-out user to login for the profile tab
 * and otherwise swaps the pager page, title and options menu, with a fade when animated. As the
 * pager creates and destroys fragments it reports them back, so the activity keeps typed
 * controller references and wires itself in as their channel, event, clip and scroll listener.
 * Listeners on singleton managers for session, profile, server config and app events are added in
 * onCreate and removed in onDestroy. While resumed it handles deep-link extras and checks whether
 * an app upgrade is required.
 */
package com.welvanex.SportsTrekker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.welvanex.SportsTrekker.activity.ChannelActivity;
import com.welvanex.SportsTrekker.activity.ClipActivity;
import com.welvanex.SportsTrekker.activity.LoginActivity;
import com.welvanex.SportsTrekker.activity.SearchActivity;
import com.welvanex.SportsTrekker.activity.SettingsActivity;
import com.welvanex.SportsTrekker.activity.SignUpActivity;
import com.welvanex.SportsTrekker.adapter.FragmentItemPagerAdapter;
import com.welvanex.SportsTrekker.controller.DiscoverController;
import com.welvanex.SportsTrekker.controller.FeedController;
import com.welvanex.SportsTrekker.controller.ProfileController;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.fragment.DiscoverFragment;
import com.welvanex.SportsTrekker.fragment.FeedFragment;
import com.welvanex.SportsTrekker.fragment.ProfileFragment;
import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnEventListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.EventSystem;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.SportsTrekker.manager.NotificationManager;
import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.SportsTrekker.provider.FeedProvider;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.IntentUtil;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.UserUtil;
import com.welvanex.SportsTrekker.view.ViewPagerUnswipable;
import com.welvanex.kmsdkcorekit.sdkinternal.reports.GoogleAnalyticsReportSubscriber;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance acts as the callback for the pager adapter, the bottom bar, the account, config and
 * event singletons, and every tab controller, so all cross-tab navigation is routed through the
 * methods below.
 */
public class MainActivity extends AppCompatActivity implements OnEventActionListener, OnChannelActionListener, OnListScrolledListener,
        FragmentItemPagerAdapter.OnInstantiateItemListener, FragmentItemPagerAdapter.OnDestroyItemListener, ServerConfigManager.OnServerConfigChangedListener,
        AccountManager.OnSessionChangedListener, AccountManager.OnProfileChangedListener, OnEventListener, AHBottomNavigation.OnTabSelectedListener,
        OnClipActionListener {
    private static final String TAG = "MainActivity";
    /**
     * Same value as TAB_HOME; it is the default page on create, the page back-press returns to,
     * and the page shown after the session is lost on the profile tab.
     */
    private static final int INITIAL_TAB = 0;
    /**
     * Used under the same key both as a launch extra read once in onStart and as the
     * saved-instance-state entry written in onSaveInstanceState.
     */
    public static final String EXTRA_INITIAL_TAB = "extra_main_initial_tab";
    /**
     * When true, processDeepLinkInformation reads the type and content extras and then sets this
     * flag back to false on the intent.
     */
    public static final String EXTRA_HAS_DEEP_LINK = "extra_has_deep_link";
    /**
     * Deep-link type values are matched after the incoming type is lowercased with Locale.US, so
     * an incoming "Channel" or "EVENT" still matches these.
     */
    public static final String DEEP_LINK_TYPE_CHANNEL = "channel";
    public static final String DEEP_LINK_TYPE_EVENT = "event";
    public static final String EXTRA_DEEP_LINK_TYPE = "extra_deep_link_type";
    public static final String EXTRA_DEEP_LINK_CONTENT = "extra_deep_link_content";
    /**
     * Tab indices must match both the order items are added to the bottom bar in onCreate and the
     * positions in ContentPagerAdapter.getItem.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_DISCOVERY = 1;
    public static final int TAB_PROFILE = 2;
    /**
     * Shared request code for the login and sign-up screens; onActivityResult switches to the
     * profile tab when either returns RESULT_FIRST_USER.
     */
    private static final int REQUEST_LOGIN = 1;
    /**
     * Only the exact value REDIRECT_SIGN_UP in this extra makes onStart open the login screen; any
     * other value is removed and ignored.
     */
    public static final String EXTRA_REDIRECT_PAGE = "extra_main_redirect";
    public static final String REDIRECT_SIGN_UP = "main_redirect_signup";
    public static final PreferencesManager.Preferences PREFS = PreferencesManager.Preferences.STARTUP;
    /**
     * Preference keys namespaced under the startup preference group through
     * PreferencesManager.newKey.
     */
    public static final String PREF_DEEPLINK_TYPE = PreferencesManager.newKey(PREFS, "deeplink_type");
    public static final String PREF_DEEPLINK_CONTENT = PreferencesManager.newKey(PREFS, "deeplink_content");

    /**
     * Controller references are set in onInstantiateItem and cleared in onDestroyItem, so every
     * use null-checks them in case the pager has not created that page yet.
     */
    private FeedController mFeedController;
    private DiscoverController mDiscoverController;
    private ProfileController mProfileController;

    /**
     * True only between onResume and onPause; it gates options-menu handling and whether
     * onSessionChanged may launch the sign-up screen.
     */
    private boolean mIsCurrentActivity = false;
    private View mRoot;
    private AppBarLayout mAppBarLayout;
    private ViewPagerUnswipable mTabber;
    private AHBottomNavigation mBottomNavigation;
    /**
     * Pixel distance from a dimension resource; a single scroll delta must reach it before the
     * bottom bar hides or reappears.
     */
    private int mBottomNavigationHideThreshold;
    private GoogleAnalyticsReportSubscriber mAnalyticsSubscriber;
    /**
     * A new checker is made on each resume and cleared on pause; its identity is compared in
     * onResponse so a checker from an earlier resume stops retrying.
     */
    private CheckUpdateHandler mCheckUpdateHandler;

    /**
     * The tab extra is consumed and removed in onStart, so it applies only to the first start
     * after this intent is delivered.
     */
    public static Intent newIntent(Context context, int initialTab) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_INITIAL_TAB, initialTab);
        return intent;
    }

    public static Intent newIntent(Context context, String redirect) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_REDIRECT_PAGE, redirect);
        return intent;
    }

    /**
     * Steps run in order: analytics and crash reporting, singleton listeners, toolbar, bottom bar,
     * then pager; listeners registered here must be removed in onDestroy because the singletons
     * outlive the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");

        // Prepare UI
        setContentView(R.layout.activity_main);

        // Attach analytics subscriber
        mAnalyticsSubscriber = new GoogleAnalyticsReportSubscriber(((WelvanexApp) getApplication()).getTracker());
        // Balanced by unsubscribe in onDestroy.
        mAnalyticsSubscriber.subscribe();

        // Setup crash analytics
        Fabric.with(this, new Crashlytics());

        // Pull managers
        AccountManager accountManager = AccountManager.getInstance();

        // Listen for server config, session, profile and app events
        ServerConfigManager.getInstance().addOnServerConigChangedListener(this);
        EventSystem.getInstance().addEventListener(this);
        accountManager.addOnSessionChangedListener(this);
        accountManager.addOnProfileChangedListener(this);

        // Prepare toolbars
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // Neither home nor up affordance is shown on the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Get components
        mRoot = findViewById(R.id.main_root);
        mBottomNavigation = (AHBottomNavigation) findViewById(R.id.main_bottom_navigation);
        // Items are added in home, discover, profile order, giving them indices 0, 1 and 2 to
        // match the TAB_ constants.
        AHBottomNavigationItem bottomNavigationItemHome = new AHBottomNavigationItem(R.string.word_home, R.drawable.welvanex_footer_tab_home, R.color.bottomTabsBackground);
        AHBottomNavigationItem bottomNavigationItemDiscover = new AHBottomNavigationItem(R.string.word_discover, R.drawable.welvanex_footer_tab_discover, R.color.bottomTabsBackground);
        AHBottomNavigationItem bottomNavigationItemProfile = new AHBottomNavigationItem(R.string.word_profile, R.drawable.welvanex_footer_tab_profile, R.color.bottomTabsBackground);
        mBottomNavigation.addItem(bottomNavigationItemHome);
        mBottomNavigation.addItem(bottomNavigationItemDiscover);
        mBottomNavigation.addItem(bottomNavigationItemProfile);
        // Colored mode paints the bar with each item's background color; the active item uses
        // white and inactive items light grey.
        mBottomNavigation.setColored(true);
        // Lets the bar translate away with scrolling content, in addition to the explicit hide and
        // restore calls in onListVerticalScroll.
        mBottomNavigation.setBehaviorTranslationEnabled(true);
        mBottomNavigation.setForceTitlesDisplay(false);
        mBottomNavigation.setOnTabSelectedListener(this);
        mBottomNavigation.setUseElevation(true);
        mBottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        mBottomNavigation.setInactiveColor(Color.parseColor("#CCCCCC"));
        mAppBarLayout = (AppBarLayout) findViewById(R.id.main_appBarLayout);
        // The instantiate and destroy listeners are attached before setAdapter so the first page
        // creations already reach onInstantiateItem and wire up the controllers.
        ContentPagerAdapter pagerAdapter = new ContentPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setOnInstantiateListener(this);
        pagerAdapter.setOnDestroyItemListener(this);
        mTabber = (ViewPagerUnswipable) findViewById(R.id.main_viewTabber);
        mTabber.setAdapter(pagerAdapter);
        // With three pages and a limit of 3, the pager keeps every page alive once created, so
        // controllers are not destroyed when switching tabs.
        mTabber.setOffscreenPageLimit(3);
        mTabber.setCurrentItem(INITIAL_TAB);

        // Restore tab states from saved bundle
        int selectedTabIndex = INITIAL_TAB;
        // After recreation, the tab the pager was showing when the state was saved is restored; on
        // a fresh start it stays on the home tab.
        if (savedInstanceState != null) {
            selectedTabIndex = savedInstanceState.getInt(EXTRA_INITIAL_TAB);
        }
        mBottomNavigation.setCurrentItem(selectedTabIndex);

        // Read once here and reused for every scroll callback.
        mBottomNavigationHideThreshold = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_hide_threshold);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }

        // Rebuilds the menu so onCreateOptionsMenu picks the right menu for the starting tab and
        // login state.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.d(TAG, "(onCreateOptionsMenu) called");

        // The profile menu (edit, share, settings) appears only on the profile tab while logged
        // in; in every other case the base menu with search is used.
        if (mTabber.getCurrentItem() == TAB_PROFILE && AccountManager.getInstance().isLoggedIn()) {
            // Add our user menu to the options bar
            getMenuInflater().inflate(R.menu.menu_main_profile, menu);
        } else {
            // Add our base menu to the options bar
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Defaults to whatever the bar already shows, so returning from another activity keeps the
        // current tab unless a launch extra says otherwise.
        int selectedTabIndex = mBottomNavigation.getCurrentItem();
        boolean redirect = false;

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Removing each extra after reading it makes it apply once: if the app was opened on
            // the discover tab and the user then moves to home, a later onStart stays on home.
            if (bundle != null && bundle.containsKey(EXTRA_INITIAL_TAB)) {
                selectedTabIndex = bundle.getInt(EXTRA_INITIAL_TAB);
                intent.removeExtra(EXTRA_INITIAL_TAB);
            }
            if (bundle != null && bundle.containsKey(EXTRA_REDIRECT_PAGE)) {
                String redirectPage = bundle.getString(EXTRA_REDIRECT_PAGE);
                redirect = REDIRECT_SIGN_UP.equals(redirectPage);
                intent.removeExtra(EXTRA_REDIRECT_PAGE);
            }
        }

        // The bar is updated with its second argument false, and the pager is then switched
        // directly through setCurrentPage without the fade.
        mBottomNavigation.setCurrentItem(selectedTabIndex, false);
        // If this is the profile tab while logged out, setCurrentPage launches login for a result
        // instead of switching the pager.
        setCurrentPage(selectedTabIndex, false);

        // Shows the bar and expands the app bar again in case scrolling had hidden or collapsed
        // them before the activity left the screen.
        if (mBottomNavigation != null) {
            mBottomNavigation.restoreBottomNavigation(true);
        }

        if (mAppBarLayout != null) {
            mAppBarLayout.setExpanded(true, true);
        }

        // The redirect opens login without a request code, so it produces no onActivityResult;
        // only the non-redirect path checks whether the profile still needs a username.
        if (redirect) {
            startActivity(LoginActivity.newIntent(this));
        } else {
            Profile profile = AccountManager.getInstance().getProfile();

            if (UserUtil.doesNeedUsername(profile)) {
                // Launched for a result so a RESULT_FIRST_USER reply moves the user to the profile
                // tab.
                startActivityForResult(SignUpActivity.newIntent(this), REQUEST_LOGIN);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.d(TAG, "(onResume) called");

        // We are the current shown activity
        mIsCurrentActivity = true;

        // Check if an update is needed
        mCheckUpdateHandler = new CheckUpdateHandler(this);
        // Runs the first check immediately; later retries are scheduled only from onResponse on
        // failure.
        mCheckUpdateHandler.run();

        // Process our deep link information
        processDeepLinkInformation(getIntent());

        // Prompt for registering for push notifications
        if (AccountManager.getInstance().isLoggedIn()) {
            NotificationManager.getInstance().askAboutNotificationsIfNeeded(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsCurrentActivity = false;

        // Cancels any pending retry and clears the field; a response still in flight then sees
        // that it is no longer the current checker and does not reschedule.
        if (mCheckUpdateHandler != null) {
            mCheckUpdateHandler.mHandler.removeCallbacks(mCheckUpdateHandler);
            mCheckUpdateHandler = null;
        }

        // Leaves the toolbar expanded for when the screen returns.
        if (mAppBarLayout != null) {
            mAppBarLayout.setExpanded(true, true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onResume read the new deep-link extras through
        // getIntent.
        setIntent(intent);

        // Process any deep link information we were supplied
        if (mDiscoverController != null) {
            processDeepLinkInformation(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pager's page, which onCreate restores under the same key.
        outState.putInt(EXTRA_INITIAL_TAB, mTabber.getCurrentItem());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // While not the current activity, the click is consumed by returning true without acting.
        if (mIsCurrentActivity) {
            // Get the pressed item
            switch (item.getItemId()) {
                case R.id.profile_edit:
                    if (mProfileController != null) {
                        // The profile controller may be absent if its page has not been created,
                        // so edit and share quietly do nothing then.
                        mProfileController.onEditPressed();
                    }
                    break;

                case R.id.profile_share:
                    if (mProfileController != null) {
                        mProfileController.onSharePressed();
                    }
                    break;

                case R.id.profile_settings:
                    startActivity(SettingsActivity.newIntent(this));
                    break;

                case R.id.mainMenu_search:
                    // Perform requested action
                    startActivity(SearchActivity.newIntent(this));
                    break;

                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return result;
    }

    /**
     * Back from any non-home tab selects the home tab on the bar instead of leaving; only from
     * home does the activity close normally.
     */
    @Override
    public void onBackPressed() {
        // Check if we are on the default tab
        if (mTabber.getCurrentItem() == INITIAL_TAB) {
            // Just exit like normal
            super.onBackPressed();
        } else {
            // Fake a press on the default tab
            mBottomNavigation.setCurrentItem(INITIAL_TAB);
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registrations in onCreate so the singleton managers drop their references to
        // this activity.
        AppLog.d(TAG, "(onDestroy) called");

        // Unsubscribe from events
        ServerConfigManager.getInstance().removeOnServerConfigChangedListener(this);
        AccountManager.getInstance().removeOnSessionChangedListener(this);
        AccountManager.getInstance().removeOnProfileChangedListener(this);
        EventSystem.getInstance().removeEventListener(this);

        // Unsubscribe from analytics
        mAnalyticsSubscriber.unsubscribe();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LOGIN:
                // Other result codes leave the current tab unchanged.
                if (resultCode == RESULT_FIRST_USER) {
                    mBottomNavigation.setCurrentItem(TAB_PROFILE);
                }
                break;
        }
    }

    @Override
    public void onInstantiateItem(FragmentPagerAdapter adapter, Object item, int position) {
        switch (position) {
            case TAB_HOME: {
                // The home tab gets a new FeedProvider that starts obtaining the home feed before
                // the controller receives it.
                FeedProvider feedProvider = new FeedProvider(this);
                feedProvider.obtainHomeFeed();
                mFeedController = (FeedController) item;
                mFeedController.setOnChannelSelectedListener(this);
                mFeedController.setOnEventSelectedListener(this);
                mFeedController.setOnClipSelectedListener(this);
                mFeedController.setFeedProvider(feedProvider);
                break;
            }
            case TAB_DISCOVERY:
                mDiscoverController = (DiscoverController) item;
                mDiscoverController.setOnChannelSelectedListener(this);
                mDiscoverController.setOnEventSelectedListener(this);
                mDiscoverController.setOnClipSelectedListener(this);
                break;
            case TAB_PROFILE:
                mProfileController = (ProfileController) item;
                mProfileController.setOnChannelSelectedListener(this);
                mProfileController.setOnEventSelectedListener(this);
                // Only the profile controller reports list scrolling, so only that tab's list
                // hides and restores the bottom bar.
                mProfileController.setOnListScrolledListener(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyItem(FragmentPagerAdapter adapter, Object item, int position) {
        // Nullify out our reference
        switch (position) {
            case TAB_HOME:
                mFeedController = null;
                break;
            case TAB_DISCOVERY:
                mDiscoverController = null;
                break;
            case TAB_PROFILE:
                mProfileController = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void onChannelSelected(Channel channel, View anchorIcon) {
        // Prepare a move intent for the new activity
        Intent intent = ChannelActivity.newIntent(this, channel);

        if (anchorIcon != null) {
            // Prepare our scene animation to transition the activities
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, anchorIcon, "channelIcon");
            // Launch the new activity with the transition animations
            startActivity(intent, options.toBundle());
        } else {
            // Launch the new activity
            startActivity(intent);
        }
    }

    @Override
    public void onEventSelected(Event event, OnOperationCallback<Event> callback) {
        // Was an event supplied to us?
        if (event != null) {
            // Prepare to launch the event
            MediaPlayerManager.getInstance().openWithCallback(this, event.getId(), callback);
        }
    }

    @Override
    public void onEventOptions(Event event) {
    }

    @Override
    public void onClipSelected(Clip clip) {
        // Was a clip supplied to us?
        if (clip != null) {
            // Launch the clip
            startActivity(ClipActivity.newIntent(this, clip));
        }
    }

    @Override
    public void onClipOptionsRequested(Clip clip) {

    }

    @Override
    public void onListVerticalScroll(int dy) {
        boolean isScrollingUp = dy > 0;
        boolean isScrollingDown = dy < 0;
        boolean hasMetThreshold = Math.abs(dy) >= mBottomNavigationHideThreshold;
        if (hasMetThreshold && isScrollingUp && mBottomNavigation != null) {
            mBottomNavigation.hideBottomNavigation(true);
        } else if (hasMetThreshold && isScrollingDown && mBottomNavigation != null) {
            mBottomNavigation.restoreBottomNavigation(true);
        }
    }

    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        boolean result = true;

        if (mBottomNavigation != null && mBottomNavigation.getCurrentItem() == position) {
            onTabReselected(position);
        } else {
            result = setCurrentPage(position, true);
        }

        return result;
    }

    @Override
    public void onServerConfigChanged(ServerConfig config) {
        String apiUrl = config.getApiServer();
        if (apiUrl.contains("sdkv2-api") || !apiUrl.contains("sdkv2-stage-api")) {

        }
    }

    @Override
    public void onSessionChanged(Session session) {
        AccountManager accountManager = AccountManager.getInstance();
        ServerConfigManager.getInstance().getConfig();
        Profile profile = accountManager.getProfile();

        if (!accountManager.isLoggedIn()) {
            LoginManager.getInstance().logOut();
        } else {
            K360Api.with(this).getProfile(new GetProfileDelegate());
        }
        // Does the user need to finish their profile?
        if (UserUtil.doesNeedUsername(profile) && mIsCurrentActivity) {
            // Prepare the sign up activity so the user can at least supply us with a username
            startActivityForResult(new Intent(this, SignUpActivity.class), REQUEST_LOGIN);
        }

        // Refreshes the menu because the profile menu depends on login state.
        invalidateOptionsMenu();

        // If we lost our session and are currently on the profile tab we need to move back to default
        if (!accountManager.isLoggedIn() && mTabber.getCurrentItem() == TAB_PROFILE) {
            // The profile tab needs a session, so losing it while there moves the user to the home
            // tab.
            mBottomNavigation.setCurrentItem(INITIAL_TAB);
        }
    }

    @Override
    public void onProfileChanged(Profile profile) {
    }

    @Override
    public void onEvent(String event, Bundle data) {
        switch (event) {
            case "event_disconnected":
                // We just disconnected the socket
                showNoConnectionSnackbar();
                break;
        }
    }

    protected void openChannel(String id) {
        // Looks the channel up by id asynchronously; a hit opens it without a transition, while an
        // error or an empty result shows a not-found toast.
        K360Api.with(this).getChannelById(id, new K360Api.ResponseListener<Channel>() {
            @Override
            public void onResponse(K360Api.RequestException error, Channel result) {
                if (error == null && result != null) {
                    onChannelSelected(result, null);
                } else {
                    Toast.makeText(MainActivity.this, R.string.notif_channel_not_found, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    protected void openEvent(String id) {
        // A null id is ignored.
        if (id != null) {
            MediaPlayerManager.getInstance().open(this, id);
        }
    }

    /**
     * The handled flag is reset before acting, so a later resume does not repeat the link; missing
     * content shows a toast instead of opening anything.
     */
    protected void processDeepLinkInformation(Intent intent) {
        // We have a deep link of some sort?
        if (intent.getBooleanExtra(EXTRA_HAS_DEEP_LINK, false)) {
            // Get the information for the deep link
            String type = intent.getStringExtra(EXTRA_DEEP_LINK_TYPE).toLowerCase(Locale.US);
            String content = intent.getStringExtra(EXTRA_DEEP_LINK_CONTENT);

            // Got it so mark it handled
            intent.putExtra(EXTRA_HAS_DEEP_LINK, false);

            // Do we have content?
            if (content == null) {
                // Nope, so don't bother processing anything
                Toast.makeText(this, R.string.phrase_content_not_found, Toast.LENGTH_LONG).show();
            } else {
                // We have content, so process it
                processDeepLinkInformation(type, content);
            }
        }
    }

    /**
     * Unknown types match neither case and are ignored after logging.
     */
    protected void processDeepLinkInformation(String type, String content) {
        Log.d(TAG, "(processDeepLinkInformation) type(" + type + ") content(" + content + ")");

        // Which the link type?
        switch (type) {
            case DEEP_LINK_TYPE_CHANNEL:
                // Perform requested action
                openChannel(content);
                break;
            case DEEP_LINK_TYPE_EVENT:
                // Perform requested action
                openEvent(content);
                break;
        }
    }

    /**
     * Returns false only when the profile tab is requested while signed out, after launching login
     * for a result; otherwise it switches pages, immediately when animated is false or with a
     * fade-out then fade-in when true.
     */
    private boolean setCurrentPage(int position, boolean animated) {
        boolean result = true;

        if (position == TAB_PROFILE && !AccountManager.getInstance().isLoggedIn()) {
            startActivityForResult(LoginActivity.newIntent(this), REQUEST_LOGIN);
            result = false;
        } else {
            // The toolbar is pinned on the profile tab and scrolls away on the other tabs.
            setToolbarScrollEnabled(position != TAB_PROFILE);
            if (!animated) {
                switch (position) {
                    case TAB_HOME:
                        setTitle(R.string.app_name);
                        mTabber.setCurrentItem(TAB_HOME, false);
                        break;
                    case TAB_DISCOVERY:
                        mTabber.setCurrentItem(TAB_DISCOVERY, false);
                        setTitle(R.string.word_discover);
                        break;
                    case TAB_PROFILE:
                        setTitle(R.string.app_title_profile);
                        mTabber.setCurrentItem(TAB_PROFILE, false);
                        break;
                    default:
                        break;
                }
                // Restores the bar and rebuilds the menu because the menu depends on the selected
                // page.
                mBottomNavigation.restoreBottomNavigation(true);
                invalidateOptionsMenu();
            } else {
                // Expands the app bar before fading so the new page appears below a full toolbar.
                mAppBarLayout.setExpanded(true, true);
                // Copied to a final local so the anonymous classes below can capture it.
                final int index = position;

                final Animation a = AnimationUtils.loadAnimation(this, R.anim.tab_fade_out);
                mTabber.startAnimation(a);

                // Switch the page once the fade out has finished
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fadeCurrentPageIn(index);
                            }
                        });
                    }
                }, a.getDuration());
            }
        }

        return result;
    }

    /**
     * Reselecting home or discover expands the toolbar and scrolls that list to its top;
     * reselecting profile only expands the toolbar.
     */
    private void onTabReselected(int position) {
        // Make sure the toolbar is fully expanded
        mAppBarLayout.setExpanded(true, true);
        switch (position) {
            case TAB_HOME:
                if (mFeedController != null) {
                    mFeedController.scrollToHome();
                }
                break;
            case TAB_DISCOVERY:
                if (mDiscoverController != null) {
                    mDiscoverController.scrollToHome();
                }
                break;
        }
    }

    /**
     * Performs the same page, title and menu switch as the non-animated branch of setCurrentPage,
     * then starts the fade-in to match the earlier fade-out.
     */
    private void fadeCurrentPageIn(int index) {
        switch (index) {
            case TAB_HOME:
                setTitle(R.string.app_name);
                mTabber.setCurrentItem(TAB_HOME, false);
                break;
            case TAB_DISCOVERY:
                mTabber.setCurrentItem(TAB_DISCOVERY, false);
                setTitle(R.string.word_discover);
                break;
            case TAB_PROFILE:
                setTitle(R.string.app_title_profile);
                mTabber.setCurrentItem(TAB_PROFILE, false);
                break;
            default:
                break;
        }

        mBottomNavigation.restoreBottomNavigation(true);
        invalidateOptionsMenu();
        final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.tab_fade_in);
        mTabber.startAnimation(fadeIn);
    }

    /**
     * Picks the controller by the bar's selected item and reloads it if its page exists.
     */
    private void reloadCurrentTab() {
        switch (mBottomNavigation.getCurrentItem()) {
            case TAB_HOME:
                if (mFeedController != null) {
                    mFeedController.reload();
                }
                break;
            case TAB_DISCOVERY:
                if (mDiscoverController != null) {
                    mDiscoverController.reload();
                }
                break;
            case TAB_PROFILE:
                if (mProfileController != null) {
                    mProfileController.reload();
                }
                break;
        }
    }

    /**
     * Shows a short info-colored snackbar, then reloads the controller for the given position if
     * it exists.
     */
    private void refreshTab(int position) {
        // Build our snackbar text
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(getString(R.string.word_reloading));
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.snackBarInfo)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.snackbar_text_size)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Display a snackbar informing the user we are reloading the tab
        Snackbar.make(mRoot, text, Snackbar.LENGTH_SHORT).show();
        switch (position) {
            case TAB_HOME:
                if (mFeedController != null) {
                    mFeedController.reload();
                }
                break;
            case TAB_DISCOVERY:
                if (mDiscoverController != null) {
                    mDiscoverController.reload();
                }
                break;
            case TAB_PROFILE:
                if (mProfileController != null) {
                    mProfileController.reload();
                }
                break;
        }
    }

    private int getSelectedTabIndex() {
        // Reads the pager's page rather than the bar's selected item.
        return mTabber.getCurrentItem();
    }

    /**
     * Shows a long warning-colored snackbar with an uppercased retry action, both sized from the
     * same dimension resource.
     */
    private void showNoConnectionSnackbar() {
        // Build our snackbar text
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(getString(R.string.notif_not_connected));
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.snackBarWarning)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.snackbar_text_size)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Build our Snackbar button/action text
        SpannableStringBuilder actionText = new SpannableStringBuilder();
        actionText.append(getString(R.string.word_retry).toUpperCase());
        actionText.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.snackbar_text_size)), 0, actionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Prepare a snack bar to warn the user we are not connected to the server
        Snackbar snackbar = Snackbar.make(mRoot, text, Snackbar.LENGTH_LONG);
        snackbar.setAction(actionText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On click reload each tab held by the pager
                for (int i = 0; i < mTabber.getChildCount(); i++) {
                    refreshTab(i);
                }
            }
        });

        // Show the snackbar
        snackbar.show();
    }

    private void setToolbarScrollEnabled(boolean enable) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (toolbar != null) {
            // Enable/disable scrolling for the toolbar
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // Enabled flags make the toolbar scroll off, reappear on any reverse scroll and snap
            // fully open or closed; a value of 0 keeps it fixed.
            params.setScrollFlags(enable ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP : 0);
        }
    }

    /**
     * Asks the server whether this app version must upgrade; a failed request retries every 5
     * seconds while this is still the current checker, and a true answer shows a dialog the user
     * cannot dismiss except through update.
     */
    private class CheckUpdateHandler implements Runnable, K360Api.ResponseListener<Boolean>, DialogInterface.OnClickListener {
        private Context mContext;
        /**
         * The Handler binds to the thread that builds the checker, which is the UI thread in
         * onResume, so the delayed retries run there.
         */
        private Handler mHandler = new Handler();

        public CheckUpdateHandler(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            K360Api.with(mContext).disableNoConnectionEvents().checkUpgrade("4.7.2", this);
        }

        @Override
        public void onResponse(K360Api.RequestException error, Boolean result) {
            if (error != null) {
                // Retry the check later, only while this is the active check
                if (mCheckUpdateHandler == this) {
                    // Removing before posting keeps at most one retry pending.
                    mHandler.removeCallbacks(this);
                    mHandler.postDelayed(this, 5000);
                }
            } else {
                // A false result needs no action and ends the checks for this resume.
                if (result) {
                    // Let the user know they need to upgrade
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.dialog_title_update_required)
                            .setMessage(R.string.dialog_message_update_required)
                            .setPositiveButton(R.string.word_update, this)
                            .setCancelable(false)
                            .show();
                }
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Fire off the intent to have the user go to the market to update
            Intent intent = IntentUtil.createMarketplaceIntent(getPackageManager(), getPackageName());
            startActivity(intent);
            finish();
        }
    }

    /**
     * Receives the profile requested from onSessionChanged.
     */
    private class GetProfileDelegate implements K360Api.ResponseListener<Profile> {
        public GetProfileDelegate() {
            super();
        }

        @Override
        public void onResponse(K360Api.RequestException error, Profile result) {
            // On failure the error is logged and null is passed to onProfileChanged; on success
            // the profile is stored in the account manager.
            if (error != null) {
                // We couldn't get the profile
                AppLog.e(TAG, "(GetProfileDelegate) Failed to get profile.", error);
                // Pass a null profile as we don't know what to do with it
                MainActivity.this.onProfileChanged(null);
            } else {
                // Update our account manager
                AccountManager.getInstance().updateProfile(result);
            }
        }
    }

    /**
     * Static so it holds no reference to the activity; each position builds a fresh fragment, and
     * the count of 3 must match the bottom-bar items and TAB_ constants.
     */
    private static class ContentPagerAdapter extends FragmentItemPagerAdapter {
        public ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result;

            switch (position) {
                case TAB_HOME:
                    result = FeedFragment.newInstance();
                    break;
                case TAB_DISCOVERY:
                    result = DiscoverFragment.newInstance();
                    break;
                case TAB_PROFILE:
                    result = ProfileFragment.newInstance();
                    break;
                default:
                    // Positions outside 0 to 2 get null; the pager asks only for positions below
                    // getCount.
                    result = null;
                    break;
            }

            return result;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
