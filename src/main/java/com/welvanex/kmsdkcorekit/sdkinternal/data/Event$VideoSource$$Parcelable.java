/*
 * Parcels an Event.VideoSource, one element of Event's videos list. write sends an identity key
 * and, when the object is new to the shared IdentityCollection, three strings in the order src,
 * id, out. read consumes the key and either returns the instance already rebuilt under it or
 * creates a VideoSource and reads the three strings in that same order.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Event$VideoSource$$Parcelable
    implements Parcelable, ParcelWrapper<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource>
{

    /**
     * The VideoSource given at construction; getParcel returns it as is.
     */
    private com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource videoSource;

    public Event$VideoSource$$Parcelable(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource videoSource$$2) {
        videoSource = videoSource$$2;
    }

    public com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource getParcel() {
        return videoSource;
    }

    public void writeToParcel(Parcel parcel$$0, int flags) {
        // Uses its own identity collection, so sharing is detected only within this single object.
        write(videoSource, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource videoSource$$3, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
        // A -1 result marks a source not yet written, so the same VideoSource object placed twice
        // in the list is written once and then as a key.
        int identity = identityMap$$0 .getKey(videoSource$$3);
        if (identity!= -1) {
            parcel$$1 .writeInt(identity);
        } else {
            parcel$$1 .writeInt(identityMap$$0 .put(videoSource$$3));
            // The three strings must appear in the same order in write and read; since all are
            // strings, a reorder on one side only would shuffle values without failing.
            parcel$$1 .writeString(videoSource$$3.src);
            parcel$$1 .writeString(videoSource$$3.id);
            parcel$$1 .writeString(videoSource$$3.out);
        }
    }

    public int describeContents() {
        return  0;
    }

    public static com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource videoSource$$1;
        int reservation$$0 = parcel$$2 .readInt();
        // For a key seen before, the earlier VideoSource is returned and none of the three strings
        // is read.
        if (identityMap$$1 .containsKey(reservation$$0)) {
            if (identityMap$$1 .isReserved(reservation$$0)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            videoSource$$1 =((com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource) identityMap$$1 .get(reservation$$0));
        } else {
            int reservation = identityMap$$1 .reserve();
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource videoSource$$0 = new com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoSource();
            // The source is stored in its reserved slot before its fields are filled, so
            // back-references resolve to it.
            identityMap$$1 .put(reservation, videoSource$$0);
            videoSource$$0 .src = parcel$$2 .readString();
            videoSource$$0 .id = parcel$$2 .readString();
            videoSource$$0 .out = parcel$$2 .readString();
            videoSource$$1 = videoSource$$0;
            identityMap$$1 .put(reservation$$0, videoSource$$1);
        }
        return videoSource$$1;
    }

    public static final Creator<Event$VideoSource$$Parcelable> CREATOR = new Creator<Event$VideoSource$$Parcelable>() {


        public Event$VideoSource$$Parcelable createFromParcel(Parcel parcel$$3) {
            // Standalone reads begin with an empty identity collection.
            return new Event$VideoSource$$Parcelable(read(parcel$$3, new IdentityCollection()));
        }

        public Event$VideoSource$$Parcelable[] newArray(int size) {
            return new Event$VideoSource$$Parcelable[size] ;
        }

    }
    ;

}
