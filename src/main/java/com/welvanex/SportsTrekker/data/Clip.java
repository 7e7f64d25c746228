/*
 * Holds one highlight clip of an event and moves it between Android components as a Parcel. It
 * carries who owns the clip, which event it belongs to, its text, its video files with matching
 * thumbnails, and three time values. setFiles derives the thumbnail list and the default file
 * index from the files and the current stream name, so setStreamName has to run before setFiles
 * for the stream to pick the default. writeToParcel and the Parcel constructor read and write the
 * fields in one fixed order and must stay in step. getShareUrl joins the clip server from
 * ServerConfigManager with the event id, clip id and stream name.
 */
package com.welvanex.SportsTrekker.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welvanex.SportsTrekker.manager.ServerConfigManager;

public class Clip implements Parcelable {

    private String  mId;
    private String  mOwnerId;
    private String  mOwnerUsername;
    private Uri     mOwnerAvatar;
    private String  mEventId;
    private String  mEventTitle;
    private String[]  mFiles;
    private String[]  mThumbnails;
    private String  mText;
    private String  mStreamName;

    /**
     * The three time values start at -1 until a setter or the Parcel supplies one.
     */
    private long    mStartTime = -1;
    private long    mEndTime = -1;
    private long    mTimestamp = -1;

    /**
     * Index into mFiles of the file shown first; setFiles sets it to -1 when there are no files,
     * otherwise to 0 or to the index of the file matching the stream.
     */
    private int     mDefaultFileIndex;


    public Clip() { }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field means changing
     * both at the same position.
     */
    protected Clip(Parcel in) {
        mId = in.readString();
        mOwnerId = in.readString();
        mOwnerUsername = in.readString();
        mOwnerAvatar = in.readParcelable(Uri.class.getClassLoader());
        mEventId = in.readString();
        mEventTitle = in.readString();
        mFiles = in.createStringArray();
        mThumbnails = in.createStringArray();
        mText = in.readString();
        mStreamName = in.readString();
        mStartTime = in.readLong();
        mEndTime = in.readLong();
        mTimestamp = in.readLong();
        mDefaultFileIndex = in.readInt();
    }


    public String getId() {
        return mId;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public String getOwnerUsername() {
        return mOwnerUsername;
    }

    public Uri getUserAvatar() {
        return mOwnerAvatar;
    }

    public String getEventId() {
        return mEventId;
    }

    public String   getEventTitle() {
        return mEventTitle;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String[]  getFiles() {
        return mFiles;
    }

    public String  getFile(int index) {
        // Returns null whenever there are no files, whatever the index; otherwise the index must
        // lie between 0 and getFileCount() - 1.
        return (mFiles == null || mFiles.length == 0) ? null : mFiles[index];
    }

    public int getFileCount() {
        return mFiles == null ? 0 : mFiles.length;
    }

    public boolean  hasFiles() {
        return mFiles != null && mFiles.length > 0;
    }

    public String[]  getThumbnails() {
        return mThumbnails;
    }

    public String  getThumbnail(int index) {
        return (mFiles == null || mFiles.length <= 0) ? null : mThumbnails[index];
    }

    public String getText() {
        // Falls back to the literal "Clip" for null or empty text, so callers never get null here.
        return (mText == null || mText.isEmpty()) ? "Clip" : mText;
    }

    public String getStreamName() {
        return mStreamName;
    }

    public int getDefaultFileIndex() {
        return mDefaultFileIndex;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setOwnerId(String id) {
        mOwnerId = id;
    }

    public void setOwnerUsername(String username) {
        mOwnerUsername = username;
    }

    public void setOwnerAvatar(Uri uri) {
        mOwnerAvatar = uri;
    }

    /**
     * Returns true only when a non-empty string was parsed; a null or empty string clears the
     * avatar and returns false.
     */
    public boolean setOwnerAvatar(String uri) {
        boolean wasParsed = false;
        if (TextUtils.isEmpty(uri)) {
            mOwnerAvatar = null;
        } else {
            mOwnerAvatar = Uri.parse(uri);
            wasParsed = true;
        }
        return wasParsed;
    }

    public void setEventId(String id) {
        mEventId = id;
    }

    public void  setEventTitle(String title) {
        mEventTitle = title;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setFiles(String[] files) {
        // A null or empty array clears both files and thumbnails and sets the default index to -1.
        if (files == null || files.length == 0) {
            mFiles = null;
            mThumbnails = null;
            mDefaultFileIndex = -1;
            return;
        }

        mFiles = files;
        mThumbnails = new String[mFiles.length];
        mDefaultFileIndex = 0;
        for(int i = 0; i < mFiles.length; ++i) {
            // Each thumbnail path replaces the last three characters of its file with "png", so
            // "x/cam2/v.mp4" becomes "x/cam2/v.png"; every file name needs at least three
            // characters.
            mThumbnails[i] = mFiles[i].substring(0, mFiles[i].length() - 3) + "png";
            // The last file whose path contains "/" plus the stream name wins. With stream "cam2"
            // and files "x/cam1/v.mp4", "x/cam2/v.mp4", the default index becomes 1; with no match
            // it stays 0.
            if (mStreamName != null && !mStreamName.isEmpty()) {
                String filename = "/" + mStreamName;
                if (mFiles[i].contains(filename)) mDefaultFileIndex = i;
            }
        }
    }

    public void setText(String text) {
        mText = text;
    }

    public void setStreamName(String streamName) {
        mStreamName = streamName;
    }

    public void setDefaultFileIndex(int index) {
        mDefaultFileIndex = index;
    }


    public static final Creator<Clip> CREATOR = new Creator<Clip>() {
        @Override
        public Clip createFromParcel(Parcel in) {
            return new Clip(in);
        }

        @Override
        public Clip[] newArray(int size) {
            return new Clip[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mOwnerId);
        dest.writeString(mOwnerUsername);
        dest.writeParcelable(mOwnerAvatar, flags);
        dest.writeString(mEventId);
        dest.writeString(mEventTitle);
        dest.writeStringArray(mFiles);
        dest.writeStringArray(mThumbnails);
        dest.writeString(mText);
        dest.writeString(mStreamName);
        dest.writeLong(mStartTime);
        dest.writeLong(mEndTime);
        dest.writeLong(mTimestamp);
        dest.writeInt(mDefaultFileIndex);
    }

    public String getShareUrl() {
        String baseUrl = ServerConfigManager.getInstance().getConfig().getClipServer();
        String url = baseUrl + "/event/" + getEventId() + "/highlight/" + getId();
        // With event E1, clip C9 and stream cam2, the result is the base followed by
        // /event/E1/highlight/C9#cam2; without a stream name the fragment is left off.
        if (mStreamName != null && !mStreamName.isEmpty()) url += "#" + mStreamName;
        return url;
    }

}
