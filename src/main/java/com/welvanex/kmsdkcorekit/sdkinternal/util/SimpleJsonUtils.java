/*
 * Builds a Gson JsonObject from a map of PrimitiveValue entries, choosing each property's form
 * from the value's getType(). Scalars become primitive properties, with FLOAT and DOUBLE both
 * going through asDouble. ARRAY values are converted element by element, by runtime class, into a
 * JsonArray. An unhandled type raises InvalidParameterException, which is caught and turned into a
 * null result; an unsupported array element instead throws IllegalStateException, which reaches
 * the caller.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.InvalidParameterException;
import java.util.Map;

public class SimpleJsonUtils {

    public static JsonObject buildJsonObject(Map<String, PrimitiveValue> map) {
        try {
            JsonObject obj = new JsonObject();

            for (String key : map.keySet()) {
                // Map values must be non-null, because getType() is called on each one without a
                // check.
                PrimitiveValue value = map.get(key);

                switch (value.getType()) {
                    case NULL:
                        // Gson stores a null element as JSON null.
                        obj.add(key, null);
                        break;

                    case BOOLEAN:
                        obj.addProperty(key, value.asBoolean());
                        break;

                    case INTEGER:
                        obj.addProperty(key, value.asInteger());
                        break;

                    case LONG:
                        obj.addProperty(key, value.asLong());
                        break;

                    case FLOAT: case DOUBLE:
                        obj.addProperty(key, value.asDouble());
                        break;

                    case STRING:
                        obj.addProperty(key, value.asString());
                        break;

                    case ARRAY:
                        Object[] values = value.asArray();
                        JsonArray arr = new JsonArray();

                        // Null elements become JSON null, and Boolean, Number, String and
                        // Character values are wrapped as primitives. Any other class aborts the
                        // whole build.
                        for (Object v : values) {
                            if (v instanceof Boolean) {
                                arr.add(new JsonPrimitive((Boolean) v));
                            } else if (v instanceof Number) {
                                arr.add(new JsonPrimitive((Number) v));
                            } else if (v instanceof String) {
                                arr.add(new JsonPrimitive((String) v));
                            } else if (v instanceof Character) {
                                arr.add(new JsonPrimitive((Character) v));
                            } else if (v == null) {
                                arr.add(JsonNull.INSTANCE);
                            } else {
                                throw new IllegalStateException("Invalid value!");
                            }
                        }

                        obj.add(key, arr);
                        break;

                    default:
                        throw(new InvalidParameterException("Unexpected value type."));
                }
            }

            return obj;
        } catch(InvalidParameterException ex) {
            return null;
        }
    }




    /**
     * Private constructor, so the class is used only through its static method.
     */
    private SimpleJsonUtils() {

    }
}
