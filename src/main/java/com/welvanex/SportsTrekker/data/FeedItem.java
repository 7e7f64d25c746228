/*
 * Represents one entry in a feed. It holds a type tag, a featured flag, a timestamp, an author
 * channel, and a payload. For most types the payload is a single Parcelable such as an Event or
 * Clip; for the featured-channels type it is a list of channels. The type decides which payload
 * field is used, both when parceling and when reading back, so it must be set to match the
 * payload. getFlavorText maps clip entries, and event entries by event status, to a short label.
 */
package com.welvanex.SportsTrekker.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.util.ParcelUtil;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class FeedItem implements Serializable, Parcelable {

    // @formatter:off
    public static final int TYPE_EVENT              = 0;
    public static final int TYPE_CLIP               = 1;
    public static final int TYPE_CHANNEL            = 2;
    public static final int TYPE_FEATURED_CHANNELS  = 10;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_EVENT, TYPE_CLIP, TYPE_CHANNEL, TYPE_FEATURED_CHANNELS})
    public @interface ItemType {}
    // @formatter:on

    private int mType;
    private boolean mIsFeatured;
    private long    mTimestamp;
    private Channel mAuthor;
    /**
     * Holds the payload for every type except TYPE_FEATURED_CHANNELS; it is stored as a general
     * Parcelable, so readers check its runtime type, as getFlavorText does for Event.
     */
    private Parcelable mContent;
    /**
     * Used only when the type is TYPE_FEATURED_CHANNELS; for other types it is neither written to
     * nor read from a Parcel.
     */
    private List<Channel> mFeaturedChannels;


    public FeedItem() { }

    protected FeedItem(Parcel in) {
        mType = in.readInt();
        mIsFeatured = ParcelUtil.readBoolean(in);
        mTimestamp = in.readLong();
        mAuthor = (Channel) ParcelUtil.readParcelable(in, Channel.class.getClassLoader());

        // The type was read first, so it selects the same branch writeToParcel took. Content is
        // read with FeedItem's class loader, which has to be able to load the concrete payload
        // class.
        if (mType != TYPE_FEATURED_CHANNELS) {
            mContent = ParcelUtil.readParcelable(in, FeedItem.class.getClassLoader());
        }
        else {
            mFeaturedChannels = new ArrayList<Channel>();
            ParcelUtil.readTypedList(in, Channel.CREATOR, mFeaturedChannels);
        }
    }

    /**
     * Shallow copy: the author, the content and the featured channel list are shared with the
     * source item, so changes to them show in both.
     */
    protected FeedItem(@NonNull FeedItem item) {
        mType = item.mType;
        mIsFeatured = item.mIsFeatured;
        mAuthor = item.mAuthor;
        mContent = item.mContent;
        mTimestamp = item.mTimestamp;
        mFeaturedChannels = item.mFeaturedChannels;
    }


    @ItemType
    public int getType() {
        return mType;
    }

    public boolean getIsFeatured() {
        return mIsFeatured;
    }

    /**
     * Returns an empty string, never null, for types other than clip and event. The same holds for
     * events that are not archived, live or upcoming, and for event entries whose content is not
     * an Event. The context is used only in the clip and event branches.
     */
    public String getFlavorText(Context context) {
        String flavorText = null;
        switch(getType()) {
            case FeedItem.TYPE_CLIP:
                flavorText = context.getString(R.string.feed_clip);
                break;
            case FeedItem.TYPE_EVENT:
                if (getContent() != null && getContent() instanceof Event) {
                    switch (((Event) getContent()).getStatus()) {
                        case Event.STATUS_ARCHIVED:
                            flavorText = context.getString(R.string.feed_has_archive);
                            break;
                        case Event.STATUS_LIVE:
                            flavorText = context.getString(R.string.feed_live_event);
                            break;
                        case Event.STATUS_UPCOMING:
                            flavorText = context.getString(R.string.feed_scheduled_event);
                            break;
                    }
                }
                break;
        }
        if (flavorText == null || flavorText.isEmpty()) flavorText = "";

        return flavorText;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public Channel getAuthor() {
        return mAuthor;
    }

    public Parcelable getContent() {
        return mContent;
    }

    public List<Channel> getFeaturedChannels() {
        return mFeaturedChannels;
    }


    /**
     * Takes any int, unchecked against ItemType; changing it after a payload is set changes which
     * payload field gets parceled.
     */
    public void setType(int type) {
        mType = type;
    }

    public void setIsFeatured(boolean isFeatured) {
        mIsFeatured = isFeatured;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setAuthor(Channel author) {
        mAuthor = author;
    }

    public void setContent(Parcelable content) {
        mContent = content;
    }

    public void setFeaturedChannels(List<Channel> featuredChannels) {
        mFeaturedChannels = featuredChannels;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        ParcelUtil.writeBoolean(dest, mIsFeatured);
        dest.writeLong(mTimestamp);
        ParcelUtil.writeParcelable(dest, mAuthor, flags);

        // Only one of content or featured channels is written, chosen by mType; the other is lost
        // across a Parcel round trip.
        if (mType != TYPE_FEATURED_CHANNELS) {
            ParcelUtil.writeParcelable(dest, mContent, flags);
        } else {
            ParcelUtil.writeTypedList(dest, mFeaturedChannels);
        }
    }

    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

}
