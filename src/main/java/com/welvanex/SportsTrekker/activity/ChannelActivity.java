/*
 * Shows one channel, received as a parcelable extra: onCreate fills the header from the Channel
 * and wires a three-page ViewPager, whose adapter reports each instantiated page back through
 * onInstantiateItem so the activity can give that page's controller its listeners and a provider
 * scoped to this channel. Selections made on the pages come back through the event and clip
 * listener methods, which open the media player or the clip screen. The follow button's label and
 * visibility follow the AccountManager profile; they are refreshed on resume and on each profile
 * change. A click on the button either offers the login screen or toggles following through
 * FeedUtils.
 */
package com.welvanex.SportsTrekker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.adapter.FragmentItemPagerAdapter;
import com.welvanex.SportsTrekker.controller.ClipListController;
import com.welvanex.SportsTrekker.controller.EventListController;
import com.welvanex.SportsTrekker.controller.FeedController;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.fragment.ClipListFragment;
import com.welvanex.SportsTrekker.fragment.EventListFragment;
import com.welvanex.SportsTrekker.fragment.FeedFragment;
import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.SportsTrekker.provider.ClipProvider;
import com.welvanex.SportsTrekker.provider.EventProvider;
import com.welvanex.SportsTrekker.provider.FeedProvider;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.FeedUtils;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.NotificationUtil;
import com.welvanex.SportsTrekker.util.StringUtil;

/**
 * A channel's page: a header with the channel's banner, icon, category, description and follow
 * button over its feed, events and clips tabs, with the channel's title in the toolbar.
 */
