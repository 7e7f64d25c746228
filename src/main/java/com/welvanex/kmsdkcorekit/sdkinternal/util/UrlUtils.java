/*
 * Checks URL strings and reads their host and port with java.net.URL, treating an empty string or
 * a MalformedURLException as having no usable URL.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {
    public static boolean isValid(String url) {
        boolean bValid = false;
        if (!TextUtils.isEmpty(url)) {
            try {
                new URL(url);
                bValid = true;
            }catch (MalformedURLException e) {
                bValid = false;
            }
        }
        return bValid;
    }

    /**
     * Returns null for an empty or malformed URL.
     */
    public static String getHost(String url) {
        String host = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                host = new URL(url).getHost();
            } catch (MalformedURLException e) {
                // Malformed url: no host
            }
        }
        return host;
    }

    /**
     * Returns -1 for an empty or malformed URL, the same value URL.getPort gives when no port is
     * written.
     */
    public static int getPort(String url) {
        int port = -1;
        if (!TextUtils.isEmpty(url)) {
            try {
                port = new URL(url).getPort();
            } catch (MalformedURLException e) {
                // Malformed url: no port
            }
        }
        return port;
    }
}
