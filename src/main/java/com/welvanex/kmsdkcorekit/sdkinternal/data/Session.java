package com.welvanex.kmsdkcorekit.sdkinternal.data;

/**
 * The user the SDK acts for: a name (null when the session was made from the API key alone) and
 * the token sent to the servers and handed to web widgets.
 */
public class Session {
    private final String mUsername;
    private final String mAuthToken;

    public Session(String username, String authToken) {
        mUsername = username;
        mAuthToken = authToken;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getAuthToken() {
        return mAuthToken;
    }
}
