/*
 * Holds a category's metadata (id, name, api string, icon and image URIs, channel count, color and
 * three flags) and moves it between components as a Parcelable. Every setter first stores its
 * value and then, if a listener was registered through setOnModifiedListener, calls onModified
 * with this object, so observers see the new state. Equality and hashing depend only on the id.
 * The listener is not written to the Parcel, so a copy rebuilt from a Parcel starts with none.
 */
package com.welvanex.SportsTrekker.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.text.TextUtils;

import com.welvanex.SportsTrekker.util.ParcelUtil;

/**
 * Represents the Category API object, which provides a set of metadata about a category that can
 * be used to publish a channel under.
 *
 * This class includes a basic API for updating the state of a Category object. When a modification
 * is made, the Category will notify other listeners that a modification has been made by notifying
 * the object passed to {@link Category#setOnModifiedListener(OnModifiedListener)}.
 */
public class Category implements Parcelable {

    private static final String TAG = "Category";

    private String mId;

    private String mName;

    private String mApi;

    private Uri mIconUri;
    private Uri mImageUri;

    private int mChannelCount;

    private int mColor;

    private boolean mIsUserSelectable;
    private boolean mIsDefault;
    private boolean mIsVisible;

    /**
     * Optional observer; while it is null, setters change state without notifying anyone.
     */
    private OnModifiedListener mOnModifiedListener;

    /**
     * Android looks this field up by the name CREATOR to rebuild Category objects from a Parcel
     * and to allocate typed arrays.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public Category() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (three strings, two URIs, two
     * ints, three booleans); reordering either side without the other shifts every later value.
     */
    private Category(Parcel in) {
        mId = ParcelUtil.readString(in);
        mName = ParcelUtil.readString(in);
        mApi = ParcelUtil.readString(in);
        mIconUri = ParcelUtil.readParcelable(in, Uri.class.getClassLoader());
        mImageUri = ParcelUtil.readParcelable(in, Uri.class.getClassLoader());
        mChannelCount = in.readInt();
        mColor = in.readInt();
        mIsUserSelectable = ParcelUtil.readBoolean(in);
        mIsDefault = ParcelUtil.readBoolean(in);
        mIsVisible = ParcelUtil.readBoolean(in);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getApi() {
        return mApi;
    }

    public Uri getIconUri() {
        return mIconUri;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public int getChannelCount() {
        return mChannelCount;
    }

    @ColorInt
    public int getColor() {
        return mColor;
    }

    public boolean getIsUserSelectable() {
        return mIsUserSelectable;
    }

    public boolean getIsDefault() {
        return mIsDefault;
    }

    public boolean getIsVisible() {
        return mIsVisible;
    }

    public void setOnModifiedListener(OnModifiedListener listener) {
        mOnModifiedListener = listener;
    }

    public void setId(String id) {
        mId = id;
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
    }

    public void setName(String name) {
        mName = name;
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
    }

    public void setApi(String api) {
        mApi = api;
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
    }

    public void setIconUri(Uri uri) {
        mIconUri = uri;
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
    }

    /**
     * @return true if the uri was parsed, false if the uri is empty and can't be parsed.
     */
    public boolean setIconUri(String uri) {
        // Null or empty input clears the icon and yields false; anything else is stored via
        // Uri.parse, which does not validate, so any non-empty text yields true. The listener
        // fires in both cases.
        boolean wasParsed = false;
        if (TextUtils.isEmpty(uri)) {
            mIconUri = null;
        } else {
            mIconUri = Uri.parse(uri);
            wasParsed = true;
        }
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
        return wasParsed;
    }

    public void setImageUri(Uri uri) {
        mImageUri = uri;
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
    }

    /**
     * @return true if the uri was parsed, false if the uri is empty and can't be parsed.
     */
    public boolean setImageUri(String uri) {
        // Same rule as the icon setter: setImageUri("") stores null and returns false, while
        // setImageUri("a") stores a Uri and returns true.
        boolean wasParsed = false;
        if (TextUtils.isEmpty(uri)) {
            mImageUri = null;
        } else {
            mImageUri = Uri.parse(uri);
            wasParsed = true;
        }
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
        return wasParsed;
    }

    /**
     * There is no check against the current value, so setting the same count twice fires the
     * listener twice.
     */
    public void setChannelCount(int count) {
        mChannelCount = count;
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
    }

    public void setColor(@ColorInt int color) {
        mColor = color;
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
    }

    public void setIsUserSelectable(boolean isUserSelectable) {
        mIsUserSelectable = isUserSelectable;
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
    }

    public void setIsDefault(boolean isDefault) {
        mIsDefault = isDefault;
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
    }

    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
        if (mOnModifiedListener != null) { mOnModifiedListener.onModified(this); }
    }

    @Override
    public boolean equals(Object object){
        boolean equal = false;
        // Only another Category with an equal, non-null id compares equal; when this object's id
        // is null the result is false whatever the argument. Names, URIs and other fields are
        // ignored, so two objects with the same id but different names are equal.
        if (object != null && (object instanceof Category) && this.getId() != null) {
            Category compare = ((Category)object);
            equal = this.getId().equals((compare.getId()));
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Uses only the id to stay consistent with equals; a null id hashes to 0.
        return this.getId() != null ? this.getId().hashCode() : 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the Parcel layout that the private Parcel constructor reads
        // back.
        ParcelUtil.writeString(dest, mId);
        ParcelUtil.writeString(dest, mName);
        ParcelUtil.writeString(dest, mApi);
        ParcelUtil.writeParcelable(dest, mIconUri, flags);
        ParcelUtil.writeParcelable(dest, mImageUri, flags);
        dest.writeInt(mChannelCount);
        dest.writeInt(mColor);
        ParcelUtil.writeBoolean(dest, mIsUserSelectable);
        ParcelUtil.writeBoolean(dest, mIsDefault);
        ParcelUtil.writeBoolean(dest, mIsVisible);
    }

    /**
     * Notified when the Category's state is modified.
     */
    public interface OnModifiedListener {
        /**
         * Called after the new value is stored, with the modified Category itself as the argument.
         */
        void onModified(Category category);
    }
}
