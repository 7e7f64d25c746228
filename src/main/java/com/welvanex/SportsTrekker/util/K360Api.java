package com.welvanex.SportsTrekker.util;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.factory.CategoryFactory;
import com.welvanex.SportsTrekker.factory.ChannelFactory;
import com.welvanex.SportsTrekker.factory.ClipFactory;
import com.welvanex.SportsTrekker.factory.EventFactory;
import com.welvanex.SportsTrekker.factory.FeedFactory;
import com.welvanex.SportsTrekker.factory.ProfileFactory;
import com.welvanex.SportsTrekker.factory.SessionFactory;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.SportsTrekker.purchase.Purchase;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * Callers create it with with(context), optionally chain disableNoConnectionEvents(), and then
 * call one request method. Every request method returns at once, and its result arrives through a
 * listener; the early-exit checks call the listener before the method returns, and the network
 * results come later from Ion's callback.
 */
public class K360Api {

    // region Private Constants
    private static final String TAG = "K360Api";

    /**
     * Each endpoint constant is a path relative to the API server, and it starts with "/" so that
     * toUrl can append it directly to the server address held in the config.
     */
    private final static String EXT_CHANNELS = "/api/channels";

    private final static String EXT_EVENTS = "/api/events";

    private final static String EXT_USERS = "/api/users";

    private final static String EXT_ACTIVITY = "/api/activity";
    /**
     * Nested under the activity path, so it resolves to "/api/activity/recommendations" before
     * toUrl adds the server.
     */
    private final static String EXT_RECOMMENDATIONS = EXT_ACTIVITY + "/recommendations";

    /**
     * The clip methods use this path too: getClipsCreatedByUser and getClipsByTitle request it,
     * and getClips reads a "comments" array into Clip objects.
     */
    private final static String EXT_COMMENTS = "/api/comments";

    private final static String EXT_AUTH = "/api/auth";

    private final static String EXT_VERSION = "/api/version";

    private final static String EXT_RECEIPTS = "/api/receipts";

    private final static String EXT_CATEGORY = "/api/category";
    // endregion

    // region Private Fields
    private Context mContext;

    /**
     * Read once in the constructor, so a config changed later in ServerConfigManager is not seen
     * by an instance that already exists; it is seen by the next with() call.
     */
    private ServerConfig mConfig;

    /**
     * False by default; only disableNoConnectionEvents sets it, and validateConnection reads it to
     * choose which NetworkUtil check runs.
     */
    private boolean mAreNoConnectionEventsDisabled;
    // endregion

    // region Constructors
    public static K360Api with(Context context) {
        // A new instance is made on every call, so settings such as disableNoConnectionEvents
        // apply only to the instance they are chained on, never to later with() calls.
        return new K360Api(context);
    }

    private K360Api(Context context) {
        mContext = context;
        // The config must be available from ServerConfigManager before with() is called, because
        // toUrl reads mConfig on every request.
        mConfig = ServerConfigManager.getInstance().getConfig();
    }
    // endregion

    // region Public Configuration Methods
    public K360Api disableNoConnectionEvents() {
        // The flag is never reset, so the instance keeps using NetworkUtil.isConnected for all of
        // its later requests.
        this.mAreNoConnectionEventsDisabled = true;
        // Returns this so the call can be chained, as in
        // K360Api.with(context).disableNoConnectionEvents().getProfile(listener).
        return this;
    }
    // endregion

    // region Account

    // region Listeners
    public interface LoginResponseListener {
        /**
         * On failure the exception is non-null and both session and profile are null; on success
         * the exception is null and both values come from the same response JSON.
         */
        void onLoginResponse(RequestException exception, Session session, Profile profile);
    }
    // endregion

    // region Public Methods
    public void authenticateBasic(@NonNull final String username, @NonNull final String password, @NonNull final LoginResponseListener callback) {
        // Posts the username and password as a JSON body to /api/auth/local. On success it builds
        // the Profile and the Session from the same response object, and it hands the plain
        // password to ProfileFactory along with the JSON.
        AppLog.d(TAG, "(authenticateBasic) called.");

        // Checked before any request is built, so when offline the listener runs on the caller's
        // thread before this method returns.
        if(!validateConnection()) {
            callback.onLoginResponse(createDisconnectedException(), null, null);
            return;
        }

        final String ext = EXT_AUTH + "/local";
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);

        // noCache stops Ion from answering from its response cache, so each login really reaches
        // the server.
        Ion.with(mContext)
                .load("POST", toUrl(ext))
                .noCache()
                .setJsonObjectBody(body)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // With requireBody set to true, a transport error, a missing response, a
                        // body that did not parse as JSON, or any status other than exactly 200
                        // each count as a failure.
                        if(!didSucceed(e, result, true)) {
                            callback.onLoginResponse(
                                    createRequestException(e, result, "Failed to authenticate user with username: " + username + "!"),
                                    null, null);
                            return;
                        }

                        // Parse Response
                        JsonObject json = result.getResult();
                        // The password goes to the factory here because it comes from the caller's
                        // input, not from the response.
                        Profile profile = ProfileFactory.getProfileFromJson(json, password);
                        Session session = SessionFactory.getSessionFromJson(json);

