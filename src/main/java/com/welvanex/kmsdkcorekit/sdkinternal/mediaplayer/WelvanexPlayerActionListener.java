/*
 * Callbacks that hand over a URL, either for failover or for opening in a browser.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer;

public interface WelvanexPlayerActionListener {
    void onFailover(String failoverUrl);
    void startBroswer(String url);
}
