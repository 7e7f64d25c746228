package com.welvanex.kmsdkcorekit.sdkinternal.listener;

import android.content.Context;

/**
 * Listener interface for the onRequestChannel Event Callback method
 */
public interface OnRequestChannelListener {
    /**
     * Called when content requests that the app open a different channel
     */
    void onRequestChannel(Context context, String channelId);
}
