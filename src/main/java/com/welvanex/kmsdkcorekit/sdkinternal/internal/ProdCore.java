/*
 * Builds the managers from the production tracker XML, the same screens XML as DebugCore, and the
 * client stats server string resource. SdkCore creates it for PROD_RELEASE and for any mode not
 * listed in its switch.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.internal;

import android.content.Context;
import android.content.res.Resources;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.analytics.AnalyticsManager;
import com.welvanex.kmsdkcorekit.sdkinternal.analytics.CStatsManager;

class ProdCore extends Core {
    public ProdCore(Context context) {
        super(context);
    }

    @Override
    protected AnalyticsManager initAnalyticsManager() {
        return new AnalyticsManager(getAppContext(), R.xml.sdk_tracker, R.xml.sdk_screens);
    }

    @Override
    protected CStatsManager initCStatsManager() {
        Resources res = getAppContext().getResources();

        return new CStatsManager(getAppContext(), res.getString(R.string.clientStatsServer));
    }
}
