/*
 * Turns Gson JSON into Category objects and provides a shared fallback category.
 * getCategoriesFromJson walks an array and passes each object element to getCategoryFromJson. It
 * skips non-object elements with a warning and silently drops objects that yield null.
 * getCategoryFromJson requires an id. Every other missing or malformed field either gets a
 * fallback value or is left unset. DEFAULT_NAME and DEFAULT_COLOR serve as fallbacks both for the
 * static DEFAULT category and for individual fields of parsed categories.
 */
package com.welvanex.SportsTrekker.factory;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class CategoryFactory {
    private static final String TAG = "CategoryFactory";

    /**
     * Fallback ARGB color used both by DEFAULT and whenever a category's color is missing, empty
     * or cannot be parsed.
     */
    @ColorInt
    private static final int DEFAULT_COLOR = 0xFF78909C;
    private static final String DEFAULT_NAME = "uncategorized";

    /**
     * Built once in the static initializer with a name, a color and the default flag, but no id.
     * It is a single shared instance, so calling a setter on it changes it for every user.
     */
    public static final Category DEFAULT;
    static {
        DEFAULT = new Category();
        DEFAULT.setColor(DEFAULT_COLOR);
        DEFAULT.setName(DEFAULT_NAME);
        DEFAULT.setIsDefault(true);
    }


    /**
     * Never returns null; a null array gives an empty list. The list is presized to the array
     * length but can end up shorter. For example, [{id:1}, 5, {name:"x"}] yields one category:
     * index 1 is skipped with a warning, and index 2 is dropped because it has no id.
     */
    public static List<Category> getCategoriesFromJson(@Nullable JsonArray categories) {
        List<Category> list;

        if (categories == null) {
            list = new ArrayList<>();
        } else {
            int size = categories.size();
            list = new ArrayList<>(size);

            JsonElement elem;
            Category category;
            for (int i = 0; i < size; i++) {
                elem = categories.get(i);
                if (elem != null && elem.isJsonObject()) {
                    category = getCategoryFromJson(elem.getAsJsonObject());
                    if (category != null) {
                        list.add(category);
                    }
                } else {
                    AppLog.w(TAG, "(getCategoriesFromJson) Category at index "+i+" could not be parsed!");
                }
            }
        }
        return list;
    }

    /**
     * Returns null for a null item or for an id that is missing or not a primitive. Otherwise it
     * returns a category whose absent fields fall back to defaults.
     */
    public static Category getCategoryFromJson(@Nullable JsonObject item) {
        Category category = null;

        if (item != null) {
            JsonElement id = item.get("id");
            JsonElement name = item.get("name");
            JsonElement color = item.get("color");
            JsonElement userSelectable = item.get("user_selectable");
            JsonElement isDefault = item.get("default");
            JsonElement visibility = item.get("visibility");
            JsonElement imageUri = item.get("image");
            JsonElement iconUri = item.get("icon");
            JsonElement api = item.get("api");

            category = new Category();
            // The id is checked before any other field, so a category without an id is discarded
            // before any fallback work is done.
            if (id != null && id.isJsonPrimitive()) {
                category.setId(id.getAsString());
            } else {
                AppLog.e(TAG, "(getCategoryFromJson) Category ID is NULL! Not creating object.");
                return null;
            }

            if (name != null && name.isJsonPrimitive()) {
                category.setName(name.getAsString());
            } else {
                AppLog.d(TAG, "(getCategoryFromJson) Category (" + category.getId() + ") did not have a valid name!");
                category.setName(DEFAULT_NAME);
            }

            // Color.parseColor throws IllegalArgumentException for text it cannot read. An empty
            // string is thrown explicitly so that it takes the same fallback path and gets
            // DEFAULT_COLOR.
            if (color != null && color.isJsonPrimitive()) {
                try {
                    String sColor = color.getAsString();
                    if (sColor.isEmpty()) {
                        throw new IllegalArgumentException("Color is empty!");
                    }
                    category.setColor(Color.parseColor(sColor));

                } catch (IllegalArgumentException ex) {
                    AppLog.e(TAG, "(getCategoryFromJson) Could not parse color for category (" + category.getId() + ")!");
                    category.setColor(DEFAULT_COLOR);
                }
            } else {
                AppLog.w(TAG, "(getCategoryFromJson) Category (" + category.getId() + ") did not have a valid color!");
                category.setColor(DEFAULT_COLOR);
            }

            // The fallbacks differ by flag: user-selectable defaults to true, while default and
            // visible default to false. A primitive that is not a boolean goes through Gson's
            // string parsing, so "true" reads as true and 1 reads as false.
            if (userSelectable != null && userSelectable.isJsonPrimitive()) {
                category.setIsUserSelectable(userSelectable.getAsBoolean());
            } else {
                category.setIsUserSelectable(true);
            }

            if (isDefault != null && isDefault.isJsonPrimitive()) {
                category.setIsDefault(isDefault.getAsBoolean());
            } else {
                category.setIsDefault(false);
            }

            if (visibility != null && visibility.isJsonPrimitive()) {
                category.setIsVisible(visibility.getAsBoolean());
            } else {
                category.setIsVisible(false);
            }

            // The image, icon and api fields are optional; when they are missing or not primitives
            // they stay unset and nothing is logged.
            if (imageUri != null && imageUri.isJsonPrimitive()) {
                category.setImageUri(imageUri.getAsString());
            }

            if (iconUri != null && iconUri.isJsonPrimitive()) {
                category.setIconUri(iconUri.getAsString());
            }

            if (api != null && api.isJsonPrimitive()) {
                category.setApi(api.getAsString());
            }
        }
        return category;
    }
}
