/*
 * Reports connectivity from platform services. getNetworkStatus reads the active network from
 * ConnectivityManager and reduces it to one of the STATUS_ codes, checking isAirplaneModeOn only
 * after it finds an available network. getIpAddress reads the Wi-Fi connection info on its own.
 * All methods are static and keep no state.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

public class NetworkUtils
{
    private static final String TAG = "NetworkUtils";

    /**
     * CONNECTED is 256, while the other four states take the values 512 to 515.
     */
    public static final int STATUS_UNAVAILABLE      = 512;
    public static final int STATUS_AIRPLANE_MODE    = 513;
    public static final int STATUS_CONNECTED        = 256;
    public static final int STATUS_DISCONNECTED     = 514;
    public static final int STATUS_CONNECTING       = 515;


    public static int getNetworkStatus(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // A null or unavailable active network returns STATUS_UNAVAILABLE, so airplane mode is
        // reported only while some network still counts as available.
        if (info != null && info.isAvailable()){
            if (isAirplaneModeOn(context)){
                return STATUS_AIRPLANE_MODE;
            }

            // A network that isConnectedOrConnecting but not isConnected is mid-connection;
            // otherwise it is reported as DISCONNECTED.
            if (!info.isConnected()){
                if (info.isConnectedOrConnecting())
                    return STATUS_CONNECTING;
                else{
                    return STATUS_DISCONNECTED;
                }
            }

            return STATUS_CONNECTED;
        }

        return STATUS_UNAVAILABLE;
    }


    public static int getIpAddress(@NonNull Context context)
    {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Returns the address in the int form WifiInfo uses, and 0 when there is no Wi-Fi service
        // or connection info.
        if(manager != null) {
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getIpAddress();
            }
        }

        return 0;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context) {
        // The airplane-mode setting is in Settings.System below API 17 and in Settings.Global from
        // 17 on; either read defaults to 0, meaning off, when the setting is absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

}
