/*
 * Shows the channels, events or clips of one category in a single RecyclerView, below a collapsing
 * header tinted with the category's color and image. A GenericProvider loads the items from the
 * category's API and reports back through the Subscriber callbacks. Those callbacks set the
 * current item type, except onItemsObtained, which drops results of another type. They then create
 * that type's adapter on first use through setupListAdapterIfNeeded, fill it through
 * addItemsToList, show or hide the empty-message panel and stop the refresh spinner. Binding a row
 * near the end of the list asks the provider for the next page, and pull-to-refresh reloads
 * through the provider. The swipe gesture is enabled only while the app bar is fully expanded.
 */
package com.welvanex.SportsTrekker.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.adapter.ArrayRecyclerAdapter;
import com.welvanex.SportsTrekker.adapter.ChannelListAdapter;
import com.welvanex.SportsTrekker.adapter.ClipListAdapter;
import com.welvanex.SportsTrekker.adapter.EventListAdapter;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.SportsTrekker.provider.GenericProvider;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.InterfaceUtil;
import com.welvanex.SportsTrekker.widget.WelvanexSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class CategoryActivity extends AppCompatActivity implements WelvanexSwipeRefreshLayout.CanChildScrollUpCallback, SwipeRefreshLayout.OnRefreshListener, ChannelListAdapter.OnClickChannelListener, ArrayRecyclerAdapter.OnBindItemListener, AppBarLayout.OnOffsetChangedListener, GenericProvider.Subscriber, OnEventActionListener, OnClipActionListener, AccountManager.OnProfileChangedListener {

    private static final String TAG = "CategoryActivity";
    /**
     * Empty-list text and image used by the two-argument newIntent; the four-argument overload
     * lets callers supply their own.
     */
    @StringRes
    private static final int DEFAULT_EMPTY_MESSAGE = R.string.message_no_channels;
    @DrawableRes
    private static final int DEFAULT_EMPTY_DRAWABLE = R.drawable.icon_no_channels;

    /**
     * Intent extra keys written by newIntent and read back in onCreate.
     */
    private static final String EXTRA_CATEGORY = "extra_category";
    private static final String EXTRA_EMPTY_MESSAGE = "extra_empty_message";
    private static final String EXTRA_EMPTY_DRAWABLE_RES = "extra_empty_drawable_res";
    /**
     * onBoundItem requests the next page when the row bound sits this many positions before the
     * end. For example, with 30 items, binding position 20 calls nextPage.
     */
    private static final int REQUEST_MORE_THRESHOLD = 10;

    private GenericProvider mProvider;
    /**
     * Item type most recently adopted from a provider callback; it selects which of the three
     * adapters is set up, filled and notified. It stays 0 until a callback assigns it.
     */
    private int mDataType;
    /**
     * True only between onResume and onPause; onProfileChanged reads it.
     */
    private boolean mIsCurrentActivity = false;

    private WelvanexSwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private View mMessagePanel;
    /**
     * Header views recolored by setHeaderBackground from the category's color and image.
     */
    private View mHeaderBackgroundColor;
    private View mHeaderBackgroundColorFade;
    private ImageView mHeaderBackgroundImage;

    private Category mCategory;
    private ChannelListAdapter mChannelAdapter;
    private EventListAdapter mEventAdapter;
    private ClipListAdapter mClipAdapter;
    /**
     * The data type whose adapter is currently set on the RecyclerView, or -1 if none.
     */
    private int mDisplayedDataType = -1;

    /**
     * Uses the default no-channels message and icon for the empty panel.
     */
    public static Intent newIntent(Context context, @NonNull Category category) {
        return CategoryActivity.newIntent(context, category, context.getString(DEFAULT_EMPTY_MESSAGE), DEFAULT_EMPTY_DRAWABLE);
    }

    /**
     * The category, message and drawable id travel as extras and are read back in onCreate; a
     * missing category leaves the screen titled "" with nothing loaded.
     */
    public static Intent newIntent(Context context, @NonNull Category category, @NonNull String emptyMessage, @DrawableRes int emptyDrawableRes) {
        Intent intent = new Intent(context, CategoryActivity.class);
        intent.putExtra(EXTRA_CATEGORY, category);
        intent.putExtra(EXTRA_EMPTY_MESSAGE, emptyMessage);
        intent.putExtra(EXTRA_EMPTY_DRAWABLE_RES, emptyDrawableRes);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        AppLog.d(TAG, "(onCreate) called");

        /* Set up our custom toolbar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.category_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because a toolbar was just installed with
        // setSupportActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /* Set up status bar with transparency */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A translucent status bar lets the collapsing header draw beneath it; the flag only
            // exists from Lollipop on, hence the version check.
            setTranslucentStatusBar(getWindow());
        }

        /* Obtain UI references */
        mRefreshLayout = (WelvanexSwipeRefreshLayout) findViewById(R.id.category_refreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.category_recyclerView);
        mMessagePanel = findViewById(R.id.category_messagePanel);
        TextView emptyMessageView = (TextView) findViewById(R.id.messagePanel_text);
        ImageView emptyDrawableView = (ImageView) findViewById(R.id.messagePanel_image);
        // The refresh layout asks canChildScrollUp before starting a pull, so a refresh only
        // starts when the list is at its top.
        mRefreshLayout.setCanChildScrollUpCallback(this);
        mRefreshLayout.setOnRefreshListener(this);

        /* Create and configure the list view */
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // Rows slide up with a decelerating motion when added.
        mRecyclerView.setItemAnimator(new SlideInUpAnimator(new DecelerateInterpolator(1f)));
        mRecyclerView.setHasFixedSize(true);

        /* Configure the collapsing toolbar */
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.category_collapse_toolbar);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.category_appbar_layout);
        // onOffsetChanged uses the app bar's offset to enable or disable pull-to-refresh.
        appBarLayout.addOnOffsetChangedListener(this);
        mHeaderBackgroundImage = (ImageView) findViewById(R.id.category_background);
        mHeaderBackgroundColor = findViewById(R.id.category_backgroundColor);
        mHeaderBackgroundColorFade = findViewById(R.id.category_backgroundColorFade);

        /* Hide the message panel */
        mMessagePanel.setVisibility(View.GONE);

        /* Obtain intent data */
        final Intent intent = getIntent() != null ? getIntent() : new Intent();
        final Bundle extras = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
        final String emptyMessage = extras.getString(EXTRA_EMPTY_MESSAGE);
        final Drawable emptyDrawable = ContextCompat.getDrawable(this, extras.getInt(EXTRA_EMPTY_DRAWABLE_RES));
        // mCategory may be null; the title, setHeaderBackground and the load below each check for
        // that.
        mCategory = extras.getParcelable(EXTRA_CATEGORY);
        setTitle(mCategory != null ? mCategory.getName() : "");
        collapsingToolbar.setTitle(mCategory != null ? mCategory.getName() : "");

        mProvider = new GenericProvider(this);
        mProvider.setSubscriber(this);
        emptyMessageView.setText(emptyMessage);
        emptyDrawableView.setImageDrawable(emptyDrawable);
        // The panel stays hidden until a provider callback reports an empty list.
        setMessagePanelVisivle(false);
        setHeaderBackground();

        // Registered here and removed in onDestroy, so profile changes reach this activity for its
        // whole lifetime.
        AccountManager.getInstance().addOnProfileChangedListener(this);

        // With a category, loading starts from its API; without one, the provider is cleared
        // instead.
        if (mCategory != null) {
            mProvider.obtainFromApi(mCategory.getApi());
        } else {
            mProvider.clear();
        }

        // Posted to the main looper so the spinner is turned on after onCreate has returned, not
        // during it.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onStartLoading();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity as in the foreground; onProfileChanged skips refreshing while this is
        // true.
        mIsCurrentActivity = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsCurrentActivity = false;
    }

    @Override
    protected void onDestroy() {
        AppLog.d(TAG, "(onDestroy) [" + String.valueOf(getTitle()) + "] called");
        // Each existing adapter is emptied and released. The profile listener is removed before
        // super.onDestroy, so no later profile change reaches this activity.
        if (mChannelAdapter != null) {
            mChannelAdapter.clear();
            mChannelAdapter = null;
        }
        if (mEventAdapter != null) {
            mEventAdapter.clear();
            mEventAdapter = null;
        }
        if (mClipAdapter != null) {
            mClipAdapter.clear();
            mClipAdapter = null;
        }
        AccountManager.getInstance().removeOnProfileChangedListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.d(TAG, "(onCreateOptionsMenu) called");
        getMenuInflater().inflate(R.menu.menu_category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        // Home closes the screen and the search item opens SearchActivity; both report the item as
        // handled, and anything else goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.category_search:
                startActivity(SearchActivity.newIntent(CategoryActivity.this));
                break;
            default:
                success = super.onOptionsItemSelected(item);
                return success;
        }
        success = true;
        return success;
    }

    // **********************************************************************************************
    // AccountManager.OnProfileChangedListener Overrides
    // **********************************************************************************************

    @Override
    public void onProfileChanged(Profile profile) {
        // Rows are only re-notified while this activity is paused, for example after the profile
        // changes on another screen. updateAdapterData acts only when the channel type is shown.
        if (!mIsCurrentActivity) {
            updateAdapterData();
        }
    }

    // **********************************************************************************************
    // SwipeRefreshLayout.OnRefreshListener Overrides
    // **********************************************************************************************

    @Override
    public void onRefresh() {
        // The spinner is shown and the empty panel hidden before refresh. One of the Subscriber
        // callbacks then fills the list and stops the spinner.
        onStartLoading();
        setMessagePanelVisivle(false);
        mProvider.refresh();
    }

    // **********************************************************************************************
    // WelvanexSwipeRefreshLayout.CanChildScrollUpCallback Overrides
    // **********************************************************************************************

    @Override
    public boolean canChildScrollUp(WelvanexSwipeRefreshLayout layout) {
        // Direction -1 asks whether the list can still scroll toward its top; while true, a
        // downward drag scrolls the list instead of refreshing.
        return ViewCompat.canScrollVertically(mRecyclerView, -1);
    }

    // **********************************************************************************************
    // GenericProvider.Subscriber Overrides
    // **********************************************************************************************

    @Override
    public void onItemsObtained(List<Parcelable> items, int type) {
        // Results of a type other than the one shown are ignored. Matching items are appended
        // without clearing, so the count grows, for example from 20 to 30 after a 10-item page.
        if (mDataType == type) {
            int listCount = addItemsToList(items, false);
            setMessagePanelVisivle(listCount == 0);
            onFinishLoading();
        }
    }

    @Override
    public void onItemsInvalidated(List<Parcelable> items, int type) {
        // Invalidation replaces the list: the reported type is adopted, and its adapter is cleared
        // before the items are added.
        mDataType = type;
        int listCount = addItemsToList(items, true);
        setMessagePanelVisivle(listCount == 0);
        onFinishLoading();
    }

    @Override
    public void onItemsCleared(int type) {
        // The adapter is emptied, but the empty panel stays hidden even though no items remain.
        mDataType = type;
        addItemsToList(new ArrayList<Parcelable>(), true);
        setMessagePanelVisivle(false);
        onFinishLoading();
    }

    @Override
    public void onItemsFailure(Exception ex, int type) {
        AppLog.e(TAG, "(onFeedFailure) [" + String.valueOf(getTitle()) + "]        Failed ot obtain channels!", ex);
        // On failure nothing is added and nothing is cleared, so items already shown remain. The
        // panel appears only if that type's adapter holds no items.
        mDataType = type;
        int listCount = addItemsToList(new ArrayList<Parcelable>(), false);
        setMessagePanelVisivle(listCount == 0);
        onFinishLoading();
    }

    // **********************************************************************************************
    // ChannelListAdapter.OnClickChannelListener Overrides
    // **********************************************************************************************

    @Override
    public void onClickChannel(ChannelListAdapter adapter, Channel channel, View transitionIconView) {
        Intent channelIntent = ChannelActivity.newIntent(CategoryActivity.this, channel);
        if (transitionIconView != null) {
            // The "channelIcon" name must match the transition name of the icon view in
            // ChannelActivity for the shared-element animation to connect. Without a view, a plain
            // start is used.
            final ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(CategoryActivity.this, transitionIconView, "channelIcon");
            startActivity(channelIntent, activityOptions.toBundle());
        } else {
            startActivity(channelIntent);
        }
    }

    // **********************************************************************************************
    // ArrayRecyclerAdapter.OnBindItemListener Overrides
    // **********************************************************************************************

    @Override
    public void onBoundItem(ArrayRecyclerAdapter adapter, int position) {
        // Equality means a list shorter than the threshold never triggers a request, because the
        // target position is negative. A row at that position bound again, for example after
        // scrolling back, calls nextPage again while hasMore is true.
        if (mProvider != null && mProvider.hasMore() && position == adapter.getItemCount() - REQUEST_MORE_THRESHOLD) {
            mProvider.nextPage();
        }
    }

    // **********************************************************************************************
    // AppBarLayout.OnOffsetChangedListener Overrides
    // **********************************************************************************************

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Refresh is enabled only at offset 0, that is, with the app bar fully expanded. Enabled
        // is only changed when the state actually differs.
        if (verticalOffset == 0 && !mRefreshLayout.isEnabled()) {
            mRefreshLayout.setEnabled(true);
        } else if (verticalOffset != 0 && mRefreshLayout.isEnabled()) {
            mRefreshLayout.setEnabled(false);
        }
    }

    // **********************************************************************************************
    // OnEventActionListener Overrides
    // **********************************************************************************************

    @Override
    public void onEventSelected(Event event, OnOperationCallback<Event> monitor) {
        // The monitor is passed on to MediaPlayerManager together with the event id.
        MediaPlayerManager.getInstance().openWithCallback(this, event.getId(), monitor);
    }

    @Override
    public void onEventOptions(Event event) {
    }

    // **********************************************************************************************
    // OnClipActionListener Overrides
    // **********************************************************************************************

    @Override
    public void onClipSelected(Clip clip) {
        // A null clip opens nothing.
        if (clip != null) {
            startActivity(ClipActivity.newIntent(CategoryActivity.this, clip));
        }
    }

    @Override
    public void onClipOptionsRequested(Clip clip) {
    }

    // **********************************************************************************************
    // Helper Functions
    // **********************************************************************************************

    private void onStartLoading() {
        // Both loading helpers toggle the spinner through InterfaceUtil instead of calling the
        // refresh layout directly.
        InterfaceUtil.setRefreshing(mRefreshLayout, true);
    }

    private void onFinishLoading() {
        InterfaceUtil.setRefreshing(mRefreshLayout, false);
    }

    private void setHeaderBackground() {
        // Without a category, the header keeps its layout defaults.
        if (mCategory == null) {
            return;
        }
        final Uri image = mCategory.getImageUri();
        final int color = mCategory.getColor();
        // The category color keeps its RGB, and its alpha is replaced by an integer resource. For
        // example, color 0xFF3366CC with alpha 128 gives 0x803366CC. Without an image, the
        // placeholder alpha and fade color are used; with one, the fade view turns transparent.
        if (image == null) {
            mHeaderBackgroundColorFade.setBackgroundColor(ContextCompat.getColor(CategoryActivity.this, R.color.category_placeholder_fade_color));
            mHeaderBackgroundColor.setBackgroundColor(Color.argb(getResources().getInteger(R.integer.category_header_placeholder_alpha), Color.red(color), Color.green(color), Color.blue(color)));
        } else {
            mHeaderBackgroundColorFade.setBackgroundColor(ContextCompat.getColor(CategoryActivity.this, R.color.transparent));
            mHeaderBackgroundColor.setBackgroundColor(Color.argb(getResources().getInteger(R.integer.category_header_alpha), Color.red(color), Color.green(color), Color.blue(color)));
        }
        // The image is set in both branches, with placeholder_category given as the placeholder
        // drawable.
        ImageUtil.setImage(mHeaderBackgroundImage, image, R.drawable.placeholder_category, null);
    }

    /**
     * Only called from onCreate behind a Lollipop version check, which the annotation reflects.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setTranslucentStatusBar(Window window) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void setMessagePanelVisivle(boolean isVisible) {
        // Does nothing if the panel view was not found in the layout.
        if (mMessagePanel != null) {
            if (isVisible) {
                mMessagePanel.setVisibility(View.VISIBLE);
            } else {
                mMessagePanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter for the current data type on first use and wraps it in the slide-in
     * animation adapter. If that type's adapter already exists and is shown, the method returns early,
     * so the RecyclerView's adapter is not set again. An unknown type creates nothing.
     */
    private void setupListAdapterIfNeeded() {
        SlideInBottomAnimationAdapter animationAdapter = null;
        switch (mDataType) {
            case GenericProvider.TYPE_CHANNEL:
                if (mChannelAdapter == null) {
                    mChannelAdapter = new ChannelListAdapter(new ArrayList<Channel>());
                    mChannelAdapter.setOnClickChannelListener(CategoryActivity.this);
                    mChannelAdapter.setOnBindItemListener(CategoryActivity.this);
                    animationAdapter = new SlideInBottomAnimationAdapter(mChannelAdapter);
                } else if (mDisplayedDataType != mDataType) {
                    animationAdapter = new SlideInBottomAnimationAdapter(mChannelAdapter);
                } else {
                    return;
                }
                break;
            case GenericProvider.TYPE_EVENT:
                if (mEventAdapter == null) {
                    mEventAdapter = new EventListAdapter(new ArrayList<Event>());
                    mEventAdapter.setShouldDisplayChannelName(true);
                    mEventAdapter.setEventActionListener(CategoryActivity.this);
                    mEventAdapter.setOnBindItemListener(CategoryActivity.this);
                    animationAdapter = new SlideInBottomAnimationAdapter(mEventAdapter);
                } else if (mDisplayedDataType != mDataType) {
                    animationAdapter = new SlideInBottomAnimationAdapter(mEventAdapter);
                } else {
                    return;
                }
                break;
            case GenericProvider.TYPE_CLIP:
                if (mClipAdapter == null) {
                    mClipAdapter = new ClipListAdapter(new ArrayList<Clip>());
                    mClipAdapter.setAutoPlay(false);
                    mClipAdapter.setOnClipActionListener(CategoryActivity.this);
                    mClipAdapter.setOnBindItemListener(CategoryActivity.this);
                    animationAdapter = new SlideInBottomAnimationAdapter(mClipAdapter);
                } else if (mDisplayedDataType != mDataType) {
                    animationAdapter = new SlideInBottomAnimationAdapter(mClipAdapter);
                } else {
                    return;
                }
                break;
        }
        if (animationAdapter != null) {
            animationAdapter.setInterpolator(new DecelerateInterpolator());
            mRecyclerView.setAdapter(animationAdapter);
            // Recording the shown type makes the next call for the same type return early instead
            // of resetting the RecyclerView's adapter.
            mDisplayedDataType = mDataType;
        }
    }

    /**
     * Adds the given list of items to the appropriate adapter, depending on the value of {@link #mDataType}.
     * If the data type is valid and the adapter has been set up properly (see {@link #setupListAdapterIfNeeded()}),
     * the list of items will be added to the adapter and the total number of items in the adapter will be returned.
     *
     * @param items       The list of items to add to the adapter
     * @param shouldClear True if the adapter should be cleared before adding the items; false otherwise
     * @return The total number of items in the adapter for the current data type, or 0 if the data type is invalid
     */
    private int addItemsToList(List<Parcelable> items, boolean shouldClear) {
        // Setting up first guarantees that the adapter for mDataType exists before the switch
        // below fills it.
        setupListAdapterIfNeeded();
        int adapterItemCount = 0;
        switch (mDataType) {
            case GenericProvider.TYPE_CHANNEL:
                if (mChannelAdapter != null) {
                    if (shouldClear) mChannelAdapter.clear();
                    // The cast through List<?> is unchecked. It relies on the provider sending
                    // elements of the class matching the type; a mismatch only fails later, when
                    // an element is read as that class.
                    mChannelAdapter.addAll((List<Channel>) (List<?>) items);
                    // The count includes earlier items when not cleared, and decides whether the
                    // empty panel is shown.
                    adapterItemCount = mChannelAdapter.getItemCount();
                }
                break;
            case GenericProvider.TYPE_EVENT:
                if (mEventAdapter != null) {
                    if (shouldClear) mEventAdapter.clear();
                    mEventAdapter.addAll((List<Event>) (List<?>) items);
                    adapterItemCount = mEventAdapter.getItemCount();
                }
                break;
            case GenericProvider.TYPE_CLIP:
                if (mClipAdapter != null) {
                    if (shouldClear) mClipAdapter.clear();
                    mClipAdapter.addAll((List<Clip>) (List<?>) items);
                    adapterItemCount = mClipAdapter.getItemCount();
                }
                break;
        }
        return adapterItemCount;
    }

    /**
     * Notifies the appropriate adapter that its data set changed, depending on the value of {@link #mDataType}.
     */
    private void updateAdapterData() {
        // Only the channel adapter is re-notified; with events or clips shown, this method does
        // nothing.
        switch (mDataType) {
            case GenericProvider.TYPE_CHANNEL:
                if (mChannelAdapter != null) {
                    mChannelAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
