/*
 * Shows an event's widgets as swipeable pages with a tab strip. From the event's widget list it
 * keeps only the entries whose type is "native" or "webview", and wraps each one in a
 * WelvanexWebViewFragment. It then places those fragments in a ViewPager that is linked to a
 * TabLayout. The widgets are built on resume, or in setEventInfo once the view exists. Tab icons
 * load through Picasso into a layered drawable: a placeholder sits underneath, and a state list
 * above it receives a full-colour selected image and a grey unselected image. While the fragment
 * is started, a connectivity receiver reloads each widget whenever the network comes back.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.jswidget.TabWidgetsPagerAdapter;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.NetworkConnection;
import com.welvanex.kmsdkcorekit.widget.WelvanexWidgetListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public class WelvanexTabWidgetsFragment extends Fragment {
    public static final String TAG = "TabWidgetsFragment";
    private static final String ARG_EVENT = "event";
    private static final String ARG_SERVER_CONFIG = "server_config";
    private static final String ARG_EVENT_RAW = "event_raw";
    /**
     * These are layer ids, not indexes: createTabIcon gives the placeholder at index 0 the id 1,
     * and the state list at index 1 the id 0, so layers must be looked up with
     * findDrawableByLayerId.
     */
    private static final int LAYER_ID_WIDGET_ICON = 0;
    private static final int LAYER_ID_PLACEHOLDER_ICON = 1;

    private Event mEvent;
    private List<Event.Widget> mPortraitWidgetList;
    private List<WelvanexWebViewFragment> mWelvanexWebViewFragmentList;
    private WelvanexWidgetListener mWelvanexWidgetListener;
    private FrameLayout mTabWidgetsFragmentLayout;
    private TabWidgetsPagerAdapter mTabWidgetsPagerAdapter;
    private ServerConfig mServerConfig;
    private String mEventRaw;
    private boolean mWidgetsCreated = false;
    /**
     * Holds the pager page saved in onSaveInstanceState; createPortraitWidgets restores it only
     * when there are two or more tabs.
     */
    private int mTabWidgetsViewIndex = 0;
    private TabWidgetsNetBroadcastReceiver mNetBroadcastReceiver = new TabWidgetsNetBroadcastReceiver();
    /**
     * Keeps each Picasso target strongly reachable until the next icon rebuild, since Picasso
     * holds targets only weakly and an unreferenced target could miss its callback.
     */
    private List<DrawableTarget> mDrawableTargets = new ArrayList<DrawableTarget>();

    /**
     * Fills the state-list layer of one tab icon once its bitmap arrives.
     */
    class DrawableTarget implements Target {
        LayerDrawable mLayerDrawable;

        public DrawableTarget(LayerDrawable layerDrawable) {
            mLayerDrawable = layerDrawable;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The load can finish after the fragment is detached, when getResources would fail; in
            // that case the icon simply keeps its placeholder.
            if(WelvanexTabWidgetsFragment.this.isAdded()) {
                int size = WelvanexTabWidgetsFragment.this.getResources().getDimensionPixelSize(R.dimen.welvanex_sdk_tab_icon_size);
                // Both bitmaps are square at the tab icon size; the second is blank and takes the
                // source's pixel config.
                Bitmap source = Bitmap.createScaledBitmap(bitmap, size, size, true);
                Bitmap filtered = Bitmap.createBitmap(size, size, bitmap.getConfig());

                Canvas canvas = new Canvas(filtered);
                Paint paint = new Paint();

                ColorMatrix matrix = new ColorMatrix();
                // A saturation of 0 turns every colour into grey.
                matrix.setSaturation(0);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                paint.setColorFilter(filter);
                // Draws the scaled colour copy through the grey filter, so the filtered bitmap
                // ends up as a greyscale copy.
                canvas.drawBitmap(source, 0, 0, paint);

                // Id 0 belongs to the StateListDrawable placed at index 1 by createTabIcon.
                StateListDrawable stateList = (StateListDrawable)mLayerDrawable.findDrawableByLayerId(LAYER_ID_WIDGET_ICON);

                int[] selectedState = new int[] {android.R.attr.state_selected};
                int[] unselectedState = new int[] {-android.R.attr.state_selected};

                Drawable selected = new BitmapDrawable(getResources(), source);
                Drawable unselected = new BitmapDrawable(getResources(), filtered);
                unselected.setFilterBitmap(true);
                unselected.setColorFilter(filter);

                // A selected tab shows the colour icon, and any other tab shows the grey one.
                stateList.addState(selectedState, selected);
                stateList.addState(unselectedState, unselected);

                // Hides the placeholder instead of removing the layer; the placeholder was
                // mutated, so other tabs' placeholders keep their alpha.
                mLayerDrawable.findDrawableByLayerId(LAYER_ID_PLACEHOLDER_ICON).setAlpha(0);
                mLayerDrawable.invalidateSelf();

                WelvanexLog.d(TAG, "(DrawableTarget.onBitmapLoaded)");
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // The state list stays empty, so the placeholder layer remains the only visible image.
            WelvanexLog.e(TAG, "(DrawableTarget.onBitmapFailed)");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            WelvanexLog.d(TAG, "(DrawableTarget.onPrepareLoad)");
        }
    }

    /**
     * Remembers the last connectivity state so that only transitions trigger any work.
     */
    private class TabWidgetsNetBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "NetBroadcastReceiver";
        private Boolean wasConnected = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // CONNECTIVITY_ACTION is sticky, so registering in onStart delivers the current state
            // at once; that delivery only seeds wasConnected, so restarting the fragment does not
            // reload the widgets.
            if(!isInitialStickyBroadcast()) {
                if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if(NetworkConnection.isConnected(context)) {
                        WelvanexLog.d(TAG, "(onReceive) CONNECTIVITY_ACTION isConnected");
                        // Only a down-to-up change reloads: for example, when wasConnected is
                        // false and the network is now connected, networkUp runs, while a repeated
                        // broadcast during an existing connection does nothing.
                        if(!wasConnected) {
                            WelvanexTabWidgetsFragment.this.networkUp();
                        }
                    } else {
                        WelvanexLog.d(TAG, "(onReceive) CONNECTIVITY_ACTION not isConnected");
                        if(wasConnected) {
                            WelvanexTabWidgetsFragment.this.networkDown();
                        }
                    }
                }
                wasConnected = NetworkConnection.isConnected(context);
            } else {
                // Get initial state.
                wasConnected = NetworkConnection.isConnected(context);
            }
        }
    }

    public WelvanexTabWidgetsFragment() {
        // Required empty public constructor
    }

    /**
     * No event is stored, so mEvent stays null and no widgets are built until setEventInfo
     * supplies one.
     */
    public static WelvanexTabWidgetsFragment newInstance(ServerConfig serverConfig) {
        WelvanexTabWidgetsFragment fragment = new WelvanexTabWidgetsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SERVER_CONFIG, Parcels.wrap(serverConfig));
        fragment.setArguments(args);
        return fragment;
    }

    public static WelvanexTabWidgetsFragment newInstance(Event event, String eventRaw, ServerConfig serverConfig) {
        WelvanexTabWidgetsFragment fragment = new WelvanexTabWidgetsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EVENT, Parcels.wrap(event));
        args.putParcelable(ARG_SERVER_CONFIG, Parcels.wrap(serverConfig));
        args.putString(ARG_EVENT_RAW, eventRaw);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only here; since the instance is retained, this runs once and not on
        // rotation.
        if (getArguments() != null) {
            mEvent = Parcels.unwrap(getArguments().getParcelable(ARG_EVENT));
            mServerConfig = Parcels.unwrap(getArguments().getParcelable(ARG_SERVER_CONFIG));
            mEventRaw = getArguments().getString(ARG_EVENT_RAW);
        }

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mTabWidgetsFragmentLayout = (FrameLayout) inflater.inflate(R.layout.fragment_tab_widgets, container, false);
        return mTabWidgetsFragmentLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        WelvanexLog.d(TAG, "(onStart) called " + toString());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration in onStart is paired with unregistration in onStop, so network reloads
        // happen only while the fragment is started.
        getContext().registerReceiver(mNetBroadcastReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mEvent != null) {
            // This runs on every resume; the widget fragments are created only the first time, but
            // the adapter and the tabs are rebuilt each time.
            createPortraitWidgets();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mNetBroadcastReceiver != null) {
            getContext().unregisterReceiver(mNetBroadcastReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With a retained instance this runs only on final destruction; each widget page is
        // blanked there.
        deletePortraitWidgets();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the adapter stops setWidgetListener from forwarding to an adapter left over
        // from the previous host.
        mTabWidgetsPagerAdapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WelvanexLog.d(TAG, "(onSaveInstanceState) called" + toString());
        ViewPager tabWidgetsViewPager = (ViewPager) mTabWidgetsFragmentLayout.findViewById(R.id.tabWidgetsContainer);
        // Stored in a field instead of the bundle, so it persists only while the retained instance
        // survives.
        mTabWidgetsViewIndex = tabWidgetsViewPager.getCurrentItem();
    }

    /**
     * The listener is stored so that adapters built later in createPortraitWidgets receive it too,
     * and it is also pushed to anything that already exists.
     */
    public void setWidgetListener(WelvanexWidgetListener widgetListener) {
        mWelvanexWidgetListener = widgetListener;
        if(mTabWidgetsPagerAdapter != null) {
            mTabWidgetsPagerAdapter.setWidgetListener(mWelvanexWidgetListener);
        }
        if(mWelvanexWebViewFragmentList != null) {
            for (WelvanexWebViewFragment welvanexWebViewFragment: mWelvanexWebViewFragmentList) {
                welvanexWebViewFragment.setWidgetListener(widgetListener);
            }
        }
    }

    /**
     * A null event is ignored and the previous event stays in place.
     */
    public void setEventInfo(Event event, String eventRaw) {
        WelvanexLog.e(TAG, "(setEventInfo) called");
        if (event != null) {
            mEvent = event;
            mEventRaw = eventRaw;
            // Before the view exists, onResume creates the widgets.
            if (mTabWidgetsFragmentLayout != null) {
                createPortraitWidgets();
            }
        } else {
            WelvanexLog.e(TAG, "(setEventInfo) WelvanexMediaPlayerFragment is missing");
        }
    }

    private void createPortraitWidgets() {
        List<Event.Widget> widgetList = mEvent.getWidgets();

        if(widgetList != null ) {
            Iterator<Event.Widget> itr = widgetList.iterator();
            // The filtered lists are built only once; later calls, even with a new event, reuse
            // the first lists and only redo the pager and the tabs.
            if (widgetList.size() > 0 && mPortraitWidgetList == null){
                // Create portrait widget list
                mPortraitWidgetList = new ArrayList<Event.Widget>();
                mWelvanexWebViewFragmentList = new ArrayList<WelvanexWebViewFragment>();
                while(itr.hasNext()) {
                    Event.Widget widgetObj = itr.next();
                    // String.matches is a full regex match, so the type must equal "native" or
                    // "webview" exactly; a null type would throw here.
                    if(widgetObj.type.matches("native") ||
                            widgetObj.type.matches("webview")) {
                        mPortraitWidgetList.add(widgetObj);
                        mWelvanexWebViewFragmentList.add(WelvanexWebViewFragment.newInstance(mEvent, widgetObj, mEventRaw, mServerConfig));
                    }
                }
            }

            // Returning here leaves the pager without an adapter and the tab strip untouched.
            if (mPortraitWidgetList == null || mPortraitWidgetList.isEmpty()) {
                // No portrait widgets available.
                return;
            }

            // Setup the view pager.
            mTabWidgetsPagerAdapter = new TabWidgetsPagerAdapter(getChildFragmentManager(), mWelvanexWebViewFragmentList);
            mTabWidgetsPagerAdapter.setWidgetListener(mWelvanexWidgetListener);
            ViewPager tabWidgetsViewPager = (ViewPager) mTabWidgetsFragmentLayout.findViewById(R.id.tabWidgetsContainer);
            tabWidgetsViewPager.setAdapter(mTabWidgetsPagerAdapter);

            // Tabs
            TabLayout tabLayout = (TabLayout) mTabWidgetsFragmentLayout.findViewById(R.id.tabWidgetsTabStrip);
            tabLayout.setupWithViewPager(tabWidgetsViewPager);

            // Tab images
            if (mPortraitWidgetList.size() > 1) {
                String widgetImageUrl;
                // Drops the targets from any earlier build before new loads start.
                mDrawableTargets.clear();
                for (int i = 0;i < mPortraitWidgetList.size();i++) {
                    Event.Widget widgetObj = mPortraitWidgetList.get(i);
                    if (widgetObj.image == null) {
                        widgetImageUrl = null;
                    } else if (widgetObj.image.startsWith("http")) {
                        widgetImageUrl = widgetObj.image;
                    } else {
                        widgetImageUrl = mEvent.getDataUrl() + widgetObj.image;
                    }
                    // Both lists were filled in step, so index i refers to the same widget in the
                    // list and in the tabs.
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    tab.setIcon(createTabIcon(widgetImageUrl));
                }
                tabWidgetsViewPager.setCurrentItem(mTabWidgetsViewIndex);
            } else {
                // Hide the TabLayout since there is only one tab.
                tabLayout.setVisibility(View.GONE);
            }
        }
    }

    private void deletePortraitWidgets() {
        if(mWelvanexWebViewFragmentList != null) {
            for (WelvanexWebViewFragment welvanexWebViewFragment : mWelvanexWebViewFragmentList) {
                // Loading about:blank clears the page shown in each widget.
                welvanexWebViewFragment.loadUrl("about:blank");
            }
        }
    }

    private void networkUp() {
        WelvanexLog.d(TAG, "(networkUp)");
        if(mWelvanexWebViewFragmentList != null) {
            for (WelvanexWebViewFragment welvanexWebViewFragment: mWelvanexWebViewFragmentList) {
                // Every widget is reloaded because pages may have failed while the network was
                // offline.
                welvanexWebViewFragment.reloadWidget();
            }
        }
    }

    private void networkDown() {
        WelvanexLog.d(TAG, "(networkDown)");
    }
    
    /**
     * Returns null when the fragment is not added, the bare placeholder when the URL is null or
     * empty, and otherwise a two-layer drawable whose top layer is filled later by a
     * DrawableTarget.
     */
    private Drawable createTabIcon(@Nullable String imageUrl) {
        Drawable drawable = null;
        if(isAdded()) {
            Drawable placeholder;
            // The themed getDrawable overload exists from Lollipop on; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                placeholder = getResources().getDrawable(R.drawable.sdk_tab_icon_placeholder, null);
            } else {
                placeholder = getResources().getDrawable(R.drawable.sdk_tab_icon_placeholder);
            }
            if(placeholder != null) {
                // Mutating gives this icon its own drawable state, so setting alpha 0 in
                // onBitmapLoaded does not hide the placeholder on other tabs.
                placeholder = placeholder.mutate();
            }

            if (TextUtils.isEmpty(imageUrl)) {
                WelvanexLog.w(TAG, "(createTabIcon) No url found!");
                drawable = placeholder;
            } else {
                // Placeholder at the bottom, widget icon states drawn above it.
                Drawable[] layers = new Drawable[2];
                layers[0] = placeholder;
                layers[1] = new StateListDrawable();
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                drawable = layerDrawable;

                layerDrawable.setId(0, LAYER_ID_PLACEHOLDER_ICON);
                layerDrawable.setId(1, LAYER_ID_WIDGET_ICON);

                DrawableTarget drawableTarget = new DrawableTarget(layerDrawable);
                mDrawableTargets.add(drawableTarget);
                // Picasso's placeholder and error drawables are passed to callbacks that only log,
                // so the visible fallback comes from the placeholder layer.
                Picasso.with(getContext()).load(imageUrl).placeholder(placeholder).error(placeholder).into(drawableTarget);
            }
        }
        return drawable;
    }
}
