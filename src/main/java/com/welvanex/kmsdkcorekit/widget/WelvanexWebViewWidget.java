package com.welvanex.kmsdkcorekit.widget;

import android.support.v4.app.Fragment;

import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.fragment.WelvanexWebViewFragment;

/**
 * Widget which displays a non video based KMSDK widget content.
 *
 */

public class WelvanexWebViewWidget {
    public static final String TAG = "WelvanexWebViewWidget";

    /**
     * Package-private, so classes in this package can replace or clear it, which the null check in
     * setWidgetListener guards against.
     */
    WelvanexWebViewFragment mWelvanexWebViewFragment;

    /**
     * Factory method to get the Kisweet WelvanexWebViewWidget object.
     *
     * Once you've got your WelvanexWebViewWidget, use {@link #getWelvanexWebViewWidgetFragment()} to get the Fragment you can place in your activity.
     *
     * @param event
     * @param widget
     * @param path
     * @param serverConfig
     * @return WelvanexWebViewWidget.
     */
    public static WelvanexWebViewWidget newInstance(Event event, Event.Widget widget, String path, ServerConfig serverConfig) {
        return new WelvanexWebViewWidget(event, widget, path, serverConfig);
    }

    /**
     * Gets the fragment associated with the WelvanexWebViewWidget. Place this in your activity.
     *
     * @return Fragment.
     */
    public Fragment getWelvanexWebViewWidgetFragment() {
        return mWelvanexWebViewFragment;
    }

    /**
     * Sets the WelvanexWidgetListener for this WelvanexWebViewWidget's Fragment.
     */
    public void setWidgetListener(WelvanexWidgetListener listener) {
        // With no fragment held, the listener is discarded; nothing is kept to apply later.
        if (mWelvanexWebViewFragment != null)
            mWelvanexWebViewFragment.setWidgetListener(listener);
    }

    /**
     * Only reachable through newInstance. The fragment is built once here, so the getter keeps
     * returning that same instance.
     */
    private WelvanexWebViewWidget(Event event, Event.Widget widget, String path, ServerConfig serverConfig) {
        mWelvanexWebViewFragment = WelvanexWebViewFragment.newInstance(event, widget, path, serverConfig);
    }
}
