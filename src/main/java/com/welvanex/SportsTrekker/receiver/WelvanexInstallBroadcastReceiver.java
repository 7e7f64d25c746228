/*
 * Handles an install referral broadcast by first handing the intent to Branch's InstallListener,
 * then parsing the "referrer" extra into name/value pairs. For a non-organic install it stores a
 * deep link type and content in the preferences named by MainActivity.PREFS. A referrer containing
 * "af_tranid" stores its k_type and k_id values, and any other non-organic referrer stores
 * "branch" for both.
 */
package com.welvanex.SportsTrekker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.SportsTrekker.util.AppLog;

import io.branch.referral.InstallListener;

import java.util.HashMap;
import java.util.Map;

public class WelvanexInstallBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WelvanexInstallBroadcastReceiver" ;
    private static final String ATTR_ID = "k_id";
    private static final String ATTR_TYPE = "k_type";
    private static final String ATTR_MEDIUM = "utm_medium";
    private static final String ORGANIC_MEDIUM = "organic";

    @Override
    public void onReceive(Context context, Intent intent) {

        //this is the Branch.IO hook
        InstallListener listener = new InstallListener();
        listener.onReceive(context, intent);


        //this is the OneLink hook
        String rawReferrerString = intent.getStringExtra("referrer");
        if (rawReferrerString != null) {
            AppLog.d(TAG, "(onReceive) Received the following intent " + rawReferrerString);
            // Splitting on both '&' and '=' flattens pairs into one array, so "a=1&b=2" becomes
            // [a, 1, b, 2] and names and values are read by position.
            String[] refStrings = rawReferrerString.split("[\\&\\=]");

            Map<String, String> elements = new HashMap<>();
            // Stopping at length - 1 drops a trailing token with no partner, e.g. "a=1&b" keeps
            // only a -> 1; a repeated name keeps its last value.
            for (int j = 0; j < refStrings.length - 1; ) {
                String name = refStrings[j++];
                String value = refStrings[j++];
                elements.put(name,value);
            }

            String medium = elements.get(ATTR_MEDIUM);
            // A referrer with no utm_medium counts as a campaign install here.
            if (medium == null || medium != null && !medium.equals(ORGANIC_MEDIUM)) { //for every install that can have campaign data (not Organic)
                if (rawReferrerString.contains("af_tranid")) { //If this came from OneLink
                    // Either value is stored as null when its key is absent from the referrer.
                    String type = elements.get(ATTR_TYPE);
                    String content = elements.get(ATTR_ID);
                    AppLog.d(TAG,"(onReceive) type(" + type + ") content(" + content + ")");
                    PreferencesManager.getPreferences(MainActivity.PREFS)
                            .edit()
                            .putString(MainActivity.PREF_DEEPLINK_TYPE, type)
                            .putString(MainActivity.PREF_DEEPLINK_CONTENT, content)
                            .apply();
                } else {
                    //Any other campaign install is treated as a Branch link
                    PreferencesManager.getPreferences(MainActivity.PREFS)
                            .edit()
                            .putString(MainActivity.PREF_DEEPLINK_TYPE, "branch")
                            .putString(MainActivity.PREF_DEEPLINK_CONTENT, "branch")
                            .apply();
                }
            }
        }
    }
}
