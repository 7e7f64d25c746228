/*
 * Builds the managers from the debug tracker XML, the shared screens XML and the debug stats
 * server string resource. SdkCore creates it for the PROD_TEST, DEBUG and MOCK modes.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.internal;

import android.content.Context;
import android.content.res.Resources;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.analytics.AnalyticsManager;
import com.welvanex.kmsdkcorekit.sdkinternal.analytics.CStatsManager;

class DebugCore extends Core {
    public DebugCore(Context context) {
        super(context);
    }

    @Override
    protected AnalyticsManager initAnalyticsManager() {
        return new AnalyticsManager(getAppContext(), R.xml.sdk_debug_tracker, R.xml.sdk_screens);
    }

    @Override
    protected CStatsManager initCStatsManager() {
        // Resources come from the application context that Core stores before calling this method.
        Resources res = getAppContext().getResources();

        return new CStatsManager(getAppContext(), res.getString(R.string.debugClientStatsServer));
    }
}
