/*
 * Holds the application context, one analytics manager and one client-stats manager, and forwards
 * channel and login requests to at most one listener each. Subclasses choose the managers by
 * implementing the two init methods, which the constructor calls once. SdkCore keeps the single
 * shared instance.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.welvanex.kmsdkcorekit.sdkinternal.analytics.AnalyticsManager;
import com.welvanex.kmsdkcorekit.sdkinternal.analytics.CStatsManager;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.OnRequestChannelListener;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.OnRequestLoginListener;

public abstract class Core {
    private Context mContext;
    private AnalyticsManager mAnalyticsManager;
    private CStatsManager mCStatsManager;
    private OnRequestChannelListener mOnRequestChannelListener;
    private OnRequestLoginListener mOnRequestLoginListener;

    /**
     * The application context is stored first because subclass init methods read it through
     * getAppContext. Those methods run before any subclass constructor body, so they must not rely
     * on subclass fields.
     */
    public Core(Context context) {
        mContext = context.getApplicationContext();
        mAnalyticsManager = initAnalyticsManager();
        mCStatsManager = initCStatsManager();
    }

    public final Context getAppContext() {
        return mContext;
    }

    @NonNull
    public final AnalyticsManager getAnalyticsManager() {
        return mAnalyticsManager;
    }

    @NonNull
    public final CStatsManager getCStatsManager() {
        return mCStatsManager;
    }

    /**
     * There is a single slot: a new listener replaces the old one, and null clears it.
     */
    public final void setOnRequestChannelListener(OnRequestChannelListener listener) {
        mOnRequestChannelListener = listener;
    }

    /**
     * Does nothing when no channel listener is set, and likewise for requestLogin.
     */
    public final void requestChannel(Context context, String channelId) {
        if (mOnRequestChannelListener != null) {
            mOnRequestChannelListener.onRequestChannel(context, channelId);
        }
    }

    public final void setOnRequestLoginListener(OnRequestLoginListener listener) {
        mOnRequestLoginListener = listener;
    }

    public final void requestLogin(Context context) {
        if (mOnRequestLoginListener != null) {
            mOnRequestLoginListener.onRequestLogin(context);
        }
    }

    protected abstract AnalyticsManager initAnalyticsManager();
    protected abstract CStatsManager initCStatsManager();
}
