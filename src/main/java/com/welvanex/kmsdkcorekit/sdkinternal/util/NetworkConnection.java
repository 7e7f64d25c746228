/*
 * Static helpers that query Wi-Fi and connectivity state through the WifiManager and
 * ConnectivityManager system services, with debug logging through android Log. The connection
 * checks look only at the active network, and a missing active network counts as not connected.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetworkConnection {

    private static final String TAG = "NetworkConnection";

    public static void startWiFi(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Log.d(TAG, "(startWiFi) called");
        // Asks for Wi-Fi to be enabled only when it is currently off.
        if (!wifi.isWifiEnabled()) {
            wifi.setWifiEnabled(true);
        }
    }

    /**
     * Returns true if the wifi supplicant state is inactive, completed, dormant,
     * interface disabled or invalid.
     *
     * @param context context
     * @return true if the supplicant is in one of those states
     */
    public static boolean isWifiStarted(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();

        SupplicantState state = info.getSupplicantState();

        Log.d(TAG, "(isWifiStarted) called");
        // States such as SCANNING or ASSOCIATING fall outside this list and return false.
        return (state == SupplicantState.INACTIVE || state == SupplicantState.COMPLETED
                || state == SupplicantState.DORMANT || state == SupplicantState.INTERFACE_DISABLED
                || state == SupplicantState.INVALID);
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Only the active network is tested, so with both Wi-Fi and mobile up, only the active
        // one's type matches.
        return (info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI));
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_MOBILE));
    }

    public static boolean isConnected(Context context) {
        // Starts true and is cleared by the first check that fails.
        Boolean connAvail = true;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            connAvail = false;
        }
        else {
            NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
            if (networkInfo == null) {
                connAvail = false;
            }
            else if (!networkInfo.isConnected()) {
                // A network that is still connecting is logged, but it still counts as not
                // connected.
                if (networkInfo.isConnectedOrConnecting()) {
                    Log.d(TAG, "(isConnected) network connecting");
                }
                connAvail = false;
            }
        }

        if (connAvail) {
            Log.d(TAG, "(isConnected) network connected");
        }
        else {
            Log.d(TAG, "(isConnected) network not connected");
        }
        return connAvail;
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network.
        return manager.getActiveNetworkInfo();
    }
}
