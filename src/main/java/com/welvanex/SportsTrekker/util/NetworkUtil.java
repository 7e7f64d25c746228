package com.welvanex.SportsTrekker.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.welvanex.SportsTrekker.manager.EventSystem;

/**
 * This class provides convenience methods for detecting the network state.
 */
public class NetworkUtil {
    /** Event broadcasted when the user is disconnected from the Internet. */
    public static final String EVENT_DISCONNECTED = "event_disconnected";

    private NetworkUtil() {
        // hide constructor
    }

    /**
     * This method triggers a broadcast event so that other classes can handle a disconnected state.
     * 
     * @param context Activity's context.
     * @return Returns {@code true} if the current connection is valid, or {@code false} if the
     *         network is not connected.
     */
    public static boolean validateConnection(Context context) {
        // Broadcasts on every failed check, and sends no event when the connection returns.
        boolean isConnected = isConnected(context);

        // fire an event to allow other objects to handle network level issues
        if ( !isConnected ) {
            // The event carries no payload.
            EventSystem.getInstance().broadcast(EVENT_DISCONNECTED, null);
        }

        return isConnected;
    }

    /**
     * Checks if the application can connect to web services.
     * 
     * @param context Activity's context.
     * @return {@code true} if the application is connected to web services, or {@code false}
     *         otherwise.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo network = getActiveNetworkInfo(context);
        // Counts only a fully connected network. A network that is still connecting returns false.
        return network != null && network.isConnected();
    }

    /**
     * Checks if the application is can connect to web services or is in the process of connecting.
     * 
     * @param context Activity's context.
     * @return {@code true} if the application is can connect to web services or is in the process
     *         of connecting, or {@code false} otherwise.
     */
    public static boolean isConnectedOrConnecting(Context context) {
        NetworkInfo network = getActiveNetworkInfo(context);
        return network != null && network.isConnectedOrConnecting();
    }

    /**
     * Checks if the application is connected to a WiFi Internet connection.
     * 
     * @param context Activity's context.
     * @return {@code true} if the application is connected to a WiFi network, {@code false}
     *         otherwise.
     */
    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo network = getActiveNetworkInfo(context);
        // Only the active network is considered. A Wi-Fi link that is up but not the active
        // network returns false.
        return network != null && network.isConnected()
                && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns the full name of the Internet connection type.
     * 
     * @param context Activity's context.
     * @return This method returns the full name of the Internet connection type in the following
     *         format:
     *         <p>
     *         [Connection Type] - [Connection Subtype]
     *         <p>
     *         Examples include:
     *         <ul>
     *         <li>WIFI</li>
     *         <li>MOBILE - LTE</li>
     *         </ul>
     *         <p>
     *         This method will return {@code null} if there is no active data connection.
     */
    @Nullable
    public static String getNetworkFullTypeName(Context context) {
        NetworkInfo network = getActiveNetworkInfo(context);
        if ( network == null ) {
            return null;
        } else {
            String typeName = network.getTypeName();
            String subtypeName = network.getSubtypeName();
            // An empty subtype gives just the type, such as "WIFI". Otherwise both parts are
            // joined, such as "MOBILE - LTE".
            return TextUtils.isEmpty(subtypeName) ? typeName : typeName + " - " + subtypeName;
        }
    }

    @Nullable
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no default network. This call needs the ACCESS_NETWORK_STATE
        // permission.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork;
    }
}
