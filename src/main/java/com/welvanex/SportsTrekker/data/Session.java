package com.welvanex.SportsTrekker.data;

import android.support.annotation.NonNull;

import com.welvanex.SportsTrekker.util.UserUtil;

import java.io.Serializable;

/**
 * This class represents a unique authentication token that is provided when a specific Profile
 * is logged in, together with the time at which the token expires.
 */
public class Session implements Serializable {
    private String mAuthKey;
    private long mExpiration;

    public Session(@NonNull String authKey) {
        mAuthKey = authKey;
        // The expiration is derived once from the token itself when the session is built and is
        // never updated afterwards.
        mExpiration = UserUtil.getExpirationDate(authKey);
    }

    public String getAuthKey() {
        return mAuthKey;
    }

    public long getExpiration() {
        return mExpiration;
    }

    /**
     * Compared with epoch milliseconds, so the session is valid only strictly before mExpiration.
     */
    public boolean isValid() {
        return System.currentTimeMillis() < mExpiration;
    }
}
