// Stand-in server: the endpoints of the app's K360Api and NotifRegService, of the SDK's retrofit interfaces and statistics, and the plain pages.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers each request from the store. Errors go out as the HTTP code with the message as a plain
 * body, which K360Api hands on as the error message.
 */
class Routes {
    private static final String TAG = "Routes";
    private static final int DEFAULT_PAGE_SIZE = 25;
    /** The bitrate, in bits/s, of a stream's one variant. */
    private static final int HIGH_BANDWIDTH = 2500000;

    private final Store mStore;
    private final File mPagesDir;

    /**
     * An error answer: the HTTP code and the message the app shows or compares.
     */
    static class ApiError extends RuntimeException {
        final int mCode;

        ApiError(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    Routes(Store store, File pagesDir) {
        mStore = store;
        mPagesDir = pagesDir;
    }

    void handle(StubServer.Request request) throws IOException {
        try {
            synchronized (mStore) {
                route(request);
            }
        } catch (ApiError e) {
            request.send(e.mCode, "text/plain; charset=utf-8", e.getMessage().getBytes(StubServer.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            request.send(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StubServer.UTF_8));
        } finally {
            request.mExchange.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Dispatch

    /**
     * The path's "*" segments when method and path match the pattern ("GET /api/users/*"), else
     * null. A "*.json" segment captures the name before ".json".
     */
    private static String[] match(StubServer.Request request, String pattern) {
        int space = pattern.indexOf(' ');
        if (!request.mMethod.equals(pattern.substring(0, space))) {
            return null;
        }
        String[] want = pattern.substring(space + 1).split("/", -1);
        String[] have = request.mPath.split("/", -1);
        if (want.length != have.length) {
            return null;
        }
        List<String> captured = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            String segment = StubServer.Request.decode(have[i].replace("+", "%2B"));
            if (want[i].equals("*")) {
                captured.add(segment);
            } else if (want[i].startsWith("*.")) {
                String suffix = want[i].substring(1);
                if (!segment.endsWith(suffix)) {
                    return null;
                }
                captured.add(segment.substring(0, segment.length() - suffix.length()));
            } else if (!want[i].equals(segment)) {
                return null;
            }
        }
        return captured.toArray(new String[0]);
    }

    private void route(StubServer.Request r) throws IOException {
        String[] m;
        String base = r.baseUrl(mStore.mPort);
        mStore.mMediaBase = r.mediaBaseUrl();
        // Pages, uploads, the SDK's media and data servers and statistics: no Authorization.
        if ((m = match(r, "GET /pages/*")) != null) {
            page(r, m[0]);
        } else if ((m = match(r, "GET /uploads/*/*")) != null) {
            Store.Upload upload = mStore.mUploads.get(m[0] + "/" + m[1]);
            if (upload == null) {
                throw new ApiError(404, "No such file");
            }
            r.send(200, upload.mContentType, upload.mData);
        } else if ((m = match(r, "GET /event-failover/*.json")) != null) {
            JsonObject event = event(m[0]);
            if (!event.has("failover")) {
                throw new ApiError(404, "No failover for event " + m[0]);
            }
            JsonObject json = new JsonObject();
            json.add("id", Store.idValue(Store.str(event, "failover")));
            json(r, json);
        } else if ((m = match(r, "GET /media/*//gameinfo.json")) != null) {
            JsonObject json = new JsonObject();
            json.addProperty("opstatus", Store.status(mediaEvent(m[0])));
            json(r, json);
        } else if ((m = match(r, "GET /media/*/*/high/archiveinfo.json")) != null) {
            archiveInfo(r, mediaEvent(m[0]), m[1]);
        } else if ((m = match(r, "GET /media/*/*.m3u8")) != null) {
            variants(r, mediaEvent(m[0]), m[1]);
        } else if ((m = match(r, "GET /media/*/*/high/mystream.m3u8")) != null) {
            playlist(r, mediaEvent(m[0]), m[1], false);
        } else if ((m = match(r, "GET /media/*/clips/*/*.mp4")) != null) {
            clipPlaylist(r, mediaEvent(m[0]), m[1], m[2]);
        } else if ((m = match(r, "GET /vod/*/*/high/vod.m3u8")) != null) {
            playlist(r, mediaEvent(m[0]), m[1], true);
        } else if (match(r, "GET /loc.txt") != null) {
            // The media server's location: the host the client reached it by.
            r.send(200, "text/plain; charset=utf-8", base.substring("https://".length()).getBytes(StubServer.UTF_8));
        } else if (match(r, "POST /stats") != null) {
            JsonObject sample = body(r);
            if (!sample.has("v")) {
                throw new ApiError(400, "Not a statistics sample");
            }
            mStore.mStats.add(sample);
            JsonObject json = new JsonObject();
            json.addProperty("received", mStore.mStats.size());
            json(r, json);
        } else if (match(r, "POST /api/auth/local") != null) {
            loginLocal(r);
        } else if (match(r, "POST /api/auth/facebook") != null) {
            loginFacebook(r);
        } else if (r.mPath.startsWith("/api/")) {
            apiRoute(r, base);
        } else {
            throw new ApiError(404, "Not found: " + r.mPath);
        }
    }

    private void apiRoute(StubServer.Request r, String base) throws IOException {
        String[] m;
        boolean sdkPath = r.mPath.startsWith("/api/highlights") || (r.mMethod.equals("GET") && r.mPath.startsWith("/api/events/"));
        JsonObject viewer = authorize(r, sdkPath);

        if ((m = match(r, "PUT /api/auth/password/reset/request/*")) != null) {
            JsonObject user = userByLogin(m[0]);
            if (user == null || !m[0].equalsIgnoreCase(Store.str(user, "email"))) {
                throw new ApiError(404, "No account with e-mail " + m[0]);
            }
            mStore.mPasswordResets.add(Store.str(user, "email"));
            JsonObject json = new JsonObject();
            json.addProperty("email", Store.str(user, "email"));
            json(r, json);
        } else if (match(r, "GET /api/version/client/upgrade/android") != null) {
            String accept = r.header("Accept");
            String prefix = "application/version.android.";
            if (accept == null || !accept.startsWith(prefix)) {
                throw new ApiError(400, "No client version in Accept");
            }
            JsonObject json = new JsonObject();
            json.addProperty("upgradeRequired", compareVersions(accept.substring(prefix.length()), mStore.mMinVersion) < 0);
            json(r, json);
        } else if (match(r, "POST /api/users/create") != null) {
            createUser(r);
        } else if ((m = match(r, "GET /api/users/*")) != null) {
            json(r, mStore.userView(user(m[0])));
        } else if ((m = match(r, "PUT /api/users/*")) != null) {
            editUser(r, viewer, m[0]);
        } else if ((m = match(r, "DELETE /api/users/*")) != null) {
            deleteUser(r, viewer, m[0]);
        } else if (match(r, "PUT /api/follows") != null || match(r, "PUT /api/unfollows") != null) {
            follow(r, viewer, r.mPath.equals("/api/follows"));
        } else if (match(r, "GET /api/category/all") != null) {
            JsonArray categories = new JsonArray();
            for (JsonObject category : mStore.mCategories.values()) {
                categories.add(mStore.categoryView(category));
            }
            json(r, wrap("categories", categories));
        } else if ((m = match(r, "GET /api/category/*/content")) != null) {
            categoryContent(r, viewer, base, m[0]);
        } else if (r.mPath.startsWith("/api/channels/")) {
            channelRoute(r, viewer, base);
        } else if (r.mPath.startsWith("/api/events/")) {
            eventRoute(r, viewer, base);
        } else if ((m = match(r, "GET /api/comments/for/user/*/all")) != null) {
            List<JsonElement> clips = new ArrayList<>();
            for (JsonObject clip : sortedClips()) {
                if (m[0].equals(Store.str(clip, "user_id"))) {
                    clips.add(mStore.clipView(clip, base));
                }
            }
            paged(r, "comments", clips);
        } else if (match(r, "GET /api/comments/search/title") != null) {
            String text = searchText(r);
            List<JsonElement> clips = new ArrayList<>();
            for (JsonObject clip : sortedClips()) {
                if (Store.containsText(Store.str(clip, "text"), text)) {
                    clips.add(mStore.clipView(clip, base));
                }
            }
            paged(r, "comments", clips);
        } else if (match(r, "GET /api/activity") != null) {
            homeFeed(r, viewer, base);
        } else if ((m = match(r, "GET /api/activity/channel/*")) != null) {
            channel(m[0]);
            List<JsonElement> items = new ArrayList<>();
            for (JsonObject activity : sortedActivities()) {
                JsonObject view = m[0].equals(mStore.activityChannel(activity)) ? mStore.activityView(activity, viewer, base) : null;
                if (view != null) {
                    items.add(view);
                }
            }
            paged(r, "activities", items);
        } else if (match(r, "GET /api/activity/recommendations") != null) {
            recommendations(r, viewer, base);
        } else if (match(r, "POST /api/receipts") != null) {
            receipt(r, viewer);
        } else if (match(r, "POST /api/devices/create") != null) {
            Map<String, String> form = new LinkedHashMap<>();
            StubServer.Request.parseForm(r.bodyText(), form);
            String deviceId = form.get("deviceId");
            if (deviceId == null || deviceId.isEmpty()) {
                throw new ApiError(400, "deviceId is required");
            }
            JsonObject device = new JsonObject();
            device.addProperty("deviceId", deviceId);
            device.addProperty("os", form.get("os"));
            device.addProperty("user_id", viewer == null ? null : Store.str(viewer, "id"));
            mStore.mDevices.put(deviceId, device);
            json(r, wrap("device", device));
        } else if ((m = match(r, "DELETE /api/devices/*")) != null) {
            JsonObject device = mStore.mDevices.remove(m[0]);
            if (device == null) {
                throw new ApiError(404, "No such device");
            }
            json(r, wrap("device", device));
        } else if ((m = match(r, "GET /api/highlights/*")) != null) {
            event(m[0]);
            JsonArray clips = new JsonArray();
            for (JsonObject clip : sortedClips()) {
                if (m[0].equals(Store.str(clip, "event_id"))) {
                    clips.add(mStore.clipView(clip, base));
                }
            }
            json(r, wrap("comments", clips));
        } else if (match(r, "POST /api/highlights") != null) {
            createClip(r, viewer, base);
        } else if ((m = match(r, "PUT /api/highlights/*")) != null) {
            editClip(r, viewer, base, m[0]);
        } else {
            throw new ApiError(404, "Not found: " + r.mPath);
        }
    }

    private void channelRoute(StubServer.Request r, JsonObject viewer, String base) throws IOException {
        String[] m;
        if (match(r, "GET /api/channels/flagged/featured") != null) {
            List<JsonElement> channels = new ArrayList<>();
            for (JsonObject channel : mStore.mChannels.values()) {
                if (Store.bool(channel, "featured")) {
                    channels.add(mStore.channelView(channel, base));
                }
            }
            json(r, wrap("channels", toArray(channels)));
        } else if (match(r, "GET /api/channels/search/title") != null) {
            String text = searchText(r);
            List<JsonElement> channels = new ArrayList<>();
            for (JsonObject channel : mStore.mChannels.values()) {
                if (Store.containsText(Store.str(channel, "title"), text)) {
                    channels.add(mStore.channelView(channel, base));
                }
            }
            paged(r, "channels", channels);
        } else if ((m = match(r, "GET /api/channels/category/*")) != null) {
            category(m[0]);
            paged(r, "channels", channelsInCategory(m[0], base));
        } else if ((m = match(r, "GET /api/channels/user/*/owned")) != null) {
            user(m[0]);
            List<JsonElement> channels = new ArrayList<>();
            for (JsonObject channel : mStore.channelsOwnedBy(m[0])) {
                channels.add(mStore.channelView(channel, base));
            }
            json(r, wrap("channels", toArray(channels)));
        } else if ((m = match(r, "GET /api/channels/user/*/following")) != null) {
            List<JsonElement> channels = new ArrayList<>();
            for (String channelId : Store.strings(user(m[0]), "followsChannels")) {
                JsonObject channel = mStore.mChannels.get(channelId);
                if (channel != null) {
                    channels.add(mStore.channelView(channel, base));
                }
            }
            paged(r, "channels", channels);
        } else if ((m = match(r, "GET /api/channels/*/unexpanded")) != null) {
            json(r, wrap("channel", mStore.channelView(channel(m[0]), base)));
        } else if ((m = match(r, "GET /api/channels/*/expanded")) != null) {
            // The followers, each shown by the first channel it owns.
            channel(m[0]);
            List<JsonElement> channels = new ArrayList<>();
            for (JsonObject follower : mStore.followersOf(m[0])) {
                List<JsonObject> owned = mStore.channelsOwnedBy(Store.str(follower, "id"));
                if (!owned.isEmpty()) {
                    channels.add(mStore.channelView(owned.get(0), base));
                }
            }
            paged(r, "channels", channels);
        } else if ((m = match(r, "GET /api/channels/*/events/*")) != null) {
            channel(m[0]);
            List<JsonObject> events = mStore.eventsOf(m[0]);
            Store.sortByTime(events, "start_time");
            if (!m[1].equals("all") && !m[1].equals("archived") && !m[1].equals("scheduled")) {
                throw new ApiError(404, "Not found: " + r.mPath);
            }
            List<JsonElement> views = new ArrayList<>();
            for (JsonObject event : events) {
                boolean wanted = m[1].equals("all") || (m[1].equals("archived") && Store.isArchived(event))
                        || (m[1].equals("scheduled") && Store.isUpcoming(event));
                if (wanted && isVisible(event, viewer)) {
                    views.add(mStore.eventView(event, viewer, base));
                }
            }
            paged(r, "events", views);
        } else if ((m = match(r, "PUT /api/channels/*")) != null) {
            editChannel(r, viewer, base, m[0]);
        } else if ((m = match(r, "POST /api/channels/*/upload/*")) != null) {
            JsonObject channel = ownChannel(viewer, m[0]);
            channel.addProperty(imageKey(m[1]), upload(r, base));
            json(r, wrap("channel", mStore.channelView(channel, base)));
        } else if ((m = match(r, "DELETE /api/channels/*/*")) != null) {
            JsonObject channel = ownChannel(viewer, m[0]);
            channel.remove(imageKey(m[1]));
            json(r, wrap("channel", mStore.channelView(channel, base)));
        } else {
            throw new ApiError(404, "Not found: " + r.mPath);
        }
    }

    private void eventRoute(StubServer.Request r, JsonObject viewer, String base) throws IOException {
        String[] m;
        if ((m = match(r, "GET /api/events/id/*")) != null || (m = match(r, "GET /api/events/id/*/")) != null
                || (m = match(r, "GET /api/events/*.json")) != null) {
            json(r, wrap("event", mStore.eventView(event(m[0]), viewer, base)));
        } else if (match(r, "GET /api/events/search/title") != null) {
            String text = searchText(r);
            List<JsonElement> events = new ArrayList<>();
            for (JsonObject event : sortedEvents()) {
                if (Store.containsText(Store.str(event, "title"), text) && isVisible(event, viewer)) {
                    events.add(mStore.eventView(event, viewer, base));
                }
            }
            paged(r, "events", events);
        } else if (match(r, "GET /api/events/flagged/featured") != null || match(r, "GET /api/events/live") != null) {
            boolean featured = r.mPath.endsWith("/featured");
            List<JsonElement> events = new ArrayList<>();
            for (JsonObject event : sortedEvents()) {
                boolean wanted = featured ? Store.bool(event, "featured") : Store.isLive(event);
                if (wanted && isVisible(event, viewer)) {
                    events.add(mStore.eventView(event, viewer, base));
                }
            }
            paged(r, "events", events);
        } else if ((m = match(r, "PUT /api/events/id/*")) != null) {
            JsonObject event = ownEvent(viewer, m[0]);
            JsonObject body = body(r);
            if (body.has("title")) {
                String title = body.get("title").getAsString().trim();
                if (title.isEmpty()) {
                    throw new ApiError(400, "title is empty");
                }
                event.addProperty("title", title);
            }
            if (body.has("start_time")) {
                String start = body.get("start_time").getAsString();
                Store.parseTime(start);
                event.addProperty("start_time", start);
            }
            json(r, wrap("event", mStore.eventView(event, viewer, base)));
        } else if ((m = match(r, "POST /api/events/image/id/*")) != null) {
            JsonObject event = ownEvent(viewer, m[0]);
            event.addProperty("thumbnail", upload(r, base));
            json(r, wrap("event", mStore.eventView(event, viewer, base)));
        } else if ((m = match(r, "DELETE /api/events/delete/data/*")) != null) {
            JsonObject event = ownEvent(viewer, m[0]);
            mStore.mEvents.remove(m[0]);
            json(r, wrap("event", Store.idValue(Store.str(event, "id"))));
        } else {
            throw new ApiError(404, "Not found: " + r.mPath);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts

    /**
     * The caller's user, or null for the guest token (and the SDK's key where the SDK sends it).
     */
    private JsonObject authorize(StubServer.Request r, boolean sdkKeyAllowed) {
        String key = r.header("Authorization");
        if (Store.GUEST_TOKEN.equals(key) || (sdkKeyAllowed && Store.SDK_KEY.equals(key))) {
            return null;
        }
        String userId = key == null ? null : mStore.mSessions.get(key);
        if (userId == null || !mStore.mUsers.containsKey(userId)) {
            throw new ApiError(401, "Unauthorized");
        }
        return mStore.mUsers.get(userId);
    }

    private static JsonObject requireUser(JsonObject viewer) {
        if (viewer == null) {
            throw new ApiError(401, "Not logged in");
        }
        return viewer;
    }

    private void requireSelfOrAdmin(JsonObject viewer, String userId) {
        if (!userId.equals(Store.str(requireUser(viewer), "id")) && !mStore.isAdmin(viewer)) {
            throw new ApiError(403, "Not allowed");
        }
    }

    private JsonObject userByLogin(String login) {
        for (JsonObject user : mStore.mUsers.values()) {
            if (login.equalsIgnoreCase(Store.str(user, "username")) || login.equalsIgnoreCase(Store.str(user, "email"))) {
                return user;
            }
        }
        return null;
    }

    private void sendSession(StubServer.Request r, JsonObject user) throws IOException {
        String token = mStore.newToken();
        mStore.mSessions.put(token, Store.str(user, "id"));
        JsonObject json = wrap("user", mStore.userView(user));
        json.addProperty("token", token);
        json(r, json);
    }

    private void loginLocal(StubServer.Request r) throws IOException {
        JsonObject body = body(r);
        String username = optString(body, "username");
        String password = optString(body, "password");
        JsonObject user = username == null ? null : userByLogin(username);
        if (user == null || password == null || !password.equals(Store.str(user, "password"))) {
            throw new ApiError(401, "Invalid username or password");
        }
        sendSession(r, user);
    }

    /**
     * Facebook tokens cannot be checked here: a token seen before logs in the account it made,
     * a new one makes an account linked with Facebook.
     */
    private void loginFacebook(StubServer.Request r) throws IOException {
        String facebookToken = optString(body(r), "facebook-token");
        if (facebookToken == null || facebookToken.isEmpty()) {
            throw new ApiError(400, "facebook-token is required");
        }
        String userId = mStore.mFacebookTokens.get(facebookToken);
        JsonObject user = userId == null ? null : mStore.mUsers.get(userId);
        if (user == null) {
            user = newUser(null, null);
            user.add("facebookProfile", new JsonObject());
            mStore.mFacebookTokens.put(facebookToken, Store.str(user, "id"));
        }
        sendSession(r, user);
    }

    /**
     * A new user with a channel of its own, as every account here can publish.
     */
    private JsonObject newUser(String email, String password) {
        JsonObject user = new JsonObject();
        String id = mStore.newId();
        user.addProperty("id", id);
        // Until one is chosen the username is the id, which the app reads as "needs a username".
        user.addProperty("username", id);
        if (email != null) {
            user.addProperty("email", email);
            user.addProperty("password", password);
        }
        user.addProperty("role", "user");
        user.add("followsChannels", new JsonArray());
        mStore.mUsers.put(id, user);
        JsonObject channel = new JsonObject();
        String channelId = mStore.newId();
        channel.addProperty("id", channelId);
        channel.addProperty("user_id", id);
        channel.addProperty("title", "channel " + channelId);
        channel.addProperty("description", "");
        mStore.mChannels.put(channelId, channel);
        return user;
    }

    private void createUser(StubServer.Request r) throws IOException {
        JsonObject body = body(r);
        String email = optString(body, "email");
        String password = optString(body, "password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            throw new ApiError(400, "An e-mail address and a password are required");
        }
        if (userByLogin(email) != null) {
            throw new ApiError(400, "Email address already used");
        }
        sendSession(r, newUser(email, password));
    }

    private void editUser(StubServer.Request r, JsonObject viewer, String userId) throws IOException {
        requireSelfOrAdmin(viewer, userId);
        JsonObject user = user(userId);
        JsonObject body = body(r);
        if (body.has("username")) {
            String username = body.get("username").getAsString().trim();
            JsonObject holder = userByLogin(username);
            if (username.isEmpty()) {
                throw new ApiError(400, "username is empty");
            } else if (holder != null && holder != user) {
                // The app reads this message as "username taken".
                throw new ApiError(400, "No return data was expected.");
            }
            String previous = Store.str(user, "username");
            user.addProperty("username", username);
            for (JsonObject channel : mStore.channelsOwnedBy(userId)) {
                String title = Store.str(channel, "title");
                if (title.equals(previous) || title.equals("channel " + Store.str(channel, "id"))) {
                    channel.addProperty("title", username);
                }
            }
        }
        if (body.has("email")) {
            String email = body.get("email").getAsString().trim();
            JsonObject holder = userByLogin(email);
            if (!email.contains("@")) {
                throw new ApiError(400, "Not an e-mail address");
            } else if (holder != null && holder != user) {
                throw new ApiError(400, "Email address already used");
            }
            user.addProperty("email", email);
        }
        if (body.has("password")) {
            String password = body.get("password").getAsString();
            if (password.isEmpty()) {
                throw new ApiError(400, "password is empty");
            }
            user.addProperty("password", password);
        }
        if (body.has("facebookProfile")) {
            user.add("facebookProfile", body.getAsJsonObject("facebookProfile"));
        }
        json(r, wrap("user", mStore.userView(user)));
    }

    private void deleteUser(StubServer.Request r, JsonObject viewer, String userId) throws IOException {
        requireSelfOrAdmin(viewer, userId);
        user(userId);
        mStore.mUsers.remove(userId);
        for (JsonObject channel : mStore.channelsOwnedBy(userId)) {
            String channelId = Store.str(channel, "id");
            mStore.mChannels.remove(channelId);
            for (JsonObject event : mStore.eventsOf(channelId)) {
                mStore.mEvents.remove(Store.str(event, "id"));
            }
            for (JsonObject other : mStore.mUsers.values()) {
                List<String> follows = Store.strings(other, "followsChannels");
                if (follows.remove(channelId)) {
                    Store.setStrings(other, "followsChannels", follows);
                }
            }
        }
        mStore.mSessions.values().removeAll(java.util.Collections.singleton(userId));
        mStore.mFacebookTokens.values().removeAll(java.util.Collections.singleton(userId));
        JsonObject json = new JsonObject();
        json.add("deleted", Store.idValue(userId));
        json(r, json);
    }

    private void follow(StubServer.Request r, JsonObject viewer, boolean following) throws IOException {
        JsonObject body = body(r);
        String userId = optString(body, "userId");
        String channelId = optString(body, "channelId");
        if (userId == null || channelId == null) {
            throw new ApiError(400, "userId and channelId are required");
        }
        requireSelfOrAdmin(viewer, userId);
        JsonObject user = user(userId);
        JsonObject channel = channel(channelId);
        if (userId.equals(Store.str(channel, "user_id"))) {
            throw new ApiError(400, "Cannot follow an own channel");
        }
        List<String> follows = Store.strings(user, "followsChannels");
        follows.remove(channelId);
        if (following) {
            follows.add(channelId);
        }
        Store.setStrings(user, "followsChannels", follows);
        json(r, wrap("user", mStore.userView(user)));
    }

    // ---------------------------------------------------------------------------------------------
    // Channels, events, clips

    private JsonObject ownChannel(JsonObject viewer, String channelId) {
        JsonObject channel = channel(channelId);
        requireSelfOrAdmin(viewer, Store.str(channel, "user_id"));
        return channel;
    }

    private JsonObject ownEvent(JsonObject viewer, String eventId) {
        JsonObject event = event(eventId);
        requireSelfOrAdmin(viewer, String.valueOf(mStore.ownerOfEvent(event)));
        return event;
    }

    private boolean isVisible(JsonObject event, JsonObject viewer) {
        return !"private".equals(Store.str(event, "visibility")) || mStore.isAdmin(viewer)
                || (viewer != null && Store.str(viewer, "id").equals(mStore.ownerOfEvent(event)));
    }

    private static String imageKey(String which) {
        if (which.equals("avatar")) {
            return "avatar_image";
        } else if (which.equals("background")) {
            return "background_image";
        }
        throw new ApiError(404, "No image " + which);
    }

    private void editChannel(StubServer.Request r, JsonObject viewer, String base, String channelId) throws IOException {
        JsonObject channel = ownChannel(viewer, channelId);
        JsonObject body = body(r);
        if (body.has("title")) {
            String title = body.get("title").getAsString().trim();
            if (title.isEmpty()) {
                throw new ApiError(400, "title is empty");
            }
            for (JsonObject other : mStore.mChannels.values()) {
                if (other != channel && title.equalsIgnoreCase(Store.str(other, "title"))) {
                    throw new ApiError(400, "channel name already in use");
                }
            }
            channel.addProperty("title", title);
        }
        if (body.has("description")) {
            channel.addProperty("description", body.get("description").getAsString());
        }
        if (body.has("category")) {
            String category = body.get("category").getAsString();
            if (category.equals("default")) {
                channel.remove("category");
            } else {
                category(category);
                channel.addProperty("category", category);
            }
        }
        json(r, wrap("channel", mStore.channelView(channel, base)));
    }

    private List<JsonElement> channelsInCategory(String categoryId, String base) {
        List<JsonElement> channels = new ArrayList<>();
        for (JsonObject channel : mStore.mChannels.values()) {
            if (categoryId.equals(Store.str(channel, "category"))) {
                channels.add(mStore.channelView(channel, base));
            }
        }
        return channels;
    }

    /**
     * What a category's own api path lists: its channels, their events or the clips of those.
     */
    private void categoryContent(StubServer.Request r, JsonObject viewer, String base, String categoryId) throws IOException {
        JsonObject category = category(categoryId);
        String type = Store.str(category, "content");
        List<JsonElement> results = new ArrayList<>();
        if ("events".equals(type) || "clips".equals(type)) {
            for (JsonObject event : sortedEvents()) {
                JsonObject channel = mStore.mChannels.get(Store.str(event, "channel_id"));
                if (channel == null || !categoryId.equals(Store.str(channel, "category")) || !isVisible(event, viewer)) {
                    continue;
                }
                if ("events".equals(type)) {
                    results.add(mStore.eventView(event, viewer, base));
                } else {
                    for (JsonObject clip : sortedClips()) {
                        if (Store.str(event, "id").equals(Store.str(clip, "event_id"))) {
                            results.add(mStore.clipView(clip, base));
                        }
                    }
                }
            }
        } else {
            type = "channels";
            results = channelsInCategory(categoryId, base);
        }
        JsonObject json = page(r, "results", results);
        json.addProperty("type", type);
        json(r, json);
    }

    private void createClip(StubServer.Request r, JsonObject viewer, String base) throws IOException {
        JsonObject body = body(r);
        JsonObject user = viewer;
        if (user == null) {
            String username = optString(body, "your_user_name");
            user = username == null ? null : userByLogin(username);
        }
        if (user == null) {
            throw new ApiError(401, "No user for the highlight");
        }
        String eventId = optString(body, "eventId");
        JsonObject event = event(eventId == null ? "" : eventId);
        String stream = optString(body, "stream");
        if (stream == null || !Store.strings(event, "streams").contains(stream)) {
            throw new ApiError(400, "Unknown stream " + stream);
        }
        JsonObject clip = new JsonObject();
        String id = mStore.newId();
        clip.addProperty("id", id);
        clip.addProperty("event_id", Store.str(event, "id"));
        clip.addProperty("user_id", Store.str(user, "id"));
        clip.addProperty("stream", stream);
        clip.addProperty("rank", body.has("rank") ? body.get("rank").getAsInt() : 0);
        setClipFields(clip, body);
        clip.addProperty("time", body.has("time") ? body.get("time").getAsString() : Store.now());
        mStore.mClips.put(id, clip);
        mStore.addActivity("clip", id);
        json(r, wrap("comments", mStore.clipView(clip, base)));
    }

    private void editClip(StubServer.Request r, JsonObject viewer, String base, String clipId) throws IOException {
        JsonObject clip = mStore.mClips.get(clipId);
        if (clip == null) {
            throw new ApiError(404, "No highlight " + clipId);
        }
        requireSelfOrAdmin(viewer, Store.str(clip, "user_id"));
        setClipFields(clip, body(r));
        json(r, wrap("comments", mStore.clipView(clip, base)));
    }

    private static void setClipFields(JsonObject clip, JsonObject body) {
        for (String key : new String[] {"text", "start_time", "end_time"}) {
            if (body.has(key)) {
                clip.addProperty(key, body.get(key).getAsString());
            }
        }
        if (Store.parseTime(Store.str(clip, "end_time")) < Store.parseTime(Store.str(clip, "start_time"))) {
            throw new ApiError(400, "The highlight ends before it starts");
        }
        clip.addProperty("modified", body.has("modified") ? body.get("modified").getAsString() : Store.now());
    }

    /**
     * The archive's span on the stream's clock (0 at the event's start, as the player's metadata
     * time stamps): nanoseconds, at least seven digits, of which the SDK's RtaInfo drops the last
     * six to get msec. A live event's archive reaches up to now.
     */
    private void archiveInfo(StubServer.Request r, JsonObject event, String stream) throws IOException {
        onAir(event, stream);
        long begin = Store.parseTime(Store.str(event, "start_time"));
        long end = Store.isLive(event) || !event.has("end_time") ? System.currentTimeMillis() : Store.parseTime(Store.str(event, "end_time"));
        JsonObject json = new JsonObject();
        json.addProperty("begin", String.format(Locale.US, "%07d", 0L));
        json.addProperty("end", String.format(Locale.US, "%07d", (end - begin) * 1000000L));
        json(r, json);
    }

    /**
     * A stream's master playlist: its one variant, "high".
     */
    private void variants(StubServer.Request r, JsonObject event, String stream) throws IOException {
        onAir(event, stream);
        String text = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=" + HIGH_BANDWIDTH + ",RESOLUTION=1280x720\n"
                + stream + "/high/mystream.m3u8\n";
        r.send(200, "application/vnd.apple.mpegurl", text.getBytes(StubServer.UTF_8));
    }

    /**
     * The HLS playlist of a stream: 10 s segments from the event's start to its end, or to now
     * with no end tag while it is live; the replay (vod) playlist of a live event ends at now.
     * Its program date-time is the event's start; the stream's hot-spots of the data ("hotspots",
     * by stream: id, x, y, w, h on a 6400x3600 frame) go in EXT-X-HOTSPOT tags.
     */
    private void playlist(StubServer.Request r, JsonObject event, String stream, boolean replay) throws IOException {
        onAir(event, stream);
        long start = Store.parseTime(Store.str(event, "start_time"));
        long end = Store.isLive(event) || !event.has("end_time") ? System.currentTimeMillis() : Store.parseTime(Store.str(event, "end_time"));
        StringBuilder text = new StringBuilder();
        JsonObject hotSpots = event.getAsJsonObject("hotspots");
        if (hotSpots != null && hotSpots.has(stream)) {
            for (JsonElement element : hotSpots.getAsJsonArray(stream)) {
                JsonObject spot = element.getAsJsonObject();
                text.append(String.format(Locale.US, "#EXT-X-HOTSPOT:ID=%d,X=%d,Y=%d,WIDTH=%d,HEIGHT=%d\n",
                        spot.get("id").getAsInt(), spot.get("x").getAsInt(), spot.get("y").getAsInt(),
                        spot.get("w").getAsInt(), spot.get("h").getAsInt()));
            }
        }
        sendPlaylist(r, text, stream, start, end, replay || !Store.isLive(event));
    }

    /**
     * A clip's video: the playlist of its span of its event's stream.
     */
    private void clipPlaylist(StubServer.Request r, JsonObject event, String clipId, String stream) throws IOException {
        JsonObject clip = found(mStore.mClips, clipId, "highlight");
        if (!Store.str(event, "id").equals(Store.str(clip, "event_id")) || !stream.equals(Store.str(clip, "stream"))) {
            throw new ApiError(404, "No video " + stream + " of highlight " + clipId);
        }
        sendPlaylist(r, new StringBuilder(), stream, Store.parseTime(Store.str(clip, "start_time")),
                Store.parseTime(Store.str(clip, "end_time")), true);
    }

    private static void onAir(JsonObject event, String stream) {
        if (!Store.strings(event, "streams").contains(stream)) {
            throw new ApiError(404, "No stream " + stream);
        }
        if (!Store.isLive(event) && !Store.isArchived(event)) {
            throw new ApiError(404, "Event " + Store.str(event, "id") + " is not on air");
        }
    }

    /**
     * Sends a media playlist of 10 s segments from start to end (epoch msec), after the tags
     * given, with an end tag when ended.
     */
    private static void sendPlaylist(StubServer.Request r, StringBuilder tags, String stream, long start, long end,
                                     boolean ended) throws IOException {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
        text.append(ended ? "#EXT-X-PLAYLIST-TYPE:VOD\n" : "#EXT-X-PLAYLIST-TYPE:EVENT\n");
        text.append(tags).append("#EXT-X-PROGRAM-DATE-TIME:").append(Store.formatTime(start)).append('\n');
        int segment = 0;
        for (long at = start; at < end; at += 10000L) {
            text.append(String.format(Locale.US, "#EXTINF:%.3f,\n", Math.min(10000L, end - at) / 1000.0));
            text.append(stream).append('-').append(segment++).append(".ts\n");
        }
        if (ended) {
            text.append("#EXT-X-ENDLIST\n");
        }
        r.send(200, "application/vnd.apple.mpegurl", text.toString().getBytes(StubServer.UTF_8));
    }

    private void receipt(StubServer.Request r, JsonObject viewer) throws IOException {
        JsonObject user = requireUser(viewer);
        JsonObject body = body(r);
        String eventId = optString(body, "game_id");
        JsonObject event = event(eventId == null ? "" : eventId);
        JsonObject receipt = body.has("receipt") && body.get("receipt").isJsonObject() ? body.getAsJsonObject("receipt") : null;
        if (receipt == null || optString(receipt, "token") == null || optString(receipt, "productId") == null) {
            throw new ApiError(400, "A receipt with token and productId is required");
        }
        if (!event.has("price") || event.get("price").getAsInt() <= 0) {
            throw new ApiError(400, "Event " + eventId + " is free");
        }
        String token = optString(receipt, "token");
        for (JsonObject recorded : mStore.mReceipts) {
            JsonObject earlier = recorded.getAsJsonObject("receipt");
            if (token.equals(optString(earlier, "token"))
                    && !(eventId.equals(Store.str(recorded, "game_id")) && Store.str(user, "id").equals(Store.str(recorded, "user_id")))) {
                throw new ApiError(409, "Receipt already used");
            }
        }
        if (!mStore.hasPurchased(user, eventId)) {
            JsonObject record = new JsonObject();
            record.addProperty("user_id", Store.str(user, "id"));
            record.addProperty("game_id", eventId);
            record.add("receipt", receipt);
            record.addProperty("time", Store.now());
            mStore.mReceipts.add(record);
        }
        JsonArray receipts = new JsonArray();
        for (JsonObject recorded : mStore.mReceipts) {
            if (Store.str(user, "id").equals(Store.str(recorded, "user_id"))) {
                receipts.add(recorded);
            }
        }
        json(r, wrap("receipts", receipts));
    }

    // ---------------------------------------------------------------------------------------------
    // Feeds

    private List<JsonObject> sortedActivities() {
        List<JsonObject> activities = new ArrayList<>(mStore.mActivities);
        Store.sortByTime(activities, "time");
        return activities;
    }

    private List<JsonObject> sortedEvents() {
        List<JsonObject> events = new ArrayList<>(mStore.mEvents.values());
        Store.sortByTime(events, "start_time");
        return events;
    }

    private List<JsonObject> sortedClips() {
        List<JsonObject> clips = new ArrayList<>(mStore.mClips.values());
        Store.sortByTime(clips, "time");
        return clips;
    }

    private boolean activityVisible(JsonObject activity, JsonObject viewer) {
        if ("event".equals(Store.str(activity, "type"))) {
            JsonObject event = mStore.mEvents.get(Store.str(activity, "ref"));
            return event != null && isVisible(event, viewer);
        }
        return true;
    }

    /**
     * A guest sees every activity; a user sees those of the channels followed or owned, and the
     * lists of channels.
     */
    private void homeFeed(StubServer.Request r, JsonObject viewer, String base) throws IOException {
        List<String> channels = new ArrayList<>();
        if (viewer != null) {
            channels.addAll(Store.strings(viewer, "followsChannels"));
            for (JsonObject channel : mStore.channelsOwnedBy(Store.str(viewer, "id"))) {
                channels.add(Store.str(channel, "id"));
            }
        }
        List<JsonElement> items = new ArrayList<>();
        for (JsonObject activity : sortedActivities()) {
            String channelId = mStore.activityChannel(activity);
            boolean wanted = viewer == null || "channel_list".equals(Store.str(activity, "type")) || channels.contains(channelId);
            JsonObject view = wanted && activityVisible(activity, viewer) ? mStore.activityView(activity, viewer, base) : null;
            if (view != null) {
                items.add(view);
            }
        }
        paged(r, "activities", items);
    }

    /**
     * Channels the caller neither owns nor follows (featured first), then events (live, then
     * upcoming, then archived) and the newest clips, as many of each as asked.
     */
    private void recommendations(StubServer.Request r, JsonObject viewer, String base) throws IOException {
        int numChannels = r.queryInt("numChannels", 2);
        int numGames = r.queryInt("numGames", 1);
        int numHighlights = r.queryInt("numHighlights", 2);
        JsonArray items = new JsonArray();
        List<String> follows = viewer == null ? new ArrayList<String>() : Store.strings(viewer, "followsChannels");
        List<JsonObject> channels = new ArrayList<>();
        for (JsonObject channel : mStore.mChannels.values()) {
            boolean own = viewer != null && Store.str(viewer, "id").equals(Store.str(channel, "user_id"));
            if (!own && !follows.contains(Store.str(channel, "id"))) {
                channels.add(Store.bool(channel, "featured") ? 0 : channels.size(), channel);
            }
        }
        for (int i = 0; i < Math.min(numChannels, channels.size()); i++) {
            items.add(recommendation("channel", mStore.channelView(channels.get(i), base), channels.get(i), base));
        }
        List<JsonObject> events = new ArrayList<>();
        for (int pass = 0; pass < 3; pass++) {
            for (JsonObject event : sortedEvents()) {
                boolean wanted = pass == 0 ? Store.isLive(event) : pass == 1 ? Store.isUpcoming(event) : Store.isArchived(event);
                if (wanted && isVisible(event, viewer)) {
                    events.add(event);
                }
            }
        }
        for (int i = 0; i < Math.min(numGames, events.size()); i++) {
            JsonObject event = events.get(i);
            items.add(recommendation("event", mStore.eventView(event, viewer, base), mStore.mChannels.get(Store.str(event, "channel_id")), base));
        }
        int clips = 0;
        for (JsonObject clip : sortedClips()) {
            if (clips < numHighlights && mStore.mEvents.containsKey(Store.str(clip, "event_id"))) {
                items.add(recommendation("clip", mStore.clipView(clip, base), mStore.clipChannel(clip), base));
                clips++;
            }
        }
        json(r, wrap("recommendations", items));
    }

    private JsonObject recommendation(String type, JsonObject content, JsonObject author, String base) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.addProperty("timestamp", Store.now());
        item.add("content", content);
        if (author != null) {
            item.add("author", mStore.channelView(author, base));
        }
        return item;
    }

    // ---------------------------------------------------------------------------------------------
    // Lookups

    private JsonObject user(String id) {
        return found(mStore.mUsers, id, "user");
    }

    private JsonObject channel(String id) {
        return found(mStore.mChannels, id, "channel");
    }

    private JsonObject event(String id) {
        return found(mStore.mEvents, id, "event");
    }

    private JsonObject category(String id) {
        return found(mStore.mCategories, id, "category");
    }

    private JsonObject mediaEvent(String mediaId) {
        JsonObject event = mStore.eventByMediaId(mediaId);
        if (event == null) {
            throw new ApiError(404, "No media " + mediaId);
        }
        return event;
    }

    private static JsonObject found(Map<String, JsonObject> records, String id, String what) {
        JsonObject record = records.get(id);
        if (record == null) {
            throw new ApiError(404, "No " + what + " with id " + id);
        }
        return record;
    }

    // ---------------------------------------------------------------------------------------------
    // Request and answer helpers

    private static String searchText(StubServer.Request r) {
        String text = r.mQuery.get("contains");
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(400, "contains is required");
        }
        return text.trim();
    }

    private static JsonObject body(StubServer.Request r) throws IOException {
        try {
            JsonElement body = new JsonParser().parse(r.bodyText());
            if (body == null || !body.isJsonObject()) {
                throw new ApiError(400, "A JSON object is expected");
            }
            return body.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            throw new ApiError(400, "Bad JSON");
        }
    }

    private static String optString(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject json = new JsonObject();
        json.add(key, value);
        return json;
    }

    private static JsonArray toArray(List<JsonElement> items) {
        JsonArray array = new JsonArray();
        for (JsonElement item : items) {
            array.add(item);
        }
        return array;
    }

    /**
     * One page (pageNumber from 1, pageSize) of the items under key, with "more".
     */
    private static JsonObject page(StubServer.Request r, String key, List<JsonElement> items) {
        int pageNumber = r.queryInt("pageNumber", 1);
        int pageSize = r.queryInt("pageSize", DEFAULT_PAGE_SIZE);
        if (pageNumber < 1 || pageSize < 1) {
            throw new ApiError(400, "pageNumber and pageSize start at 1");
        }
        int from = Math.min(items.size(), (pageNumber - 1) * pageSize);
        int to = Math.min(items.size(), from + pageSize);
        JsonObject json = wrap(key, toArray(items.subList(from, to)));
        json.addProperty("more", to < items.size());
        return json;
    }

    private static void paged(StubServer.Request r, String key, List<JsonElement> items) throws IOException {
        json(r, page(r, key, items));
    }

    private static void json(StubServer.Request r, JsonElement json) throws IOException {
        r.send(200, "application/json; charset=utf-8", json.toString().getBytes(StubServer.UTF_8));
    }

    private void page(StubServer.Request r, String name) throws IOException {
        if (!name.matches("[a-z]+\\.html")) {
            throw new ApiError(404, "No page " + name);
        }
        File file = new File(mPagesDir, name);
        if (!file.isFile()) {
            throw new ApiError(404, "No page " + name);
        }
        r.send(200, "text/html; charset=utf-8", readFile(file));
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * Keeps the multipart part named "file" and answers its URL on this server.
     */
    private String upload(StubServer.Request r, String base) throws IOException {
        String contentType = r.header("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new ApiError(400, "A multipart body is expected");
        }
        String boundary = contentType.substring(at + "boundary=".length()).replace("\"", "");
        int semicolon = boundary.indexOf(';');
        if (semicolon >= 0) {
            boundary = boundary.substring(0, semicolon);
        }
        byte[] body = r.body();
        byte[] delimiter = ("--" + boundary).getBytes(StubServer.UTF_8);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StubServer.UTF_8), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(body, ("\r\n--" + boundary).getBytes(StubServer.UTF_8), headersEnd);
            if (next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StubServer.UTF_8);
            if (headers.contains("name=\"file\"")) {
                String partType = "application/octet-stream";
                String fileName = "file";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.US).startsWith("content-type:")) {
                        partType = line.substring("content-type:".length()).trim();
                    }
                    int name = line.indexOf("filename=\"");
                    if (name >= 0) {
                        fileName = line.substring(name + 10, line.indexOf('"', name + 10)).replaceAll("[^A-Za-z0-9._-]", "_");
                    }
                }
                byte[] data = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                if (data.length == 0) {
                    throw new ApiError(400, "The file is empty");
                }
                String key = mStore.newId() + "/" + (fileName.isEmpty() ? "file" : fileName);
                mStore.mUploads.put(key, new Store.Upload(partType, data));
                return base + "/uploads/" + key;
            }
            start = next + 2;
        }
        throw new ApiError(400, "No part named file");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Compares dotted versions part by part as numbers ("4.10" is after "4.9").
     */
    static int compareVersions(String first, String second) {
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        if (end == 0) {
            throw new ApiError(400, "Bad version " + part);
        }
        return Integer.parseInt(part.substring(0, end));
    }
}
