/*
 * When Firebase reports a refreshed instance token, logs it and broadcasts an
 * "action_invalidate_welvanex_noif_token" intent so components listening for that action can
 * respond.
 */
package com.welvanex.SportsTrekker.service;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welvanex.SportsTrekker.util.AppLog;

public class NotifIdService extends FirebaseInstanceIdService {
    private static final String TAG = "NotifIdService";

    @Override
    public void onTokenRefresh() {
        AppLog.d(TAG, "(onTokenRefresh) The Firebase token has been invalidated!");
        Intent intent = new Intent("action_invalidate_welvanex_noif_token");
        sendBroadcast(intent);
    }
}
