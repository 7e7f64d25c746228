/*
 * Wraps the AppsFlyer SDK singleton for the app's analytics. initialize sets device identifiers
 * and a currency on the instance, and startTracking starts it with the key from resources. Most
 * other helpers turn one app action into an AppsFlyer event type plus a parameter map and send it
 * through trackEvent. Those actions are sign-up, login, viewing an event, clip or channel,
 * following, sharing, searching and finishing the tutorial. Every call goes through
 * AppsFlyerLib.getInstance(), so all helpers act on the same SDK instance.
 */
package com.welvanex.SportsTrekker.util;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.welvanex.SportsTrekker.R;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppsFlyerUtil {

    // tag used for logging/debugging
    private static final String TAG = "AppsFlyerUtil";

    /**
     * Used when the default locale yields no currency.
     */
    private static final String DEFAULT_CURRENCY_CODE = "USD";

    /**
     * Custom event name, not one of AFInAppEventType, sent by viewChannel.
     */
    private static final String LISTVIEW = "af_list_view";


    // hiding default constructor
    private AppsFlyerUtil() {
    }

    /**
     * Initializes the AppsFlyer SDK and returns and instance of the Singleton.
     * @param application The current {@link android.app.Application}
     * @return an instance of the singleton.
     */
    public static AppsFlyerLib initialize(Application application) {
        AppsFlyerLib afl =
            AppsFlyerLib.getInstance();

        // With no instance, configuration is skipped and null is handed back to the caller.
        if (afl != null) {
            //Providing data from imei and android id
            //Setting imei data need READ_PHONE_STATE permission
            int permissionCheck = ContextCompat.checkSelfPermission(application.getApplicationContext(),
                    Manifest.permission.READ_PHONE_STATE);
            TelephonyManager tm =
                    (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            // The IMEI is read only when READ_PHONE_STATE is granted and a telephony service
            // exists, because TelephonyManager.getDeviceId needs that permission. Otherwise only
            // the Android id is set.
            if(permissionCheck == PackageManager.PERMISSION_GRANTED && tm != null) {
                String imei = tm.getDeviceId();
                AppsFlyerLib.getInstance().setImeiData(imei);
            }
            AppsFlyerLib.getInstance().setAndroidIdData(AndroidUtils.
                    getAndroidId(application.getApplicationContext()));

            String currencyCode;

            try {
                // Currency.getInstance throws IllegalArgumentException when the locale's country
                // is not a supported ISO 3166 code. For example, a language-only locale such as
                // "en" has an empty country and falls back to USD.
                Currency cur = Currency.getInstance(Locale.getDefault());
                currencyCode = cur.getCurrencyCode();
            } catch (IllegalArgumentException IAE) {
                AppLog.e(TAG, "Wrong Format! Falling back to default code.");
                currencyCode = DEFAULT_CURRENCY_CODE;
            }
            AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
        }
        return afl;
    }

    public static int startTracking(Application application) {
        // -1 means no SDK instance was available; 0 means tracking was started.
        int retcode = -1;
        AppsFlyerLib afl = AppsFlyerLib.getInstance();
        if (afl != null) {
            AppsFlyerLib.getInstance().startTracking(application, application.getString(R.string.appsflyer_key));
            retcode = 0;
        }
        return retcode;

    }

    /**
     * The sign-up method goes in as content type: "Facebook" when isFacebook is true, otherwise
     * "Email".
     */
    public static void signedupCompleted(Context context, boolean isFacebook){
        Map<String, Object> eventValue = new HashMap<>();
        if(isFacebook) {
            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "Facebook");
        }
        else {
            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "Email");
        }
        trackEvent(context, AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
    }

    /**
     * A null event id sends nothing. An event view is reported as free content: price 0, quantity
     * 1, type "Event", and the id as content id.
     */
    public static void startVideo(Context context, String eventid){
        if(eventid != null) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put(AFInAppEventParameterName.PRICE, 0);
            eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "Event");
            eventValues.put(AFInAppEventParameterName.CONTENT_ID, eventid);
            eventValues.put(AFInAppEventParameterName.QUANTITY, 1);
            trackEvent(context, AFInAppEventType.CONTENT_VIEW, eventValues);
        }
    }

    /**
     * Same shape as startVideo, with type "Clip"; a null clip id sends nothing.
     */
    public static void startClip(Context context, String clipid){
        if(clipid != null) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put(AFInAppEventParameterName.PRICE, 0);
            eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "Clip");
            eventValues.put(AFInAppEventParameterName.CONTENT_ID, clipid);
            eventValues.put(AFInAppEventParameterName.QUANTITY, 1);
            trackEvent(context, AFInAppEventType.CONTENT_VIEW, eventValues);
        }
    }

    /**
     * Following a channel is recorded as an add-to-wishlist event carrying the channel id, price 0
     * and quantity 1.
     */
    public static void channelFollows(Context context, String channelID){
        if(channelID != null) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put(AFInAppEventParameterName.PRICE, 0);
            eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "Channel");
            eventValues.put(AFInAppEventParameterName.CONTENT_ID, channelID);
            eventValues.put(AFInAppEventParameterName.QUANTITY, 1);
            trackEvent(context, AFInAppEventType.ADD_TO_WISH_LIST, eventValues);
        }
    }

    public static void login(Context context, boolean isFacebook){
        Map<String, Object> eventValue = new HashMap<>();
        if(isFacebook) {
            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "Facebook");
        }
        else {
            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "Email");
        }
        trackEvent(context, AFInAppEventType.LOGIN, eventValue);
    }

    /**
     * A null id is sent to the SDK as an empty string.
     */
    public static void setUserId(String id){
        if(id == null)
            AppsFlyerLib.getInstance().setCustomerUserId("");
        else
            AppsFlyerLib.getInstance().setCustomerUserId(id);
    }
    /**
     * A non-null email is passed with SHA1 as the crypt type. A null email sends an empty string
     * through the overload without a crypt type.
     */
    public static void setUserEmails(String email){
        if(email == null)
            AppsFlyerLib.getInstance().setUserEmails("");
        else
            AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.SHA1, email);
    }

    public static void completedTutorial(Context context){
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put(AFInAppEventParameterName.SUCCESS, true);
        trackEvent(context, AFInAppEventType.TUTORIAL_COMPLETION, eventValue);
    }

    /**
     * Sent under the custom LISTVIEW name, with the channel id as the content list.
     */
    public static void viewChannel(Context context, String channelid){
        if(channelid != null) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "Channel");
            eventValues.put(AFInAppEventParameterName.CONTENT_LIST, channelid);
            trackEvent(context, AppsFlyerUtil.LISTVIEW, eventValues);
        }
    }

    /**
     * The caller's map is passed through unchanged as an update event.
     */
    void createdClip(Context context, Map eventValues){
        trackEvent(context, AFInAppEventType.UPDATE, eventValues);
    }

    /**
     * Both parts must be non-null or nothing is sent. They are joined with an underscore, so
     * ("Event", "42") gives the description "Event_42".
     */
    public static void shared(Context context, String listItem, String listValue) {
        if (listItem != null && listValue != null) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put(AFInAppEventParameterName.DESCRIPTION, listItem + "_" + listValue);
            trackEvent(context, AFInAppEventType.SHARE, eventValues);
        }
    }

    public static void search(Context context, String name){
        if(name != null) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put(AFInAppEventParameterName.CONTENT_LIST, name);
            trackEvent(context, AFInAppEventType.SEARCH, eventValues);
        }
    }

    /**
     * Every event is sent with the application context rather than the caller's context.
     */
    private static void trackEvent(Context context, String event, Map eventValues) {
        AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), event, eventValues);
    }
}
