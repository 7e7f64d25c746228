/*
 * Static helpers that write nullable values to an Android Parcel behind a one-byte presence flag
 * (1 for present, 0 for null), and read them back the same way. Each read method first consumes
 * that flag byte and returns null, or leaves the list alone, when it is 0. Reads must therefore
 * mirror the writes in the same order, using the matching pair of methods, or every later field is
 * read from the wrong position. Booleans are stored as a single byte of 1 or 0.
 */
package com.welvanex.SportsTrekker.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ParcelUtil {

    public static void writeBoolean(@NonNull Parcel dest, boolean value) {
        dest.writeByte((byte) (value ? 1 : 0));
    }

    public static void writeString(@NonNull Parcel dest, @Nullable String value) {
        if(value != null) {
            dest.writeByte((byte) 1);
            dest.writeString(value);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static void writeParcelable(@NonNull Parcel dest, @Nullable Parcelable value, int flags) {
        if(value != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(value, flags);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static <T extends Parcelable> void writeTypedArray(@NonNull Parcel dest, @Nullable T[] values, int flags) {
        if(values != null) {
            dest.writeByte((byte) 1);
            dest.writeTypedArray(values, flags);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static <T extends Parcelable> void writeTypedList(@NonNull Parcel dest, @Nullable List<T> values) {
        if(values != null) {
            dest.writeByte((byte) 1);
            dest.writeTypedList(values);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    /**
     * Any non-zero byte reads as true, so this accepts writeBoolean's 1 and also any other
     * non-zero value.
     */
    public static boolean readBoolean(@NonNull Parcel in) {
        return in.readByte() != 0;
    }

    @Nullable
    public static String readString(@NonNull Parcel in) {
        return (in.readByte() == 0) ? null : in.readString();
    }

    /**
     * The flag byte is read before the class loader is used, so a null write costs only one byte
     * and never touches the loader.
     */
    public static <T extends Parcelable> T readParcelable(@NonNull Parcel in, @NonNull ClassLoader loader) {
        return (in.readByte() == 0) ? null : in.readParcelable(loader);
    }

    public static <T extends Parcelable> T[] createTypedArray(@NonNull Parcel in, @NonNull Parcelable.Creator<T> creator) {
        return (in.readByte() == 0) ? null : in.createTypedArray(creator);
    }

    public static <T extends Parcelable> ArrayList<T> createTypedArrayList(@NonNull Parcel in, @NonNull Parcelable.Creator<T> creator) {
        return (in.readByte() == 0) ? null : in.createTypedArrayList(creator);
    }

    /**
     * With a 0 flag the caller's list is returned untouched, not cleared. Otherwise
     * Parcel.readTypedList fills it using the given creator.
     */
    public static <T extends Parcelable> void readTypedList(@NonNull Parcel in, @NonNull Parcelable.Creator<T> creator, @NonNull List<T> list) {
        if(in.readByte() == 0)  {
            return;
        }

        in.readTypedList(list, creator);
    }

    /**
     * Not instantiable; every member is static.
     */
    private ParcelUtil() {}
}
