/*
 * Turns Gson JSON into Clip objects. getClipsFromJson walks an array, hands each object element to
 * getClipFromJson, and keeps only the results that are not null. A clip is accepted only if it has
 * an id, a non-empty files array and a non-empty event title; missing any of these makes the
 * method return null. Date-time strings are converted to epoch values through
 * TimeUtil.parseDateTimeToEpoch. The owner fields, text and stream are optional and only logged or
 * left unset when absent.
 */
package com.welvanex.SportsTrekker.factory;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class ClipFactory {
    private static final String TAG = "ClipFactory";

    /**
     * Never returns null; a null array gives an empty list. Non-object elements are logged with
     * their index and skipped.
     */
    public static List<Clip> getClipsFromJson(@Nullable JsonArray clips) {
        List<Clip> list;

        if (clips == null) {
            list = new ArrayList<>();
        } else {
            int size = clips.size();
            list = new ArrayList<>();

            JsonElement elem;
            Clip clip;
            for (int i = 0; i < size; i++) {
                elem = clips.get(i);
                if (elem != null && elem.isJsonObject()) {
                    clip = getClipFromJson(elem.getAsJsonObject());
                    if (clip != null) {
                        list.add(clip);
                    }
                } else {
                    AppLog.w(TAG, "(getClipsFromJson) Clip at index "+i+" could not be parsed!");
                }
            }
        }
        return list;
    }

    /**
     * Fields are copied onto the new clip in order. Several later checks (files, event title) can
     * still return null, and when they do, the partly filled clip is thrown away. Moving a
     * required check after an optional field does not change the result, only which log lines
     * appear.
     */
    public static Clip getClipFromJson(@Nullable JsonObject item) {
        // Reused as the loop variable while collecting file names below.
        JsonElement elem;
        Clip clip = null;

        if (item != null) {
            JsonElement id = item.get("id");
            JsonElement files = item.get("files");
            JsonElement text = item.get("text");
            JsonElement eventId = item.get("event_id");
            // The event title is read from the camel-case key "eventTitle", unlike the snake-case
            // keys around it.
            JsonElement eventTitle = item.get("eventTitle");
            JsonElement startTime = item.get("start_time");
            JsonElement endTime = item.get("end_time");
            JsonElement timestamp = item.get("time");
            JsonElement streamName = item.get("stream");
            JsonElement ownerUserId = item.get("user_id");
            JsonElement ownerUsername = item.get("user");
            JsonElement ownerAvatar = item.get("avatar_image");


            clip = new Clip();
            if (id != null && id.isJsonPrimitive()) {
                clip.setId(id.getAsString());
            } else {
                AppLog.e(TAG, "(getClipFromJson) Clip ID is NULL! Not creating object.");
                return null;
            }

            if (text != null && text.isJsonPrimitive()) {
                clip.setText(text.getAsString());
            } else {
                AppLog.i(TAG, "(getClipFromJson) Clip ("+clip.getId()+") did not have any text!");
            }

            if (streamName != null && streamName.isJsonPrimitive()) {
                clip.setStreamName(streamName.getAsString());
            }

            // The start, end and time fields are each optional; each one that is present is
            // converted independently through TimeUtil.parseDateTimeToEpoch.
            if (startTime != null && startTime.isJsonPrimitive()) {
                clip.setStartTime(TimeUtil.parseDateTimeToEpoch(startTime.getAsString()));
            }

            if (endTime != null && endTime.isJsonPrimitive()) {
                clip.setEndTime(TimeUtil.parseDateTimeToEpoch(endTime.getAsString()));
            }

            if (timestamp != null && timestamp.isJsonPrimitive()) {
                clip.setTimestamp(TimeUtil.parseDateTimeToEpoch(timestamp.getAsString()));
            }

            if (eventId != null && eventId.isJsonPrimitive()) {
                clip.setEventId(eventId.getAsString());
            } else {
                AppLog.i(TAG,"(getClipFromJson) Clip ("+clip.getId()+") did not have a valid event id!");
            }

            // Requires a JSON array with at least one element. Elements that are not primitives
            // are skipped. For example, ["a.mp4", {}, "b.mp4"] becomes ["a.mp4", "b.mp4"], and an
            // array holding only objects passes this check but yields a zero-length array.
            if (files != null && files.isJsonArray() && files.getAsJsonArray().size() > 0) {
                JsonArray jsonArr = files.getAsJsonArray();
                int size = jsonArr.size();
                List<String> list = new ArrayList<>(size);

                for (int i = 0; i < size; i++) {
                    elem = jsonArr.get(i);
                    if (elem != null && elem.isJsonPrimitive()) {
                        list.add(elem.getAsString());
                    }
                }

                // Copies the filtered names into an array of exactly the kept count, so skipped
                // entries leave no null slots.
                String[] arr = new String[list.size()];
                list.toArray(arr);
                clip.setFiles(arr);
            } else {
                AppLog.e(TAG, "(getClipFromJson) Clip ("+clip.getId()+") did not have any files!");
                return null;
            }

            // A present but empty title rejects the clip just as a missing one does;
            // TextUtils.isEmpty covers both the empty and the null case of the string.
            if (eventTitle != null && eventTitle.isJsonPrimitive()) {
                String sEventTitle = eventTitle.getAsString();
                if (TextUtils.isEmpty(sEventTitle)) {
                    AppLog.w(TAG, "(getClipFromJson) Clip ("+clip.getId()+") had an empty or null event title! This likely means the original event was deleted oris otherwise no longer available!");
                    return null;
                }
                clip.setEventTitle(sEventTitle);
            } else {
                AppLog.w(TAG, "(getClipFromJson) Clip ("+clip.getId()+") did not have a valid event title! This likely means the original event was deleted or isotherwise no longer available!");
                return null;
            }

            // The owner id, username and avatar are optional; when missing, each one only logs at
            // info level and stays unset.
            if (ownerUserId != null && ownerUserId.isJsonPrimitive()) {
                clip.setOwnerId(ownerUserId.getAsString());
            } else {
                AppLog.i(TAG,"(getClipFromJson) Clip ("+clip.getId()+") did not have a valid owner user id!");
            }

            if (ownerUsername != null && ownerUsername.isJsonPrimitive()) {
                clip.setOwnerUsername(ownerUsername.getAsString());
            } else {
                AppLog.i(TAG,"(getClipFromJson) Clip ("+clip.getId()+") did not have a valid owner username!");
            }

            if (ownerAvatar != null && ownerAvatar.isJsonPrimitive()) {
                clip.setOwnerAvatar(ownerAvatar.getAsString());
            } else {
                AppLog.i(TAG,"(getClipFromJson) Clip ("+clip.getId()+") did not have a valid owner avatar!");
            }
        }
        return clip;
    }
}
