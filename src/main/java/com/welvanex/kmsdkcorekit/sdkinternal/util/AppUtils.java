/*
 * App-level helpers: the shared SharedPreferences file used by the utilities, an auth token lookup
 * that prefers a stored user token, and the application's display name.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;

public class AppUtils {

    public static final String PREF_USER_TOKEN = "Utkn";

    public static String getAuthToken(Context context, ServerConfig serverConfig) {
        String tokenString = null;

        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            tokenString = prefs.getString(PREF_USER_TOKEN, null);
        }

        // The server config's API key is used only when no user token is stored. The result is
        // null when both are missing.
        if ((tokenString == null) && (serverConfig != null)) {
            tokenString = serverConfig.getApiKey();
        }

        return tokenString;
    }

    public static SharedPreferences getPrefs(@NonNull Context context) {
        // The file name joins the app_name string resource, a dot and the package name, and the
        // file is opened in private mode.
        return context.getSharedPreferences(context.getString(R.string.app_name) + "." + context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getApplicationName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        // A labelRes of 0 means the label is not a resource, so it is loaded through the
        // PackageManager instead.
        String appName = stringId == 0 ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : context.getString(stringId);

        // One exact label value is swapped for a longer display name; every other label is
        // returned unchanged.
        if (appName.equals("Sportscast")) {
            appName = "Example Sportscast";
        }

        return appName;
    }

}
