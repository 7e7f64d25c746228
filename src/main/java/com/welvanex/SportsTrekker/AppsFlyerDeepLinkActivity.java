/*
 * Turns AppsFlyer attribution data into a launch of the main screen. onCreate asks the AppsFlyer
 * library for deep link data and registers this activity as its conversion listener; the library
 * then calls back here. onAppOpenAttribution reads a content type and id and passes them to
 * MainActivity as extras, going through the intro slides first if the intro preference key is
 * absent. A failed attribution or a map missing either key opens MainActivity with no extras.
 * Install conversion callbacks only log, and onPause finishes the activity, so it acts as a
 * short-lived hop.
 */
package com.welvanex.SportsTrekker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.welvanex.SportsTrekker.activity.IntroSlidesActivity;
import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.SportsTrekker.util.AppLog;

import java.util.Map;

public class AppsFlyerDeepLinkActivity extends AppCompatActivity implements AppsFlyerConversionListener {
    private static final String TAG = "AppsFlyerDeepLinkActivity";

    /**
     * Keys read from the attribution map in onAppOpenAttribution; a deep link is passed on only
     * when both are present.
     */
    private static final String ATTR_TYPE = "k_type";
    private static final String ATTR_ID = "k_id";

    private static final String ATTR_TYPE_EVENT = "event";
    private static final String ATTR_TYPE_APP = "app";
    private static final String ATTR_TYPE_CHANNEL = "channel";
    private static final String ATTR_TYPE_CLIP = "clip";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request Appsflyer conversiion listener and deep link processing.
        AppsFlyerLib.getInstance().sendDeepLinkData(this);
        // The deep link request comes first, then this activity is registered to receive both the
        // conversion and the attribution callbacks.
        AppsFlyerLib.getInstance().registerConversionListener(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause removes this activity once the next screen starts or the user leaves,
        // so Back never lands on it.
        finish();
    }

    //region AppsFlyer - Conversion Callbacks
    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        // Install conversion data is only logged; it never decides navigation.
        for (String attrName : conversionData.keySet()) {
            AppLog.d(TAG, "conversion: " + attrName + " = " + conversionData.get(attrName));
        }
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        AppLog.d(TAG, "error getting conversion data: " + errorMessage);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        /* LOGGING CONTENT */
        for (String attrName : attributionData.keySet()) {
            AppLog.d(TAG, "attribution: " + attrName + " = " + attributionData.get(attrName));
        }

        String contentType = attributionData.get(ATTR_TYPE);
        String contentId = attributionData.get(ATTR_ID);
        // Either key missing counts as an empty link; e.g. a map with k_type "clip" but no k_id
        // goes to onLinkEmpty.
        if (contentType == null || contentId == null) {
            onLinkEmpty();
        } else {
            onLinkProcessed(contentType, contentId);
        }

    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        AppLog.d(TAG, "error onAttributionFailure : " + errorMessage);
        // A failure still opens MainActivity so the user is not left on this activity with no
        // content.
        onLinkError(errorMessage);
    }
    //endregion

    private void onLinkProcessed(final String contentType, final String contentId) {
        // The type and id are passed on exactly as received; nothing here compares them with the
        // ATTR_TYPE_* values.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("extra_has_deep_link", true);
        intent.putExtra("extra_deep_link_type", contentType);
        intent.putExtra("extra_deep_link_content", contentId);

        SharedPreferences sharedPreferences = PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT);
        // Only the presence of the key decides whether the intro was seen; its stored value is not
        // read.
        boolean hasSeenIntro = sharedPreferences.contains(IntroSlidesActivity.PREF_KEY);
        if (!hasSeenIntro) {
            // The intent returned by IntroSlidesActivity.newIntent, built around the main intent,
            // is started instead, so the intro comes before the linked content.
            intent = IntroSlidesActivity.newIntent(getApplicationContext(), intent);
        }

        startActivity(intent);
    }

    private void onLinkError(final String error) {
        AppLog.w(TAG, "(onLinkError) " + error);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    private void onLinkEmpty() {
        AppLog.w(TAG, "(onLinkEmpty) Deep link didn't have any information!");
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

}
