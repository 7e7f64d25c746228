/*
 * Wraps a Clip so it can travel in a Parcel, using an IdentityCollection so that an instance
 * written twice in one parcel becomes a back-reference and reads back as the same object. write
 * and read walk the fields in one fixed order, with each list prefixed by its size or by -1 for
 * null, and the two must be changed together. This layout differs from the one in Clip's own
 * writeToParcel, so a parcel must be read by the same class that wrote it.
 */
package com.welvanex.kmsdkcorekit.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Clip$$Parcelable implements Parcelable, ParcelWrapper<com.welvanex.kmsdkcorekit.data.Clip> {

  private com.welvanex.kmsdkcorekit.data.Clip clip$$0;

  public static final Clip$$Parcelable.Creator<Clip$$Parcelable> CREATOR = new Clip$$Parcelable.Creator<Clip$$Parcelable>() {
    public Clip$$Parcelable createFromParcel(Parcel parcel$$6) {
      // Each top-level read starts a fresh identity map, matching the fresh map that writeToParcel
      // uses.
      return new Clip$$Parcelable(Clip$$Parcelable.read(parcel$$6, new IdentityCollection()));
    }

    public Clip$$Parcelable[] newArray(int size) {
      return new Clip$$Parcelable[size];
    }
  };

  public Clip$$Parcelable(com.welvanex.kmsdkcorekit.data.Clip clip$$2) {
    clip$$0 = clip$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$7, int flags) {
    Clip$$Parcelable.write(clip$$0, parcel$$7, flags, new IdentityCollection());
  }

  public static void write(com.welvanex.kmsdkcorekit.data.Clip clip$$3, Parcel parcel$$8, int flags, IdentityCollection identityMap$$3) {
    // getKey gives -1 for an instance not yet written into this parcel.
    int identity$$3 = identityMap$$3.getKey(clip$$3);
    
    if (identity$$3 != -1) {
      // Already written: only its identity is stored, and read resolves it to the earlier object.
      parcel$$8.writeInt(identity$$3);
    } else {
      parcel$$8.writeInt(identityMap$$3.put(clip$$3));
      parcel$$8.writeInt(clip$$3.eventId);
      parcel$$8.writeString(clip$$3.clipDescription);
      parcel$$8.writeString(clip$$3.mediaId);
      if (clip$$3.file_urls == null) {
        // -1 marks a null list, keeping it distinct from an empty one, which is written as size 0.
        parcel$$8.writeInt(-1);
      } else {
        parcel$$8.writeInt(clip$$3.file_urls.size());
        for (java.lang.String string$$1 : clip$$3.file_urls) {
          parcel$$8.writeString(string$$1);
        }
      }
      parcel$$8.writeString(clip$$3.clipStartTime);
      parcel$$8.writeString(clip$$3.userName);
      parcel$$8.writeInt(clip$$3.userId);
      parcel$$8.writeString(clip$$3.streamName);
      parcel$$8.writeString(clip$$3.clipLastModifiedTime);
      parcel$$8.writeString(clip$$3.clipCreatedTime);
      parcel$$8.writeString(clip$$3.clipEndTime);
      parcel$$8.writeInt(clip$$3.clipId);
      if (clip$$3.files == null) {
        parcel$$8.writeInt(-1);
      } else {
        parcel$$8.writeInt(clip$$3.files.size());
        for (java.lang.String string$$2 : clip$$3.files) {
          parcel$$8.writeString(string$$2);
        }
      }
    }
  }

  /**
   * No file descriptors are written, so no content flags are set.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public Clip getParcel() {
    return clip$$0;
  }

  public static com.welvanex.kmsdkcorekit.data.Clip read(Parcel parcel$$9, IdentityCollection identityMap$$4) {
    int identity$$4 = parcel$$9.readInt();
    
    if (identityMap$$4.containsKey(identity$$4)) {
      if (identityMap$$4.isReserved(identity$$4)) {
        // A reserved identity means that object is still being built, so a reference back to it
        // cannot be satisfied.
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (com.welvanex.kmsdkcorekit.data.Clip) identityMap$$4.get(identity$$4);
    } else {
      // The new Clip is registered under a reservation before any of its fields are read.
      int reservation$$3 = identityMap$$4.reserve();
      com.welvanex.kmsdkcorekit.data.Clip clip$$1 = new com.welvanex.kmsdkcorekit.data.Clip();
      identityMap$$4.put(reservation$$3, clip$$1);
      clip$$1.eventId = parcel$$9.readInt();
      clip$$1.clipDescription = parcel$$9.readString();
      clip$$1.mediaId = parcel$$9.readString();
      int size$$3 = parcel$$9.readInt();
      java.util.List<java.lang.String> list$$3;
      // A negative size restores null; 0 gives an empty list, and 2 reads exactly two strings.
      if (size$$3 < 0) {
        list$$3 = null;
      } else {
        list$$3 = new ArrayList<java.lang.String>(size$$3);
        for (int index$$6 = 0; index$$6 < size$$3; index$$6++) {
          java.lang.String string$$3;
          string$$3 = parcel$$9.readString();
          list$$3.add(string$$3);
        }
      }
      clip$$1.file_urls = list$$3;
      clip$$1.clipStartTime = parcel$$9.readString();
      clip$$1.userName = parcel$$9.readString();
      clip$$1.userId = parcel$$9.readInt();
      clip$$1.streamName = parcel$$9.readString();
      clip$$1.clipLastModifiedTime = parcel$$9.readString();
      clip$$1.clipCreatedTime = parcel$$9.readString();
      clip$$1.clipEndTime = parcel$$9.readString();
      clip$$1.clipId = parcel$$9.readInt();
      int size$$4 = parcel$$9.readInt();
      java.util.List<java.lang.String> list$$4;
      if (size$$4 < 0) {
        list$$4 = null;
      } else {
        list$$4 = new ArrayList<java.lang.String>(size$$4);
        for (int index$$7 = 0; index$$7 < size$$4; index$$7++) {
          java.lang.String string$$4;
          string$$4 = parcel$$9.readString();
          list$$4.add(string$$4);
        }
      }
      clip$$1.files = list$$4;
      com.welvanex.kmsdkcorekit.data.Clip clip$$0 = clip$$1;
      // Registering under the writer's identity lets later back-references in this parcel return
      // this same object.
      identityMap$$4.put(identity$$4, clip$$0);
      return clip$$0;
    }
  }

}
