/*
 * Holds one clip's metadata as Gson reads it from JSON, where the field names differ from the keys
 * given by SerializedName. It can be parcelled two ways, through its own writeToParcel and CREATOR
 * or through the Clip$$Parcelable wrapper, and the two use different field orders.
 */
package com.welvanex.kmsdkcorekit.data;

import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class Clip implements Parcelable {

  /**
   * Maps the JSON key "id", which getClipId returns.
   */
  @Expose
  @SerializedName("id")
  public int clipId;

  @Expose
  @SerializedName("event_id")
  public int eventId;

  @Expose
  @SerializedName("user_id")
  public int userId;

  @Expose
  @SerializedName("text")
  public String clipDescription;

  @Expose
  @SerializedName("media_id")
  public String mediaId;

  @Expose
  @SerializedName("start_time")
  public String clipStartTime;

  @Expose
  @SerializedName("end_time")
  public String clipEndTime;

  @Expose
  @SerializedName("time")
  public String clipCreatedTime;

  @Expose
  @SerializedName("modified")
  public String clipLastModifiedTime;

  @Expose
  @SerializedName("user")
  public String userName;

  @Expose
  @SerializedName("stream")
  public String streamName;

  @Expose
  @SerializedName("files")
  public List<String> files;

  @Expose
  @SerializedName("file_urls")
  public List<String> file_urls;

  /**
   * Used by Clip$$Parcelable.read, which creates the clip empty and sets its fields afterwards.
   */
  public Clip() {}

  public int getClipId() {
    return clipId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel dest, int flags) {
    // The parcel constructor must read these in exactly this order: three ints, eight strings,
    // then the two lists.
    dest.writeInt(this.clipId);
    dest.writeInt(this.eventId);
    dest.writeInt(this.userId);
    dest.writeString(this.clipDescription);
    dest.writeString(this.mediaId);
    dest.writeString(this.clipStartTime);
    dest.writeString(this.clipEndTime);
    dest.writeString(this.clipCreatedTime);
    dest.writeString(this.clipLastModifiedTime);
    dest.writeString(this.userName);
    dest.writeString(this.streamName);
    dest.writeStringList(this.files);
    dest.writeStringList(this.file_urls);
  }

  protected Clip(android.os.Parcel in) {
    this.clipId = in.readInt();
    this.eventId = in.readInt();
    this.userId = in.readInt();
    this.clipDescription = in.readString();
    this.mediaId = in.readString();
    this.clipStartTime = in.readString();
    this.clipEndTime = in.readString();
    this.clipCreatedTime = in.readString();
    this.clipLastModifiedTime = in.readString();
    this.userName = in.readString();
    this.streamName = in.readString();
    // Both lists are allocated before reading, so after this path files and file_urls are never
    // null, even if they were null when written.
    this.files = new ArrayList<String>();
    in.readStringList(this.files);
    this.file_urls = new ArrayList<String>();
    in.readStringList(this.file_urls);
  }

  /**
   * Used when the object is unparcelled directly as a Clip rather than through the wrapper.
   */
  public static final Parcelable.Creator<Clip> CREATOR = new Parcelable.Creator<Clip>() {
    @Override
    public Clip createFromParcel(android.os.Parcel source) {
      return new Clip(source);
    }

    @Override
    public Clip[] newArray(int size) {
      return new Clip[size];
    }
  };
}
