/*
 * Runs a text search over channels, events and clips and shows the results in three swipeable
 * tabs. A query comes either from an ACTION_SEARCH intent (at launch or through onNewIntent) or
 * from a submit in the MaterialSearchView, and is kept in mQuery. search() then gives each list
 * controller that currently exists a new provider filtered by title. Controllers are attached only
 * when the pager adapter reports that a page fragment was instantiated. A page created after a
 * query has run therefore searches from mQuery itself in onInstantiateItem, and onDestroyItem
 * clears the reference so later searches skip that page. Each controller's load callback writes a
 * capped result count into its tab badge, suggestions come from the search history provider, and
 * closing the search view with no query finishes the screen.
 */
package com.welvanex.SportsTrekker.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.adapter.FragmentItemPagerAdapter;
import com.welvanex.SportsTrekker.controller.ChannelListController;
import com.welvanex.SportsTrekker.controller.ClipListController;
import com.welvanex.SportsTrekker.controller.EventListController;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.fragment.ChannelListFragment;
import com.welvanex.SportsTrekker.fragment.ClipListFragment;
import com.welvanex.SportsTrekker.fragment.EventListFragment;
import com.welvanex.SportsTrekker.fragment.MessagePanelFragment;
import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnLoadedListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.SportsTrekker.provider.ChannelProvider;
import com.welvanex.SportsTrekker.provider.ClipProvider;
import com.welvanex.SportsTrekker.provider.EventProvider;
import com.welvanex.SportsTrekker.provider.SearchHistoryProvider;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.AppsFlyerUtil;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;

/**
 * The activity is its own listener for pager page creation and destruction, list item actions, tab
 * changes and toolbar clicks, so all of that state lives in the fields below.
 */
