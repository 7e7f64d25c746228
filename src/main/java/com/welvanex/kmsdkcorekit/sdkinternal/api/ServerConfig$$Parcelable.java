/*
 * Writes a ServerConfig into an Android Parcel and rebuilds it from one, using Parceler's identity
 * map. write() records each instance once and after that writes only its identity number. read()
 * reverses this: it reads the five fields in the order write() wrote them and passes them to
 * ServerConfig's annotated constructor. writeToParcel and CREATOR each start a fresh
 * IdentityCollection, so identities are shared only within one parcel operation.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// Code for org.parceler is generated source and should not be modified.
public class ServerConfig$$Parcelable implements Parcelable, ParcelWrapper<com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig> {

    /**
     * The wrapped config. getParcel returns this same reference, and createFromParcel fills it
     * with the instance read back.
     */
    private com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig serverConfig$$0;

    public ServerConfig$$Parcelable(com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig serverConfig$$2) {
        serverConfig$$0 = serverConfig$$2;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
        write(serverConfig$$0, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig serverConfig$$1, android.os.Parcel parcel$$1, int flags$$0, org.parceler.IdentityCollection identityMap$$0) {
        int identity$$0 = identityMap$$0.getKey(serverConfig$$1);
        // A key other than -1 means this instance was already written in the current pass, so only
        // its identity number goes out and read() will return the cached object.
        if (identity$$0 != -1) {
            
            parcel$$1.writeInt(identity$$0);
        } else {
            // The identity from put is written first, then the two host strings, the api key and
            // the two ports. read() consumes them in exactly this order, so reordering either side
            // scrambles the values.
            parcel$$1.writeInt(identityMap$$0.put(serverConfig$$1));
            parcel$$1.writeString(serverConfig$$1.mApiServerHost);
            parcel$$1.writeString(serverConfig$$1.mMessageServerHost);
            parcel$$1.writeString(serverConfig$$1.mApiKey);
            parcel$$1.writeInt(serverConfig$$1.mApiServerPort);
            parcel$$1.writeInt(serverConfig$$1.mMessageServerPort);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig getParcel() {
        return serverConfig$$0;
    }

    public static com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig read(android.os.Parcel parcel$$2, org.parceler.IdentityCollection identityMap$$1) {
        com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig serverConfig$$4;
        int identity$$1 = parcel$$2.readInt();
        // This identity was seen earlier in the same parcel, so the object built for it is reused
        // instead of reading fields again.
        if (identityMap$$1.containsKey(identity$$1)) {
            // A reserved slot means the object for this identity is still being built and refers
            // back to itself. Construction cannot finish, so reading stops with an exception.
            if (identityMap$$1.isReserved(identity$$1)) {
                throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            
            serverConfig$$4 = (com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig) identityMap$$1.get(identity$$1);
        } else {
            // Reserving before reading marks the slot as in progress, which is what the isReserved
            // check above detects.
            int reservation$$0 = identityMap$$1.reserve();
            String mApiServerHost$$0 = parcel$$2.readString();
            String mMessageServerHost$$0 = parcel$$2.readString();
            String mApiKey$$0 = parcel$$2.readString();
            int mApiServerPort$$0 = parcel$$2.readInt();
            int mMessageServerPort$$0 = parcel$$2.readInt();
            com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig serverConfig$$3 = new com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig(mApiServerHost$$0, mMessageServerHost$$0, mApiKey$$0, mApiServerPort$$0, mMessageServerPort$$0);
            // The new object is stored under both the reserved slot and the identity read from the
            // parcel, so later references to either resolve to it.
            identityMap$$1.put(reservation$$0, serverConfig$$3);
            serverConfig$$4 = serverConfig$$3;
            identityMap$$1.put(identity$$1, serverConfig$$4);
        }
        return serverConfig$$4;
    }

    public static final Parcelable.Creator<ServerConfig$$Parcelable> CREATOR = new Parcelable.Creator<ServerConfig$$Parcelable>() {

        @Override
        public ServerConfig$$Parcelable createFromParcel(android.os.Parcel parcel$$3) {
            return new ServerConfig$$Parcelable(read(parcel$$3, new IdentityCollection()));
        }

        @Override
        public ServerConfig$$Parcelable[] newArray(int size) {
            return new ServerConfig$$Parcelable[size];
        }
    }

    ;
}
