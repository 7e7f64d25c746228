package com.welvanex.kmsdkcorekit.sdkinternal.listener;

import android.content.Context;

/**
 * Listener interface for the onRequestLogin Event Callback
 */
public interface OnRequestLoginListener {
    /**
     * Called when an app needs to redirect to a login system
     * 
     * @param context The activity's context
     */
    void onRequestLogin(Context context);
}
