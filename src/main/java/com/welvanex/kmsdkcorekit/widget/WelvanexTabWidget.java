package com.welvanex.kmsdkcorekit.widget;

import android.support.v4.app.Fragment;

import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.fragment.WelvanexTabWidgetsFragment;

/**
 * Widget which features the KMSDK widget contents with tabs.
 *
 */

public class WelvanexTabWidget {
    public static final String TAG = "WelvanexTabWidget";

    /**
     * Package-private, so other classes in this package can read or replace the fragment directly,
     * bypassing the getter.
     */
    WelvanexTabWidgetsFragment mWelvanexTabWidgetsFragment;

    /**
     * Factory method to get the Kisweet WelvanexTabWidget object.
     *
     * Once you've got your WelvanexTabWidget, use {@link #getWelvanexTabWidgetFragment()} to get the Fragment you can place in your activity.
     *
     * @param serverConfig
     * @return WelvanexTabWidget.
     */

    public static WelvanexTabWidget newInstance(ServerConfig serverConfig){
        return new WelvanexTabWidget(serverConfig);
    }

    /**
     * Factory method to get the Kisweet WelvanexTabWidget object.
     *
     * Once you've got your WelvanexTabWidget, use {@link #getWelvanexTabWidgetFragment()} to get the Fragment you can place in your activity.
     *
     * @param event
     * @param path
     * @param serverConfig
     * @return WelvanexTabWidget.
     */

    public static WelvanexTabWidget newInstance(Event event, String path, ServerConfig serverConfig){
        return new WelvanexTabWidget(event, path, serverConfig);
    }

    /**
     * Gets the fragment associated with the WelvanexTabWidget. Place this in your activity.
     *
     * @return Fragment.
     */

    public Fragment getWelvanexTabWidgetFragment() {
        return mWelvanexTabWidgetsFragment;
    }

    /**
     * Sets the event & event path information. To be called if you are using WelvanexTabWidget when the {@link WelvanexTabWidget#newInstance(ServerConfig)} method.
     */

    public void setEventInfo(Event event, String path){
        // If no fragment is held, the event info is dropped silently; it is not stored here to be
        // applied later.
        if (mWelvanexTabWidgetsFragment != null)
            mWelvanexTabWidgetsFragment.setEventInfo(event, path);
    }

    /**
     * Sets the WelvanexWidgetListener for this WelvanexTabWidget's Fragment.
     */
    public void setWidgetListener(WelvanexWidgetListener widgetListener){
        // A listener passed while no fragment is held is discarded, not kept for later.
        if (mWelvanexTabWidgetsFragment != null)
            mWelvanexTabWidgetsFragment.setWidgetListener(widgetListener);
    }

    /**
     * Constructors are private, so instances come only from the factories. Each widget builds its
     * fragment once, here, so repeated getter calls return the same one.
     */
    private WelvanexTabWidget(ServerConfig serverConfig) {
        mWelvanexTabWidgetsFragment = WelvanexTabWidgetsFragment.newInstance(serverConfig);
    }

    private WelvanexTabWidget(Event event, String path, ServerConfig serverConfig) {
        mWelvanexTabWidgetsFragment = WelvanexTabWidgetsFragment.newInstance(event, path, serverConfig);
    }
}
