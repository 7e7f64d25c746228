/*
 * Parcels an Event.ClickableData, the value type in Event's clickables map. write emits an
 * identity key and, on the object's first appearance in the shared IdentityCollection, its src and
 * type strings. read consumes the key and either returns the instance already rebuilt under it or
 * creates a new one and reads the two strings in that order.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Event$ClickableData$$Parcelable
    implements Parcelable, ParcelWrapper<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData>
{

    /**
     * The ClickableData passed to the constructor, returned as is by getParcel.
     */
    private com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData clickableData;

    public Event$ClickableData$$Parcelable(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData clickableData$$2) {
        clickableData = clickableData$$2;
    }

    public com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData getParcel() {
        return clickableData;
    }

    public void writeToParcel(Parcel parcel$$0, int flags) {
        // Starting with an empty collection limits duplicate detection to this single
        // ClickableData.
        write(clickableData, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData clickableData$$3, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
        // -1 marks an object not yet written in this pass. A known object gets only its key, so
        // one ClickableData stored under two map keys is written once.
        int identity = identityMap$$0 .getKey(clickableData$$3);
        if (identity!= -1) {
            parcel$$1 .writeInt(identity);
        } else {
            parcel$$1 .writeInt(identityMap$$0 .put(clickableData$$3));
            // src precedes type; because both are strings, changing the order on one side alone
            // would swap them silently rather than fail.
            parcel$$1 .writeString(clickableData$$3.src);
            parcel$$1 .writeString(clickableData$$3.type);
        }
    }

    public int describeContents() {
        return  0;
    }

    public static com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData clickableData$$1;
        int reservation$$0 = parcel$$2 .readInt();
        // When the key has been seen, the earlier instance is returned and the two strings are not
        // read, since write never emitted them for a repeat.
        if (identityMap$$1 .containsKey(reservation$$0)) {
            if (identityMap$$1 .isReserved(reservation$$0)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            clickableData$$1 =((com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData) identityMap$$1 .get(reservation$$0));
        } else {
            int reservation = identityMap$$1 .reserve();
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData clickableData$$0 = new com.welvanex.kmsdkcorekit.sdkinternal.data.Event.ClickableData();
            // Registered right after creation so that any reference to this key resolves to this
            // object.
            identityMap$$1 .put(reservation, clickableData$$0);
            clickableData$$0 .src = parcel$$2 .readString();
            clickableData$$0 .type = parcel$$2 .readString();
            clickableData$$1 = clickableData$$0;
            identityMap$$1 .put(reservation$$0, clickableData$$1);
        }
        return clickableData$$1;
    }

    public static final Creator<Event$ClickableData$$Parcelable> CREATOR = new Creator<Event$ClickableData$$Parcelable>() {


        public Event$ClickableData$$Parcelable createFromParcel(Parcel parcel$$3) {
            // Standalone reads start with an empty identity collection.
            return new Event$ClickableData$$Parcelable(read(parcel$$3, new IdentityCollection()));
        }

        public Event$ClickableData$$Parcelable[] newArray(int size) {
            // Returns an array of nulls sized as requested.
            return new Event$ClickableData$$Parcelable[size] ;
        }

    }
    ;

}
