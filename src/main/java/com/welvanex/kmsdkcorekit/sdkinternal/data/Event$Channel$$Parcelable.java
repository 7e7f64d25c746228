/*
 * Parcels an Event.Channel. write sends an identity key and, the first time the object is seen in
 * the shared IdentityCollection, its name and id strings; read reverses this. Event$$Parcelable
 * calls these static methods with its own collection, so a Channel reached twice within one Event
 * comes back as a single instance.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Event$Channel$$Parcelable
    implements Parcelable, ParcelWrapper<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Channel>
{

    /**
     * The Channel handed in at construction; getParcel returns it unchanged.
     */
    private com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Channel channel;

    public Event$Channel$$Parcelable(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Channel channel$$2) {
        channel = channel$$2;
    }

    public com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Channel getParcel() {
        return channel;
    }

    public void writeToParcel(Parcel parcel$$0, int flags) {
        write(channel, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Channel channel$$3, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
        // A result of -1 means this Channel is new in the current pass; any other value is written
        // alone as a back-reference.
        int identity = identityMap$$0 .getKey(channel$$3);
        if (identity!= -1) {
            parcel$$1 .writeInt(identity);
        } else {
            parcel$$1 .writeInt(identityMap$$0 .put(channel$$3));
            // name is written before id, and read must take them in the same order, or the two
            // strings come back swapped.
            parcel$$1 .writeString(channel$$3.name);
            parcel$$1 .writeString(channel$$3.id);
        }
    }

    public int describeContents() {
        return  0;
    }

    public static com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Channel read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Channel channel$$1;
        // A key already seen in this parcel reuses the earlier Channel and reads no strings.
        int reservation$$0 = parcel$$2 .readInt();
        if (identityMap$$1 .containsKey(reservation$$0)) {
            if (identityMap$$1 .isReserved(reservation$$0)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            channel$$1 =((com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Channel) identityMap$$1 .get(reservation$$0));
        } else {
            int reservation = identityMap$$1 .reserve();
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Channel channel$$0 = new com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Channel();
            // The Channel is stored in its reserved slot before its strings are read, so a
            // back-reference met meanwhile finds this same object.
            identityMap$$1 .put(reservation, channel$$0);
            channel$$0 .name = parcel$$2 .readString();
            channel$$0 .id = parcel$$2 .readString();
            channel$$1 = channel$$0;
            identityMap$$1 .put(reservation$$0, channel$$1);
        }
        return channel$$1;
    }

    public static final Creator<Event$Channel$$Parcelable> CREATOR = new Creator<Event$Channel$$Parcelable>() {


        public Event$Channel$$Parcelable createFromParcel(Parcel parcel$$3) {
            // A new IdentityCollection per top-level read, matching writeToParcel.
            return new Event$Channel$$Parcelable(read(parcel$$3, new IdentityCollection()));
        }

        public Event$Channel$$Parcelable[] newArray(int size) {
            return new Event$Channel$$Parcelable[size] ;
        }

    }
    ;

}
