/*
 * Holds a channel's metadata (ids, title, description, share URL, Category, icon and image URIs,
 * follower counts and event flags) and passes it between components as a Parcelable. Unlike
 * Category it has no change listener and does not override equals or hashCode, so instances
 * compare by identity. Title and description are stored after passing through
 * StringUtil.clearEncodedCharacters; the other setters store values as given.
 */
package com.welvanex.SportsTrekker.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welvanex.SportsTrekker.util.ParcelUtil;
import com.welvanex.SportsTrekker.util.StringUtil;

/**
 * Represents the Channel API object, which provides a set of metadata that describes a channel
 * for an event.
 */
public class Channel implements Parcelable {

    private String mId;
    private String mUserId;
    private String mTitle;
    private String mDescription;
    private String mShareUrl;

    private Category mCategory;

    private Uri mIconUri;
    private Uri mImageUri;

    private int mFollowerCount;
    /**
     * Starts at -1 for objects built with the public constructor, while mFollowerCount starts at
     * 0; a Parcel carries whatever value is current.
     */
    private int mFollowingCount = -1;

    private boolean mHasLiveEvents;
    private boolean mHasArchivedEvents;

    /**
     * Android looks this field up by the name CREATOR to rebuild Channel objects from a Parcel.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {

        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public Channel() {
    }

    /**
     * Field order must match writeToParcel exactly. The first three strings use plain readString
     * while the rest go through ParcelUtil helpers; each read must pair with the same kind of
     * write, or the following values are misread.
     */
    private Channel(Parcel in) {
        mId = in.readString();
        mUserId = in.readString();
        mTitle = in.readString();
        mDescription = ParcelUtil.readString(in);
        mShareUrl = ParcelUtil.readString(in);
        // The nested Category is rebuilt from its own parcel data, which does not include its
        // OnModifiedListener, so the copy has no listener.
        mCategory = ParcelUtil.readParcelable(in, Category.class.getClassLoader());
        mIconUri = ParcelUtil.readParcelable(in, Uri.class.getClassLoader());
        mImageUri = ParcelUtil.readParcelable(in, Uri.class.getClassLoader());

        mFollowerCount = in.readInt();
        mFollowingCount = in.readInt();

        mHasLiveEvents = ParcelUtil.readBoolean(in);
        mHasArchivedEvents = ParcelUtil.readBoolean(in);
    }

    public String getId() { return mId; }

    public String getUserId() { return mUserId; }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Category getCategory() {
        return mCategory;
    }

    public Uri getIconUri() {
        return mIconUri;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public String getShareUrl() { return mShareUrl; }

    public int getFollowerCount() {
        return mFollowerCount;
    }

    public int getFollowingCount() {
        return mFollowingCount;
    }

    public boolean hasLiveEvents() { return mHasLiveEvents; }

    public boolean hasArchivedEvents() { return mHasArchivedEvents; }

    public boolean isPublisher() { return true; }

    public void setId(String id) { mId = id; }

    public void setUserId(String userId) { mUserId = userId; }

    public void setTitle(String title) {
        mTitle = StringUtil.clearEncodedCharacters(title);
    }

    public void setDescription(String description) {
        mDescription = StringUtil.clearEncodedCharacters(description);
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    public void setShareUrl(String url) {
        mShareUrl = url;
    }

    public void setIconUri(Uri uri) {
        mIconUri = uri;
    }

    /**
     * @return true if the uri was parsed, false if the uri is empty and can't be parsed.
     */
    public boolean setIconUri(String uri) {
        // Same rule as Category.setIconUri(String) but with no listener: null or empty clears the
        // icon and returns false, any other text is parsed without validation and returns true.
        boolean wasParsed = false;
        if (TextUtils.isEmpty(uri)) {
            mIconUri = null;
        } else {
            mIconUri = Uri.parse(uri);
            wasParsed = true;
        }
        return wasParsed;
    }

    public void setImageUri(Uri uri) {
        mImageUri = uri;
    }

    /**
     * @return true if the uri was parsed, false if the uri is empty and can't be parsed.
     */
    public boolean setImageUri(String uri) {
        // setImageUri(null) and setImageUri("") both leave mImageUri null and return false.
        boolean wasParsed = false;
        if (TextUtils.isEmpty(uri)) {
            mImageUri = null;
        } else {
            mImageUri = Uri.parse(uri);
            wasParsed = true;
        }
        return wasParsed;
    }

    public void setHasLiveEvents(boolean hasLiveEvents) { mHasLiveEvents = hasLiveEvents; }

    public void setHasArchivedEvents(boolean hasArchivedEvents) { mHasArchivedEvents = hasArchivedEvents; }

    public void setFollowerCount(int n) { mFollowerCount = n; }

    public void setFollowingCount(int n) { mFollowingCount = n; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel layout read back by the private constructor: three plain
        // strings, two ParcelUtil strings, the Category, two URIs, two ints, then two booleans.
        dest.writeString(mId);
        dest.writeString(mUserId);
        dest.writeString(mTitle);
        ParcelUtil.writeString(dest, mDescription);
        ParcelUtil.writeString(dest, mShareUrl);
        ParcelUtil.writeParcelable(dest, mCategory, flags);
        ParcelUtil.writeParcelable(dest, mIconUri, flags);
        ParcelUtil.writeParcelable(dest, mImageUri, flags);
        dest.writeInt(mFollowerCount);
        dest.writeInt(mFollowingCount);
        ParcelUtil.writeBoolean(dest, mHasLiveEvents);
        ParcelUtil.writeBoolean(dest, mHasArchivedEvents);
    }
}
