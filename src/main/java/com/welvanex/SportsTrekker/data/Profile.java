/*
 * Holds a user's account data and can be passed as a Parcel or through Java serialization. This
 * covers identity, password, role, owned and followed channel ids, and two account flags. The
 * query methods answer ownership, following and admin questions from the stored lists and role
 * string, and treat a missing list as having no entries. setEmail also forwards a non-null address
 * to AppsFlyerUtil.setUserEmails, so setting it has an effect outside this object. The Parcel
 * constructor and writeToParcel keep one shared field order.
 */
package com.welvanex.SportsTrekker.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.welvanex.SportsTrekker.util.AppsFlyerUtil;
import com.welvanex.SportsTrekker.util.ParcelUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Profile implements Serializable, Parcelable {

    private String mId;
    private String mFullName;
    private String mUsername;
    private String mEmail;
    private String mPassword;
    private String mRole;
    private List<String> mOwnedChannelIds;
    private List<String> mFollowedChannelIds;

    private boolean mIsLinkedWithFacebook;
    private boolean mIsPublisher;


    public Profile() { }

    /**
     * Reads in the order writeToParcel writes. The two lists come back as new ArrayLists, or as
     * null if null was written.
     */
    protected Profile(Parcel in) {
        mId = in.readString();
        mFullName = in.readString();
        mUsername = in.readString();
        mEmail = in.readString();
        mPassword = in.readString();
        mRole = in.readString();
        mOwnedChannelIds = in.createStringArrayList();
        mFollowedChannelIds = in.createStringArrayList();
        mIsLinkedWithFacebook = ParcelUtil.readBoolean(in);
        mIsPublisher = ParcelUtil.readBoolean(in);
    }

    /**
     * Copies the two id lists into new ArrayLists, so edits to the copy's lists leave the source's
     * unchanged; a null list stays null.
     */
    protected Profile(@NonNull Profile profile) {
        mId = profile.mId;
        mFullName = profile.mFullName;
        mUsername = profile.mUsername;
        mEmail = profile.mEmail;
        mPassword = profile.mPassword;
        mRole = profile.mRole;

        if (profile.mOwnedChannelIds != null) mOwnedChannelIds = new ArrayList<>(profile.mOwnedChannelIds);
        if (profile.mFollowedChannelIds != null) mFollowedChannelIds = new ArrayList<>(profile.mFollowedChannelIds);

        mIsLinkedWithFacebook = profile.mIsLinkedWithFacebook;
        mIsPublisher = profile.mIsPublisher;
    }


    public String getId() {
        return mId;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getRole() {
        return mRole;
    }

    public boolean isLinkedWithFacebook() {
        return mIsLinkedWithFacebook;
    }

    public List<String> getOwnedChannelIds() {
        return mOwnedChannelIds;
    }

    public List<String> getFollowedChannelIds() {
        return mFollowedChannelIds;
    }

    public boolean isPublisher() {
        return true;
    }


    /**
     * Returns false when no owned list has been set; matching uses String.equals through
     * List.contains.
     */
    public boolean doesOwn(String channelId) {
        return mOwnedChannelIds != null && mOwnedChannelIds.contains(channelId);
    }

    /**
     * A null event is not owned; otherwise ownership is decided by the event's channel id.
     */
    public boolean doesOwn(Event event) {
        return event != null && doesOwn(event.getChannelId());
    }

    public boolean doesFollow(String channelId) {
        return mFollowedChannelIds != null && mFollowedChannelIds.contains(channelId);
    }

    public boolean hasChannels() {
        return mOwnedChannelIds != null && !mOwnedChannelIds.isEmpty();
    }

    public boolean isAdmin() {
        // The comparison ignores case, so "Admin" and "ADMIN" both match; a null role gives false.
        return "admin".equalsIgnoreCase(mRole);
    }


    public void setId(String id) {
        mId = id;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setEmail(String email) {
        mEmail = email;
        // Side effect: each non-null email is also handed to AppsFlyerUtil.setUserEmails, while a
        // null email only clears the field.
        if (email != null) AppsFlyerUtil.setUserEmails(email);
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setRole(String role) {
        mRole = role;
    }

    public void setIsLinkedWithFacebook(boolean linked) {
        mIsLinkedWithFacebook = linked;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show up in doesOwn
     * and hasChannels.
     */
    public void setOwnedChannelIds(@NonNull List<String> ownedChannelIds) {
        mOwnedChannelIds = ownedChannelIds;
    }

    public void setFollowedChannelIds(@NonNull List<String> followedChannelIds) {
        mFollowedChannelIds = followedChannelIds;
    }

    public void setIsPublisher(boolean isPublisher) {
        mIsPublisher = isPublisher;
    }


    /**
     * Both hooks only call the default mechanism, so every non-transient field is serialized as it
     * stands.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mFullName);
        dest.writeString(mUsername);
        dest.writeString(mEmail);
        dest.writeString(mPassword);
        dest.writeString(mRole);
        dest.writeStringList(mOwnedChannelIds);
        dest.writeStringList(mFollowedChannelIds);
        ParcelUtil.writeBoolean(dest, mIsLinkedWithFacebook);
        ParcelUtil.writeBoolean(dest, mIsPublisher);
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
