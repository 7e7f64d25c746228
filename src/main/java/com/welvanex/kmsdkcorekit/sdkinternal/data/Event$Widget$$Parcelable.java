/*
 * Parcels an Event.Widget. write emits an identity key and, for a widget new to the shared
 * IdentityCollection, its image string, then its WidgetAddon through Event$WidgetAddon$$Parcelable
 * with the same collection, then id, type, title and url. read consumes the same sequence, so the
 * nested addon record sits between image and id on both sides.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Event$Widget$$Parcelable
    implements Parcelable, ParcelWrapper<com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget>
{

    /**
     * The Widget passed to the constructor; getParcel returns it.
     */
    private com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget widget;

    public Event$Widget$$Parcelable(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget widget$$2) {
        widget = widget$$2;
    }

    public com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget getParcel() {
        return widget;
    }

    public void writeToParcel(Parcel parcel$$0, int flags) {
        // With a fresh collection, duplicates are recognised only inside this widget and its
        // addon.
        write(widget, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget widget$$3, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
        // A -1 key means the widget is new in this pass; any other key is written alone, with no
        // fields after it.
        int identity = identityMap$$0 .getKey(widget$$3);
        if (identity!= -1) {
            parcel$$1 .writeInt(identity);
        } else {
            parcel$$1 .writeInt(identityMap$$0 .put(widget$$3));
            parcel$$1 .writeString(widget$$3.image);
            // The addon shares this collection, so two widgets that point at one WidgetAddon
            // object still share a single instance after the round trip.
            Event$WidgetAddon$$Parcelable.write(widget$$3.addons, parcel$$1, flags, identityMap$$0);
            // title carries no JSON annotation in Widget but is parceled here like the other
            // strings.
            parcel$$1 .writeString(widget$$3.id);
            parcel$$1 .writeString(widget$$3.type);
            parcel$$1 .writeString(widget$$3.title);
            parcel$$1 .writeString(widget$$3.url);
        }
    }

    public int describeContents() {
        return  0;
    }

    public static com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget widget$$1;
        int reservation$$0 = parcel$$2 .readInt();
        // For a key already seen, the earlier widget is returned and neither its strings nor its
        // addon are read.
        if (identityMap$$1 .containsKey(reservation$$0)) {
            if (identityMap$$1 .isReserved(reservation$$0)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            widget$$1 =((com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget) identityMap$$1 .get(reservation$$0));
        } else {
            int reservation = identityMap$$1 .reserve();
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget widget$$0 = new com.welvanex.kmsdkcorekit.sdkinternal.data.Event.Widget();
            // The widget is stored in its reserved slot before the nested addon is read, so a
            // back-reference from inside that addon resolves to this widget.
            identityMap$$1 .put(reservation, widget$$0);
            widget$$0 .image = parcel$$2 .readString();
            // The addon's key and fields are consumed here, before id, matching their position in
            // write.
            com.welvanex.kmsdkcorekit.sdkinternal.data.Event.WidgetAddon widgetAddon$$0 = Event$WidgetAddon$$Parcelable.read(parcel$$2, identityMap$$1);
            widget$$0 .addons = widgetAddon$$0;
            widget$$0 .id = parcel$$2 .readString();
            widget$$0 .type = parcel$$2 .readString();
            widget$$0 .title = parcel$$2 .readString();
            widget$$0 .url = parcel$$2 .readString();
            widget$$1 = widget$$0;
            identityMap$$1 .put(reservation$$0, widget$$1);
        }
        return widget$$1;
    }

    public static final Creator<Event$Widget$$Parcelable> CREATOR = new Creator<Event$Widget$$Parcelable>() {


        public Event$Widget$$Parcelable createFromParcel(Parcel parcel$$3) {
            // The Creator path reads with an empty identity collection.
            return new Event$Widget$$Parcelable(read(parcel$$3, new IdentityCollection()));
        }

        public Event$Widget$$Parcelable[] newArray(int size) {
            return new Event$Widget$$Parcelable[size] ;
        }

    }
    ;

}
