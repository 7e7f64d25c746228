/*
 * Parcels an Event.WidgetAddon, the placement data attached to a Widget. write emits an identity
 * key and, for an addon new to the shared IdentityCollection, four ints, then the showonStream and
 * rcvm string lists, each prefixed by its size. read consumes the same sequence and either returns
 * an instance already rebuilt under the key or builds a new WidgetAddon.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Event$WidgetAddon$$Parcelable
    implements Parcelable, ParcelWrapper<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.WidgetAddon>
{

    /**
     * The addon held by this wrapper, returned by getParcel.
     */
    private com.welvanex.kmsdkcorekit.sdkinternal.data.Event.WidgetAddon widgetAddon;

    public Event$WidgetAddon$$Parcelable(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.WidgetAddon widgetAddon$$2) {
        widgetAddon = widgetAddon$$2;
    }

    public com.welvanex.kmsdkcorekit.sdkinternal.data.Event.WidgetAddon getParcel() {
        return widgetAddon;
    }

    public void writeToParcel(Parcel parcel$$0, int flags) {
        // A fresh identity collection confines duplicate detection to this addon.
        write(widgetAddon, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.WidgetAddon widgetAddon$$3, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
        // -1 marks an addon not yet written in this pass; a known one is written only as its key.
        int identity = identityMap$$0 .getKey(widgetAddon$$3);
        if (identity!= -1) {
            parcel$$1 .writeInt(identity);
        } else {
            parcel$$1 .writeInt(identityMap$$0 .put(widgetAddon$$3));
            // The order is x, y, width, height. It differs from the field declaration order, and
            // read must follow this order, or the coordinates and size come back swapped.
            parcel$$1 .writeInt(widgetAddon$$3.xCoordinate);
            parcel$$1 .writeInt(widgetAddon$$3.yCoordinate);
            parcel$$1 .writeInt(widgetAddon$$3.widgetWidth);
            parcel$$1 .writeInt(widgetAddon$$3.widgetHeight);
            // A null list is written as -1, and an empty one as 0 with no strings after it. For
            // example, showonStream holding two strings becomes 2 followed by those two strings.
            if (widgetAddon$$3.showonStream == null) {
                parcel$$1 .writeInt(-1);
            } else {
                parcel$$1 .writeInt((widgetAddon$$3.showonStream).size());
                for (String string$$0 : widgetAddon$$3.showonStream) {
                    parcel$$1 .writeString(string$$0);
                }
            }
            // rcvm uses the same count-then-strings layout and follows directly after
            // showonStream.
            if (widgetAddon$$3.rcvm == null) {
                parcel$$1 .writeInt(-1);
            } else {
                parcel$$1 .writeInt((widgetAddon$$3.rcvm).size());
                for (String string$$1 : widgetAddon$$3.rcvm) {
                    parcel$$1 .writeString(string$$1);
                }
            }
        }
    }

    public int describeContents() {
        return  0;
    }

    public static com.welvanex.kmsdkcorekit.sdkinternal.data.Event.WidgetAddon read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        com.welvanex.kmsdkcorekit.sdkinternal.data.Event.WidgetAddon widgetAddon$$1;
        int reservation$$0 = parcel$$2 .readInt();
        // A known key returns the earlier addon; its ints and lists are not read.
        if (identityMap$$1 .containsKey(reservation$$0)) {
            if (identityMap$$1 .isReserved(reservation$$0)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            widgetAddon$$1 =((com.welvanex.kmsdkcorekit.sdkinternal.data.Event.WidgetAddon) identityMap$$1 .get(reservation$$0));
        } else {
            int reservation = identityMap$$1 .reserve();
            // The addon is stored in its reserved slot before any field is read.
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event.WidgetAddon widgetAddon$$0 = new com.welvanex.kmsdkcorekit.sdkinternal.data.Event.WidgetAddon();
            identityMap$$1 .put(reservation, widgetAddon$$0);
            widgetAddon$$0 .xCoordinate = parcel$$2 .readInt();
            widgetAddon$$0 .yCoordinate = parcel$$2 .readInt();
            widgetAddon$$0 .widgetWidth = parcel$$2 .readInt();
            widgetAddon$$0 .widgetHeight = parcel$$2 .readInt();
            // A negative count restores null and zero gives an empty list. A count n presizes the
            // list and reads exactly n strings, so a wrong count misaligns everything after it.
            int int$$2 = parcel$$2 .readInt();
            java.util.ArrayList<String> stringList$$0;
            if (int$$2 < 0) {
                stringList$$0 = null;
            } else {
                stringList$$0 = new java .util.ArrayList<String>(int$$2);
                for (int int$$3 = 0; int$$3 < int$$2; int$$3++) {
                    String string$$0 = parcel$$2 .readString();
                    stringList$$0 .add(string$$0);
                }
            }
            widgetAddon$$0 .showonStream = stringList$$0;
            // The second list is read only after every string of the first has been consumed,
            // mirroring write.
            int int$$4 = parcel$$2 .readInt();
            java.util.ArrayList<String> stringList$$1;
            if (int$$4 < 0) {
                stringList$$1 = null;
            } else {
                stringList$$1 = new java .util.ArrayList<String>(int$$4);
                for (int int$$5 = 0; int$$5 < int$$4; int$$5++) {
                    String string$$1 = parcel$$2 .readString();
                    stringList$$1 .add(string$$1);
                }
            }
            widgetAddon$$0 .rcvm = stringList$$1;
            widgetAddon$$1 = widgetAddon$$0;
            identityMap$$1 .put(reservation$$0, widgetAddon$$1);
        }
        return widgetAddon$$1;
    }

    public static final Creator<Event$WidgetAddon$$Parcelable> CREATOR = new Creator<Event$WidgetAddon$$Parcelable>() {


        public Event$WidgetAddon$$Parcelable createFromParcel(Parcel parcel$$3) {
            // Reading via CREATOR begins with an empty identity collection.
            return new Event$WidgetAddon$$Parcelable(read(parcel$$3, new IdentityCollection()));
        }

        public Event$WidgetAddon$$Parcelable[] newArray(int size) {
            return new Event$WidgetAddon$$Parcelable[size] ;
        }

    }
    ;

}
