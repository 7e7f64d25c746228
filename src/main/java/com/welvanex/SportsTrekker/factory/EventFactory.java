/*
 * Turns Gson JSON into Event objects. The array method collects every object element that
 * getEventFromJson accepts. A single event is rejected only when its id is missing. The other
 * fields get fallbacks or are left unset, and a few are derived. Visibility text becomes a private
 * flag, the opstatus text becomes a numeric status, start and end times go through TimeUtil, and
 * the price is mapped to a product SKU by PurchaseManager.
 */
package com.welvanex.SportsTrekker.factory;

import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.manager.PurchaseManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventFactory {
    private static final String TAG = "EventFactory";

    /**
     * Never returns null; a null array gives an empty list. Non-object elements are logged with
     * their index and skipped, and events without an id are dropped silently.
     */
    public static List<Event> getEventsFromJson(@Nullable JsonArray events) {
        List<Event> list;

        if (events == null) {
            list = new ArrayList<>();
        } else {
            int size = events.size();
            list = new ArrayList<>();

            JsonElement elem;
            Event event;
            for (int i = 0; i < size; i++) {
                elem = events.get(i);
                if (elem != null && elem.isJsonObject()) {
                    event = getEventFromJson(elem.getAsJsonObject());
                    if (event != null) {
                        list.add(event);
                    }
                } else {
                    AppLog.w(TAG, "(getEventsFromJson) Event at index "+i+" could not be parsed!");
                }
            }
        }
        return list;
    }

    /**
     * Returns null for a null item or for a missing or non-primitive id; every other field is
     * optional.
     */
    public static Event getEventFromJson(@Nullable JsonObject item) {
        Event event = null;

        if (item != null) {
            JsonElement id = item.get("id");
            JsonElement title = item.get("title");
            JsonElement owner = item.get("owned_by");
            JsonElement channelInfo = item.get("channel");
            // The share URL is read from the camel-case key "shareUrl", unlike the snake-case keys
            // used for most other fields here.
            JsonElement shareUrl = item.get("shareUrl");
            JsonElement thumbImage = item.get("thumbnail");
            JsonElement visibility = item.get("visibility");
            JsonElement startTime = item.get("start_time");
            JsonElement endTime = item.get("end_time");
            JsonElement opStatus = item.get("opstatus");
            JsonElement viewCount = item.get("archive_views");
            JsonElement liveViewers = item.get("live_viewers");
            JsonElement purchasePrice = item.get("price");
            JsonElement wasPurchased = item.get("purchased");
            JsonElement isFeatured = item.get("featured");


            event = new Event();
            if (id != null && id.isJsonPrimitive()) {
                event.setId(id.getAsString());
            } else {
                AppLog.e(TAG, "(getEventFromJson) Event ID is NULL! Not creating object.");
                return null;
            }

            if (title != null && title.isJsonPrimitive()) {
                event.setTitle(title.getAsString());
            } else {
                AppLog.w(TAG,"(getEventFromJson) Event ("+event.getId()+") did not have a valid title!");
            }

            // A missing owner is stored as the literal "Unknown" rather than left unset.
            if (owner != null && owner.isJsonPrimitive()) {
                event.setOwner(owner.getAsString());
            } else {
                event.setOwner("Unknown");
            }

            // A missing channel key leaves the channel unset without logging. A channel object is
            // used only when both its id and its name are primitives; otherwise the event keeps no
            // channel and a warning is logged.
            if (channelInfo != null && channelInfo.isJsonObject()) {
                JsonObject channelObj = channelInfo.getAsJsonObject();
                JsonElement channelId = channelObj.get("id");
                JsonElement channelName = channelObj.get("name");
                if (channelId != null && channelName != null
                        && channelId.isJsonPrimitive() && channelName.isJsonPrimitive()) {
                    event.setChannel(channelId.getAsString(), channelName.getAsString());
                } else {
                    AppLog.w(TAG, "(getEventFromJson) Event ( "+event.getId()+") had channel information but it was invalid!");
                }
            }

            if (thumbImage != null && thumbImage.isJsonPrimitive()) {
                event.setImageUri(thumbImage.getAsString());
            }

            // The match is exact and case-sensitive, so only "private" marks the event private;
            // "Private" or "public" both give false. A missing visibility leaves the flag
            // untouched.
            if (visibility != null && visibility.isJsonPrimitive()) {
                event.setIsPrivate("private".equals(visibility.getAsString()));
            } else {
                AppLog.i(TAG, "(getEventFromJson) Event ("+event.getId()+") did not have a visibility attr!");
            }

            if (startTime != null && startTime.isJsonPrimitive()) {
                event.setStartTime(TimeUtil.parseDateTimeToEpoch(startTime.getAsString()));
            } else {
                AppLog.i(TAG, "(getEventFromJson) Event ("+event.getId()+") did not have a valid start time!");
            }

            if (endTime != null && endTime.isJsonPrimitive()) {
                event.setEndTime(TimeUtil.parseDateTimeToEpoch(endTime.getAsString()));
            } else {
                AppLog.i(TAG, "(getEventFromJson) Event ("+event.getId()+") did not have a valid end time!");
            }

            // getAsInt also parses numeric strings, so both 40 and "40" are read as 40.
            if (viewCount != null && viewCount.isJsonPrimitive()) {
                event.setViewCount(viewCount.getAsInt());
            } else {
                AppLog.i(TAG, "(getEventFromJson) Event ("+event.getId()+") did not have a valid archive_views!");
            }

            if (liveViewers != null && liveViewers.isJsonPrimitive()) {
                event.setLiveViewers(liveViewers.getAsInt());
            } else {
                AppLog.i(TAG, "(getEventFromJson) Event ("+event.getId()+") did not have a valid live_viewers!");
            }

            if (opStatus != null && opStatus.isJsonPrimitive()) {
                // Map the server's opstatus text onto the event's numeric status
                int status;
                // Lowercasing with Locale.US keeps the match independent of the device locale. For
                // example, "In-Progress" becomes "in-progress" and maps to 1, and "WarmUp" maps to
                // 3. Any unrecognised value, such as "paused", falls to the default branch and
                // gets 0, the same as "inactive".
                switch (opStatus.getAsString().toLowerCase(Locale.US)) {
                    case "pregame":
                    case "warmup":
                    case "created":
                        status = 3;
                        break;
                    case "in-progress":
                        status = 1;
                        break;
                    case "archived":
                        status = 2;
                        break;
                    case "testing":
                        status = 4;
                        break;
                    case "inactive":
                    default:
                        status = 0;
                }
                event.setStatus(status);
            } else {
                AppLog.w(TAG,"(getEventFromJson) Event ("+event.getId()+") did not have a valid status!");
            }

            if (shareUrl != null && shareUrl.isJsonPrimitive()) {
                event.setShareUrl(shareUrl.getAsString());
            } else {
                AppLog.i(TAG,"(getEventFromJson) Event ("+event.getId()+") did not have a share url!");
            }

            if (shareUrl != null && shareUrl.isJsonPrimitive()) {
                event.setShareUrl(shareUrl.getAsString());
            } else {
                AppLog.i(TAG,"(getEventFromJson) Event ("+event.getId()+") did not have a share url!");
            }

            // The integer price is turned into a SKU by PurchaseManager. When no SKU matches, this
            // is logged and a null SKU is still stored. A missing price leaves the SKU unset.
            if (purchasePrice != null && purchasePrice.isJsonPrimitive()) {
                String sku = PurchaseManager.getSKUfromKoinsValue(purchasePrice.getAsInt());
                if (sku == null) {
                    AppLog.i(TAG, "(getEventFromJson) Event ("+event.getId()+") did had an Welvanex Coins (PURCHASE PRICE) value!");
                }
                event.setProductSku(sku);
            }

            // Both the purchased and featured flags fall back to false when absent, so each parsed
            // event carries an explicit value for them.
            if (wasPurchased != null && wasPurchased.isJsonPrimitive()) {
                event.setWasPurchased(wasPurchased.getAsBoolean());
            } else {
                event.setWasPurchased(false);
            }

            if (isFeatured != null && isFeatured.isJsonPrimitive()) {
                event.setIsFeatured(isFeatured.getAsBoolean());
            } else {
                event.setIsFeatured(false);
            }
        }
        return event;
    }
}