public class ChannelActivity extends AppCompatActivity implements
        FragmentItemPagerAdapter.OnInstantiateItemListener,
        OnEventActionListener,
        OnClipActionListener,
        View.OnClickListener,
        AccountManager.OnProfileChangedListener {

    private static final String TAG = "ChannelActivity";
    /**
     * Key of the Channel that newIntent puts in and onCreate reads back with getParcelableExtra.
     */
    private static final String EXTRA_CHANNEL = "extra_channel";

    /**
     * Page positions, in the order of getItem and getPageTitle.
     */
    private static final int TAB_FEED = 0;
    private static final int TAB_EVENTS = 1;
    private static final int TAB_CLIPS = 2;

    private Channel mChannel;
    private Button mFollowButton;

    /**
     * Builds the intent onCreate expects; the channel travels as a parcelable extra.
     */
    public static Intent newIntent(Context context, Channel channel) {
        Intent intent = new Intent(context, ChannelActivity.class);
        intent.putExtra(EXTRA_CHANNEL, channel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");

        // getParcelableExtra returns null when the extra is absent, for instance if the activity
        // is started without newIntent.
        mChannel = getIntent().getParcelableExtra(EXTRA_CHANNEL);
        // Every caller passes a channel; without one there is nothing to show.
        if (mChannel == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_channel);

        setSupportActionBar((Toolbar) findViewById(R.id.channel_toolbar));
        // The up arrow then arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(mChannel.getTitle());

        TextView categoryView = (TextView) findViewById(R.id.channel_category);
        Category category = mChannel.getCategory();
        // A missing or default category has no label, as in the channel modal.
        if (category == null || category.getIsDefault()) {
            categoryView.setVisibility(View.GONE);
        } else {
            // The category name is shown upper-cased on a rounded rectangle in the category's
            // colour, with a corner radius taken from channel_category_radius.
            categoryView.setText(StringUtil.toUpperCase(category.getName()));
            categoryView.setBackground(ImageUtil.createRoundedRectangle(category.getColor(),
                    getResources().getDimensionPixelSize(R.dimen.channel_category_radius)));
        }
        ((TextView) findViewById(R.id.channel_description)).setText(mChannel.getDescription());
        ImageUtil.setImage((ImageView) findViewById(R.id.channel_banner), mChannel.getImageUri(),
                R.drawable.placeholder_banner, null);
        ImageUtil.setAvatarImage((ImageView) findViewById(R.id.channel_icon),
                mChannel.getIconUri(), null);

        mFollowButton = (Button) findViewById(R.id.channel_follow);
        mFollowButton.setOnClickListener(this);

        // The listener is set before the adapter reaches the ViewPager, so no page can be
        // instantiated without this activity hearing of it.
        ContentPagerAdapter adapter = new ContentPagerAdapter(getSupportFragmentManager());
        adapter.setOnInstantiateListener(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.channel_viewPager);
        viewPager.setAdapter(adapter);
        // Keeps all three pages alive, so each page's provider is set once.
        viewPager.setOffscreenPageLimit(2);
        ((TabLayout) findViewById(R.id.channel_tabs)).setupWithViewPager(viewPager);

        // Paired with the removal in onDestroy; each profile change then runs updateFollowButton.
        AccountManager.getInstance().addOnProfileChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also shows the follow state of an account logged in from the login screen.
        if (mChannel != null) {
            // mChannel is null only when onCreate finished early, and in that case mFollowButton
            // was never looked up.
            updateFollowButton();
        }
    }

    @Override
    protected void onDestroy() {
        // AccountManager is a static singleton that would otherwise keep calling this activity
        // after it is destroyed.
        AccountManager.getInstance().removeOnProfileChangedListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the page just as back would.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onInstantiateItem(FragmentPagerAdapter adapter, Object object, int position) {
        // Positions match the TAB_ constants used by the adapter. The object is the fragment
        // returned by FragmentPagerAdapter, cast to the controller type, so each page's fragment
        // must implement that controller or the cast throws. A fresh provider is built each time a
        // page is instantiated.
        switch (position) {
            case TAB_FEED:
                FeedController feedController = (FeedController) object;
                feedController.setOnEventSelectedListener(this);
                feedController.setOnClipSelectedListener(this);
                FeedProvider feedProvider = new FeedProvider(this);
                // The provider is pointed at this channel's id before the controller receives it.
                feedProvider.obtainChannelFeed(mChannel.getId());
                feedController.setFeedProvider(feedProvider);
                break;
            case TAB_EVENTS:
                EventListController eventListController = (EventListController) object;
                eventListController.setOnEventSelectedListener(this);
                EventProvider eventProvider = new EventProvider(this);
                eventProvider.obtainEventsForChannel(mChannel.getId());
                eventListController.setEventProvider(eventProvider);
                break;
            case TAB_CLIPS:
                ClipListController clipListController = (ClipListController) object;
                clipListController.setOnClipSelectedListener(this);
                // Clips belong to the channel's owner, as on the profile page.
                ClipProvider clipProvider = new ClipProvider(this);
                // Uses the channel's user id rather than the channel id, so this lists the clips
                // created by that user.
                clipProvider.obtainCreatedByUser(mChannel.getUserId());
                clipListController.setClipProvider(clipProvider);
                break;
            default:
                break;
        }
    }

    @Override
    public void onEventSelected(Event event, OnOperationCallback<Event> callback) {
        // The callback is handed through unchanged, so the card learns when opening has finished.
        MediaPlayerManager.getInstance().openWithCallback(this, event.getId(), callback);
    }

    @Override
    public void onEventOptions(Event event) {}

    @Override
    public void onClipSelected(Clip clip) {
        // Opens the clip screen for the selected clip.
        startActivity(ClipActivity.newIntent(this, clip));
    }

    @Override
    public void onClipOptionsRequested(Clip clip) {}

    /**
     * The follow button: logged out, a snackbar offers the login screen, as in the channel lists;
     * logged in, it asks for the opposite of the current following state.
     */
    @Override
    public void onClick(View v) {
        AccountManager accountManager = AccountManager.getInstance();
        // A logged-out click changes nothing; it only offers the login screen.
        if (!accountManager.isLoggedIn()) {
            NotificationUtil.showDismissibleSnackbar(v, R.string.notif_log_in_to_follow,
                    R.string.notif_log_in_to_follow_button, 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // On return from login, onResume refreshes the button for the new
                            // account.
                            startActivity(LoginActivity.newIntent(ChannelActivity.this));
                        }
                    });
        } else {
            Profile profile = accountManager.getProfile();
            // Asks for the opposite state. For example, a profile that follows the channel gets
            // doesFollow true, so setFollowing receives false and unfollows.
            FeedUtils.setFollowing(this, profile, mChannel, !profile.doesFollow(mChannel.getId()));
        }
    }

    @Override
    public void onProfileChanged(Profile profile) {
        // The argument is not used; updateFollowButton reads the profile from AccountManager
        // itself.
        updateFollowButton();
    }

    /**
     * Hides the follow button for the channel's owner, otherwise labels it follow or unfollow.
     */
    private void updateFollowButton() {
        // Null while logged out.
        Profile profile = AccountManager.getInstance().getProfile();
        // An owner cannot follow their own channel, so the button is hidden for them.
        if (profile != null && profile.doesOwn(mChannel.getId())) {
            mFollowButton.setVisibility(View.GONE);
        } else {
            mFollowButton.setVisibility(View.VISIBLE);
            // Example: logged out, the profile is null, so the button shows Follow; logged in and
            // following, it shows Unfollow.
            mFollowButton.setText(profile != null && profile.doesFollow(mChannel.getId())
                    ? R.string.word_unfollow : R.string.word_follow);
        }
    }

    /**
     * Declared as an inner, non-static class so that getString resolves against this activity.
     */
    private class ContentPagerAdapter extends FragmentItemPagerAdapter {

        ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_FEED:
                    return FeedFragment.newInstance();
                case TAB_EVENTS:
                    return EventListFragment.newInstance("event_channel_all",
                            getString(R.string.message_no_events), R.drawable.icon_no_events, true);
                // Every position other than 0 and 1 falls to the clips page; getCount of 3 leaves
                // 2 as the only such position.
                default:
                    return ClipListFragment.newInstance(true);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_FEED:
                    return getString(R.string.channel_tab_feed);
                case TAB_EVENTS:
                    return getString(R.string.channel_tab_events);
                default:
                    return getString(R.string.channel_tab_clips);
            }
        }

        @Override
        public int getCount() {
            // Must match the three TAB_ constants. The ViewPager's offscreen limit of 2 equals
            // this count minus one, which keeps every page alive.
            return 3;
        }
    }
}
