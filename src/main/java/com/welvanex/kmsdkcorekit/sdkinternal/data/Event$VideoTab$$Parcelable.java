/*
 * Parcels an Event.VideoTab, one element of Event's vtabs list. write emits an identity key and,
 * on the object's first appearance in the shared IdentityCollection, its src and name strings.
 * read follows the same layout, returning an instance already rebuilt for a repeated key or
 * building a new VideoTab and reading src then name.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Event$VideoTab$$Parcelable
    implements Parcelable, ParcelWrapper<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab>
{

    /**
     * The VideoTab held by this wrapper; getParcel returns this reference.
     */
    private com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab videoTab;

    public Event$VideoTab$$Parcelable(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab videoTab$$2) {
        videoTab = videoTab$$2;
    }

    public com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab getParcel() {
        return videoTab;
    }

    public void writeToParcel(Parcel parcel$$0, int flags) {
        // A new identity collection per call confines duplicate tracking to this tab.
        write(videoTab, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab videoTab$$3, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
        // getKey returns -1 when the tab has not been written in this pass; otherwise only its key
        // follows.
        int identity = identityMap$$0 .getKey(videoTab$$3);
        if (identity!= -1) {
            parcel$$1 .writeInt(identity);
        } else {
            parcel$$1 .writeInt(identityMap$$0 .put(videoTab$$3));
            // src precedes name here and in read; swapping one side would exchange the two strings
            // silently.
            parcel$$1 .writeString(videoTab$$3.src);
            parcel$$1 .writeString(videoTab$$3.name);
        }
    }

    public int describeContents() {
        return  0;
    }

    public static com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab videoTab$$1;
        int reservation$$0 = parcel$$2 .readInt();
        // A repeated key yields the earlier VideoTab and consumes no strings.
        if (identityMap$$1 .containsKey(reservation$$0)) {
            if (identityMap$$1 .isReserved(reservation$$0)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            videoTab$$1 =((com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab) identityMap$$1 .get(reservation$$0));
        } else {
            int reservation = identityMap$$1 .reserve();
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab videoTab$$0 = new com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoTab();
            // The tab is placed in its reserved slot before its strings are read.
            identityMap$$1 .put(reservation, videoTab$$0);
            videoTab$$0 .src = parcel$$2 .readString();
            videoTab$$0 .name = parcel$$2 .readString();
            videoTab$$1 = videoTab$$0;
            identityMap$$1 .put(reservation$$0, videoTab$$1);
        }
        return videoTab$$1;
    }

    public static final Creator<Event$VideoTab$$Parcelable> CREATOR = new Creator<Event$VideoTab$$Parcelable>() {


        public Event$VideoTab$$Parcelable createFromParcel(Parcel parcel$$3) {
            // The Creator path reads with an empty identity collection.
            return new Event$VideoTab$$Parcelable(read(parcel$$3, new IdentityCollection()));
        }

        public Event$VideoTab$$Parcelable[] newArray(int size) {
            return new Event$VideoTab$$Parcelable[size] ;
        }

    }
    ;

}
