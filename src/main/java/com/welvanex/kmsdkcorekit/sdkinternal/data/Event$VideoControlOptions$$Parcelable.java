/*
 * Parcels an Event.VideoControlOptions, the four display flags behind Event's shouldShow… and
 * shouldUseNativeControls methods. write emits an identity key and, for an object new to the
 * shared IdentityCollection, the flags as ints in the order tabs, pips, overlay, controls. read
 * consumes the same key and four ints in that order, or returns an instance already rebuilt under
 * that key.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Event$VideoControlOptions$$Parcelable
    implements Parcelable, ParcelWrapper<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoControlOptions>
{

    /**
     * The options object supplied to the constructor, returned unchanged by getParcel.
     */
    private com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoControlOptions videoControlOptions;

    public Event$VideoControlOptions$$Parcelable(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoControlOptions videoControlOptions$$2) {
        videoControlOptions = videoControlOptions$$2;
    }

    public com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoControlOptions getParcel() {
        return videoControlOptions;
    }

    public void writeToParcel(Parcel parcel$$0, int flags) {
        // A fresh identity collection scopes duplicate detection to this one object.
        write(videoControlOptions, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoControlOptions videoControlOptions$$3, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
        // -1 means first sight in this pass; any other key is written alone as a reference to the
        // earlier copy.
        int identity = identityMap$$0 .getKey(videoControlOptions$$3);
        if (identity!= -1) {
            parcel$$1 .writeInt(identity);
        } else {
            parcel$$1 .writeInt(identityMap$$0 .put(videoControlOptions$$3));
            // Each flag becomes 1 or 0. This order (tabs, pips, overlay, controls) differs from
            // the field declaration order in Event.VideoControlOptions, and read follows this
            // order, not the declarations.
            parcel$$1 .writeInt(videoControlOptions$$3.shouldShowTabs? 1 : 0);
            parcel$$1 .writeInt(videoControlOptions$$3.shouldShowPips? 1 : 0);
            parcel$$1 .writeInt(videoControlOptions$$3.shouldShowOverlay? 1 : 0);
            parcel$$1 .writeInt(videoControlOptions$$3.shouldShowControls? 1 : 0);
        }
    }

    public int describeContents() {
        return  0;
    }

    public static com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoControlOptions read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoControlOptions videoControlOptions$$1;
        int reservation$$0 = parcel$$2 .readInt();
        // A known key returns the existing instance without consuming any flag ints.
        if (identityMap$$1 .containsKey(reservation$$0)) {
            if (identityMap$$1 .isReserved(reservation$$0)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            videoControlOptions$$1 =((com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoControlOptions) identityMap$$1 .get(reservation$$0));
        } else {
            // The empty options object is stored in its reserved slot before the flags are read.
            int reservation = identityMap$$1 .reserve();
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoControlOptions videoControlOptions$$0 = new com.welvanex.kmsdkcorekit.sdkinternal.data.Event.VideoControlOptions();
            identityMap$$1 .put(reservation, videoControlOptions$$0);
            // Only an int equal to 1 reads as true, so 0 or any other value gives false. For
            // example, the sequence 1, 0, 0, 1 restores tabs and controls as true, and pips and
            // overlay as false.
            videoControlOptions$$0 .shouldShowTabs = parcel$$2 .readInt() == 1;
            videoControlOptions$$0 .shouldShowPips = parcel$$2 .readInt() == 1;
            videoControlOptions$$0 .shouldShowOverlay = parcel$$2 .readInt() == 1;
            videoControlOptions$$0 .shouldShowControls = parcel$$2 .readInt() == 1;
            videoControlOptions$$1 = videoControlOptions$$0;
            identityMap$$1 .put(reservation$$0, videoControlOptions$$1);
        }
        return videoControlOptions$$1;
    }

    public static final Creator<Event$VideoControlOptions$$Parcelable> CREATOR = new Creator<Event$VideoControlOptions$$Parcelable>() {


        public Event$VideoControlOptions$$Parcelable createFromParcel(Parcel parcel$$3) {
            // Reading through CREATOR starts from an empty identity collection.
            return new Event$VideoControlOptions$$Parcelable(read(parcel$$3, new IdentityCollection()));
        }

        public Event$VideoControlOptions$$Parcelable[] newArray(int size) {
            return new Event$VideoControlOptions$$Parcelable[size] ;
        }

    }
    ;

}
