// Stand-in server: its state in memory, seeded from seed.json, and the JSON views the app and the SDK read.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Users, channels, events, clips, categories and feed activities as the data file gives them, and
 * what clients change or record (sessions, follows, receipts, devices, uploads, statistics).
 * Records keep ids as strings; the views write numeric ids as numbers (the SDK reads clip, event
 * and user ids of clips as ints). Callers hold the store's lock.
 */
public class Store {
    private static final String TAG = "Store";

    public static final String GUEST_TOKEN = "guest-local-token";
    public static final String SDK_KEY = "sdk-local-key";

    final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
    final Map<String, JsonObject> mChannels = new LinkedHashMap<>();
    final Map<String, JsonObject> mEvents = new LinkedHashMap<>();
    final Map<String, JsonObject> mClips = new LinkedHashMap<>();
    final Map<String, JsonObject> mCategories = new LinkedHashMap<>();
    final List<JsonObject> mActivities = new ArrayList<>();
    final Map<String, String> mSessions = new LinkedHashMap<>();
    final Map<String, String> mFacebookTokens = new LinkedHashMap<>();
    final List<JsonObject> mReceipts = new ArrayList<>();
    final Map<String, JsonObject> mDevices = new LinkedHashMap<>();
    final List<JsonObject> mStats = new ArrayList<>();
    final List<String> mPasswordResets = new ArrayList<>();
    final Map<String, Upload> mUploads = new LinkedHashMap<>();
    /**
     * The media server URL for the request being answered (set under the store's lock).
     */
    String mMediaBase;
    final String mMinVersion;
    final int mPort;
    private long mNextId;
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * A file a client uploaded, served back under /uploads/.
     */
    static class Upload {
        final String mContentType;
        final byte[] mData;

        Upload(String contentType, byte[] data) {
            mContentType = contentType;
            mData = data;
        }
    }