public class SearchActivity extends AppCompatActivity implements
        FragmentItemPagerAdapter.OnInstantiateItemListener,
        FragmentItemPagerAdapter.OnDestroyItemListener,
        OnChannelActionListener,
        OnEventActionListener,
        TabLayout.OnTabSelectedListener,
        View.OnClickListener,
        OnClipActionListener {

    private static final String TAG = "SearchActivity";

    /**
     * Caps how many history entries are requested as suggestions; CustomSearchAdapter.getView also
     * uses it to find the last visible suggestion row.
     */
    private static final int MAX_HISTORY_ITEMS = 3;

    /**
     * These indices must match the positions used by ContentPagerAdapter.getItem, getPageTitle and
     * its fixed count of 3.
     */
    private static final int TAB_CHANNELS = 0;
    private static final int TAB_EVENTS = 1;
    private static final int TAB_CLIPS = 2;

    /**
     * Bundle key used to carry mQuery across activity recreation.
     */
    private static final String KEY_QUERY = "query";

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private MaterialSearchView mSearchView;
    private CustomSearchAdapter mSearchViewAdapter;

    /**
     * Each controller is null until its page fragment is instantiated and again after it is
     * destroyed, so every use below checks for null first.
     */
    private ChannelListController mChannelListController;
    private EventListController mEventListController;
    private ClipListController mClipListController;

    /**
     * The last query taken from an intent or a submit, or null when there is none;
     * onSearchViewClosed finishes the activity while it is null or empty.
     */
    private String mQuery;

    public static Intent newIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    /**
     * Builds an ACTION_SEARCH intent, which handleIntent runs as a search and which stops
     * onCreateOptionsMenu from requesting focus on the search view.
     */
    public static Intent newIntent(Context context, @NonNull String query) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.d(TAG, "(onCreate) called");

        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.search_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setOnClickListener(this);

        setTitle("");

        // Both listeners are registered before the pager receives the adapter, so they are in
        // place whenever the pager first instantiates its pages.
        ContentPagerAdapter adapter = new ContentPagerAdapter(getSupportFragmentManager());
        adapter.setOnInstantiateListener(this);
        adapter.setOnDestroyItemListener(this);

        mViewPager = (ViewPager) findViewById(R.id.search_viewPager);
        mViewPager.setAdapter(adapter);
        // With only three pages, a limit of 3 keeps every page and its controller alive, so each
        // search reaches all tabs. With a smaller limit a distant page could be destroyed and its
        // controller set back to null.
        mViewPager.setOffscreenPageLimit(3);

        mTabLayout = (TabLayout) findViewById(R.id.search_tabLayout);
        // setupWithViewPager builds the tabs from the adapter's page titles. onTabSelected below
        // also moves the pager explicitly.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setOnTabSelectedListener(this);

        // This must run after setupWithViewPager has created the tabs, because setCustomTabView
        // looks each one up with getTabAt and skips any that are missing.
        adapter.setupCustomTabViews();

        // The channels tab is the starting page, which is why setCustomTabView marks only its icon
        // as selected.
        mViewPager.setCurrentItem(TAB_CHANNELS);

        mSearchView = (MaterialSearchView) findViewById(R.id.search_view);

        // A touch on the content closes an open search view and consumes that touch. When the view
        // is already closed it returns false, so the touch is handled as usual.
        findViewById(R.id.search_contentLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumedEvent = false;
                if (mSearchView.isSearchOpen()) {
                    mSearchView.closeSearch();
                    consumedEvent = true;
                }
                return consumedEvent;
            }
        });

        setupSearchView();

        // On recreation only the query is restored; the controllers attached again through
        // onInstantiateItem search with it. On a fresh start, handleIntent may run before any
        // controller exists, so its per-tab searches are skipped and happen later in
        // onInstantiateItem.
        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getString(KEY_QUERY);
        } else {
            handleIntent(getIntent());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.d(TAG, "(onCreateOptionsMenu) called");

        Intent intent = getIntent();

        if (!Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // No intent from Search View, focus on SearchView
            mSearchView.requestFocus();
        }

        // Set search query, kept from before or invoked search by intent
        String query = mQuery != null ? mQuery : intent.getStringExtra(SearchManager.QUERY);
        // Blank queries are ignored. mQuery is stored trimmed while the field shows the raw text:
        // "  golf " gives mQuery "golf" but the view displays "  golf ".
        if(query != null && !query.trim().isEmpty()) {
            mQuery = query.trim();
            mSearchView.setQuery(query, false);
        }

        // Opens the search view without animation every time the menu is created.
        mSearchView.showSearch(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen; every other item goes to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.d(TAG, "(onResume) called.");

        // Puts the stored query back into the search field on resume; mQuery may still be null at
        // this point.
        if (mSearchView != null) mSearchView.setQuery(mQuery, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.d(TAG, "(onPause) called.");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_QUERY, mQuery);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls, such as the one in
        // onCreateOptionsMenu, see the new search.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * The page object is cast to the controller type for its position, so each page fragment must
     * implement that controller. Each controller first gets a new cleared provider and shows
     * nothing. If a query exists, the field is assigned first, because searchForX checks it for
     * null, and the search then replaces that provider with a filtered one.
     */
    @Override
    public void onInstantiateItem(FragmentPagerAdapter adapter, Object object, int position) {
        switch (position) {
            case TAB_CHANNELS:
                mChannelListController = (ChannelListController) object;
                mChannelListController.setOnChannelSelectedListener(SearchActivity.this);
                mChannelListController.setOnLoadedListener(new OnChannelsLoadedListener());
                ChannelProvider channelProvider = new ChannelProvider(this);
                channelProvider.clear();
                mChannelListController.setChannelProvider(channelProvider);
                if (mQuery != null) searchForChannels(mQuery.trim());
                break;
            case TAB_EVENTS:
                mEventListController = (EventListController) object;
                mEventListController.setOnEventSelectedListener(SearchActivity.this);
                mEventListController.setOnLoadedListener(new OnEventsLoadedListener());
                EventProvider eventProvider = new EventProvider(this);
                eventProvider.clear();
                mEventListController.setEventProvider(eventProvider);
                if (mQuery != null) searchForEvents(mQuery.trim());
                break;
            case TAB_CLIPS:
                mClipListController = (ClipListController) object;
                mClipListController.setOnClipSelectedListener(SearchActivity.this);
                mClipListController.setOnLoadedListener(new OnClipsLoadedListener());
                ClipProvider clipProvider = new ClipProvider(this);
                clipProvider.clear();
                mClipListController.setClipProvider(clipProvider);
                if (mQuery != null) searchForClips(mQuery.trim());
                break;
        }
    }

    @Override
    public void onDestroyItem(FragmentPagerAdapter adapter, Object object, int position) {
        switch (position) {
            case TAB_CHANNELS:
                mChannelListController = null;
                break;
            case TAB_EVENTS:
                mEventListController = null;
                break;
            case TAB_CLIPS:
                mClipListController = null;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        AppLog.w(TAG, "(onBackPressed) called here " + this.toString());
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_toolbar:
                if (mSearchView != null && !mSearchView.isSearchOpen()) {
                    mSearchView.showSearch(false);
                }
                break;
        }
    }

    @Override
    public void onChannelSelected(Channel channel, View transitionIconView) {
        Intent channelIntent = ChannelActivity.newIntent(this, channel);
        if (transitionIconView != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    transitionIconView,
                    "channelIcon");
            startActivity(channelIntent, options.toBundle());
        } else {
            startActivity(channelIntent);
        }
    }

    @Override
    public void onEventSelected(Event event, OnOperationCallback<Event> callback) {
        MediaPlayerManager mediaPlayerManager = MediaPlayerManager.getInstance();
        mediaPlayerManager.openWithCallback(this, event.getId(), callback);
    }

    @Override
    public void onEventOptions(Event event) {}

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        mViewPager.setCurrentItem(tab.getPosition());
        setBadgeSelected(tab, true);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        setBadgeSelected(tab, false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        switch (tab.getPosition()) {
            case TAB_CHANNELS:
                if (mChannelListController != null) mChannelListController.scrollToHome();
                break;
            case TAB_EVENTS:
                if (mEventListController != null) mEventListController.scrollToHome();
                break;
            case TAB_CLIPS:
                if (mClipListController != null) mClipListController.scrollToHome();
                break;
        }
    }

    /**
     * Wires the suggestion list, submit handling and show/close callbacks onto the search view;
     * onCreate calls it before any query is restored or handled.
     */
    private void setupSearchView() {

        mSearchViewAdapter = new CustomSearchAdapter(mSearchView.getContext());
        mSearchView.setAdapter(mSearchViewAdapter);
        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a suggestion sets it as the query with submit set to true, so it runs
                // through onQueryTextSubmit like typed text.
                String query = (String) mSearchViewAdapter.getItem(position);
                mSearchView.setQuery(query, true);
            }
        });
        mSearchView.setEllipsize(true);
        mSearchView.setSubmitOnClick(true);
        mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Order matters here: mQuery is set before closeSearch, because onSearchViewClosed
                // finishes the activity when mQuery is empty. Submitting "" therefore stores "",
                // runs the search and then closes the screen.
                mQuery = query;
                setTitle(query);
                search(query);
                mSearchView.closeSearch();

                // The query is saved to history untrimmed, exactly as submitted.
                SearchHistoryProvider.getInstance(SearchActivity.this).saveQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ArrayList<String> suggestions;

                // Typed text is passed to the filtered history lookup, and empty text uses the
                // overload without a filter. Both are limited to MAX_HISTORY_ITEMS, and returning
                // false leaves the search view's own handling in place.
                if (newText != null && !newText.isEmpty()) {
                    suggestions = SearchHistoryProvider.getInstance(SearchActivity.this)
                            .getHistory(newText, MAX_HISTORY_ITEMS);
                } else {
                    suggestions = SearchHistoryProvider.getInstance(SearchActivity.this)
                            .getHistory(MAX_HISTORY_ITEMS);
                }

                mSearchViewAdapter.setSuggestions(suggestions);

                return false;
            }
        });

        mSearchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                // When the view reopens it shows the current query, but only if there is a
                // non-empty one.
                if (mQuery != null && !mQuery.isEmpty()) {
                    mSearchView.setQuery(mQuery, false);
                }
            }

            @Override
            public void onSearchViewClosed() {
                // Closing the search with no query leaves nothing to show, so the activity
                // finishes.
                if (mQuery == null || mQuery.isEmpty()) {
                    finish();
                }
            }
        });
    }

    /**
     * Only ACTION_SEARCH intents change state: the query extra becomes mQuery and a search runs.
     * Any other action leaves mQuery as it was.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mQuery = intent.getStringExtra(SearchManager.QUERY);
            notifyPageUpdate();
            search(mQuery);
        }
    }

    /**
     * Trims the query once and sends it to all three tabs; a null query is passed on as null.
     */
    private void search(String query) {
        if (query != null) query = query.trim();

        searchForChannels(query);
        searchForEvents(query);
        searchForClips(query);

        AppsFlyerUtil.search(this, query);
    }

    private void notifyPageUpdate() {
    }

    /**
     * Each search builds a new provider, asks it for title matches and swaps it into the
     * controller. The call does nothing while the channels page is not instantiated.
     */
    private void searchForChannels(String query) {
        if (mChannelListController != null) {
            ChannelProvider channelProvider = new ChannelProvider(this);
            channelProvider.obtainByTitle(query);
            mChannelListController.setChannelProvider(channelProvider);
        }
    }

    private void searchForEvents(String query) {
        if (mEventListController != null) {
            EventProvider eventProvider = new EventProvider(this);
            eventProvider.obtainByTitle(query);
            mEventListController.setEventProvider(eventProvider);
        }
    }

    private void searchForClips(String query) {
        if (mClipListController != null) {
            ClipProvider clipProvider = new ClipProvider(this);
            clipProvider.obtainByTitle(query);
            mClipListController.setClipProvider(clipProvider);
        }
    }

    /**
     * Inflates the tab_search layout, with no parent, as the tab's custom view and sets the icon
     * background for its position. Only the channels icon starts selected, which matches the
     * pager's first page.
     */
    private void setCustomTabView(int position) {
        TabLayout.Tab tab = mTabLayout.getTabAt(position);
        if (tab != null) {
            LayoutInflater inflator = LayoutInflater.from(this);
            View layout = inflator.inflate(R.layout.tab_search, null);
            ImageView image = (ImageView) layout.findViewById(R.id.tabSearch_icon);
            switch (position) {
                case TAB_CHANNELS:
                    image.setBackground(ContextCompat.getDrawable(
                            this, R.drawable.tab_selector_channel));
                    image.setSelected(true);
                    break;
                case TAB_EVENTS:
                    image.setBackground(ContextCompat.getDrawable(
                            this, R.drawable.tab_selector_events));
                    break;
                case TAB_CLIPS:
                    image.setBackground(ContextCompat.getDrawable(
                            this, R.drawable.tab_selector_clips));
                    break;
            }
            tab.setCustomView(layout);
        }
    }

    /**
     * Mirrors the selection state onto the icon. A selected tab's badge gets a rounded background
     * sized from the badge radius dimension, and an unselected badge gets color 0, which is fully
     * transparent.
     */
    private void setBadgeSelected(TabLayout.Tab tab, boolean isSelected) {
        View customView = tab.getCustomView();
        if (customView != null) {

            TextView textBadge = (TextView) customView.findViewById(R.id.tabSearch_badge);
            ImageView imageIcon = (ImageView) customView.findViewById(R.id.tabSearch_icon);
            if (imageIcon != null) {
                imageIcon.setSelected(isSelected);
            }

            if (textBadge != null) {
                if (isSelected) {
                    Drawable background = ImageUtil.createRoundedRectangle(
                            Color.parseColor("#EEEEEE"), getResources()
                                    .getDimensionPixelSize(R.dimen.search_tab_badge_radious));
                    textBadge.setBackground(background);
                } else {
                    textBadge.setBackgroundColor(0);
                }
            }
        }
    }

    @Override
    public void onClipSelected(Clip clip) {
        startActivity(ClipActivity.newIntent(this, clip));
    }

    @Override
    public void onClipOptionsRequested(Clip clip) {
    }

    /**
     * Supplies the three result pages in tab-index order; the parent adapter reports instantiation
     * and destruction to the activity's listeners.
     */
    private class ContentPagerAdapter extends FragmentItemPagerAdapter {

        ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside the three tab constants return null; getCount returning 3 keeps
            // the pager from asking for them.
            MessagePanelFragment fragment = null;
            switch (position) {
                case TAB_CHANNELS:
                    fragment = ChannelListFragment.newInstance("channels_by_search",
                            getString(R.string.message_no_search_results),
                            R.drawable.icon_no_search_results,
                            true);
                    break;
                case TAB_EVENTS:
                    fragment = EventListFragment.newInstance("event_search_all",
                            getString(R.string.message_no_search_results),
                            R.drawable.icon_no_search_results,
                            true, true);
                    break;
                case TAB_CLIPS:
                    fragment = ClipListFragment.newInstance(true);
                    break;
            }
            return fragment;
        }

        @Override
        public String getPageTitle(int position) {
            String title = null;

            switch (position) {
                case TAB_CHANNELS:
                    title = getString(R.string.word_channels);
                    break;
                case TAB_EVENTS:
                    title = getString(R.string.word_events);
                    break;
                case TAB_CLIPS:
                    title = getString(R.string.word_clips);
                    break;
            }

            return title;
        }

        @Override
        public int getCount() {
            // This count must match the tab constants and the three calls in setupCustomTabViews.
            return 3;
        }

        /**
         * onCreate calls this after the TabLayout has been set up with the pager, so tabs 0 to 2
         * exist.
         */
        void setupCustomTabViews() {
            SearchActivity.this.setCustomTabView(0);
            SearchActivity.this.setCustomTabView(1);
            SearchActivity.this.setCustomTabView(2);
        }
    }

    /**
     * Backs the search view's suggestion dropdown with a list of history strings. Its data list
     * starts empty and is replaced as a whole by setSuggestions.
     */
    public class CustomSearchAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> data;

        CustomSearchAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            data = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, because the strings have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SuggestionsViewHolder holder;
            // Rows are reused: a new row is inflated and given a holder only when there is no view
            // to recycle, and otherwise the holder is taken back from the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_search_list_item, parent, false);
                holder = new SuggestionsViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SuggestionsViewHolder) convertView.getTag();
            }

            // Get current search parameter
            String currentListData = (String) getItem(position);
            holder.textView.setText(currentListData);
            holder.textView.setSingleLine();
            holder.textView.setEllipsize(TextUtils.TruncateAt.END);

            // Set Drawable
            Context context = convertView.getContext();
            if (context != null) {
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(
                        convertView.getContext(), R.drawable.ic_history_gray));
            }

            // Show divider for separate from other view - at the bottom of the div'
            boolean isLastItem = Math.min(MAX_HISTORY_ITEMS, getCount()) == (position + 1);
            // The shadow shows only on the row at position min(3, count) - 1. With 5 items it
            // appears at position 2; with 2 items, at position 1.
            holder.shadowView.setVisibility(isLastItem ? View.VISIBLE : View.GONE);

            return convertView;
        }

        void setSuggestions(ArrayList<String> suggestions) {
            // The given list is kept as the adapter's data, and notifyDataSetChanged redraws the
            // dropdown.
            data = suggestions;
            notifyDataSetChanged();
        }

        private class SuggestionsViewHolder {
            TextView textView;
            ImageView imageView;
            View shadowView;

            SuggestionsViewHolder(View convertView) {
                textView = (TextView) convertView.findViewById(R.id.search_item_suggestion_text);
                imageView = (ImageView) convertView.findViewById(R.id.search_item_suggestion_icon);
                shadowView = convertView.findViewById(R.id.search_item_shadow);
            }
        }
    }

    /**
     * Writes the clip count into the clips tab badge, capped for display: 7 loaded gives "7",
     * while 25 or 30 give "25+". The badge styling is then applied again according to whether the
     * clips page is current, so the new text keeps the right background.
     */
    private class OnClipsLoadedListener implements OnLoadedListener {
        @Override
        public void onLoaded() {
            if (mTabLayout != null && mClipListController != null) {
                int MAX_CLIPS = 25;
                int clipsLoaded = mClipListController.getNumberOfClipsLoaded();

                String loadedClipsString;
                if (clipsLoaded >= MAX_CLIPS) {
                    loadedClipsString = String.valueOf(MAX_CLIPS) + "+";
                } else {
                    loadedClipsString = String.valueOf(clipsLoaded);
                }

                TabLayout.Tab channelTab = mTabLayout.getTabAt(TAB_CLIPS);
                if (channelTab != null) {
                    View customView = channelTab.getCustomView();
                    if (customView != null) {
                        TextView textBadge = (TextView) customView.findViewById(R.id.tabSearch_badge);
                        if (textBadge != null) {
                            textBadge.setText(loadedClipsString);
                            setBadgeSelected(channelTab, mViewPager.getCurrentItem() == TAB_CLIPS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like the clips listener, but for the events tab, using the event controller's loaded
     * count and the same cap of 25.
     */
    private class OnEventsLoadedListener implements OnLoadedListener {

        @Override
        public void onLoaded() {
            if (mTabLayout != null && mEventListController != null) {
                int MAX_EVENTS = 25;
                int eventsLoaded = mEventListController.getNumberOfEventsLoaded();

                String loadedEventsString;
                if (eventsLoaded >= MAX_EVENTS) {
                    loadedEventsString = String.valueOf(MAX_EVENTS) + "+";
                } else {
                    loadedEventsString = String.valueOf(eventsLoaded);
                }

                TabLayout.Tab channelTab = mTabLayout.getTabAt(TAB_EVENTS);
                if (channelTab != null) {
                    View customView = channelTab.getCustomView();
                    if (customView != null) {
                        TextView textBadge = (TextView) customView.findViewById(R.id.tabSearch_badge);
                        if (textBadge != null) {
                            textBadge.setText(loadedEventsString);
                            setBadgeSelected(channelTab, mViewPager.getCurrentItem() == TAB_EVENTS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like the clips listener, but for the channels tab, using the channel controller's
     * loaded count and the same cap of 25.
     */
    private class OnChannelsLoadedListener implements OnLoadedListener {

        @Override
        public void onLoaded() {
            if (mTabLayout != null && mChannelListController != null) {
                int MAX_CHANNELS = 25;
                int channelsLoaded = mChannelListController.getNumberOfChannelsLoaded();

                String loadedChannelsString;
                if (channelsLoaded >= MAX_CHANNELS) {
                    loadedChannelsString = String.valueOf(MAX_CHANNELS) + "+";
                } else {
                    loadedChannelsString = String.valueOf(channelsLoaded);
                }

                TabLayout.Tab channelTab = mTabLayout.getTabAt(TAB_CHANNELS);
                if (channelTab != null) {
                    View customView = channelTab.getCustomView();
                    if (customView != null) {
                        TextView textBadge = (TextView) customView.findViewById(R.id.tabSearch_badge);
                        if (textBadge != null) {
                            textBadge.setText(loadedChannelsString);
                            setBadgeSelected(channelTab, mViewPager.getCurrentItem() == TAB_CHANNELS);
                        }
                    }
                }
            }
        }
    }
}
