package com.welvanex.kmsdkcorekit.reports;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvanex.kmsdkcorekit.sdkinternal.util.PrimitiveValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A report, which represents a system/client related data or an event.
 *
 * Note that reports are mutable in terms of a dynamic key/value pair definitions,
 * but default fields must be provided during initialization and must not be changed
 * by {@link ReportManager}.
 */
public class Report {

    private int mType;
    /**
     * Holds every field, including those whose value has type NULL. Such fields count for has()
     * but are hidden by getFields(), getType(String) and toString().
     */
    private Map<String, PrimitiveValue> mValues;
    /**
     * Set only by the three-argument constructor and null otherwise. It is held as a strong
     * reference for the whole life of the report.
     */
    private Context mContext;

    /**
     * Creates an instance of {@link Report}.
     *
     * @param type report type, one of {@link Reports#TYPE_STATS}, {@link Reports#TYPE_STATUS},
     *             {@link Reports#TYPE_UI}, {@link Reports#TYPE_VIEWER}
     * @see Reports
     */
    public Report(@Reports.Type int type) {
        // Starts with an empty map. Fields are added later only through the package-private
        // setters.
        mType = type;
        mValues = new HashMap<>();
    }

    /**
     * Creates an instance of {@link Report}.
     *
     * @param type report type, one of {@link Reports#TYPE_STATS}, {@link Reports#TYPE_STATUS},
     *             {@link Reports#TYPE_UI}, {@link Reports#TYPE_VIEWER}
     * @param values initial values map
     * @see Reports
     */
    public Report(@Reports.Type int type, @NonNull Map<String, PrimitiveValue> values) {
        mType = type;
        // The map is copied, so later changes to the caller's map do not reach the report.
        // HashMap's copy constructor is shallow, so the PrimitiveValue entries themselves are
        // shared.
        mValues = new HashMap<>(values);
    }

    /**
     * Creates an instance of {@link Report}.
     *
     * NOTE: Usually it's better to avoid passing {@link Context} to the report, it's a memory
     * leak suspect. This constructor must be used only if other constructors are not applicable
     * and if context is a short-live object.
     *
     * @param type report type, one of {@link Reports#TYPE_STATS}, {@link Reports#TYPE_STATUS},
     *             {@link Reports#TYPE_UI}, {@link Reports#TYPE_VIEWER}
     * @param values initial values map
     * @param context associated {@link Context}
     * @see Reports
     */
    public Report(@Reports.Type int type, @NonNull Map<String, PrimitiveValue> values,
            Context context) {

        mType = type;
        // Same shallow copy as in the two-argument constructor.
        mValues = new HashMap<>(values);
        mContext = context;
    }

    /**
     * Returns report type.
     *
     * @return report type
     */
    public int getType() {
        return mType;
    }

    /**
     * Returns associated {@link Context}.
     * Note that usually context must not be used anywhere but in {@link ReportManager} and must be
     * treated like a reference to a transient object.
     *
     * @return associated {@link Context}
     */
    @Nullable
    public Context getContext() {
        return mContext;
    }

