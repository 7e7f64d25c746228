/*
 * Turns an Event, with everything it holds, into an Android Parcel and back again. write first
 * emits a key from a shared IdentityCollection. The first time it sees the object, it then writes
 * every field in a fixed order and hands each nested part to the matching Event$…$$Parcelable
 * helper, passing the same collection. read walks that identical order to rebuild the object and
 * its parts. Because one collection is shared across the whole tree, an object reached twice is
 * written once and comes back as a single shared instance. The field order in write and read must
 * stay in lockstep.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Event$$Parcelable
    implements Parcelable, ParcelWrapper<com.welvanex.kmsdkcorekit.sdkinternal.data.Event>
{

    /**
     * The wrapped Event reference; the constructor stores it as given and getParcel returns that
     * same reference.
     */
    private com.welvanex.kmsdkcorekit.sdkinternal.data.Event event;

    public Event$$Parcelable(com.welvanex.kmsdkcorekit.sdkinternal.data.Event event$$2) {
        event = event$$2;
    }

    /**
     * Callers that receive the wrapper from CREATOR unwrap the rebuilt Event through this method.
     */
    public com.welvanex.kmsdkcorekit.sdkinternal.data.Event getParcel() {
        return event;
    }

    public void writeToParcel(Parcel parcel$$0, int flags) {
        // A fresh IdentityCollection per top-level call means shared objects are recognised only
        // within this one Event tree, not across separate writeToParcel calls.
        write(event, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(com.welvanex.kmsdkcorekit.sdkinternal.data.Event event$$3, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
        // getKey gives -1 when the object has not yet been written in this pass. Any other value
        // means it has, so only that key goes out and the fields are skipped. For example, the
        // same Widget object listed twice in widgets is written in full the first time and as a
        // bare key the second time.
        int identity = identityMap$$0 .getKey(event$$3);
        if (identity!= -1) {
            parcel$$1 .writeInt(identity);
        } else {
            // put registers the object and returns its new key, which is written ahead of the
            // fields so that read can register the instance before reading them.
            parcel$$1 .writeInt(identityMap$$0 .put(event$$3));
            parcel$$1 .writeString(event$$3.mediaEncryptionKey);
            parcel$$1 .writeInt(event$$3.liveViews);
            // Booleans travel as ints, 1 for true and 0 for false; read treats only 1 as true.
            parcel$$1 .writeInt(event$$3.featured? 1 : 0);
            // Nested objects are passed the same flags and the same identity collection, so a part
            // shared between this Event and another branch of the tree is written once.
            Event$VideoControlOptions$$Parcelable.write(event$$3.videoControlOptions, parcel$$1, flags, identityMap$$0);
            Event$Channel$$Parcelable.write(event$$3.channel, parcel$$1, flags, identityMap$$0);
            // A null list and an empty list are kept apart: null is written as count -1, and an
            // empty list as 0 with nothing after it. A list of three sources becomes 3 followed by
            // three VideoSource records.
            if (event$$3.videoSources == null) {
                parcel$$1 .writeInt(-1);
            } else {
                parcel$$1 .writeInt((event$$3.videoSources).size());
                for (com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource videoSource$$0 : event$$3.videoSources) {
                    Event$VideoSource$$Parcelable.write(videoSource$$0, parcel$$1, flags, identityMap$$0);
                }
            }
            parcel$$1 .writeString(event$$3.mVideoStartTime);
            if (event$$3.widgets == null) {
                parcel$$1 .writeInt(-1);
            } else {
                parcel$$1 .writeInt((event$$3.widgets).size());
                for (com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget widget$$0 : event$$3.widgets) {
                    Event$Widget$$Parcelable.write(widget$$0, parcel$$1, flags, identityMap$$0);
                }
            }
            parcel$$1 .writeString(event$$3.mediaId);
            parcel$$1 .writeString(event$$3.title);
            parcel$$1 .writeInt(event$$3.archiveViews);
            // statusEnum has no JSON name but is still written here, so a status set through
            // updateStatus survives the round trip.
            parcel$$1 .writeInt(event$$3.statusEnum);
            parcel$$1 .writeString(event$$3.mOwnedBy);
            parcel$$1 .writeString(event$$3.startTime);
            parcel$$1 .writeString(event$$3.id);
            parcel$$1 .writeString(event$$3.channelId);
            parcel$$1 .writeString(event$$3.dataUrl);
            if (event$$3.mediaServers == null) {
                parcel$$1 .writeInt(-1);
            } else {
                parcel$$1 .writeInt((event$$3.mediaServers).size());
                for (com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer mediaServer$$0 : event$$3.mediaServers) {
                    Event$MediaServer$$Parcelable.write(mediaServer$$0, parcel$$1, flags, identityMap$$0);
                }
            }
            parcel$$1 .writeString(event$$3.thumbnail);
            parcel$$1 .writeString(event$$3.visibility);
            // Each map entry goes out as its key string followed by its ClickableData record, in
            // the HashMap's iteration order; read does not depend on that order.
            if (event$$3.mClickables == null) {
                parcel$$1 .writeInt(-1);
            } else {
                parcel$$1 .writeInt((event$$3.mClickables).size());
                for (java.util.Map.Entry<String, com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData> entry$$0 : (event$$3.mClickables).entrySet()) {
                    parcel$$1 .writeString(entry$$0 .getKey());
                    Event$ClickableData$$Parcelable.write(entry$$0 .getValue(), parcel$$1, flags, identityMap$$0);
                }
            }
            if (event$$3.videoTabs == null) {
                parcel$$1 .writeInt(-1);
            } else {
                parcel$$1 .writeInt((event$$3.videoTabs).size());
                for (com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab videoTab$$0 : event$$3.videoTabs) {
                    Event$VideoTab$$Parcelable.write(videoTab$$0, parcel$$1, flags, identityMap$$0);
                }
            }
            // A new field must be added at the same position in both write and read, since every
            // later read depends on the position of every earlier one.
            parcel$$1 .writeInt(event$$3.diagInfoInterval);
            parcel$$1 .writeString(event$$3.shareUrl);
            parcel$$1 .writeString(event$$3.endTime);
            parcel$$1 .writeString(event$$3.opStatus);
        }
    }

    /**
     * Returns 0 because none of the written fields holds a file descriptor.
     */
    public int describeContents() {
        return  0;
    }

    /**
     * read consumes one int first. If that key is already known from earlier in this parcel, read
     * returns the existing instance and reads no fields. Otherwise it builds a new Event and reads
     * each field in exactly the order write produced; one mismatch shifts every read that follows.
     */
    public static com.welvanex.kmsdkcorekit.sdkinternal.data.Event read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        com.welvanex.kmsdkcorekit.sdkinternal.data.Event event$$1;
        int reservation$$0 = parcel$$2 .readInt();
        if (identityMap$$1 .containsKey(reservation$$0)) {
            // The slot was reserved but no instance has been stored in it, so there is nothing to
            // hand back and deserialisation stops with an exception.
            if (identityMap$$1 .isReserved(reservation$$0)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            event$$1 =((com.welvanex.kmsdkcorekit.sdkinternal.data.Event) identityMap$$1 .get(reservation$$0));
        } else {
            // reserve claims a slot, and the empty Event is put there at once, before any field is
            // read, so a nested record that points back to this Event resolves to this same
            // object.
            int reservation = identityMap$$1 .reserve();
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event event$$0 = new com.welvanex.kmsdkcorekit.sdkinternal.data.Event();
            identityMap$$1 .put(reservation, event$$0);
            event$$0 .mediaEncryptionKey = parcel$$2 .readString();
            event$$0 .liveViews = parcel$$2 .readInt();
            event$$0 .featured = parcel$$2 .readInt() == 1;
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoControlOptions videoControlOptions = Event$VideoControlOptions$$Parcelable.read(parcel$$2, identityMap$$1);
            event$$0 .videoControlOptions = videoControlOptions;
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Channel channel = Event$Channel$$Parcelable.read(parcel$$2, identityMap$$1);
            event$$0 .channel = channel;
            int int$$5 = parcel$$2 .readInt();
            java.util.ArrayList<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource> videoSourceList$$0;
            // A negative count restores null and zero gives an empty list. For a count n, the list
            // is presized to n and exactly n VideoSource records are read.
            if (int$$5 < 0) {
                videoSourceList$$0 = null;
            } else {
                videoSourceList$$0 = new java .util.ArrayList<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource>(int$$5);
                for (int int$$6 = 0; int$$6 < int$$5; int$$6++) {
                    com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource videoSource$$1 = Event$VideoSource$$Parcelable.read(parcel$$2, identityMap$$1);
                    videoSourceList$$0 .add(videoSource$$1);
                }
            }
            event$$0 .videoSources = videoSourceList$$0;
            event$$0 .mVideoStartTime = parcel$$2 .readString();
            int int$$7 = parcel$$2 .readInt();
            java.util.ArrayList<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget> widgetList$$0;
            if (int$$7 < 0) {
                widgetList$$0 = null;
            } else {
                widgetList$$0 = new java .util.ArrayList<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget>(int$$7);
                for (int int$$8 = 0; int$$8 < int$$7; int$$8++) {
                    com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget widget$$1 = Event$Widget$$Parcelable.read(parcel$$2, identityMap$$1);
                    widgetList$$0 .add(widget$$1);
                }
            }
            event$$0 .widgets = widgetList$$0;
            event$$0 .mediaId = parcel$$2 .readString();
            event$$0 .title = parcel$$2 .readString();
            event$$0 .archiveViews = parcel$$2 .readInt();
            event$$0 .statusEnum = parcel$$2 .readInt();
            event$$0 .mOwnedBy = parcel$$2 .readString();
            event$$0 .startTime = parcel$$2 .readString();
            event$$0 .id = parcel$$2 .readString();
            event$$0 .channelId = parcel$$2 .readString();
            event$$0 .dataUrl = parcel$$2 .readString();
            int int$$9 = parcel$$2 .readInt();
            java.util.ArrayList<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer> mediaServerList$$0;
            if (int$$9 < 0) {
                mediaServerList$$0 = null;
            } else {
                mediaServerList$$0 = new java .util.ArrayList<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer>(int$$9);
                for (int int$$10 = 0; int$$10 < int$$9; int$$10++) {
                    com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer mediaServer$$1 = Event$MediaServer$$Parcelable.read(parcel$$2, identityMap$$1);
                    mediaServerList$$0 .add(mediaServer$$1);
                }
            }
            event$$0 .mediaServers = mediaServerList$$0;
            event$$0 .thumbnail = parcel$$2 .readString();
            event$$0 .visibility = parcel$$2 .readString();
            int int$$11 = parcel$$2 .readInt();
            java.util.HashMap<String,com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData> map$$0;
            if (int$$11 < 0) {
                map$$0 = null;
            } else {
                // Each key string is read before its ClickableData, matching the key-then-value
                // layout from write; a repeated key would replace the earlier entry.
                map$$0 = new java .util.HashMap<String,com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData>(int$$11);
                for (int int$$12 = 0; int$$12 < int$$11; int$$12++) {
                    String string$$0 = parcel$$2 .readString();
                    com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData clickableData$$0 = Event$ClickableData$$Parcelable.read(parcel$$2, identityMap$$1);
                    map$$0 .put(string$$0, clickableData$$0);
                }
            }
            event$$0 .mClickables = map$$0;
            int int$$13 = parcel$$2 .readInt();
            java.util.ArrayList<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab> videoTabList$$0;
            if (int$$13 < 0) {
                videoTabList$$0 = null;
            } else {
                videoTabList$$0 = new java .util.ArrayList<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab>(int$$13);
                for (int int$$14 = 0; int$$14 < int$$13; int$$14++) {
                    com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab videoTab$$1 = Event$VideoTab$$Parcelable.read(parcel$$2, identityMap$$1);
                    videoTabList$$0 .add(videoTab$$1);
                }
            }
            event$$0 .videoTabs = videoTabList$$0;
            event$$0 .diagInfoInterval = parcel$$2 .readInt();
            event$$0 .shareUrl = parcel$$2 .readString();
            event$$0 .endTime = parcel$$2 .readString();
            event$$0 .opStatus = parcel$$2 .readString();
            event$$1 = event$$0;
            // The finished Event is also stored under the key read from the parcel, so later
            // records in the same parcel that carry only that key get this instance.
            identityMap$$1 .put(reservation$$0, event$$1);
        }
        return event$$1;
    }

    /**
     * Android finds this static field by the name CREATOR when it rebuilds the wrapper from a
     * Parcel.
     */
    public static final Creator<Event$$Parcelable> CREATOR = new Creator<Event$$Parcelable>() {


        public Event$$Parcelable createFromParcel(Parcel parcel$$3) {
            // Each top-level read starts with an empty IdentityCollection, mirroring the fresh
            // collection used in writeToParcel.
            return new Event$$Parcelable(read(parcel$$3, new IdentityCollection()));
        }

        public Event$$Parcelable[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Creator interface requires.
            return new Event$$Parcelable[size] ;
        }

    }
    ;

}