    Store(File dataFile, String minVersion, int port) throws IOException {
        mPort = port;
        Reader reader = new InputStreamReader(new FileInputStream(dataFile), StubServer.UTF_8);
        JsonObject seed;
        try {
            seed = new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        load(seed.getAsJsonArray("categories"), mCategories);
        load(seed.getAsJsonArray("users"), mUsers);
        load(seed.getAsJsonArray("channels"), mChannels);
        load(seed.getAsJsonArray("events"), mEvents);
        load(seed.getAsJsonArray("clips"), mClips);
        for (JsonElement activity : seed.getAsJsonArray("activities")) {
            mActivities.add(resolveTimes(activity.getAsJsonObject()));
        }
        mMinVersion = minVersion != null ? minVersion : seed.get("minAndroidVersion").getAsString();
    }

    private void load(JsonArray items, Map<String, JsonObject> into) {
        for (JsonElement item : items) {
            JsonObject record = resolveTimes(item.getAsJsonObject());
            String id = record.get("id").getAsString();
            into.put(id, record);
            try {
                mNextId = Math.max(mNextId, Long.parseLong(id) + 1);
            } catch (NumberFormatException ignored) {
                // Only numeric ids take part in numbering new records.
            }
        }
    }

    /**
     * Times in the data file may be relative to the server's start ("now-2h", "now+3d", "now"),
     * so that live, archived and upcoming events stay so.
     */
    private static JsonObject resolveTimes(JsonObject record) {
        for (String key : new String[] {"start_time", "end_time", "time", "modified"}) {
            JsonElement value = record.get(key);
            if (value != null && value.isJsonPrimitive() && value.getAsString().startsWith("now")) {
                record.addProperty(key, formatTime(System.currentTimeMillis() + parseOffset(value.getAsString().substring(3))));
            }
        }
        return record;
    }

    private static long parseOffset(String offset) {
        if (offset.isEmpty()) {
            return 0;
        }
        long amount = Long.parseLong(offset.substring(offset.startsWith("+") ? 1 : 0, offset.length() - 1));
        switch (offset.charAt(offset.length() - 1)) {
            case 'd':
                return amount * 86400000L;
            case 'h':
                return amount * 3600000L;
            default:
                return amount * 60000L;
        }
    }

    static String formatTime(long epochMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis));
    }

    static long parseTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(time).getTime();
        } catch (ParseException e) {
            throw new Routes.ApiError(400, "Bad time: " + time);
        }
    }

    static String now() {
        return formatTime(System.currentTimeMillis());
    }

    String newId() {
        return String.valueOf(mNextId++);
    }

    String newToken() {
        return Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
    }

    // ---------------------------------------------------------------------------------------------
    // Relations

    static String str(JsonObject record, String key) {
        JsonElement value = record.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static boolean bool(JsonObject record, String key) {
        JsonElement value = record.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    static JsonPrimitive idValue(String id) {
        try {
            return new JsonPrimitive(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return new JsonPrimitive(id);
        }
    }

    static List<String> strings(JsonObject record, String key) {
        List<String> list = new ArrayList<>();
        JsonArray array = record.getAsJsonArray(key);
        if (array != null) {
            for (JsonElement element : array) {
                list.add(element.getAsString());
            }
        }
        return list;
    }

    static void setStrings(JsonObject record, String key, List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        record.add(key, array);
    }

    List<JsonObject> channelsOwnedBy(String userId) {
        List<JsonObject> owned = new ArrayList<>();
        for (JsonObject channel : mChannels.values()) {
            if (userId.equals(str(channel, "user_id"))) {
                owned.add(channel);
            }
        }
        return owned;
    }

    List<JsonObject> followersOf(String channelId) {
        List<JsonObject> followers = new ArrayList<>();
        for (JsonObject user : mUsers.values()) {
            if (strings(user, "followsChannels").contains(channelId)) {
                followers.add(user);
            }
        }
        return followers;
    }

    List<JsonObject> eventsOf(String channelId) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject event : mEvents.values()) {
            if (channelId.equals(str(event, "channel_id"))) {
                events.add(event);
            }
        }
        return events;
    }

    String ownerOfEvent(JsonObject event) {
        JsonObject channel = mChannels.get(str(event, "channel_id"));
        return channel == null ? null : str(channel, "user_id");
    }

    boolean isAdmin(JsonObject user) {
        return user != null && "admin".equals(str(user, "role"));
    }

    boolean hasPurchased(JsonObject user, String eventId) {
        if (user == null) {
            return false;
        }
        for (JsonObject receipt : mReceipts) {
            if (eventId.equals(str(receipt, "game_id")) && str(user, "id").equals(str(receipt, "user_id"))) {
                return true;
            }
        }
        return false;
    }

    static String status(JsonObject event) {
        return str(event, "opstatus");
    }

    static boolean isLive(JsonObject event) {
        return "in-progress".equals(status(event));
    }

    static boolean isArchived(JsonObject event) {
        return "archived".equals(status(event));
    }

    static boolean isUpcoming(JsonObject event) {
        String status = status(event);
        return "pregame".equals(status) || "warmup".equals(status) || "created".equals(status);
    }

    static boolean containsText(String value, String text) {
        return value != null && value.toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US));
    }

    /**
     * Newest first by the given time key.
     */
    static void sortByTime(List<JsonObject> records, final String key) {
        Collections.sort(records, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject first, JsonObject second) {
                String a = str(first, key);
                String b = str(second, key);
                return (b == null ? "" : b).compareTo(a == null ? "" : a);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Views

    JsonObject userView(JsonObject user) {
        JsonObject view = new JsonObject();
        String id = str(user, "id");
        view.add("id", idValue(id));
        for (String key : new String[] {"username", "email", "fullname", "role"}) {
            if (user.has(key)) {
                view.add(key, user.get(key));
            }
        }
        JsonArray owns = new JsonArray();
        for (JsonObject channel : channelsOwnedBy(id)) {
            owns.add(idValue(str(channel, "id")));
        }
        view.add("ownsChannels", owns);
        JsonArray follows = new JsonArray();
        for (String channelId : strings(user, "followsChannels")) {
            follows.add(idValue(channelId));
        }
        view.add("followsChannels", follows);
        JsonObject facebook = user.getAsJsonObject("facebookProfile");
        if (facebook != null) {
            JsonObject facebookView = new JsonObject();
            for (String key : new String[] {"facebookId", "firstName", "lastName"}) {
                if (facebook.has(key)) {
                    facebookView.add(key, facebook.get(key));
                }
            }
            view.add("facebookProfile", facebookView);
        }
        view.addProperty("enablePublishing", true);
        return view;
    }

    JsonObject categoryView(JsonObject category) {
        JsonObject view = new JsonObject();
        String id = str(category, "id");
        view.add("id", idValue(id));
        for (String key : new String[] {"name", "color", "user_selectable", "default", "visibility", "image", "icon"}) {
            if (category.has(key)) {
                view.add(key, category.get(key));
            }
        }
        view.addProperty("api", "/api/category/" + id + "/content");
        return view;
    }

    JsonObject channelView(JsonObject channel, String base) {
        JsonObject view = new JsonObject();
        String id = str(channel, "id");
        view.add("id", idValue(id));
        view.add("user_id", idValue(str(channel, "user_id")));
        for (String key : new String[] {"title", "description", "avatar_image", "background_image"}) {
            if (channel.has(key) && !channel.get(key).isJsonNull()) {
                view.add(key, channel.get(key));
            }
        }
        JsonObject category = mCategories.get(str(channel, "category"));
        if (category != null) {
            view.add("category", categoryView(category));
        }
        view.addProperty("count", followersOf(id).size());
        JsonObject owner = mUsers.get(str(channel, "user_id"));
        view.addProperty("following_count", owner == null ? 0 : strings(owner, "followsChannels").size());
        view.addProperty("share_url", base + "/channel/" + id);
        boolean live = false;
        boolean archived = false;
        for (JsonObject event : eventsOf(id)) {
            boolean isPublic = !"private".equals(str(event, "visibility"));
            live |= isPublic && isLive(event);
            archived |= isPublic && isArchived(event);
        }
        view.addProperty("has_public_live_events", live);
        view.addProperty("has_public_archived_events", archived);
        view.addProperty("featured", bool(channel, "featured"));
        return view;
    }

    /**
     * One event JSON for both readers: the app's EventFactory and the SDK's Event (same keys; each
     * maps "opstatus" onto its own status numbers). Media and data URLs point back at this server.
     * Stream URLs are built by the SDK's UriBuilder, which takes only host names with a dot or IP
     * addresses, so the media server is named by the address the request came in on.
     */
    JsonObject eventView(JsonObject event, JsonObject viewer, String base) {
        JsonObject view = new JsonObject();
        String id = str(event, "id");
        view.add("id", idValue(id));
        for (String key : new String[] {"title", "visibility", "start_time", "end_time", "opstatus", "archive_views", "live_viewers"}) {
            if (event.has(key)) {
                view.add(key, event.get(key));
            }
        }
        view.addProperty("video_start_time", str(event, "start_time"));
        JsonObject channel = mChannels.get(str(event, "channel_id"));
        if (channel != null) {
            JsonObject channelView = new JsonObject();
            channelView.add("id", idValue(str(channel, "id")));
            channelView.addProperty("name", str(channel, "title"));
            view.add("channel", channelView);
            view.addProperty("channel_id", str(channel, "id"));
            view.addProperty("owned_by", str(channel, "user_id"));
        }
        if (event.has("thumbnail")) {
            view.add("thumbnail", event.get("thumbnail"));
        }
        if (event.has("price")) {
            view.add("price", event.get("price"));
        }
        view.addProperty("purchased", hasPurchased(viewer, id));
        view.addProperty("featured", bool(event, "featured"));
        view.addProperty("shareUrl", base + "/event/" + id);
        view.addProperty("media_id", mediaId(event));
        JsonArray servers = new JsonArray();
        JsonObject server = new JsonObject();
        server.addProperty("p", mMediaBase);
        server.addProperty("s", mMediaBase);
        servers.add(server);
        view.add("media_servers", servers);
        view.addProperty("data_url", base);
        JsonArray videos = new JsonArray();
        JsonArray tabs = new JsonArray();
        JsonObject clickables = new JsonObject();
        int index = 1;
        for (String stream : strings(event, "streams")) {
            JsonObject video = new JsonObject();
            video.addProperty("src", stream);
            video.addProperty("id", stream);
            video.addProperty("out", stream);
            videos.add(video);
            JsonObject tab = new JsonObject();
            tab.addProperty("src", stream);
            tab.addProperty("name", stream);
            tabs.add(tab);
            JsonObject clickable = new JsonObject();
            clickable.addProperty("src", stream);
            clickable.addProperty("type", "stream");
            clickables.add(String.valueOf(index++), clickable);
        }
        view.add("videos", videos);
        view.add("vtabs", tabs);
        view.add("clickables", clickables);
        JsonObject controls = new JsonObject();
        controls.addProperty("controlsflag", true);
        controls.addProperty("pipsflag", true);
        controls.addProperty("ovflag", true);
        controls.addProperty("tabsflag", true);
        view.add("playercontrols", controls);
        // Widget urls may be paths: the SDK puts data_url in front of them.
        view.add("widgets", event.has("widgets") ? event.get("widgets") : new JsonArray());
        view.addProperty("diaginfo_interval", 10);
        return view;
    }

    static String mediaId(JsonObject event) {
        return event.has("media_id") ? str(event, "media_id") : "m" + str(event, "id");
    }

    JsonObject eventByMediaId(String mediaId) {
        for (JsonObject event : mEvents.values()) {
            if (mediaId.equals(mediaId(event))) {
                return event;
            }
        }
        return null;
    }

    /**
     * A clip for both readers (the app's ClipFactory and the SDK's Clip). A clip of a deleted
     * event keeps an empty event title, which the app reads as gone.
     */
    JsonObject clipView(JsonObject clip, String base) {
        JsonObject view = new JsonObject();
        String id = str(clip, "id");
        view.add("id", idValue(id));
        for (String key : new String[] {"text", "stream", "start_time", "end_time", "time", "modified"}) {
            if (clip.has(key)) {
                view.add(key, clip.get(key));
            }
        }
        view.add("event_id", idValue(str(clip, "event_id")));
        JsonObject event = mEvents.get(str(clip, "event_id"));
        view.addProperty("eventTitle", event == null ? "" : str(event, "title"));
        String mediaId = event == null ? "m" + str(clip, "event_id") : mediaId(event);
        view.addProperty("media_id", mediaId);
        String userId = str(clip, "user_id");
        view.add("user_id", idValue(userId));
        JsonObject user = mUsers.get(userId);
        if (user != null && user.has("username")) {
            view.add("user", user.get("username"));
        }
        List<JsonObject> owned = channelsOwnedBy(userId);
        if (!owned.isEmpty() && owned.get(0).has("avatar_image")) {
            view.add("avatar_image", owned.get(0).get("avatar_image"));
        }
        JsonArray files = new JsonArray();
        files.add(base + "/media/" + mediaId + "/clips/" + id + "/" + str(clip, "stream") + ".mp4");
        view.add("files", files);
        view.add("file_urls", files);
        return view;
    }

    /**
     * A feed item, or null when what it names is gone.
     */
    JsonObject activityView(JsonObject activity, JsonObject viewer, String base) {
        String type = str(activity, "type");
        JsonObject view = new JsonObject();
        view.addProperty("type", type);
        view.addProperty("timestamp", str(activity, "time"));
        view.addProperty("featured", bool(activity, "featured"));
        JsonObject author = null;
        if ("event".equals(type)) {
            JsonObject event = mEvents.get(str(activity, "ref"));
            if (event == null) {
                return null;
            }
            view.add("content", eventView(event, viewer, base));
            author = mChannels.get(str(event, "channel_id"));
        } else if ("clip".equals(type)) {
            JsonObject clip = mClips.get(str(activity, "ref"));
            if (clip == null || !mEvents.containsKey(str(clip, "event_id"))) {
                return null;
            }
            view.add("content", clipView(clip, base));
            author = clipChannel(clip);
        } else if ("channel".equals(type)) {
            author = mChannels.get(str(activity, "ref"));
            if (author == null) {
                return null;
            }
            view.add("content", channelView(author, base));
        } else {
            JsonArray channels = new JsonArray();
            for (String channelId : strings(activity, "refs")) {
                JsonObject channel = mChannels.get(channelId);
                if (channel != null) {
                    channels.add(channelView(channel, base));
                }
            }
            view.add("content", channels);
        }
        if (author != null) {
            view.add("author", channelView(author, base));
        }
        return view;
    }

    /**
     * The channel an activity comes from, or null for lists of channels.
     */
    String activityChannel(JsonObject activity) {
        String type = str(activity, "type");
        if ("event".equals(type)) {
            JsonObject event = mEvents.get(str(activity, "ref"));
            return event == null ? null : str(event, "channel_id");
        } else if ("clip".equals(type)) {
            JsonObject clip = mClips.get(str(activity, "ref"));
            JsonObject channel = clip == null ? null : clipChannel(clip);
            return channel == null ? null : str(channel, "id");
        } else if ("channel".equals(type)) {
            return str(activity, "ref");
        }
        return null;
    }

    /**
     * The channel a clip comes from: its maker's channel that holds the event, else the maker's
     * first channel.
     */
    JsonObject clipChannel(JsonObject clip) {
        List<JsonObject> owned = channelsOwnedBy(str(clip, "user_id"));
        JsonObject event = mEvents.get(str(clip, "event_id"));
        for (JsonObject channel : owned) {
            if (event != null && str(channel, "id").equals(str(event, "channel_id"))) {
                return channel;
            }
        }
        return owned.isEmpty() ? null : owned.get(0);
    }

    void addActivity(String type, String ref) {
        JsonObject activity = new JsonObject();
        activity.addProperty("type", type);
        activity.addProperty("ref", ref);
        activity.addProperty("time", now());
        mActivities.add(activity);
    }

    // ---------------------------------------------------------------------------------------------
    // What tests may look at

    public synchronized List<JsonObject> getStats() {
        return new ArrayList<>(mStats);
    }

    public synchronized List<JsonObject> getReceipts() {
        return new ArrayList<>(mReceipts);
    }

    public synchronized List<JsonObject> getDevices() {
        return new ArrayList<>(mDevices.values());
    }

    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(mPasswordResets);
    }
}
