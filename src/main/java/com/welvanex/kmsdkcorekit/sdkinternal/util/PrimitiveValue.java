/*
 * Holds one value plus a Type tag so callers can test and read it without instanceof chains. from
 * maps boxed values onto the typed constructors, and the asX accessors return a default unless the
 * tag matches. equals and hashCode treat integer with long, and float with double, as one numeric
 * family each, so numerically equal values compare and hash alike.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.support.annotation.NonNull;

/**
 * Wraps a primitive, string or array value together with its type.
 */
public class PrimitiveValue
{
    public static PrimitiveValue from(Object value) {
        // Byte and Short widen into the int constructor and become INTEGER; arrays and any other
        // type give null rather than a wrapper.
        if (value == null) {
            return new PrimitiveValue();
        }
        else if (value instanceof Boolean) {
            return new PrimitiveValue((boolean) value);
        }
        else if (value instanceof Byte) {
            return new PrimitiveValue((byte) value);
        }
        else if (value instanceof Short) {
            return new PrimitiveValue((short) value);
        }
        else if (value instanceof Integer) {
            return new PrimitiveValue((int) value);
        }
        else if (value instanceof Long) {
            return new PrimitiveValue((long) value);
        }
        else if (value instanceof Float) {
            return new PrimitiveValue((float) value);
        }
        else if (value instanceof Double) {
            return new PrimitiveValue((double) value);
        }
        else if (value instanceof String) {
            return new PrimitiveValue((String) value);
        }

        return null;
    }

    /**
     * Kinds of value held
     */
    public enum Type
    {
        NULL,
        BOOLEAN,
        INTEGER,
        LONG,
        FLOAT,
        DOUBLE,
        STRING,
        ARRAY
    }


    /**
     * Boxed form of the value; null only for Type.NULL.
     */
    private final Object    mValue;
    private final Type      mType;


    public PrimitiveValue() {
        mValue  = null;
        mType   = Type.NULL;
    }


    public PrimitiveValue(boolean value) {
        mValue  = value;
        mType   = Type.BOOLEAN;
    }


    public PrimitiveValue(int value) {
        mValue  = value;
        mType   = Type.INTEGER;
    }


    public PrimitiveValue(long value) {
        mValue  = value;
        mType   = Type.LONG;
    }


    public PrimitiveValue(float value) {
        mValue  = value;
        mType   = Type.FLOAT;
    }


    public PrimitiveValue(double value) {
        mValue  = value;
        mType   = Type.DOUBLE;
    }


    public PrimitiveValue(@NonNull String value) {
        mValue  = value;
        mType   = Type.STRING;
    }


    /**
     * Keeps the array reference itself, and equality on ARRAY compares that reference.
     */
    public <T> PrimitiveValue(T[] value) {
        mValue  = value;
        mType   = Type.ARRAY;
    }


    public boolean asBoolean() {
        // Each accessor returns false, 0 or null when the tag differs, so reading the wrong type
        // gives a default rather than throwing.
        return !isBoolean() ? false : (boolean) mValue;
    }


    public int asInteger() {
        return !isInteger() ? 0 : (int) mValue;
    }


    public long asLong() {
        // INTEGER widens to long, so a wrapped int 7 returns 7L, while a FLOAT returns 0.
        return !isLong() && !isInteger() ? 0 : isInteger() ? (int) mValue : (long) mValue;
    }


    public float asFloat() {
        return !isFloat() ? 0f : (float) mValue;
    }


    public double asDouble() {
        // FLOAT widens to double, so 1.5f returns 1.5; other types return 0.
        return !isDouble() && !isFloat() ? 0d : isFloat() ? (float) mValue : (double) mValue;
    }


    public String asString() {
        return !isString() ? null : (String) mValue;
    }


    public <T> T[] asArray() {
        return !isArray() ? null : (T[]) mValue;
    }


    public Object asObject() {
        return mValue;
    }


    public boolean isNull() {
        return mType == Type.NULL;
    }


    public boolean isBoolean() {
        return mType == Type.BOOLEAN;
    }


    public boolean isInteger() {
        return mType == Type.INTEGER;
    }


    public boolean isLong() {
        return mType == Type.LONG;
    }


    public boolean isFloat() {
        return mType == Type.FLOAT;
    }


    public boolean isDouble() {
        return mType == Type.DOUBLE;
    }


    public boolean isString() {
        return mType == Type.STRING;
    }


    public boolean isArray() {
        return mType == Type.ARRAY;
    }


    public Object getValue() {
        return mValue;
    }


    public Type getType() {
        return mType;
    }


    @Override
    public String toString() {
        return !isNull() ? mValue.toString() : "null";
    }


    @Override
    public int hashCode() {
        // Integers hash through their long value, so INTEGER 5 and LONG 5, which are equal, get
        // the same hash.
        if (isInteger() || isLong()) {
            return Long.valueOf(asLong()).hashCode();
        }
        if (isFloat() || isDouble()) {
            // Zero maps to 0 explicitly because -0.0 and 0.0 compare equal here, but
            // Double.hashCode gives them different hashes.
            return asDouble() == 0d ? 0 : Double.valueOf(asDouble()).hashCode();
        }
        return !isNull() ? mValue.hashCode() : 0;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PrimitiveValue) {
            // Another PrimitiveValue is compared by its raw value, so 5 wrapped as an int and 5
            // wrapped as a long are equal.
            return equals(((PrimitiveValue) obj).getValue());
        }

        // Past this point, obj is null only when this value is NULL too.
        if (obj == null && !isNull()) {
            return false;
        }

        switch (mType) {
            case NULL:
                return obj == null;

            case BOOLEAN:
                if (!(obj instanceof Boolean)) {
                    return false;
                }
                return asBoolean() == (boolean) obj;

            case INTEGER:
                if (obj instanceof Integer) {
                    return asInteger() == (int) obj;
                }
                else if (obj instanceof Long) {
                    // Mixed widths compare after widening the int, so INTEGER 3 equals Long 3L.
                    return asLong() == (long) obj;
                }
                return false;

            case LONG:
                if (!(obj instanceof Long) && !(obj instanceof Integer)) {
                    return false;
                }
                return asLong() == ((Number) obj).longValue();

            case FLOAT:
                if (obj instanceof Float) {
                    return asFloat() == (float) obj;
                }
                else if (obj instanceof Double) {
                    // The float is widened before comparing, so a float matches a Double only when
                    // the widened values are identical; 0.5f equals 0.5d.
                    return asDouble() == (double) obj;
                }
                return false;

            case DOUBLE:
                if (!(obj instanceof Double) && !(obj instanceof Float)) {
                    return false;
                }
                return asDouble() == ((Number) obj).doubleValue();

            case STRING:
                if (!(obj instanceof String)) {
                    return false;
                }
                return asString().equals(obj);

            case ARRAY:
                // Arrays match only the same array instance, not equal contents.
                return mValue == obj;
        }

        return false;
    }
}
