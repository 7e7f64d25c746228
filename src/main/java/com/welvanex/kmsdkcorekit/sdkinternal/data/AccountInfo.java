package com.welvanex.kmsdkcorekit.sdkinternal.data;

/**
 * The user's account as the JavaScript bridge reports it to web widgets. The id is a number in
 * text form; the avatar URL may be null.
 */
public class AccountInfo {
    private final String mId;
    private final String mUsername;
    private final String mToken;
    private final String mAvatarUrlString;

    public AccountInfo(String id, String username, String token, String avatarUrlString) {
        mId = id;
        mUsername = username;
        mToken = token;
        mAvatarUrlString = avatarUrlString;
    }

    public String getId() {
        return mId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getToken() {
        return mToken;
    }

    public String getAvatarUrlString() {
        return mAvatarUrlString;
    }
}
