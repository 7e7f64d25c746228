/*
 * Describes one broadcast event and carries it between Android components as a Parcel. It holds
 * identity, title, owning channel, visibility, schedule, audience counts, status, a cover image
 * and an optional product SKU with purchase state. Setters fill it: the title passes through
 * StringUtil.clearEncodedCharacters and image strings are parsed into a Uri. The Parcel
 * constructor and writeToParcel share one field order, mixing plain Parcel calls with ParcelUtil
 * helpers field by field. getViewCountText turns the status and audience counts into display text,
 * and isEventPurchasable keys off whether a SKU is present.
 */
package com.welvanex.SportsTrekker.data;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.util.ParcelUtil;
import com.welvanex.SportsTrekker.util.StringUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Event implements Parcelable {

    // @formatter:off
    public static final int STATUS_UNKNOWN  = 0;
    public static final int STATUS_LIVE     = 1;
    public static final int STATUS_ARCHIVED = 2;
    public static final int STATUS_UPCOMING = 3;
    public static final int STATUS_TESTING  = 4;

    /**
     * Source-only annotation that limits annotated ints to the five status constants for lint
     * checks; it has no effect at runtime, so setStatus still accepts any int from unchecked
     * callers.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATUS_UNKNOWN, STATUS_LIVE, STATUS_ARCHIVED, STATUS_UPCOMING, STATUS_TESTING})
    public @interface Status {}
    // @formatter:on

    private String  mId;
    private String  mTitle;
    private String  mOwner;
    private String  mChannelId;
    private String  mChannelName;
    private String  mShareUrl;
    private boolean mIsPrivate;
    /**
     * Times and counts start at -1; getViewCountText treats a negative count as no value and
     * returns null.
     */
    private long    mStartTime = -1;
    private long    mEndTime = -1;
    private int     mViewCount = -1;
    private int     mLiveViewers = -1;
    /**
     * Starts at 0, which is STATUS_UNKNOWN, until setStatus or the Parcel sets it.
     */
    private int     mStatus;
    private Uri     mImageUri;
    /**
     * Null means the event has no product to buy; see isEventPurchasable.
     */
    private String  mProductSku = null;
    private boolean mWasPurchased;
    private boolean mIsFeatured;


    public Event() { }

    /**
     * Field order must match writeToParcel exactly. Each field must be read with the same kind of
     * call it was written with, ParcelUtil helper or plain Parcel method, or every later field is
     * read from the wrong position.
     */
    public Event(Parcel in) {
        mImageUri = (Uri) ParcelUtil.readParcelable(in, Uri.class.getClassLoader());
        mId = in.readString();
        mTitle = in.readString();
        mOwner = ParcelUtil.readString(in);
        mChannelId = ParcelUtil.readString(in);
        mChannelName = ParcelUtil.readString(in);
        mShareUrl = ParcelUtil.readString(in);
        mIsPrivate = ParcelUtil.readBoolean(in);
        mStartTime = in.readLong();
        mEndTime = in.readLong();
        mViewCount = in.readInt();
        mLiveViewers = in.readInt();
        mStatus = in.readInt();
        mProductSku = ParcelUtil.readString(in);
        mWasPurchased = ParcelUtil.readBoolean(in);;
        mIsFeatured = ParcelUtil.readBoolean(in);
    }


    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getOwner() {
        return mOwner;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public boolean isPrivate() {
        return mIsPrivate;
    }

    public String getShareUrl() {
        return mShareUrl;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int getViewCount() {
        return mViewCount;
    }

    public int getLiveViewers() {
        return mLiveViewers;
    }

    @Status
    public int getStatus() {
        return mStatus;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public String getProductSku() {
        return mProductSku;
    }

    public boolean wasPurchased() {
        return mWasPurchased;
    }

    public boolean isFeatured() {
        return mIsFeatured;
    }


    public void setId(String id) {
        mId = id;
    }

    public void setTitle(String title) {
        // The stored title is the output of StringUtil.clearEncodedCharacters, not the raw
        // argument, and that converted value is what a Parcel round trip carries.
        mTitle = StringUtil.clearEncodedCharacters(title);
    }

    public void setOwner(String owner) {
        mOwner = owner;
    }

    public void setChannelId(String channelId) {
        mChannelId = channelId;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    public void setChannel(String channelId, String channelName) {
        mChannelId = channelId;
        mChannelName = channelName;
    }

    public void setIsPrivate(boolean isPrivate) {
        mIsPrivate = isPrivate;
    }

    public void setShareUrl(String url) {
        mShareUrl = url;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public void setViewCount(int viewCount) {
        mViewCount = viewCount;
    }

    public void setLiveViewers(int liveViewers) {
        mLiveViewers = liveViewers;
    }

    public void setImageUri(Uri uri) {
        mImageUri = uri;
    }

    /**
     * Returns true only when a non-empty string was parsed into a Uri; null or empty clears the
     * image and returns false.
     */
    public boolean setImageUri(String uri) {
        boolean wasParsed = false;
        if (TextUtils.isEmpty(uri)) {
            mImageUri = null;
        } else {
            mImageUri = Uri.parse(uri);
            wasParsed = true;
        }
        return wasParsed;
    }

    public void setStatus(@Status int status) {
        mStatus = status;
    }

    public void setProductSku(String sku) { mProductSku = sku; }

    public void setWasPurchased(boolean isPurchased) {
        mWasPurchased = isPurchased;
    }

    public void setIsFeatured(boolean isFeatured) {
        mIsFeatured = isFeatured;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The image goes first, matching the first read in the Parcel constructor.
        ParcelUtil.writeParcelable(dest, mImageUri, flags);
        dest.writeString(mId);
        dest.writeString(mTitle);
        ParcelUtil.writeString(dest, mOwner);
        ParcelUtil.writeString(dest, mChannelId);
        ParcelUtil.writeString(dest, mChannelName);
        ParcelUtil.writeString(dest, mShareUrl);
        ParcelUtil.writeBoolean(dest, mIsPrivate);
        dest.writeLong(mStartTime);
        dest.writeLong(mEndTime);
        dest.writeInt(mViewCount);
        dest.writeInt(mLiveViewers);
        dest.writeInt(mStatus);
        ParcelUtil.writeString(dest, mProductSku);
        ParcelUtil.writeBoolean(dest, mWasPurchased);
        ParcelUtil.writeBoolean(dest, mIsFeatured);
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };


    /**
     * Any non-null SKU counts, including an empty string; mWasPurchased is not consulted.
     */
    public boolean isEventPurchasable() {
        return mProductSku != null;
    }


    /**
     * Returns null for a null context, for any status other than live or archived, and when the
     * relevant count is negative, such as the -1 default. Live events use the live viewer count
     * and archived ones the total view count, each formatted into its own string resource; for
     * example, an archived event with 120 views gets event_views_total filled with 120.
     */
    @Nullable
    public String getViewCountText(Context context) {
        if (context == null) return null;

        int viewCount;
        String text = null;

        switch (getStatus()) {
            case Event.STATUS_LIVE:
                viewCount = getLiveViewers();
                if (viewCount >= 0)
                    text = context.getString(R.string.event_views_live, viewCount);
                break;
            case Event.STATUS_ARCHIVED:
                viewCount = getViewCount();
                if (viewCount >= 0)
                    text = context.getString(R.string.event_views_total, viewCount);
                break;
        }

        return text;
    }
}
