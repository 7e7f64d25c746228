// Stand-in for FirebaseInstanceId (com.google.firebase.iid) of a push service: the token is made on this device and kept until deleteInstanceId.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

/**
 * The push token of one app on this device.
 */
public class FirebaseInstanceId {
    private static final String PREFS = "stand_in_firebase_instance_id";

    private final SharedPreferences mPreferences;
    private final String mKey;

    private FirebaseInstanceId(FirebaseApp app) {
        mPreferences = app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mKey = "token_" + app.getName();
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app);
    }

    /**
     * Returns the token of this app, making a new one if there is none.
     */
    public synchronized String getToken() {
        String token = mPreferences.getString(mKey, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mPreferences.edit().putString(mKey, token).commit();
        }
        return token;
    }

    /**
     * Forgets the token; the next getToken makes a new one.
     */
    public synchronized void deleteInstanceId() throws IOException {
        if (!mPreferences.edit().remove(mKey).commit()) {
            throw new IOException("Failed to delete the instance id");
        }
    }
}
