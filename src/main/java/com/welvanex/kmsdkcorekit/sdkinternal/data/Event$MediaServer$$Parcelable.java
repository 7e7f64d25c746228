/*
 * Parcels an Event.MediaServer for Event$$Parcelable. The object is written as an identity key
 * and, on its first appearance in the shared IdentityCollection, its two strings p then s. read
 * mirrors this, reusing an instance already rebuilt under the same key or creating a new one and
 * reading p and s in that order.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Event$MediaServer$$Parcelable
    implements Parcelable, ParcelWrapper<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer>
{

    /**
     * The MediaServer given to the constructor; getParcel returns this reference.
     */
    private com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer mediaServer;

    public Event$MediaServer$$Parcelable(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer mediaServer$$2) {
        mediaServer = mediaServer$$2;
    }

    public com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer getParcel() {
        return mediaServer;
    }

    public void writeToParcel(Parcel parcel$$0, int flags) {
        // Each top-level write has its own identity collection, so sharing is tracked only within
        // this call.
        write(mediaServer, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer mediaServer$$3, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
        // getKey returns -1 for an object not yet written in this pass; otherwise only the earlier
        // key is written.
        int identity = identityMap$$0 .getKey(mediaServer$$3);
        if (identity!= -1) {
            parcel$$1 .writeInt(identity);
        } else {
            parcel$$1 .writeInt(identityMap$$0 .put(mediaServer$$3));
            // p must stay ahead of s to match read; both are strings, so a one-sided reorder would
            // exchange their values without any error.
            parcel$$1 .writeString(mediaServer$$3.p);
            parcel$$1 .writeString(mediaServer$$3.s);
        }
    }

    public int describeContents() {
        return  0;
    }

    public static com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer mediaServer$$1;
        int reservation$$0 = parcel$$2 .readInt();
        // A repeated key returns the earlier MediaServer, and no strings are consumed for it.
        if (identityMap$$1 .containsKey(reservation$$0)) {
            if (identityMap$$1 .isReserved(reservation$$0)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            mediaServer$$1 =((com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer) identityMap$$1 .get(reservation$$0));
        } else {
            int reservation = identityMap$$1 .reserve();
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer mediaServer$$0 = new com.welvanex.kmsdkcorekit.sdkinternal.data.Event.MediaServer();
            // The new MediaServer is placed in its reserved slot before its fields are read, so
            // back-references resolve to it.
            identityMap$$1 .put(reservation, mediaServer$$0);
            mediaServer$$0 .p = parcel$$2 .readString();
            mediaServer$$0 .s = parcel$$2 .readString();
            mediaServer$$1 = mediaServer$$0;
            identityMap$$1 .put(reservation$$0, mediaServer$$1);
        }
        return mediaServer$$1;
    }

    public static final Creator<Event$MediaServer$$Parcelable> CREATOR = new Creator<Event$MediaServer$$Parcelable>() {


        public Event$MediaServer$$Parcelable createFromParcel(Parcel parcel$$3) {
            // The Creator entry point reads with an empty collection, as writeToParcel writes with
            // one.
            return new Event$MediaServer$$Parcelable(read(parcel$$3, new IdentityCollection()));
        }

        public Event$MediaServer$$Parcelable[] newArray(int size) {
            return new Event$MediaServer$$Parcelable[size] ;
        }

    }
    ;

}