    /**
     * Returns fields/properties known to this report.
     * Note that the returned set is a newly created copy, so each method call is a heavy
     * operation.
     *
     * @return fields/properties known to this report
     */
    public Set<String> getFields() {
        // Pre-sized to the key count, since the result can never be larger than the map.
        Set<String> fields = new HashSet<>(mValues.keySet().size());
        for (String field : mValues.keySet()) {
            // Skips keys mapped to null and values of type NULL. A field set to null is therefore
            // absent here even though has() returns true for it.
            if (mValues.get(field) != null && mValues.get(field).getType() != PrimitiveValue.Type.NULL) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Returns a value associated with a given key as a boolean.
     *
     * If the key does not exist or does not represent a boolean, <code>false</code> is returned.
     *
     * @param field key to lookup
     * @return associated value as a boolean
     */
    public boolean getBoolean(String field) {
        return getBoolean(field, false);
    }

    /**
     * Returns a value associated with a given key as a boolean.
     *
     * If the key does not exist or does not represent a boolean,
     * <code>defaultValue</code> is returned.
     *
     * @param field key to lookup
     * @param defaultValue the default value to be returned (if key is not found)
     * @return associated value as a boolean
     */
    public boolean getBoolean(String field, boolean defaultValue) {
        boolean value = defaultValue;
        if (field != null) {
            // A null field skips the lookup and returns the default. The stored value is used only
            // when isBoolean() accepts it; a field of another type also yields the default.
            PrimitiveValue primitive = mValues.get(field);
            if (primitive != null && primitive.isBoolean()) {
                value = primitive.asBoolean();
            }
        }
        return value;
    }

    /**
     * Returns a value associated with a given key as a 32-bit integer.
     *
     * If the key does not exist or does not represent a 32-bit integer, <code>0</code> is returned.
     *
     * @param field key to lookup
     * @return associated value as a 32-bit integer
     */
    public int getInt(String field) {
        return getInt(field, 0);
    }

    /**
     * Returns a value associated with a given key as a 32-bit integer.
     *
     * If the key does not exist or does not represent a 32-bit integer, <code>defaultValue</code>
     * is returned.
     *
     * @param field key to lookup
     * @param defaultValue the default value to be returned (if key is not found)
     * @return associated value as a 32-bit integer
     */
    public int getInt(String field, int defaultValue) {
        int value = defaultValue;
        if (field != null) {
            PrimitiveValue primitive = mValues.get(field);
            // Same rule as getBoolean: only a value passing isInteger() is used. A field of
            // another type yields the default rather than a conversion.
            if (primitive != null && primitive.isInteger()) {
                value = primitive.asInteger();
            }
        }
        return value;
    }

    /**
     * Returns a value associated with a given key as a 64-bit integer.
     *
     * If the key does not exist or does not represent a 64-bit integer, <code>0</code> is returned.
     *
     * @param field key to lookup
     * @return associated value as a 64-bit integer
     */
    public long getLong(String field) {
        return getLong(field, 0);
    }

    /**
     * Returns a value associated with a given key as a 64-bit integer.
     *
     * If the key does not exist or does not represent a 64-bit integer, <code>defaultValue</code>
     * is returned.
     *
     * @param field key to lookup
     * @param defaultValue the default value to be returned (if key is not found)
     * @return associated value as a 64-bit integer
     */
    public long getLong(String field, long defaultValue) {
        long value = defaultValue;
        if (field != null) {
            PrimitiveValue primitive = mValues.get(field);
            // A value is used only when isLong() accepts it; otherwise the default is returned.
            if (primitive != null && primitive.isLong()) {
                value = primitive.asLong();
            }
        }
        return value;
    }

    /**
     * Returns a value associated with a given key as a 32-bit float-point.
     *
     * If the key does not exist or does not represent a 32-bit float-point number,
     * <code>0</code> is returned.
     *
     * @param field key to lookup
     * @return associated value as a 32-bit float-point
     */
    public float getFloat(String field) {
        return getFloat(field, 0);
    }

    /**
     * Returns a value associated with a given key as a 32-bit float-point.
     *
     * If the key does not exist or does not represent a 32-bit float-point number,
     * <code>defaultValue</code> is returned.
     *
     * @param field key to lookup
     * @param defaultValue the default value to be returned (if key is not found)
     * @return associated value as a 32-bit float-point
     */
    public float getFloat(String field, float defaultValue) {
        float value = defaultValue;
        if (field != null) {
            PrimitiveValue primitive = mValues.get(field);
            // A value is used only when isFloat() accepts it; otherwise the default is returned.
            if (primitive != null && primitive.isFloat()) {
                value = primitive.asFloat();
            }
        }
        return value;
    }

    /**
     * Returns a value associated with a given key as a 64-bit float-point.
     *
     * If the key does not exist or does not represent a 64-bit float-point number,
     * <code>0.0</code> is returned.
     *
     * @param field key to lookup
     * @return associated value as a 64-bit float-point
     */
    public double getDouble(String field) {
        return getDouble(field, 0.0);
    }

    /**
     * Returns a value associated with a given key as a 64-bit float-point.
     *
     * If the key does not exist or does not represent a 64-bit float-point number,
     * <code>defaultValue</code> is returned.
     *
     * @param field key to lookup
     * @param defaultValue the default value to be returned (if key is not found)
     * @return associated value as a 64-bit float-point
     */
    public double getDouble(String field, double defaultValue) {
        double value = defaultValue;
        if (field != null) {
            PrimitiveValue primitive = mValues.get(field);
            // A value is used only when isDouble() accepts it; otherwise the default is returned.
            if (primitive != null && primitive.isDouble()) {
                value = primitive.asDouble();
            }
        }
        return value;
    }

    /**
     * Returns a value associated with a given key as a string.
     *
     * If the key does not exist or does not represent a string, <code>null</code> is returned.
     *
     * @param field key to lookup
     * @return associated value as a string
     */
    @Nullable
    public String getString(String field) {
        return getString(field, null);
    }

    /**
     * Returns a value associated with a given key as a string.
     *
     * If the key does not exist or does not represent a string, <code>defaultValue</code>
     * is returned.
     *
     * @param field key to lookup
     * @param defaultValue the default value to be returned (if key is not found)
     * @return associated value as a string
     */
    public String getString(String field, String defaultValue) {
        String value = defaultValue;
        if (field != null) {
            PrimitiveValue primitive = mValues.get(field);
            // A value is used only when isString() accepts it, so a null field or a non-string
            // value returns defaultValue.
            if (primitive != null && primitive.isString()) {
                value = primitive.asString();
            }
        }
        return value;
    }

    /**
     * Returns a value type associated with a given key as a string.
     *
     * If the key does not exist or holds a null value, <code>null</code> is returned.
     *
     * @param field key to lookup
     * @return field type as a string
     */
    @Nullable
    public String getType(String field) {
        // Unlike the getters above, there is no null check. HashMap accepts a null key, so a null
        // field returns null unless a value was stored under null.
        PrimitiveValue value = mValues.get(field);
        // Returns the enum name in lower case, e.g. Type.STRING gives "string". NULL-typed values
        // return null, just like missing ones.
        return value == null || value.getType() == PrimitiveValue.Type.NULL
                ? null
                : value.getType().toString().toLowerCase(Locale.US);
    }

    /**
     * Returns <code>true</code> if associated report contains a value for a given field.
     *
     * @param field field name
     * @return <code>true</code> if report contains a value for a given field;
     *         <code>false</code> otherwise
     */
    public boolean has(@NonNull String field) {
        // Checks key presence only, so a field holding a NULL-typed value counts as present.
        return mValues.containsKey(field);
    }

    /**
     * String representation of a report.
     *
     * @return string representation of the report
     */
    @Override
    public String toString() {
        // Iterates the copy from getFields(), so null and NULL-typed values never reach the
        // switch. Field order follows the HashSet and is unspecified.
        Set<String> fields = getFields();
        StringBuilder sb = new StringBuilder("{");
        for (String field: fields) {
            sb.append("\n    ");
            sb.append(field);
            sb.append(": ");

            PrimitiveValue value = mValues.get(field);
            switch (value.getType()) {
                case NULL:
                    sb.append("null");
                    break;

                case BOOLEAN:
                    sb.append(value.asBoolean() ? "true" : "false");
                    break;

                // Both integer widths print through asLong, and both floating widths through
                // asDouble, e.g. an int 7 prints as 7.
                case INTEGER:
                case LONG:
                    sb.append(value.asLong());
                    break;

                case FLOAT:
                case DOUBLE:
                    sb.append(value.asDouble());
                    break;

                case STRING:
                    sb.append('"');
                    sb.append(value.asString());
                    sb.append('"');
                    break;

                default:
                    sb.append("\"NA\"");
                    break;
            }
            sb.append(',');
        }
        // Drops the trailing comma after the last field. For example, fields a=1 and b="x" give
        // "{\n    a: 1,\n    b: \"x\"\n}", and an empty report gives "{\n}".
        if (fields.size() > 0) {
            sb.replace(sb.length() - 1, sb.length(), "");
        }
        sb.append("\n}");
        return sb.toString();
    }

    /**
     * These setters are package-private, so only classes in this package, such as ReportManager,
     * can add or overwrite fields. A null field name is ignored, and an existing value under the
     * same name is replaced.
     */
    void set(String field, boolean value) {
        if (field != null) {
            mValues.put(field, new PrimitiveValue(value));
        }
    }

    void set(String field, int value) {
        if (field != null) {
            mValues.put(field, new PrimitiveValue(value));
        }
    }

    void set(String field, long value) {
        if (field != null) {
            mValues.put(field, new PrimitiveValue(value));
        }
    }

    void set(String field, double value) {
        if (field != null) {
            mValues.put(field, new PrimitiveValue(value));
        }
    }

    void set(String field, float value) {
        if (field != null) {
            mValues.put(field, new PrimitiveValue(value));
        }
    }

    void set(String field, String value) {
        if (field != null) {
            mValues.put(field, new PrimitiveValue(value));
        }
    }

    /**
     * A null map is ignored. An entry is skipped when PrimitiveValue.from returns null for its
     * value, which leaves any earlier value for that field in place; every other entry overwrites.
     */
    void setAll(Map<String, Object> entries) {
        if (entries != null) {
            for (String field: entries.keySet()) {
                PrimitiveValue value = PrimitiveValue.from(entries.get(field));
                if (value != null) {
                    mValues.put(field, value);
                }
            }
        }
    }
}
