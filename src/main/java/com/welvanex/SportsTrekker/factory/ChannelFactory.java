/*
 * Turns Gson JSON into Channel objects. The array method gives each object element to
 * getChannelFromJson, logs and skips non-object elements, and drops channels that come back null.
 * A channel is rejected only when its id is missing. Other fields are copied when they are
 * primitives, with a nested category handed to CategoryFactory.getCategoryFromJson. The two
 * event-availability flags default to false, and the remaining optional fields are simply left
 * unset when absent.
 */
package com.welvanex.SportsTrekker.factory;

import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class ChannelFactory {
    private static final String TAG = "ChannelFactory";

    /**
     * Never returns null; a null array gives an empty list. An array with no usable objects also
     * gives an empty list.
     */
    public static List<Channel> getChannelsFromJson(@Nullable JsonArray channels) {
        List<Channel> list;

        if (channels == null) {
            list = new ArrayList<>();
        } else {
            int size = channels.size();
            list = new ArrayList<>();

            JsonElement elem;
            Channel channel;
            for (int i = 0; i < size; i++) {
                elem = channels.get(i);
                if (elem != null && elem.isJsonObject()) {
                    channel = getChannelFromJson(elem.getAsJsonObject());
                    if (channel != null) {
                        list.add(channel);
                    }
                } else {
                    AppLog.w(TAG, "(getChannelsFromJson) Channel at index "+i+" could not be parsed!");
                }
            }
        }
        return list;
    }

    /**
     * Returns null when the item is null or its id is missing or not a primitive; otherwise every
     * recognised field that is present as the right JSON type is copied onto the new channel.
     */
    public static Channel getChannelFromJson(@Nullable JsonObject item) {
        Channel channel = null;

        if (item != null) {
            JsonElement id = item.get("id");
            JsonElement userId = item.get("user_id");
            JsonElement title = item.get("title");
            JsonElement description = item.get("description");
            JsonElement category = item.get("category");
            JsonElement avatarImage = item.get("avatar_image");
            JsonElement backgroundImage = item.get("background_image");
            // The follower count is read from the key "count", while the following count has its
            // own "following_count" key.
            JsonElement followerCount = item.get("count");
            JsonElement followingCount = item.get("following_count");
            JsonElement shareUrl = item.get("share_url");
            JsonElement hasLiveEvents = item.get("has_public_live_events");
            JsonElement hasArchivedEvents = item.get("has_public_archived_events");

            channel = new Channel();
            if (id != null && id.isJsonPrimitive()) {
                channel.setId(id.getAsString());
            } else {
                AppLog.e(TAG, "(getChannelFromJson) Channel ID is NULL! Not creating object.");
                return null;
            }

            if (userId != null && userId.isJsonPrimitive()) {
                channel.setUserId(userId.getAsString());
            }

            if (title != null && title.isJsonPrimitive()) {
                channel.setTitle(title.getAsString());
            }

            if (description != null && description.isJsonPrimitive()) {
                channel.setDescription(description.getAsString());
            }

            // The category must be a JSON object. CategoryFactory can return null for it, for
            // example when it has no id, and that null is then stored as the channel's category.
            if (category != null && category.isJsonObject()) {
                channel.setCategory(CategoryFactory.getCategoryFromJson(category.getAsJsonObject()));
            }

            // avatar_image becomes the channel's icon URI, and background_image becomes its image
            // URI.
            if (avatarImage != null && avatarImage.isJsonPrimitive()) {
                channel.setIconUri(avatarImage.getAsString());
            }

            if (backgroundImage != null && backgroundImage.isJsonPrimitive()) {
                channel.setImageUri(backgroundImage.getAsString());
            }

            // getAsInt also parses string primitives, so both 12 and "12" read as 12.
            if (followerCount != null && followerCount.isJsonPrimitive()) {
                channel.setFollowerCount(followerCount.getAsInt());
            }

            if (followingCount != null && followingCount.isJsonPrimitive()) {
                channel.setFollowingCount(followingCount.getAsInt());
            }

            // A missing share URL only logs at info level and leaves the field unset; it does not
            // reject the channel.
            if (shareUrl != null && shareUrl.isJsonPrimitive()) {
                channel.setShareUrl(shareUrl.getAsString());
            } else {
                AppLog.i(TAG,"(getChannelFromJson) Channel ("+channel.getId()+") did not have a valid share url!");
            }

            // Both event flags fall back to false when absent, so callers always get an explicit
            // value for them.
            if (hasLiveEvents != null && hasLiveEvents.isJsonPrimitive()) {
                channel.setHasLiveEvents(hasLiveEvents.getAsBoolean());
            } else {
                channel.setHasLiveEvents(false);
            }

            if (hasArchivedEvents != null && hasArchivedEvents.isJsonPrimitive()) {
                channel.setHasArchivedEvents(hasArchivedEvents.getAsBoolean());
            } else {
                channel.setHasArchivedEvents(false);
            }

        }
        return channel;
    }
}
