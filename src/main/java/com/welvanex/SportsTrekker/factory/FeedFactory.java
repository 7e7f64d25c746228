/*
 * Turns a JSON feed array into FeedItem objects. getFeedItemsFromJson walks the array and hands
 * each JSON object to getFeedItemFromJson, keeping only the non-null results. getFeedItemFromJson
 * maps the "type" string to an int and copies the optional featured, author and timestamp fields.
 * It then parses "content" with the event, clip or channel factory, choosing by that type. Every
 * member is static and keeps no state between calls.
 */
package com.welvanex.SportsTrekker.factory;

import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class FeedFactory {
    private static final String TAG = "FeedFactory";

    /**
     * A null array gives an empty list, never null. Items keep their array order, and bad entries
     * are skipped rather than failing the whole feed. Example: [validObj, 5, objWithUnknownType]
     * gives a one-item list, a warning for index 1 and an error for index 2.
     */
    public static List<FeedItem> getFeedItemsFromJson(@Nullable JsonArray feedItems) {
        List<FeedItem> data;

        if (feedItems == null) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>();

            for (int k = 0; k < feedItems.size(); ++k) {
                JsonElement elem = feedItems.get(k);

                if (elem == null || !elem.isJsonObject()) {
                    AppLog.w(TAG, "(getFeedItemsFromJson) Feed Item at index " + k + " could not be parsed!");
                    continue;
                }

                FeedItem item = getFeedItemFromJson(elem.getAsJsonObject());

                if (item != null) {
                    data.add(item);
                }
            }
        }

        return data;
    }

    /**
     * Returns null when data is null, when "type" is missing or unknown, or when "content" is not
     * the JSON kind that type needs.
     */
    @Nullable
    public static FeedItem getFeedItemFromJson(JsonObject data) {
        FeedItem feedItem;

        if (data == null) {
            feedItem = null;
        } else {
            JsonElement type = data.get("type");
            JsonElement isFeatured = data.get("featured");
            JsonElement timestamp = data.get("timestamp");
            JsonElement author = data.get("author");
            JsonElement content = data.get("content");

            feedItem = new FeedItem();

            /* Required for all Feed Items */
            if (type == null || !type.isJsonPrimitive()) {
                AppLog.e(TAG, "(getFeedItemFromJson) Feed Item did not have a valid type!");
                return null;
            } else {
                int typeInt;

                // The match is on exact lowercase strings. A numeric primitive such as 1 is read
                // by Gson as "1", so it lands in default and the item is rejected.
                switch (type.getAsString()) {
                    case "event":
                        typeInt = 0;
                        break;

                    case "clip":
                        typeInt = 1;
                        break;

                    case "channel":
                        typeInt = 2;
                        break;

                    case "channel_list":
                        typeInt = 10;
                        break;

                    default:
                        AppLog.e(TAG, "(getFeedItemFromJson) Feed Item did not have a valid type!");
                        return null;
                }

                feedItem.setType(typeInt);
            }

            // With Gson, a non-boolean primitive is parsed from its string form, so "yes" or 1
            // gives false. A missing field leaves FeedItem's own default.
            if (isFeatured != null && isFeatured.isJsonPrimitive()) {
                feedItem.setIsFeatured(isFeatured.getAsBoolean());
            }

            // The type is already set at this point, so this check works: featured-channel items
            // never get an author even if one is sent.
            if (author != null && author.isJsonObject() && feedItem.getType() != FeedItem.TYPE_FEATURED_CHANNELS) {
                feedItem.setAuthor(ChannelFactory.getChannelFromJson(author.getAsJsonObject()));
            }

            // The timestamp string is converted to epoch time by TimeUtil. A missing or
            // non-primitive value leaves the FeedItem default untouched.
            if (timestamp != null && timestamp.isJsonPrimitive()) {
                feedItem.setTimestamp(TimeUtil.parseDateTimeToEpoch(timestamp.getAsString()));
            }

            // Event, clip and channel items need an object in "content", while featured channels
            // need an array. On a mismatch feedItem becomes null, so the fields already set are
            // thrown away and the caller gets null.
            switch (feedItem.getType()) {
                case FeedItem.TYPE_EVENT:
                    if (content != null && content.isJsonObject()) {
                        feedItem.setContent(EventFactory.getEventFromJson(content.getAsJsonObject()));
                    } else {
                        AppLog.e(TAG, "(getFeedItemFromJson) Feed Item did not have a valid event!");
                        feedItem = null;
                    }

                    break;

                case FeedItem.TYPE_CLIP:
                    if (content != null && content.isJsonObject()) {
                        feedItem.setContent(ClipFactory.getClipFromJson(content.getAsJsonObject()));
                    } else {
                        AppLog.e(TAG, "(getFeedItemFromJson) Feed Item did not have a valid clip!");
                        feedItem = null;
                    }

                    break;

                case FeedItem.TYPE_CHANNEL:
                    if (content != null && content.isJsonObject()) {
                        feedItem.setContent(ChannelFactory.getChannelFromJson(content.getAsJsonObject()));
                    } else {
                        AppLog.e(TAG, "(getFeedItemFromJson) Feed Item did not have a valid channel!");
                        feedItem = null;
                    }

                    break;

                case FeedItem.TYPE_FEATURED_CHANNELS:
                    if (content != null && content.isJsonArray()) {
                        feedItem.setFeaturedChannels(ChannelFactory.getChannelsFromJson(content.getAsJsonArray()));
                    } else {
                        AppLog.e(TAG, "(getFeedItemFromJson) Feed Item did not have a valid FEATURED CHANNELS!");
                        feedItem = null;
                    }

                    break;
            }
        }

        return feedItem;
    }
}
