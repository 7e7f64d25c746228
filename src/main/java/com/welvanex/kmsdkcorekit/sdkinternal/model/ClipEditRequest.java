/*
 * Request body for editing a clip. It carries the text, time, modified value and start and end
 * times under the same JSON keys as ClipCreateRequest, but has no user, event, stream or rank.
 * Parceling writes and reads the five strings in one fixed order.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ClipEditRequest  implements Parcelable {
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

    public ClipEditRequest() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.presetText);
        dest.writeString(this.time);
        dest.writeString(this.modified);
        dest.writeString(this.clipStartTime);
        dest.writeString(this.clipEndTime);
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side silently swaps field
     * values.
     */
    protected ClipEditRequest(Parcel in) {
        this.presetText = in.readString();
        this.time = in.readString();
        this.modified = in.readString();
        this.clipStartTime = in.readString();
        this.clipEndTime = in.readString();
    }

    public static final Creator<ClipEditRequest> CREATOR = new Creator<ClipEditRequest>() {

        @Override
        public ClipEditRequest createFromParcel(Parcel source) {
            return new ClipEditRequest(source);
        }

        @Override
        public ClipEditRequest[] newArray(int size) {
            return new ClipEditRequest[size];
        }
    };
}
