/*
 * Request body for creating a clip. Gson maps each public field to the JSON key given in its
 * @SerializedName, and Parcelable lets the object pass through an Android Parcel. writeToParcel
 * and the Parcel constructor must handle the nine fields in the same order, because a Parcel
 * stores values without field names.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ClipCreateRequest implements Parcelable {

    /**
     * The JSON key differs from the field name; renaming the field keeps the wire format, while
     * changing the annotation changes it.
     */
    @SerializedName("your_user_name")
    public String username;
    @SerializedName("eventId")
    public String eventId;
    @SerializedName("text")
    public String presetText;
    @SerializedName("time")
    public String time;
    @SerializedName("modified")
    public String modified;
    @SerializedName("start_time")
    public String clipStartTime;
    @SerializedName("end_time")
    public String clipEndTime;
    @SerializedName("stream")
    public String clipStream;
    @SerializedName("rank")
    public int rank;

    public ClipCreateRequest() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeString(this.eventId);
        dest.writeString(this.presetText);
        dest.writeString(this.time);
        dest.writeString(this.modified);
        dest.writeString(this.clipStartTime);
        dest.writeString(this.clipEndTime);
        dest.writeString(this.clipStream);
        // rank is written last as an int, so the matching readInt must stay last in the Parcel
        // constructor.
        dest.writeInt(this.rank);
    }

    protected ClipCreateRequest(Parcel in) {
        this.username = in.readString();
        this.eventId = in.readString();
        this.presetText = in.readString();
        this.time = in.readString();
        this.modified = in.readString();
        this.clipStartTime = in.readString();
        this.clipEndTime = in.readString();
        this.clipStream = in.readString();
        this.rank = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel; newArray only
     * allocates an array of nulls.
     */
    public static final Creator<ClipCreateRequest> CREATOR = new Creator<ClipCreateRequest>() {

        @Override
        public ClipCreateRequest createFromParcel(Parcel source) {
            return new ClipCreateRequest(source);
        }

        @Override
        public ClipCreateRequest[] newArray(int size) {
            return new ClipCreateRequest[size];
        }
    };
}
