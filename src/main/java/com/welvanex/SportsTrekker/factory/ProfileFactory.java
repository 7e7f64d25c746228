/*
 * Builds a Profile from a response whose user fields sit under a "user" object. Only "id" is
 * required; without it the result is null. Every other field is optional and, when absent, is only
 * logged at info or warning level. A password passed in by the caller is stored alongside the id.
 * A Facebook profile object, when present, overwrites the full name and marks the account as
 * linked.
 */
package com.welvanex.SportsTrekker.factory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class ProfileFactory {
    private static final String TAG = "ProfileFactory";

    /**
     * Delegates with a null password, so profiles built this way carry no password.
     */
    public static Profile getProfileFromJson(JsonObject data) {
        return getProfileFromJson(data, null);
    }

    /**
     * Returns null for null data, for a missing or non-object "user", and for a missing or
     * non-primitive "id".
     */
    public static Profile getProfileFromJson(JsonObject data, String password) {
        Profile profile;

        if (data == null) {
            profile = null;
        } else {
            JsonElement userElem = data.get("user");

            if (userElem == null) {
                AppLog.e(TAG, "(getProfileFromJson) User information not found!");
                profile = null;
            } else if (!userElem.isJsonObject()) {
                AppLog.e(TAG, "(getProfileFromJson) User information found, but its invalid!");
                profile = null;
            } else {
                JsonObject userObj = userElem.getAsJsonObject();

                JsonElement id = userObj.get("id");
                JsonElement fullName = userObj.get("fullname");
                JsonElement username = userObj.get("username");
                JsonElement email = userObj.get("email");
                JsonElement role = userObj.get("role");
                JsonElement ownsChannels = userObj.get("ownsChannels");
                JsonElement followsChannels = userObj.get("followsChannels");
                JsonElement facebookProfile = userObj.get("facebookProfile");
                JsonElement enablePublishing = userObj.get("enablePublishing");

                profile = new Profile();

                /* Required for all users */
                if (id != null && id.isJsonPrimitive()) {
                    // The password is attached only after the id proves valid, because a null
                    // profile never reaches this point.
                    profile.setId(id.getAsString());
                    profile.setPassword(password);
                } else {
                    AppLog.e(TAG, "(getProfileFromJson) Profile ID is NULL! Not creating object.");
                    profile = null;
                }

                // Once the id check has nulled the profile, this guard skips all optional parsing.
                if (profile != null) {
                    if (fullName != null && fullName.isJsonPrimitive()) {
                        profile.setFullName(fullName.getAsString());
                    } else {
                        AppLog.i(TAG, "(getProfileFromJson) User (" + profile.getId() + ") did not " +
                                "have a valid full name!");
                    }

                    if (username != null && username.isJsonPrimitive()) {
                        profile.setUsername(username.getAsString());
                    } else {
                        AppLog.i(TAG, "(getProfileFromJson) User (" + profile.getId() + ") did not " +
                                "have a valid username!");
                    }

                    if (email != null && email.isJsonPrimitive()) {
                        profile.setEmail(email.getAsString());
                    } else {
                        AppLog.w(TAG, "(getProfileFromJson) User (" + profile.getId() + ") did not " +
                                "have a valid email!");
                    }

                    if (role != null && role.isJsonPrimitive()) {
                        profile.setRole(role.getAsString());
                    } else {
                        AppLog.w(TAG, "(getProfileFromJson) User (" + profile.getId() + ") did not " +
                                "have a valid role!");
                    }

                    // Non-primitive entries, such as objects, arrays and JSON null, are dropped
                    // silently, and numbers become strings. Example: ["a", {"x":1}, 7] gives ["a",
                    // "7"]. A missing array leaves the owned ids unset rather than empty.
                    if (ownsChannels != null && ownsChannels.isJsonArray()) {
                        List<String> ids = new ArrayList<>();

                        JsonArray ownedChannels = ownsChannels.getAsJsonArray();

                        for (JsonElement elem : ownedChannels) {
                            if (elem.isJsonPrimitive()) {
                                ids.add(elem.getAsString());
                            }
                        }

                        profile.setOwnedChannelIds(ids);
                    } else {
                        AppLog.w(TAG, "(getProfileFromJson) User (" + profile.getId() + ") did not " +
                                "have valid owned channels!");
                    }

                    // Same filtering as for owned channels. Here a missing array is logged only at
                    // info level.
                    if (followsChannels != null && followsChannels.isJsonArray()) {
                        List<String> ids = new ArrayList<>();

                        JsonArray followedChannels = followsChannels.getAsJsonArray();

                        for (JsonElement elem : followedChannels) {
                            if (elem.isJsonPrimitive()) {
                                ids.add(elem.getAsString());
                            }
                        }

                        profile.setFollowedChannelIds(ids);
                    } else {
                        AppLog.i(TAG, "(getProfileFromJson) User (" + profile.getId() + ") did not " +
                                "have valid followed channels!");
                    }

                    // The first and last names are joined with one space only when both exist.
                    // "Ann" plus "Lee" gives "Ann Lee", and only "Lee" gives "Lee". With neither,
                    // the empty string still replaces any "fullname" read earlier.
                    if (facebookProfile != null && facebookProfile.isJsonObject()) {
                        JsonObject fbProfile = facebookProfile.getAsJsonObject();

                        JsonElement firstName = fbProfile.get("firstName");
                        JsonElement lastName = fbProfile.get("lastName");

                        int numSet = 0;
                        String name = "";

                        if (firstName != null && firstName.isJsonPrimitive()) {
                            name += firstName.getAsString();
                            ++numSet;
                        } else {
                            AppLog.w(TAG, "(getProfileFromJson) User (" + profile.getId() + ") did " +
                                    "not have a first name!");
                        }


                        if (lastName != null && lastName.isJsonPrimitive()) {
                            // numSet keeps a lone last name from gaining a leading space.
                            if (numSet > 0) {
                                name += " ";
                            }

                            name += lastName.getAsString();
                        } else {
                            AppLog.w(TAG, "(getProfileFromJson) User (" + profile.getId() + ") did " +
                                    "not have a last name!");
                        }

                        profile.setFullName(name);
                        // The linked flag depends only on the facebookProfile object being
                        // present, not on it holding any names.
                        profile.setIsLinkedWithFacebook(true);
                    }

                    if (enablePublishing != null && enablePublishing.isJsonPrimitive()) {
                        // Gson reads non-boolean primitives from their string form, so "yes" gives
                        // false. A missing field leaves Profile's default.
                        profile.setIsPublisher(enablePublishing.getAsBoolean());
                    }
                }
            }
        }

        return profile;
    }
}