                        callback.onLoginResponse(null, session, profile);
                    }
                });
    }

    /**
     * Exchanges a Facebook access token for a backend session by posting it under the
     * "facebook-token" key to /api/auth/facebook. The result is reported the same way as
     * authenticateBasic, except that no password is given to ProfileFactory.
     */
    public void authenticateFacebook(@NonNull final String facebookToken, @NonNull final LoginResponseListener callback) {
        AppLog.d(TAG, "(authenticateFacebook) called.");

        if(!validateConnection()) {
            callback.onLoginResponse(createDisconnectedException(), null, null);
            return;
        }

        final String ext = EXT_AUTH + "/facebook";
        JsonObject body = new JsonObject();
        body.addProperty("facebook-token", facebookToken);

        Ion.with(mContext)
                .load("POST", toUrl(ext))
                .noCache()
                .setJsonObjectBody(body)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if(!didSucceed(e, result, true)) {
                            callback.onLoginResponse(
                                    createRequestException(e, result, "Failed to authenticate facebook user!"),
                                    null, null);
                            return;
                        }

                        // Parse Response
                        JsonObject json = result.getResult();
                        // Uses the one-argument factory overload because this login path has no
                        // app password to carry over.
                        Profile profile = ProfileFactory.getProfileFromJson(json);
                        Session session = SessionFactory.getSessionFromJson(json);

                        callback.onLoginResponse(null, session, profile);
                    }
                });
    }

    /**
     * Reloads the logged-in user's profile from /api/users/{id} and returns a new Profile; it does
     * not update AccountManager itself.
     */
    public void getProfile(@NonNull final ResponseListener<Profile> callback) {
        AppLog.d(TAG, "(getProfile) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        } else if(!AccountManager.getInstance().isLoggedIn()) {
            callback.onResponse(createRequestException(null, null, "Not logged in!"), null);
            return;
        }

        // Read only after isLoggedIn has passed, and the returned profile supplies both the id for
        // the path and the password for the refreshed Profile.
        final Profile profile = AccountManager.getInstance().getProfile();
        // The id goes through encode, so characters that are not safe in a path, such as spaces,
        // are percent-escaped.
        final String ext = EXT_USERS + "/" + encode(profile.getId());

        Ion.with(mContext)
                .load("GET", toUrl(ext))
                .noCache()
                .addHeader("Authorization", getAuthKey())
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if(!didSucceed(e, result, true)) {
                            callback.onResponse(
                                    createRequestException(e, result, "Failed to get user information!"),
                                    null);
                            return;
                        }

                        // Parse Response
                        JsonObject json = new JsonObject();
                        // This endpoint returns the user object itself, so it is wrapped under a
                        // "user" key before it goes to ProfileFactory. The password from the
                        // cached profile is passed along, as the login paths pass theirs.
                        json.add("user", result.getResult());

                        Profile upToDate = ProfileFactory.getProfileFromJson(json, profile.getPassword());
                        callback.onResponse(null, upToDate);
                    }
                });
    }

    /**
     * Asks /api/version/client/upgrade/android whether this app version must upgrade. The version
     * travels in the Accept header, so "1.4.0" becomes "application/version.android.1.4.0", and
     * the answer is read from the response's "upgradeRequired" field.
     */
    public void checkUpgrade(@NonNull String versionName, @NonNull final ResponseListener<Boolean> callback) {
        AppLog.d(TAG, "(checkUpgrade) called.");

        if(!validateConnection()) {
            // When offline the listener gets false together with the exception, so callers should
            // test the exception before trusting the Boolean.
            callback.onResponse(createDisconnectedException(), false);
            return;
        }

        final String ext = EXT_VERSION + "/client/upgrade/android";

        Ion.with(mContext)
                .load("GET", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .setHeader("Accept", "application/version.android." + versionName)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if(!didSucceed(e, result, true)) {
                            RequestException re = createRequestException(e, result, "Failed to complete request!");

                            AppLog.e(TAG, "(checkUpgrade) Failed to check if an upgrade is required!", re);
                            callback.onResponse(re, false);
                            return;
                        }

                        // Parse Response
                        JsonObject json = result.getResult();
                        JsonElement upgradeRequired = json.get("upgradeRequired");
                        // A missing or non-primitive "upgradeRequired" value is reported as a
                        // parse error, and on this path the Boolean passed to the listener is
                        // null, not false.
                        if(upgradeRequired == null || !upgradeRequired.isJsonPrimitive()) {
                            RequestException re = createRequestException(null, result, "Failed to parse response!");

                            AppLog.e(TAG, "(checkUpgrade) Failed to check if an upgrade is necessary!", re);
                            callback.onResponse(re, null);
                            return;
                        }

                        // Gson's getAsBoolean returns a JSON boolean as it is and parses any other
                        // primitive as text, so "true" gives true while a number such as 1 gives
                        // false.
                        boolean required = upgradeRequired.getAsBoolean();
                        callback.onResponse(null, required);
                    }
                });
    }

    /**
     * Posts the email and password to /api/users/create. On success the new account is logged in
     * the same way as authenticateBasic, with a Session and a Profile built from the response.
     */
    public void createUser(@NonNull final String email, @NonNull final String password, @NonNull final LoginResponseListener callback) {
        AppLog.d(TAG, "(createUser) called.");

        if(!validateConnection()) {
            callback.onLoginResponse(createDisconnectedException(), null, null);
            return;
        }

        final String ext = EXT_USERS + "/create";

        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);

        // The body is read as a String and parsed by parseJsonObject, so a 200 response whose text
        // is not a JSON object becomes a parse error instead of an Ion exception.
        Ion.with(mContext)
                .load("POST", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .setJsonObjectBody(body)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(!didSucceed(e, result, true)) {
                            RequestException re = createRequestException(e, result, "Failed to sign up!");

                            AppLog.e(TAG, "(createUser) Failed to create new account!", re);
                            callback.onLoginResponse(re, null, null);
                            return;
                        }

                        // Parse Response
                        JsonObject json = parseJsonObject(result.getResult());
                        // parseJsonObject returns null for an empty body, invalid JSON, and JSON
                        // that is not an object such as an array, and all three cases end up here.
                        if(json == null) {
                            RequestException re = createRequestException(null, result, "Failed to parse response!");

                            AppLog.e(TAG, "(createUser) Failed to create new account!", re);
                            callback.onLoginResponse(re, null, null);
                            return;
                        }

                        Profile profile = ProfileFactory.getProfileFromJson(json, password);
                        Session session = SessionFactory.getSessionFromJson(json);

                        callback.onLoginResponse(null, session, profile);
                    }
                });
    }

    /**
     * Sends a store purchase to the receipts endpoint as {"game_id": eventId, "receipt": {...}},
     * where the receipt object copies eight fields of the Purchase. The listener gets true only
     * when the server answers 200 with a JSON object that contains a "receipts" key.
     */
    public void sendPurchaseReceipt(Purchase purchase, Event event, @NonNull final ResponseListener<Boolean> callback) {
        AppLog.d(TAG, "(sendPurchaseReceipt) called.");

        if(!validateConnection()) {
            // Unlike checkUpgrade and resetPassword, the offline path here passes null as the
            // Boolean, not false.
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        final String ext = EXT_RECEIPTS;

        // Both purchase and event are dereferenced while the body is built, so both must be
        // non-null by the time the connection check has passed.
        JsonObject body = new JsonObject();
        body.addProperty("game_id", event.getId());

        JsonObject receipt = new JsonObject();
        receipt.addProperty("packageName", purchase.getPackageName());
        receipt.addProperty("productId", purchase.getSku());
        receipt.addProperty("payload", purchase.getDeveloperPayload());
        receipt.addProperty("token", purchase.getToken());
        receipt.addProperty("orderId", purchase.getOrderId());
        receipt.addProperty("purchaseTime", purchase.getPurchaseTime());
        receipt.addProperty("itemType", purchase.getItemType());
        receipt.addProperty("signature", purchase.getSignature());

        body.add("receipt", receipt);

        Ion.with(mContext)
                .load("POST", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .setJsonObjectBody(body)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(sendPurchaseReceipt) Failed to add purchase receipt");

                            callback.onResponse(
                                    createRequestException(e, result, "Failed to send receipt to Welvanex Servers."),
                                    false
                            );

                            return;
                        }

                        JsonObject json = parseJsonObject(result.getResult());
                        // Only the presence of "receipts" is checked; its value is never read, so
                        // any value, even JSON null, counts as accepted.
                        if(json == null || json.get("receipts") == null) {
                            RequestException re = createRequestException(null, result, "Failed to send receipt to Welvanex Servers!");

                            AppLog.e(TAG, "(sendPurchaseReceipt) Failed to send purchase receipt!", re);
                            callback.onResponse(re, false);
                            return;
                        }

                        callback.onResponse(
                                null,
                                true
                        );
                    }
                });

    }

    /**
     * Sends a PUT with the email in the path to request a reset email. Only the status code
     * matters: any 200 response counts as success, even one with an empty body.
     */
    public void resetPassword(@NonNull String email, @NonNull final ResponseListener<Boolean> callback) {
        AppLog.d(TAG, "(resetPassword) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), false);
            return;
        }

        final String ext = EXT_AUTH + "/password/reset/request/" + encode(email);

        Ion.with(mContext)
                .load("PUT", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // This is the one call that passes false for requireBody, because the
                        // response body is never read here.
                        if(!didSucceed(e, result, false)) {
                            AppLog.w(TAG, "(resetPassword) Failed to send reset password email!");

                            callback.onResponse(
                                    createRequestException(e, result, "Failed to send reset password email!"),
                                    false
                            );

                            return;
                        }

                        callback.onResponse(
                                null,
                                true
                        );
                    }
                });
    }

    /**
     * Sends DELETE to /api/users/{id} for the given profile. Success is reported as (null, null,
     * true), with no replacement profile, so callers clear any local account state themselves.
     */
    public void deleteUser(@NonNull Profile profile, @NonNull final EditResponseListener callback) {
        AppLog.d(TAG, "(deleteUser) called.");

        if(!validateConnection()) {
            callback.onEditResponse(createDisconnectedException(), null, false);
            return;
        }

        final String ext = EXT_USERS + "/" + profile.getId();

        Ion.with(mContext)
                .load("DELETE", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(!didSucceed(e, result, true)) {
                            RequestException re = createRequestException(e, result, "Failed to delete user!");

                            AppLog.e(TAG, "(createUser) Failed to delete account!", re);
                            callback.onEditResponse(re, null, false);
                            return;
                        }

                        // No body parsing happens on success; the 200 status with a non-null body
                        // is the whole signal.
                        callback.onEditResponse(null, null, true);
                    }
                });
    }
    // endregion

    // endregion

    // region Content

    // region Public Methods

    public void getAllCategories(@NonNull final ResponseListener<List<Category>> callback) {
        // Loads every category from /api/category/all. The body must be a JSON object with a
        // "categories" array, and that array goes to CategoryFactory.
        AppLog.d(TAG, "(getAllCategories) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        final String ext = EXT_CATEGORY + "/all";

        Ion.with(mContext)
                .load("GET", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(!didSucceed(e, result, true)) {
                            callback.onResponse(
                                    createRequestException(e, result, "Failed to get categories!"),
                                    null);
                            return;
                        }

                        // Parse Response
                        JsonElement resultElement = parseJsonObject(result.getResult());
                        if(resultElement == null || !resultElement.isJsonObject()) {
                            AppLog.w(TAG, "(getAllCategories) Failed to retrieve categories!");
                            callback.onResponse(
                                    createRequestException(null, result, "Failed to get categories!"),
                                    null);
                            return;
                        }
                        JsonObject json = resultElement.getAsJsonObject();

                        // An object without a "categories" array, for example one where the key
                        // holds an object, gets the same error as an empty body.
                        JsonElement element = json.get("categories");
                        if(element == null || !element.isJsonArray()) {
                            AppLog.w(TAG, "(getAllCategories) Failed to retrieve categories!");
                            callback.onResponse(
                                    createRequestException(null, result, "Failed to get categories!"),
                                    null);
                            return;
                        }
                        JsonArray arr = element.getAsJsonArray();

                        callback.onResponse(null, CategoryFactory.getCategoriesFromJson(arr));
                    }
                });
    }

    /**
     * Fetches one channel from /api/channels/{id}/unexpanded and expects the response to wrap it
     * as {"channel": {...}}.
     */
    public void getChannelById(String channelId, @NonNull final ResponseListener<Channel> callback) {
        AppLog.d(TAG, "(getChannelById) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        // Only null is rejected here; an empty id still goes out and produces the path
        // "/api/channels//unexpanded".
        if(channelId == null) {
            callback.onResponse(new RequestException("The channel ID was null.", new NullPointerException("The channel ID was null.")), null);
            return;
        }

        final String ext = EXT_CHANNELS + "/" + encode(channelId) + "/unexpanded";

        Ion.with(mContext)
                .load("GET", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if(!didSucceed(e, result, true)) {
                            callback.onResponse(
                                    createRequestException(e, result, "Failed to get channel with id: \"" + channelId + "\"!"),
                                    null);
                            return;
                        }

                        // Parse Response
                        JsonObject body = result.getResult();
                        // Besides a failed request, a 200 response that has no "channel" object is
                        // also reported as not found.
                        JsonElement element = body.get("channel");
                        if(element == null || !element.isJsonObject()) {
                            AppLog.w(TAG, "(getChannelById) Channel not found!");
                            callback.onResponse(
                                    createRequestException(null, result, "Failed to get channel with id: \"" + channelId + "\"!"),
                                    null);
                            return;
                        }

                        JsonObject channelObj = element.getAsJsonObject();
                        Channel channel = ChannelFactory.getChannelFromJson(channelObj);

                        callback.onResponse(null, channel);
                    }
                });
    }

    /**
     * Checks the id before anything else, so an invalid id gets its error even when offline; the
     * connectivity check happens later, inside getPagedChannels.
     */
    public void getChannelsByCategory(String categoryId, int pageNumber, int pageSize, @NonNull final PagedResponseListener<List<Channel>> callback) {
        if (categoryId == null || categoryId.isEmpty()) {
            callback.onResponse(createRequestException(null, null, "categoryId is invalid!"), null, false);
            return;
        }

        final String ext = EXT_CHANNELS + "/category/" + encode(categoryId);

        // Request paged data
        getPagedChannels(paginate(toUrl(ext), pageNumber, pageSize, false), callback);
    }

    public void getChannelsByTitle(String title, int pageNumber, int pageSize, @NonNull final PagedResponseListener<List<Channel>> callback) {
        if (title == null || title.isEmpty()) {
            callback.onResponse(createRequestException(null, null, "title is invalid!"), null, false);
            return;
        }

        // The query string is already open with "contains", so paginate below must use '&'. For
        // example "red sox" on page 1 of 10 gives
        // "...?contains=red%20sox&pageNumber=1&pageSize=10".
        final String ext = EXT_CHANNELS + "/search/title?contains=" + encode(title);

        // Request paged data
        getPagedChannels(paginate(toUrl(ext), pageNumber, pageSize, true), callback);
    }

    /**
     * Unpaged, so it goes through getChannels and any "more" flag in the response is ignored;
     * userId is not checked here, unlike the paged user query.
     */
    public void getChannelsUserOwns(@NonNull String userId, @NonNull final ResponseListener<List<Channel>> callback) {
        final String ext = EXT_CHANNELS + "/user/" + encode(userId) + "/owned";

        // Request data
        getChannels(toUrl(ext), callback);
    }

    /**
     * Same path shape as getChannelsUserOwns but ending in "/following", and paged, so the
     * listener also gets the response's "more" flag.
     */
    public void getChannelsUserIsFollowing(String userId, int pageNumber, int pageSize, @NonNull final PagedResponseListener<List<Channel>> callback) {
        if (userId == null || userId.isEmpty()) {
            callback.onResponse(createRequestException(null, null, "userId is invalid!"), null, false);
            return;
        }

        final String ext = EXT_CHANNELS + "/user/" + encode(userId) + "/following";

        // Request paged data
        getPagedChannels(paginate(toUrl(ext), pageNumber, pageSize, false), callback);
    }

    /**
     * Requests /api/channels/{id}/expanded in pages and reads its "channels" array like every
     * other paged channel list.
     */
    public void getChannelFollowers(String channelId, int pageNumber, int pageSize, @NonNull final PagedResponseListener<List<Channel>> callback) {
        if (channelId == null || channelId.isEmpty()) {
            callback.onResponse(createRequestException(null, null, "channelId is invalid!"), null, false);
            return;
        }

        final String ext = EXT_CHANNELS + "/" + encode(channelId) + "/expanded";

        // Request paged data
        getPagedChannels(paginate(toUrl(ext), pageNumber, pageSize, false), callback);
    }

    /**
     * Unpaged list read from the "channels" array of /api/channels/flagged/featured.
     */
    public void getFeaturedChannels(@NonNull final ResponseListener<List<Channel>> callback) {
        final String ext = EXT_CHANNELS + "/flagged/featured";

        // Request data
        getChannels(toUrl(ext), callback);
    }

    /**
     * Paged on the wire, but it reports through a plain ResponseListener because getEvents never
     * reads the "more" flag, so callers have to judge the end of the list by page size.
     */
    public void getChannelsArchivedEvents(String channelId, int pageNumber, int pageSize, @NonNull final ResponseListener<List<Event>> callback) {
        if (channelId == null || channelId.isEmpty()) {
            callback.onResponse(createRequestException(null, null, "channelId is invalid!"), null);
            return;
        }

        final String ext = EXT_CHANNELS + "/" + encode(channelId) + "/events/archived";

        // Request paged data
        getEvents(paginate(toUrl(ext), pageNumber, pageSize, false), callback);
    }

    /**
     * Same as getChannelsArchivedEvents except that the path ends in "/events/all".
     */
    public void getAllChannelsEvents(String channelId, int pageNumber, int pageSize, @NonNull final ResponseListener<List<Event>> callback) {
        if (channelId == null || channelId.isEmpty()) {
            callback.onResponse(createRequestException(null, null, "channelId is invalid!"), null);
            return;
        }

        final String ext = EXT_CHANNELS + "/" + encode(channelId) + "/events/all";

        // Request paged data
        getEvents(paginate(toUrl(ext), pageNumber, pageSize, false), callback);
    }

    /**
     * Unlike the two event queries above it, this one does not validate channelId before building
     * the path.
     */
    public void getChannelsScheduledEvents(@NonNull String channelId, int pageNumber, int pageSize, @NonNull final ResponseListener<List<Event>> callback) {
        final String ext = EXT_CHANNELS + "/" + encode(channelId) + "/events/scheduled";

        // Request paged data
        getEvents(paginate(toUrl(ext), pageNumber, pageSize, false), callback);
    }

    /**
     * Clips for a user come from the comments endpoint. A null id and an empty id both produce the
     * "user ID was null" error, wrapping a NullPointerException.
     */
    public void getClipsCreatedByUser(String userId, int pageNumber, int pageSize, @NonNull final ResponseListener<List<Clip>> callback) {
        if (userId == null || userId.isEmpty()) {
            callback.onResponse(new RequestException("The user ID was null.", new NullPointerException("The user ID was null.")), null);
            return;
        }

        final String ext = EXT_COMMENTS + "/for/user/" + encode(userId) + "/all";

        // Request paged data
        getClips(paginate(toUrl(ext), pageNumber, pageSize, false), callback);
    }

    public void getClipsByTitle(String title, int pageNumber, int pageSize, @NonNull final ResponseListener<List<Clip>> callback) {
        if (title == null || title.isEmpty()) {
            callback.onResponse(new RequestException("The Title was null.", new NullPointerException("The title was null.")), null);
            return;
        }

        // The search query is already open, so paginate appends with '&', just as in
        // getChannelsByTitle.
        final String ext = EXT_COMMENTS + "/search/title?contains=" + encode(title);

        // Request paged data
        getClips(paginate(toUrl(ext), pageNumber, pageSize, true), callback);
    }

    /**
     * Updates the user with a nested facebookProfile object through a PUT to /api/users/{id}, then
     * rebuilds the profile from the response and keeps the password from the profile that was
     * passed in.
     */
    public void linkWithFacebook(@NonNull Profile profile, @NonNull String facebookId, @NonNull String firstName, @NonNull String lastName, @NonNull final EditResponseListener callback) {
        AppLog.d(TAG, "(linkWithFacebook) called.");

        if(!validateConnection()) {
            callback.onEditResponse(createDisconnectedException(), null, false);
            return;
        }

        JsonObject body = new JsonObject();

        JsonObject facebookProfile = new JsonObject();
        facebookProfile.addProperty("facebookId", facebookId);
        facebookProfile.addProperty("firstName", firstName);
        facebookProfile.addProperty("lastName", lastName);

        body.add("facebookProfile", facebookProfile);

        // setUsername, setEmail, setPassword and this method all PUT to the same user path and
        // differ only in the body they send.
        final String ext = EXT_USERS + "/" + profile.getId();

        Ion.with(mContext)
                .load("PUT", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .setJsonObjectBody(body)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(linkWithFacebook) Failed to link with Facebook!");

                            callback.onEditResponse(
                                    createRequestException(e, result, "Failed to link with Facebook!"),
                                    null, false);
                            return;
                        }

                        // Parse Response
                        JsonObject json = parseJsonObject(result.getResult());
                        if(json == null) {
                            RequestException re = createRequestException(null, result, "Failed to link with Facebook!");

                            AppLog.e(TAG, "(linkWithFacebook) Failed to parse response!", re);
                            callback.onEditResponse(re, null, false);
                            return;
                        }

                        // The password comes from the argument, not from AccountManager, so the
                        // replacement profile carries whatever password the caller's profile held.
                        String password = profile.getPassword();
                        Profile replacement = ProfileFactory.getProfileFromJson(json, password);

                        callback.onEditResponse(null, replacement, true);
                    }
                });
    }

    /**
     * Changes only the username field and returns the profile the server sends back, with the
     * caller's stored password attached.
     */
    public void setUsername(@NonNull Profile profile, @NonNull String username, @NonNull final EditResponseListener callback) {
        AppLog.d(TAG, "(setUsername) called.");

        if(!validateConnection()) {
            callback.onEditResponse(createDisconnectedException(), null, false);
            return;
        }

        final String ext = EXT_USERS + "/" + profile.getId();

        JsonObject body = new JsonObject();
        body.addProperty("username", username);

        Ion.with(mContext)
                .load("PUT", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .setJsonObjectBody(body)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(setUsername) Failed to set username!");

                            callback.onEditResponse(
                                    createRequestException(e, result, "Failed to set username!"),
                                    null, false);
                            return;
                        }

                        // Parse Response
                        JsonObject json = parseJsonObject(result.getResult());
                        if(json == null) {
                            RequestException re = createRequestException(null, result, "Failed to set username!");

                            AppLog.e(TAG, "(setUsername) Failed to parse response!", re);
                            callback.onEditResponse(re, null, false);
                            return;
                        }

                        String password = profile.getPassword();
                        Profile replacement = ProfileFactory.getProfileFromJson(json, password);

                        callback.onEditResponse(null, replacement, true);
                    }
                });
    }

    /**
     * Same flow as setUsername, but the body carries "email".
     */
    public void setEmail(@NonNull Profile profile, @NonNull String email, @NonNull final EditResponseListener callback) {
        AppLog.d(TAG, "(setEmail) called.");

        if(!validateConnection()) {
            callback.onEditResponse(createDisconnectedException(), null, false);
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("email", email);

        final String ext = EXT_USERS + "/" + profile.getId();

        Ion.with(mContext)
                .load("PUT", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .setJsonObjectBody(body)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(setEmail) Failed to set email!");

                            callback.onEditResponse(
                                    createRequestException(e, result, "Failed to set email!"),
                                    null, false);
                            return;
                        }

                        // Parse Response
                        JsonObject json = parseJsonObject(result.getResult());
                        if(json == null) {
                            RequestException re = createRequestException(null, result, "Failed to set email!");


                            AppLog.e(TAG, "(setEmail) Failed to parse response!", re);
                            callback.onEditResponse(re, null, false);
                            return;
                        }

                        String password = profile.getPassword();
                        Profile replacement = ProfileFactory.getProfileFromJson(json, password);

                        callback.onEditResponse(null, replacement, true);
                    }
                });
    }

    /**
     * Same flow as setUsername, but the body carries "password".
     */
    public void setPassword(@NonNull Profile profile, @NonNull String newPassword, @NonNull final EditResponseListener callback) {
        AppLog.d(TAG, "(setPassword) called.");

        if(!validateConnection()) {
            callback.onEditResponse(createDisconnectedException(), null, false);
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("password", newPassword);

        final String ext = EXT_USERS + "/" + profile.getId();

        Ion.with(mContext)
                .load("PUT", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .setJsonObjectBody(body)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(setPassword) Failed to set password!");

                            callback.onEditResponse(
                                    createRequestException(e, result, "Failed to set password!"),
                                    null, false);
                            return;
                        }

                        // Parse Response
                        JsonObject json = parseJsonObject(result.getResult());
                        if(json == null) {
                            RequestException re = createRequestException(null, result, "Failed to set password!");


                            AppLog.e(TAG, "(setPassword) Failed to parse response!", re);
                            callback.onEditResponse(re, null, false);
                            return;
                        }

                        // The new password, not the old one from the profile, is attached to the
                        // replacement, so the returned Profile matches the changed account.
                        Profile replacement = ProfileFactory.getProfileFromJson(json, newPassword);
                        callback.onEditResponse(null, replacement, true);
                    }
                });
    }

    /**
     * Sends a PUT with only the fields that are non-null, so passing a title alone leaves the
     * description and category unchanged on the server. The updated channel comes back inside a
     * "channel" object.
     */
    public void setChannelInfo(@NonNull String channelId, @Nullable String title, @Nullable String description, @Nullable Category category, @NonNull final ResponseListener<Channel> callback) {
        AppLog.d(TAG, "(setChannelInfo) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        if(!AccountManager.getInstance().isLoggedIn()) {
            callback.onResponse(createRequestException(null, null, "Cannot update channel info without being logged in!"), null);
            return;
        }

        JsonObject body = new JsonObject();

        if(title != null)
            body.addProperty("title", title);

        if(description != null)
            body.addProperty("description", description);

        if(category != null)
            body.addProperty("category", category.getIsDefault() ? "default" : category.getId());

        // When title, description and category are all null the body is empty, and the request is
        // refused here before anything is sent.
        if(body.entrySet().size() <= 0) {
            callback.onResponse(createRequestException(null, null, "No fields specified for updating!"), null);
            return;
        }

        final String ext = EXT_CHANNELS + "/" + channelId;

        Ion.with(mContext)
                .load("PUT", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .setJsonObjectBody(body)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(setChannelInfo) Failed to update channel info!");

                            callback.onResponse(
                                    createRequestException(e, result, "Failed to update channel info!"),
                                    null
                            );
                            return;
                        }

                        JsonObject json = parseJsonObject(result.getResult());
                        if(json == null) {
                            RequestException re = createRequestException(null, result, "Failed to update channel info!");


                            AppLog.e(TAG, "(setChannelInfo) Failed to parse response!", re);
                            callback.onResponse(re, null);
                            return;
                        }

                        // The body is parsed as text first and then unwrapped, so a missing body
                        // and a missing "channel" key lead to separate log lines but the same
                        // error message.
                        JsonElement element = json.get("channel");
                        if(element == null || !element.isJsonObject()) {
                            RequestException re = createRequestException(null, result, "Failed to update channel info!");


                            AppLog.e(TAG, "(setChannelInfo) Failed to parse response!", re);
                            callback.onResponse(re, null);
                            return;
                        }

                        json = element.getAsJsonObject();
                        Channel channel = ChannelFactory.getChannelFromJson(json);

                        callback.onResponse(null, channel);
                    }
                });
    }

    /**
     * Uploads the avatar through the shared image helper; avatar and background differ only in the
     * path suffix.
     */
    public void setChannelAvatar(@NonNull String channelId, @NonNull Uri uri, @NonNull final ResponseListener<Channel> callback) {
        final String ext = EXT_CHANNELS + "/" + encode(channelId) + "/upload/avatar";

        // Set image
        setChannelImage(toUrl(ext), uri, callback);
    }

    /**
     * Like setChannelAvatar but for the "/upload/background" path.
     */
    public void setChannelBackground(@NonNull String channelId, @NonNull Uri uri, @NonNull final ResponseListener<Channel> callback) {
        final String ext = EXT_CHANNELS + "/" + encode(channelId) + "/upload/background";

        // Set image
        setChannelImage(toUrl(ext), uri, callback);
    }

    /**
     * Deletes the avatar through the shared helper, which returns the channel as it is after the
     * removal.
     */
    public void deleteChannelAvatar(@NonNull String channelId, @NonNull final ResponseListener<Channel> callback) {
        final String ext = EXT_CHANNELS + "/" + encode(channelId) + "/avatar";

        // Delete image
        deleteChannelImage(toUrl(ext), callback);
    }

    /**
     * Like deleteChannelAvatar but for the "/background" path.
     */
    public void deleteChannelBackground(@NonNull String channelId, @NonNull final ResponseListener<Channel> callback) {
        final String ext = EXT_CHANNELS + "/" + encode(channelId) + "/background";

        // Delete image
        deleteChannelImage(toUrl(ext), callback);
    }

    /**
     * Follows or unfollows a channel through a PUT that carries the user's id and the channel id.
     * The response is read as the user's updated profile, with the password taken from the profile
     * argument.
     */
    public void setFollowing(@NonNull Profile profile, @NonNull String channelId, boolean following, @NonNull final EditResponseListener callback) {
        AppLog.d(TAG, "(setFollowing) called.");

        if(!validateConnection()) {
            callback.onEditResponse(createDisconnectedException(), null, false);
            return;
        }

        AccountManager accountManager = AccountManager.getInstance();
        // The login check only confirms that someone is logged in; the user id that is sent comes
        // from the profile argument, not from AccountManager.
        if(!accountManager.isLoggedIn()) {
            callback.onEditResponse(
                    createRequestException(
                            null,
                            null,
                            "Cannot change following status for channel if not logged in!"),
                    null,
                    false);
            return;
        }

        // The flag picks the endpoint and the body stays the same, so following=true sends a PUT
        // to /api/follows and false sends one to /api/unfollows.
        final String ext = following ? "/api/follows" : "/api/unfollows";

        JsonObject body = new JsonObject();
        body.addProperty("userId", profile.getId());
        body.addProperty("channelId", channelId);

        Ion.with(mContext)
                .load("PUT", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .setJsonObjectBody(body)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(setFollowing) Failed to change following status for channel with id: \"" + channelId + "\"!");

                            callback.onEditResponse(
                                    createRequestException(e, result, "Failed to change following status!"),
                                    null,
                                    false);
                            return;
                        }

                        // Parse Response
                        JsonObject json = parseJsonObject(result.getResult());
                        if(json == null) {
                            RequestException re = createRequestException(null, result, "Failed to (un)follow channel!");


                            AppLog.e(TAG, "(setFollowing) Failed to parse response!", re);
                            callback.onEditResponse(re, null, false);
                            return;
                        }

                        String password = profile.getPassword();
                        Profile replacement = ProfileFactory.getProfileFromJson(json, password);

                        callback.onEditResponse(null, replacement, true);
                    }
                });
    }

    // endregion

    // region Requests
    private void getChannels(@NonNull String url, @NonNull final ResponseListener<List<Channel>> callback) {
        // Shared by the unpaged channel lists: it takes a full URL, checks connectivity, and reads
        // the "channels" array through ChannelFactory.
        AppLog.d(TAG, "(getChannels) called. URL: " + url);

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        Ion.with(mContext)
                .load("GET", url)
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(getPagedChannels) Failed to retrieve channels from \"" + url + "\"!");

                            callback.onResponse(createRequestException(e, result, "Failed to get channels!"), null);
                            return;
                        }

                        // Parse Response
                        JsonObject body = result.getResult();
                        JsonElement channelsElement = body.get("channels");
                        if(channelsElement == null || !channelsElement.isJsonArray()) {
                            AppLog.w(TAG, "(getPagedChannels) Channels not found at \"" + url + "\"!");
                            callback.onResponse(
                                    createRequestException(null, result, "Failed to get channels!"),
                                    null);
                            return;
                        }

                        JsonArray arr = channelsElement.getAsJsonArray();
                        callback.onResponse(null, ChannelFactory.getChannelsFromJson(arr));
                    }
                });
    }

    /**
     * Paged version of getChannels. It reads the same "channels" array and also reports the
     * response's "more" flag, which tells the caller whether to request the next page.
     */
    private void getPagedChannels(@NonNull String url, @NonNull final PagedResponseListener<List<Channel>> callback) {
        AppLog.d(TAG, "(getPagedChannels) called. URL: " + url);

        if(!validateConnection()) {
            // Every failure path passes false for hasMore, so a listener that keys paging off
            // hasMore stops on errors.
            callback.onResponse(createDisconnectedException(), null, false);
            return;
        }

        Ion.with(mContext)
                .load("GET", url)
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(getPagedChannels) Failed to retrieve channels from \"" + url + "\"!");

                            callback.onResponse(createRequestException(e, result, "Failed to get channels!"), null, false);
                            return;
                        }

                        // Parse Response
                        JsonObject body = result.getResult();
                        JsonElement channelsElement = body.get("channels");
                        if(channelsElement == null || !channelsElement.isJsonArray()) {
                            AppLog.w(TAG, "(getPagedChannels) Channels not found at \"" + url + "\"!");
                            callback.onResponse(
                                    createRequestException(null, result, "Failed to get channels!"),
                                    null, false);
                            return;
                        }

                        boolean hasMore = false;
                        JsonElement hasMoreElement = result.getResult().get("more");
                        // A missing or non-primitive "more" value leaves hasMore false, so a
                        // server that never sends it makes each list look like a single page.
                        if(hasMoreElement != null && hasMoreElement.isJsonPrimitive()) {
                            hasMore = hasMoreElement.getAsBoolean();
                        }

                        JsonArray arr = channelsElement.getAsJsonArray();
                        callback.onResponse(null, ChannelFactory.getChannelsFromJson(arr), hasMore);
                    }
                });
    }

    /**
     * Shared by all event list queries: it requires an "events" array and turns it into Events
     * through EventFactory.
     */
    private void getEvents(@NonNull String url, @NonNull final ResponseListener<List<Event>> callback) {
        AppLog.d(TAG, "(getEvents) called. URL: " + url);

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        Ion.with(mContext)
                .load("GET", url)
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(getEvents) Failed to retrieve events from \"" + url + "\"!");

                            callback.onResponse(createRequestException(e, result, "Failed to get events!"), null);
                            return;
                        }

                        // Parse Response
                        JsonObject body = result.getResult();
                        JsonElement eventsElement = body.get("events");
                        if(eventsElement == null || !eventsElement.isJsonArray()) {
                            AppLog.w(TAG, "(getEvents) Events not found at \"" + url + "\"!");
                            callback.onResponse(
                                    createRequestException(null, result, "Failed to get events!"),
                                    null);
                            return;
                        }

                        JsonArray arr = eventsElement.getAsJsonArray();
                        callback.onResponse(null, EventFactory.getEventsFromJson(arr));
                    }
                });
    }

    /**
     * Loads one event from /api/events/id/{id}, which must come back wrapped as {"event": {...}}.
     */
    public void getEventById(String gameId, final ResponseListener<Event> callback) {
        AppLog.d(TAG, "(getEventById) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        // Only null is rejected; the null check comes after the connection check, so offline
        // callers get the disconnected error first.
        if(gameId == null) {
            callback.onResponse(new RequestException(
                    "The event ID was null.",
                    new NullPointerException("The event ID was null.")), null);
            return;
        }

        final String ext = EXT_EVENTS + "/id/" + encode(gameId);

        Ion.with(mContext)
                .load("GET", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(getEvents) Failed to get event with id: \"" + gameId + "\"!");

                            callback.onResponse(
                                    createRequestException(e, result, "Failed to get event!"),
                                    null);
                            return;
                        }

                        // Parse Response
                        JsonObject body = result.getResult();
                        JsonElement eventObj = body.get("event");
                        if(eventObj == null || !eventObj.isJsonObject()) {
                            AppLog.w(TAG, "(getEvents) Event with id: \"" + gameId + "\" not found in response!");
                            callback.onResponse(
                                    createRequestException(null, result, "Failed to get event!"),
                                    null);
                            return;
                        }

                        JsonObject event = eventObj.getAsJsonObject();
                        callback.onResponse(null, EventFactory.getEventFromJson(event));
                    }
                });
    }

    /**
     * Searches events by title with paginate using '&', because the search query is already open.
     */
    public void getEventsByTitle(String title, int pageNumber, int pageSize, @NonNull final ResponseListener<List<Event>> callback) {
        final String ext = EXT_EVENTS + "/search/title?contains=" + encode(title);

        // Request paged data
        getEvents(paginate(toUrl(ext), pageNumber, pageSize, true), callback);
    }

    /**
     * Unpaged request for the featured events list.
     */
    public void getFeaturedEvents(@NonNull final ResponseListener<List<Event>> callback) {
        final String ext = EXT_EVENTS + "/flagged/featured";

        // Request data
        getEvents(toUrl(ext), callback);
    }

    /**
     * Paged request for live events; the path has no query, so pagination starts with '?'.
     */
    public void getLiveEvents(int pageNumber, int pageSize, @NonNull final ResponseListener<List<Event>> callback) {
        final String ext = EXT_EVENTS + "/live";

        // Request paged data
        getEvents(paginate(toUrl(ext), pageNumber, pageSize, false), callback);
    }

    /**
     * The home feed's items sit under "activities", which getActivityFeed receives as the root
     * key.
     */
    public void getHomeActivityFeed(int pageNumber, int pageSize, @NonNull final ResponseListener<List<FeedItem>> callback) {
        final String ext = EXT_ACTIVITY;

        // Request paged data
        getActivityFeed(paginate(toUrl(ext), pageNumber, pageSize, false), "activities", callback);
    }

    /**
     * Same endpoint family and root key as the home feed, scoped to one channel by its encoded id.
     */
    public void getChannelActivityFeed(String channelId, int pageNumber, int pageSize, @NonNull final ResponseListener<List<FeedItem>> callback) {
        final String ext = EXT_ACTIVITY + "/channel/" + encode(channelId);

        // Request paged data
        getActivityFeed(paginate(toUrl(ext), pageNumber, pageSize, false), "activities", callback);
    }

    /**
     * Unpaged, with the counts fixed in the query string. Its items sit under "recommendations"
     * instead of "activities", which is why getActivityFeed takes the root key as a parameter.
     */
    public void getRecommendationsFeed(@NonNull final ResponseListener<List<FeedItem>> callback) {
        final String ext = EXT_RECOMMENDATIONS;

        // Request data
        getActivityFeed(toUrl(ext + "?numChannels=2&numGames=1&numHighlights=2"), "recommendations", callback);
    }

    /**
     * Pushes the title and start time of an event the user owns through a PUT to
     * /api/events/id/{id}. The checks run in order: connection, login, null event, then ownership,
     * so each error names the first check that failed.
     */
    public void updateEventInfo(Event event, @NonNull final ResponseListener<Event> callback) {
        AppLog.d(TAG, "(updateEventInfo) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        if(!AccountManager.getInstance().isLoggedIn()) {
            callback.onResponse(createRequestException(null, null, "Cannot update event info without being logged in!"), null);
            return;
        }

        if(event == null) {
            callback.onResponse(createRequestException(null, null, "Event is null."), null);
            return;
        }

        if(!AccountManager.getInstance().getProfile().doesOwn(event)) {
            callback.onResponse(createRequestException(null, null, "User is not the owner of the event!"), null);
            return;
        }

        JsonObject body = new JsonObject();

        // Only a non-empty title is sent, so an event whose title was cleared keeps its old title
        // on the server.
        if(event.getTitle() != null && !event.getTitle().isEmpty())
            body.addProperty("title", event.getTitle());

        // A start time of -1 is left out of the body; any other value is converted by TimeUtil
        // before it is sent.
        if(event.getStartTime() != -1)
            body.addProperty("start_time", TimeUtil.parseEpochToDateTime(event.getStartTime()));

        // When neither field qualifies, the listener gets an error and no request is made; the
        // else branch stands in for an early return here.
        if(body.entrySet().size() <= 0) {
            callback.onResponse(createRequestException(null, null, "No fields specified for updating!"), null);
        } else {
            final String ext = EXT_EVENTS + "/id/" + event.getId();

            Ion.with(mContext)
                    .load("PUT", toUrl(ext))
                    .addHeader("Authorization", getAuthKey())
                    .noCache()
                    .setJsonObjectBody(body)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {

                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (!didSucceed(e, result, true)) {
                                AppLog.w(TAG, "(updateEventInfo) Failed to update event info!");

                                callback.onResponse(
                                        createRequestException(e, result, "Failed to update event info!"),
                                        null
                                );
                                return;
                            }

                            JsonObject json = parseJsonObject(result.getResult());
                            if (json == null) {
                                RequestException re = createRequestException(null, result, "Failed to update event info!");


                                AppLog.e(TAG, "(updateEventInfo) Failed to parse response!", re);
                                callback.onResponse(re, null);
                                return;
                            }

                            // The server's copy of the event is returned, not the Event that was
                            // passed in, so callers should replace their instance with it.
                            JsonElement element = json.get("event");
                            if (element == null || !element.isJsonObject()) {
                                RequestException re = createRequestException(null, result, "Failed to update event info!");


                                AppLog.e(TAG, "(updateEventInfo) Failed to parse response!", re);
                                callback.onResponse(re, null);
                                return;
                            }

                            json = element.getAsJsonObject();

                            callback.onResponse(null, EventFactory.getEventFromJson(json));
                        }
                    });
        }
    }

    /**
     * Uploads the event's local image file as a multipart field named "file" to
     * /api/events/image/id/{id}, and returns the server's updated event.
     */
    public void setEventThumbnail(Event event, @NonNull final ResponseListener<Event> callback) {
        AppLog.d(TAG, "(setEventThumbnail) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        if(!AccountManager.getInstance().isLoggedIn()) {
            callback.onResponse(createRequestException(null, null, "Cannot update event image without being logged in!"), null);
            return;
        }

        if(event == null || event.getImageUri() == null) {
            callback.onResponse(createRequestException(null, null, "Event or URI is null!"), null);
            return;
        }

        // Only the path part of the URI is used, so the check below passes only when that path is
        // a real file on the device.
        File file = new File(event.getImageUri().getPath());

        if(!file.exists()) {
            // The not-found error has no response, so its response code stays at the default of -1
            // and its message has no status part.
            callback.onResponse(
                    createRequestException(new FileNotFoundException("Image not found!"), null, "File could not be found!"),
                    null);
            return;
        }

        final String ext = EXT_EVENTS + "/image/id/" + event.getId();

        Ion.with(mContext)
                .load("POST", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .setMultipartFile("file", file)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(setEventThumbnail) Failed to update event image!");

                            callback.onResponse(
                                    createRequestException(e, result, "Failed to update channel image!"),
                                    null
                            );
                            return;
                        }

                        JsonObject json = parseJsonObject(result.getResult());
                        if (json == null) {
                            RequestException re = createRequestException(null, result, "Failed to update event image!");

                            AppLog.e(TAG, "(setEventThumbnail) Failed to parse response!", re);
                            callback.onResponse(re, null);
                            return;
                        }

                        JsonElement element = json.get("event");
                        if (element == null || !element.isJsonObject()) {
                            RequestException re = createRequestException(null, result, "Failed to update channel event!");


                            AppLog.e(TAG, "(setEventThumbnail) Failed to parse response!", re);
                            callback.onResponse(re, null);
                            return;
                        }

                        json = element.getAsJsonObject();
                        Event event = EventFactory.getEventFromJson(json);

                        callback.onResponse(null, event);
                    }
                });
    }

    /**
     * Deletes an event the user owns by sending DELETE to /api/events/delete/data/{id}, after the
     * same four checks as updateEventInfo.
     */
    public void deleteEvent(Event event, @NonNull final ResponseListener<Event> callback) {
        AppLog.d(TAG, "(deleteUser) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        if(!AccountManager.getInstance().isLoggedIn()) {
            callback.onResponse(createRequestException(null, null, "Cannot update event info without being logged in!"), null);
            return;
        }

        if(event == null) {
            callback.onResponse(createRequestException(null, null, "Event is null."), null);
            return;
        }

        if(!AccountManager.getInstance().getProfile().doesOwn(event)) {
            callback.onResponse(createRequestException(null, null, "User is not the owner of the event!"), null);
            return;
        }

        final String ext = EXT_EVENTS + "/delete/data/" + event.getId();

        Ion.with(mContext)
                .load("DELETE", toUrl(ext))
                .addHeader("Authorization", getAuthKey())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(!didSucceed(e, result, true)) {
                            RequestException re = createRequestException(e, result, "Failed to delete user!");

                            AppLog.e(TAG, "(deleteEvent) Failed to delete account!", re);
                            callback.onResponse(re, null);
                            return;
                        }

                        // Success reports (null, null), so callers must detect success from the
                        // null exception, not from the result.
                        callback.onResponse(null, null);
                    }
                });
    }

    /**
     * The feed helper is shared by three callers. rootElement names the key that holds the item
     * array, and the items are built by FeedFactory.
     */
    private void getActivityFeed(@NonNull String url, @NonNull String rootElement, @NonNull final ResponseListener<List<FeedItem>> callback) {
        AppLog.d(TAG, "(getActivityFeed) called. URL: " + url);

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        Ion.with(mContext)
                .load("GET", url)
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(getActivityFeed) Failed to retrieve feeds from \"" + url + "\"!");

                            callback.onResponse(createRequestException(e, result, "Failed to get feeds!"), null);
                            return;
                        }

                        // Parse Response
                        JsonObject body = result.getResult();
                        JsonElement feedsElement = body.get(rootElement);
                        if(feedsElement == null || !feedsElement.isJsonArray()) {
                            AppLog.w(TAG, "(getActivityFeed) Feeds not found at \"" + url + "\"!");
                            callback.onResponse(
                                    createRequestException(null, result, "Failed to get feeds!"),
                                    null);
                            return;
                        }

                        JsonArray arr = feedsElement.getAsJsonArray();
                        callback.onResponse(null, FeedFactory.getFeedItemsFromJson(arr));
                    }
                });
    }

    /**
     * Reads clips from the "comments" array of the given URL through ClipFactory; unlike the other
     * list helpers, it logs nothing on failure.
     */
    private void getClips(@NonNull String url, @NonNull final ResponseListener<List<Clip>> callback) {
        AppLog.d(TAG, "(getClips) called. URL: " + url);

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        Ion.with(mContext)
                .load("GET", url)
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if(!didSucceed(e, result, true)) {
                            callback.onResponse(createRequestException(e, result, "Failed to get comments!"), null);
                            return;
                        }

                        // Parse Response
                        JsonObject body = result.getResult();
                        JsonElement eventsElement = body.get("comments");
                        if(eventsElement == null || !eventsElement.isJsonArray()) {
                            callback.onResponse(
                                    createRequestException(null, result, "Failed to get comments!"),
                                    null);
                            return;
                        }

                        JsonArray arr = eventsElement.getAsJsonArray();
                        callback.onResponse(null, ClipFactory.getClipsFromJson(arr));
                    }
                });

    }

    /**
     * Shared upload for the avatar and the background. It requires a login and an existing local
     * file, posts the file as the multipart field "file", and expects a "channel" object back.
     */
    private void setChannelImage(@NonNull String url, @NonNull Uri uri, @NonNull final ResponseListener<Channel> callback) {
        AppLog.d(TAG, "(setChannelImage) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        if(!AccountManager.getInstance().isLoggedIn()) {
            callback.onResponse(createRequestException(null, null, "Cannot update channel image without being logged in!"), null);
            return;
        }

        // Built from the URI's path alone, so the exists check below decides whether the upload is
        // attempted at all.
        File file = new File(uri.getPath());

        if(!file.exists()) {
            callback.onResponse(
                    createRequestException(new FileNotFoundException("Image not found!"), null, "File could not be found!"),
                    null);
            return;
        }

        Ion.with(mContext)
                .load("POST", url)
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .setMultipartFile("file", file)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(setChannelImage) Failed to update channel image!");

                            callback.onResponse(
                                    createRequestException(e, result, "Failed to update channel image!"),
                                    null
                            );
                            return;
                        }

                        JsonObject json = parseJsonObject(result.getResult());
                        if (json == null) {
                            RequestException re = createRequestException(null, result, "Failed to update channel image!");

                            AppLog.e(TAG, "(setChannelImage) Failed to parse response!", re);
                            callback.onResponse(re, null);
                            return;
                        }

                        JsonElement element = json.get("channel");
                        if (element == null || !element.isJsonObject()) {
                            RequestException re = createRequestException(null, result, "Failed to update channel image!");


                            AppLog.e(TAG, "(setChannelImage) Failed to parse response!", re);
                            callback.onResponse(re, null);
                            return;
                        }

                        json = element.getAsJsonObject();
                        Channel channel = ChannelFactory.getChannelFromJson(json);

                        callback.onResponse(null, channel);
                    }
                });
    }

    /**
     * Shared delete for both channel images. It sends DELETE to the given URL and returns the
     * channel object that the server sends back.
     */
    private void deleteChannelImage(@NonNull String url, @NonNull final ResponseListener<Channel> callback) {
        AppLog.d(TAG, "(deleteChannelImage) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null);
            return;
        }

        if(!AccountManager.getInstance().isLoggedIn()) {
            callback.onResponse(createRequestException(null, null, "Cannot delete channel image without being logged in!"), null);
            return;
        }

        Ion.with(mContext)
                .load("DELETE", url)
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(deleteChannelImage) Failed to delete channel image!");

                            callback.onResponse(
                                    createRequestException(e, result, "Failed to delete channel image!"),
                                    null
                            );
                            return;
                        }

                        JsonObject json = parseJsonObject(result.getResult());
                        if (json == null) {
                            RequestException re = createRequestException(null, result, "Failed to delete channel image!");

                            AppLog.e(TAG, "(setChannelImage) Failed to parse response!", re);
                            callback.onResponse(re, null);
                            return;
                        }

                        JsonElement element = json.get("channel");
                        if (element == null || !element.isJsonObject()) {
                            RequestException re = createRequestException(null, result, "Failed to delete channel image!");


                            AppLog.e(TAG, "(deleteChannelImage) Failed to parse response!", re);
                            callback.onResponse(re, null);
                            return;
                        }

                        json = element.getAsJsonObject();
                        Channel channel = ChannelFactory.getChannelFromJson(json);

                        callback.onResponse(null, channel);
                    }
                });
    }

    /**
     * Fetches a mixed page from a relative path that the caller supplies. The response must have a
     * "type" string and a "results" array, and the type chooses which factory builds the items and
     * which code goes to the listener.
     */
    public void getDataFromApi(String url, int pageNumber, int pageSize, @NonNull final GenericResponseListener<List<Parcelable>> callback) {
        AppLog.d(TAG, "(getEventById) called.");

        if(!validateConnection()) {
            callback.onResponse(createDisconnectedException(), null, false, 0);
            return;
        }

        if(url == null) {
            // A null path is refused; an empty one still goes to toUrl and requests the server
            // root with paging parameters.
            callback.onResponse(new RequestException("The Category API field was null.",
                    new NullPointerException("The Category API field was null.")), null, false, 0);
            return;
        }
        // paginate is told that no query exists yet, so the path should carry no "?" of its own,
        // or the URL would end up with two.
        String builtURL = paginate(toUrl(url), pageNumber, pageSize, false);

        AppLog.d(TAG, "(getDataFromApi) called. URL: " + builtURL);

        final String ext = builtURL;

        Ion.with(mContext)
                .load("GET", ext)
                .addHeader("Authorization", getAuthKey())
                .noCache()
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if(!didSucceed(e, result, true)) {
                            AppLog.w(TAG, "(getDataFromApi) Failed to get data from: " + ext);

                            callback.onResponse(
                                    createRequestException(e, result, "Failed to get data!"),
                                    null,
                                    false, 0);
                            return;
                        }

                        // Parse Response
                        JsonElement type = result.getResult().get("type");
                        // Both fields must be present and well formed before the switch runs; if
                        // either is missing, the listener gets an error with type 0.
                        JsonElement resultJson = result.getResult().get("results");
                        if(type == null || !type.isJsonPrimitive() || resultJson == null || !resultJson.isJsonArray()) {
                            AppLog.w(TAG, "(getDataFromApi) Failed to get data.");
                            callback.onResponse(
                                    createRequestException(null, result, "Failed to get data!"),
                                    null, false, 0);
                            return;
                        }

                        // Type codes: 0 = channels, 1 = events, 2 = clips
                        int jsonType;
                        List<Parcelable> jsonData;
                        // For example, {"type":"events","results":[...three items...],"more":true}
                        // yields three Events, type code 1 and hasMore true. A type string not in
                        // the switch, such as "users", ends in the default error.
                        switch(type.getAsString()) {
                            case "channels" :
                                jsonType = 0;
                                // A List<Channel> cannot be cast straight to List<Parcelable>
                                // because generic types are invariant. Going through the raw List
                                // type compiles with an unchecked warning, which the annotation on
                                // onCompleted silences.
                                jsonData = (List<Parcelable>) (List) ChannelFactory.getChannelsFromJson(resultJson.getAsJsonArray());
                                break;
                            case "events" :
                                jsonType = 1;
                                jsonData = (List<Parcelable>) (List) EventFactory.getEventsFromJson(resultJson.getAsJsonArray());
                                break;
                            case "clips" :
                                jsonType = 2;
                                jsonData = (List<Parcelable>) (List) ClipFactory.getClipsFromJson(resultJson.getAsJsonArray());
                                break;
                            default :
                                // An unknown type returns without reading "more", and the listener
                                // gets false and 0, the same as the other error paths.
                                callback.onResponse(
                                        createRequestException(null, result, "Failed to get data!"),
                                        null, false, 0);
                                return;
                        }

                        boolean hasMore = false;
                        // Read the same way as in getPagedChannels: if "more" is absent or not a
                        // primitive, hasMore stays false.
                        JsonElement hasMoreElement = result.getResult().get("more");
                        if(hasMoreElement != null && hasMoreElement.isJsonPrimitive()) {
                            hasMore = hasMoreElement.getAsBoolean();
                        }

                        callback.onResponse(null, jsonData, hasMore, jsonType);
                    }
                });
    }
    // endregion

    // endregion

    // region Exceptions
    public class RequestException extends RuntimeException {

        // region Constants
        static final int NO_CODE = -1;
        /**
         * Set only by createDisconnectedException, and this is the value isConnectionError
         * compares against.
         */
        static final int NO_CONNECTION = -2;
        // endregion

        // region Fields
        private int mResponseCode = NO_CODE;

        /**
         * Filled only when the failed request produced a response; it holds the response body's
         * toString(), so a JSON body appears as compact JSON text.
         */
        private String mResponseBody;

        /**
         * The HTTP status message from the response headers, such as "Not Found"; it is null when
         * no headers were available.
         */
        private String mResponseMessage;
        // endregion

        // region Constructors
        RequestException(String detailMessage, Throwable throwable) {
            // An inner (non-static) class, so every instance holds a reference to the K360Api that
            // created it, and it can only be built from inside an instance.
            super(detailMessage, throwable);
        }
        // endregion

        // region Public Getter/Setter Methods
        public String getResponseBody() {
            return mResponseBody;
        }

        public String getResponseMessage() {
            return mResponseMessage;
        }

        public String getErrorMessage() {
            // Prefers the server's body over the status message, so a 404 with body {"error":"x"}
            // returns that JSON text; both are null for errors raised before any response.
            return mResponseBody != null ? mResponseBody : mResponseMessage;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public void setResponseCode(int code) {
            // createDisconnectedException uses this to mark an error as a lost connection after
            // building it.
            mResponseCode = code;
        }

        public boolean isConnectionError() {
            // True only for errors from createDisconnectedException; a request that timed out or
            // failed on the network without a response still has code -1.
            return getResponseCode() == NO_CONNECTION;
        }
        // endregion
    }
    // endregion

    // region Listeners
    public interface ResponseListener<T> {
        /**
         * A null exception means success. The result can still be null on success, as in
         * deleteEvent, and on some failures it is false instead of null.
         */
        void onResponse(RequestException exception, T result);
    }

    public interface PagedResponseListener<T> {
        /**
         * Used by the paged channel queries; every error path passes false for hasMore.
         */
        void onResponse(RequestException exception, T result, boolean hasMore);
    }

    public interface EditResponseListener {
        /**
         * success is true exactly when the exception is null. update holds the server's new
         * profile for the edit calls and is null for deleteUser.
         */
        void onEditResponse(RequestException exception, Profile update, boolean success);
    }
    public interface GenericResponseListener<T> {
        /**
         * The error paths pass type 0, which is also the code for channels, so the exception must
         * be checked before type is read.
         */
        void onResponse(RequestException exception, T result, boolean hasMore, int type);
    }
    // endregion

    // region Private Methods

    // region Utilities
    private String paginate(String url, int pageNumber, int pageSize, boolean hasArgument) {
        // The caller states whether the URL already has a query. For example, ("/x", 2, 25, false)
        // gives "/x?pageNumber=2&pageSize=25", and ("/x?contains=a", 2, 25, true) gives
        // "/x?contains=a&pageNumber=2&pageSize=25".
        char key = hasArgument ? '&' : '?';

        return url + key + "pageNumber=" + pageNumber + "&pageSize=" + pageSize;
    }

    private String toUrl(String ext) {
        // Plain string concatenation, so each path must begin with "/" and the configured server
        // address must not end with one.
        return mConfig.getApiServer() + ext;
    }

    private String getAuthKey() {
        // Read again for every request, so a session replaced after login is used by the next call
        // without making a new instance.
        return AccountManager.getInstance().getSession().getAuthKey();
    }

    private String encode(String val) {
        // URLEncoder produces form encoding, which turns a space into "+". That "+" is then
        // rewritten as "%20" because these values go into paths and queries, so "a b" becomes
        // "a%20b". A literal "+" in the input is already "%2B" by then and is left alone. Java
        // requires every platform to support UTF-8, so the catch never runs in practice, and if it
        // did the value would be returned unencoded.
        try {
            val = URLEncoder.encode(val, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {}
        return val;
    }
    // endregion

    // region Error Handling
    private <T> RequestException createRequestException(@Nullable Exception e, @Nullable Response<T> result, @NonNull String errorMessage) {
        // Builds the error in one of two ways. Without a response it holds only a prefixed message
        // and the code stays -1. With a response it also records the status code, the status
        // message and the body text, and puts all three in the message.
        RequestException re;
        if(result == null) {
            re = new RequestException("K360Api Error: " + errorMessage, e);
        } else {
            // Stays -1 when the response has no headers, which is the same value as NO_CODE.
            int code = -1;
            String message = null;
            String body = null;

            HeadersResponse headers = result.getHeaders();
            if (headers != null) {
                code = headers.code();
                message = headers.message();
            }

            T resultBody = result.getResult();
            if (resultBody != null) {
                // toString() works for both body types used in this class: a String body is kept
                // as it is, and a JsonObject is written out as JSON text.
                body = resultBody.toString();
            }

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("K360Api Error: ");
            // For example, a 404 "Not Found" whose body is {"e":1} gives "K360Api Error: [404: Not
            // Found] [{"e":1}] Failed to get event!"; a null message or body appears as the text
            // "null". The default locale is used for formatting, so the digits of the code can
            // come out in a local script.
            stringBuilder.append(String.format(Locale.getDefault(), "[%d: %s] ", code, message));
            stringBuilder.append("[");
            stringBuilder.append(body);
            stringBuilder.append("] ");
            stringBuilder.append(errorMessage);

            re = new RequestException(stringBuilder.toString(), e);
            // The outer class can assign the inner class's private fields directly, so the only
            // setter needed is the one for the response code.
            re.mResponseCode = code;
            re.mResponseMessage = message;
            re.mResponseBody = body;
        }
        return re;
    }

    private RequestException createDisconnectedException() {
        // Built as an error without a response and then given NO_CONNECTION, which is how
        // isConnectionError tells it apart from other errors that have no response.
        RequestException exception = createRequestException(null, null, "Device is not connected to the internet!");
        exception.setResponseCode(RequestException.NO_CONNECTION);

        return exception;
    }
    // endregion

    // region Parsing
    @Nullable
    private JsonObject parseJsonObject(String jsonString) {
        JsonObject jsonObj = null;

        // TextUtils.isEmpty is true for both null and "", so an empty 200 body gives null here
        // without any parsing.
        if (TextUtils.isEmpty(jsonString)) {
            AppLog.w(TAG, "(parseJsonObject) Failed to parse object, data was empty or null!");
            return jsonObj;
        }

        try {
            // Gson's JsonParser throws JsonSyntaxException on malformed text, such as an unclosed
            // brace.
            JsonElement jsonData = new JsonParser().parse(jsonString);
            // getAsJsonObject throws IllegalStateException when the text is valid JSON but not an
            // object, such as "[1,2]" or "null". That exception is caught below, so both cases
            // return null.
            jsonObj = jsonData.getAsJsonObject();
        } catch(JsonSyntaxException | IllegalStateException ex) {
            AppLog.w(TAG, "(parseJsonObject) Failed to parse object!", ex);
        }

        return jsonObj;
    }

    private <T> boolean didSucceed(Exception e, Response<T> result, boolean requireBody) {
        // A response with a body is required for every call here except resetPassword. Because an
        // exception or a missing response fails first, the headers are only read once Ion has
        // delivered a response.
        if(e != null || result == null || (requireBody && result.getResult() == null))
            return false;

        HeadersResponse headers = result.getHeaders();
        int code = headers != null ? headers.code() : -1;

        // Only exactly 200 counts, so a 201 or 204 from the server is treated as a failure, and so
        // is a response without headers, which gets the code -1.
        return code == 200;
    }

    // endregion

    // region Connection
    private boolean validateConnection() {
        // Both branches return whether a request may be made; the flag only chooses between
        // NetworkUtil.isConnected and NetworkUtil.validateConnection.
        if(mAreNoConnectionEventsDisabled) {
            return NetworkUtil.isConnected(mContext);
        } else {
            return NetworkUtil.validateConnection(mContext);
        }
    }

    // endregion

    // endregion
}
