/*
 * Shows a paged, pull-to-refresh list of channels from a ChannelProvider whose state travels in
 * the launching Intent and in saved instance state. onCreate wires the refresh layout, recycler
 * view and provider, restores the provider state and posts the first refresh to the main looper.
 * Provider callbacks append or replace the adapter's items, toggle the empty-message panel and
 * stop the refresh spinner, while binding an item near the end of the list asks for the next page.
 * Session changes from AccountManager trigger a refresh, and the listener added in onCreate is
 * removed in onDestroy.
 */
package com.welvanex.SportsTrekker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.adapter.ArrayRecyclerAdapter;
import com.welvanex.SportsTrekker.adapter.ChannelListAdapter;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.provider.ChannelProvider;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.InterfaceUtil;
import com.welvanex.SportsTrekker.widget.WelvanexSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class ChannelListActivity
        extends AppCompatActivity
        implements WelvanexSwipeRefreshLayout.CanChildScrollUpCallback, SwipeRefreshLayout.OnRefreshListener,
        ChannelProvider.Subscriber, ChannelListAdapter.OnClickChannelListener,
        ArrayRecyclerAdapter.OnBindItemListener, AccountManager.OnSessionChangedListener {
    private static final String TAG = "ChannelListActivity";
    /**
     * Serves as both the Intent extra key and the saved-instance-state key for the provider's
     * state Bundle, so onCreate can read either source with the same key.
     */
    private static final String KEY_PROVIDER_STATE = "extra_channel_provider_state";

    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_EMPTY_MESSAGE = "extra_empty_message";
    private static final String EXTRA_EMPTY_DRAWABLE_RES = "extra_empty_drawable_res";

    @StringRes private static final int DEFAULT_EMPTY_MESSAGE = R.string.message_no_channels;
    @DrawableRes private static final int DEFAULT_EMPTY_DRAWABLE = R.drawable.icon_no_channels;

    /**
     * Distance from the end of the list at which binding an item requests the next page; with 50
     * items, binding position 40 calls nextPage.
     */
    private static final int REQUEST_MORE_THRESHOLD = 10;

    private static final int REQUEST_SEARCH = 101;

    private WelvanexSwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private View mMessagePanel;

    /**
     * Built at field initialization so the constructor can register this activity as click and
     * bind listener before onCreate runs.
     */
    private final ChannelListAdapter mAdapter = new ChannelListAdapter(new ArrayList<Channel>());
    private ChannelProvider mProvider;

    /**
     * Uses the default no-channels message and icon for the empty panel.
     */
    public static Intent newIntent(Context context, @NonNull ChannelProvider provider, String title) {
        return newIntent(context, provider, title, context.getString(DEFAULT_EMPTY_MESSAGE), DEFAULT_EMPTY_DRAWABLE);
    }

    /**
     * Only the provider's saved state goes into the Intent; the new activity builds its own
     * ChannelProvider and restores that state into it.
     */
    public static Intent newIntent(Context context, @NonNull ChannelProvider provider, String title, @NonNull String emptyMessage, @DrawableRes int emptyDrawableRes) {
        Intent intent = new Intent(context, ChannelListActivity.class);
        intent.putExtra(KEY_PROVIDER_STATE, provider.saveState());
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_EMPTY_MESSAGE, emptyMessage);
        intent.putExtra(EXTRA_EMPTY_DRAWABLE_RES, emptyDrawableRes);
        return intent;
    }

    public ChannelListActivity() {
        mAdapter.setOnClickChannelListener(this);
        mAdapter.setOnBindItemListener(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");
        setContentView(R.layout.activity_channel_list);

        mRefreshLayout = (WelvanexSwipeRefreshLayout) findViewById(R.id.channelList_refreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.channelList_recyclerView);
        mMessagePanel = findViewById(R.id.channelList_messagePanel);

        TextView emptyMessageView = (TextView) findViewById(R.id.messagePanel_text);
        ImageView emptyDrawableView = (ImageView) findViewById(R.id.messagePanel_image);

        mRefreshLayout.setCanChildScrollUpCallback(this);
        mRefreshLayout.setOnRefreshListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new SlideInUpAnimator(new DecelerateInterpolator(1f)));
        SlideInBottomAnimationAdapter adapter = new SlideInBottomAnimationAdapter(mAdapter);
        adapter.setInterpolator(new DecelerateInterpolator());
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setHasFixedSize(true);

        // A fresh provider is created on every onCreate; its paging state comes only from
        // restoreState below.
        mProvider = new ChannelProvider(this);
        mProvider.setSubscriber(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        AccountManager.getInstance().addOnSessionChangedListener(this);

        // Falling back to an empty Intent and empty Bundles lets the lookups below return null or
        // defaults instead of needing null checks.
        Intent intent = getIntent() != null ? getIntent() : new Intent();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        Bundle savedState = savedInstanceState != null ? savedInstanceState : new Bundle();
        // Saved instance state wins over the launch extras, so a recreated activity resumes from
        // the provider state written in onSaveInstanceState rather than the original launch state.
        Bundle providerState = savedState.getBundle(KEY_PROVIDER_STATE);
        if (providerState == null) {
            providerState = extras.getBundle(KEY_PROVIDER_STATE);
        }
        String emptyMessage = extras.getString(EXTRA_EMPTY_MESSAGE);
        // -1 marks no image resource; the icon view is then left unchanged.
        int emptyImage = extras.getInt(EXTRA_EMPTY_DRAWABLE_RES, -1);
        setTitle(extras.getString(EXTRA_TITLE));

        // The empty message is set now but the panel stays hidden until a load reports zero items
        // or fails.
        mProvider.restoreState(providerState);
        setMessagePanelVisivle(false);
        emptyMessageView.setText(emptyMessage);
        if (emptyImage != -1) {
            Drawable emptyDrawable = ContextCompat.getDrawable(this, emptyImage);
            emptyDrawableView.setImageDrawable(emptyDrawable);
        }

        // Posting defers the first load until onCreate and the work already queued on the main
        // thread have run, then shows the spinner and fetches the first page.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onStartLoading();
                mProvider.refresh();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.d(TAG, "(onCreateOptionsMenu) called");
        getMenuInflater().inflate(R.menu.menu_channel_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.channelList_search:
                startActivityForResult(SearchActivity.newIntent(this), REQUEST_SEARCH);
                result = true;
                break;
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        String title = String.valueOf(getTitle());
        AppLog.d(TAG, "(onResume) ["  + title + "] called");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String title = String.valueOf(getTitle());
        AppLog.d(TAG, "(onSaveInstanceState) ["  + title + "] called");
        // Lets onCreate restore the same provider state after the activity is recreated.
        outState.putBundle(KEY_PROVIDER_STATE, mProvider.saveState());
    }

    @Override
    protected void onPause() {
        super.onPause();
        String title = String.valueOf(getTitle());
        AppLog.d(TAG, "(onPause) ["  + title + "] called");
    }

    @Override
    protected void onDestroy() {
        String title = String.valueOf(getTitle());
        AppLog.d(TAG, "(onDestroy) ["  + title + "] called");
        // Pairs with the registration in onCreate so AccountManager stops calling back into this
        // activity.
        AccountManager.getInstance().removeOnSessionChangedListener(this);
        super.onDestroy();
    }

    @Override
    public boolean canChildScrollUp(WelvanexSwipeRefreshLayout layout) {
        // A direction of -1 asks whether the list can scroll up; swipe-to-refresh only starts when
        // this is false, that is, when the list is at its top.
        return ViewCompat.canScrollVertically(mRecyclerView, -1);
    }

    @Override
    public void onRefresh() {
        onStartLoading();
        // Hides a previous empty or error panel while the reload runs.
        setMessagePanelVisivle(false);
        mProvider.refresh();
    }

    @Override
    public void onChannelsObtained(List<Channel> channels) {
        // Appends, since this callback delivers further items such as a next page; the panel shows
        // only if the list is still empty afterwards.
        mAdapter.addAll(channels);
        setMessagePanelVisivle(mAdapter.getItemCount() == 0);
        onFinishLoading();
    }

    @Override
    public void onChannelsInvalidated(List<Channel> channels) {
        // Replaces the whole list, so stale items from earlier pages are dropped before the new
        // set is added.
        mAdapter.clear();
        mAdapter.addAll(channels);
        setMessagePanelVisivle(mAdapter.getItemCount() == 0);
        onFinishLoading();
    }

    @Override
    public void onChannelsCleared() {
        mAdapter.clear();
        // Unlike the other callbacks, a cleared list hides the panel instead of showing the empty
        // message.
        setMessagePanelVisivle(false);
        onFinishLoading();
    }

    @Override
    public void onFailure(Exception e) {
        String title = String.valueOf(getTitle());
        AppLog.e(TAG, "(onFeedFailure) ["  + title + "] Failed ot obtain channels!", e);
        // A failure reuses the empty-state panel, so the user sees the same message as for an
        // empty list.
        setMessagePanelVisivle(true);
        onFinishLoading();
    }

    @Override
    public void onClickChannel(ChannelListAdapter adapter, Channel channel, View transitionIconView) {
        Intent intent = ChannelActivity.newIntent(this, channel);
        // With a shared view, the icon animates into ChannelActivity under the transition name
        // "channelIcon", which must match a view there; without one the activity starts with no
        // transition.
        if (transitionIconView != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this, transitionIconView, "channelIcon");
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onBoundItem(ArrayRecyclerAdapter adapter, int position) {
        // Triggers only on exact equality, so each page boundary fires once when that position is
        // bound; with fewer than 10 items no position matches and binding requests no further
        // page.
        if (mProvider.hasMore() && position == adapter.getItemCount() - REQUEST_MORE_THRESHOLD) {
            mProvider.nextPage();
        }
    }

    @Override
    public void onSessionChanged(Session session) {
        // Refreshes only once the provider exists; unlike onRefresh it leaves the empty panel as
        // it is until the provider calls back.
        if (mProvider != null) {
            InterfaceUtil.setRefreshing(mRefreshLayout, true);
            mProvider.refresh();
        }
    }

    /**
     * Subclasses that override this must call super, or the refresh spinner will not start.
     */
    @CallSuper
    protected void onStartLoading() {
        InterfaceUtil.setRefreshing(mRefreshLayout, true);
    }

    /**
     * Every provider callback above ends here, so the spinner stops on success, clear and failure
     * alike.
     */
    @CallSuper
    protected void onFinishLoading() {
        InterfaceUtil.setRefreshing(mRefreshLayout, false);
    }

    private void setMessagePanelVisivle(boolean isVisible) {
        // Tolerates a layout without the message panel by doing nothing.
        if (mMessagePanel != null) {
            if (isVisible) {
                mMessagePanel.setVisibility(View.VISIBLE);
            } else {
                mMessagePanel.setVisibility(View.GONE);
            }
        }
    }
}
