package com.welvanex.SportsTrekker.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.manager.FirebaseManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.NetworkUtil;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/* An intent service responsible for receiving and handling actions
 * for registering, unregistering, and updating the notification
 * token with the backend API.
 */
public class NotifRegService extends IntentService {
    private static final String TAG = "NotifRegService";


    /* Public reusables */

    public static final String ACTION_REGISTER = "action_register";
    public static final String ACTION_UNREGISTER = "action_unregister";
    public static final String ACTION_INVALIDATE = "action_invalidate";

    public static final String EXTRA_AUTH_KEY = "extra_auth_key";
    public static final String EXTRA_REG_TOKEN = "extra_reg_token";
    public static final String EXTRA_SERVER_CONFIG = "extra_server_config";
    public static final String EXTRA_FIREBASE_CONFIG = "extra_firebase_config";


    /* Private statics */


    // HTTP

    private static final String EXT_DEVICES = "/api/devices";

    // Misc.

    private static final int MAX_ATTEMPTS = 4;
    /**
     * Delay used by waitToRetry between attempts and before an offline handler returns FAILED.
     */
    private static final long SLEEP_TIME = 1000L;

    // Result Codes

    private static final int RESULT_SUCCESS = 1;
    /**
     * FAILED makes onHandleIntent resubmit the intent. FATAL sends the action_failure broadcast
     * instead.
     */
    private static final int RESULT_FAILED = -1;
    private static final int RESULT_FATAL = -2;


    /**
     * Checks if the result code is fatal or not, thus recoverable. If the result code
     * received indicates a fatal/unrecoverable failure, the intent that was passed into
     * the start request of this service should not be retried, and the service needs
     * to handle the fatal error accordingly.
     *
     * @param resultCode The resultCode received from the attempted
     * @return true if the failure wasn't fatal, thus can be retried.
     */
    private static boolean isRecoverable(int resultCode) {
        // SUCCESS also counts as recoverable here, so callers must check wasSuccessful first.
        return (resultCode != RESULT_FATAL);
    }


    /**
     * Checks if the result code indicates success or not.
     *
     * @param resultCode The resultCode received from the attempted
     * @return true if the result was successful.
     */
    private static boolean wasSuccessful(int resultCode) {
        return (resultCode == RESULT_SUCCESS);
    }


    public NotifRegService() {
        super("NotifRegService");
    }


    /* Intent handling */


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // A switch on a null String throws NullPointerException, so a missing action returns
        // early.
        if (action == null) {
            return;
        }

        ServerConfig serverConfig = intent.getParcelableExtra(EXTRA_SERVER_CONFIG);
        String authkey = intent.getStringExtra(EXTRA_AUTH_KEY);
        String token = intent.getStringExtra(EXTRA_REG_TOKEN);
        // Defaults to 1 when absent. getInstanceId ignores this value, so the same Firebase app is
        // always used.
        int firebaseConfig = intent.getIntExtra(EXTRA_FIREBASE_CONFIG, 1);

        int result;

        switch(action) {
            case ACTION_REGISTER:
                result = register(firebaseConfig, serverConfig, authkey);
                break;
            case ACTION_UNREGISTER:
                result = unregister(firebaseConfig, serverConfig, authkey, token);
                break;
            case ACTION_INVALIDATE:
                result = invalidate(firebaseConfig, serverConfig, authkey, token);
                break;
            default:
                AppLog.w(TAG, "(onHandleIntent) Invalid action received: " + action);
                result = RESULT_FATAL;
                break;
        }

        // There is no cap on resubmits. Any FAILED result queues the same intent again, and the
        // offline branches sleep first so retries are paced at about one per second.
        if (!wasSuccessful(result)) {
            if (isRecoverable(result)) {
                startService(intent);
            } else {
                // Unknown actions and invalid parameters end up here, because both produce
                // RESULT_FATAL.
                onFailure();
            }
        }
    }

    /* Registration action handling */


    /**
     * The handler for all intents received by the service with the intent
     * action {@link NotifRegService#ACTION_REGISTER}. The provided authKey
     * will be used to send the token to the API so that future push notifications
     * can be sent specifically to this device.
     *
     * @param firebaseConfig a config option int
     * @param serverConfig a ServerConfig with the url to the API
     * @param authKey The key to authenticate the device/app with the API
     *
     * @return -1 upon failure, 1 upon success, and -2 if it's a fatal error/failure.
     */
    protected int register(int firebaseConfig, ServerConfig serverConfig, String authKey) {
        AppLog.d(TAG, "(register) called");

        int result;

        if (serverConfig == null || TextUtils.isEmpty(authKey)) {
            AppLog.e(TAG, "(register) Invalid parameters received!");
            result = RESULT_FATAL;
        } else if (!NetworkUtil.isConnected(this)) {
            result = RESULT_FAILED;
            // Sleeps before returning FAILED so the resubmit in onHandleIntent does not spin while
            // offline.
            waitToRetry();
        } else {
            String token = obtainToken(firebaseConfig);

            int attempts = 0;

            // Up to 1 + MAX_ATTEMPTS = 5 token fetches, with about 4 s of sleeping in between.
            while (token == null && attempts < MAX_ATTEMPTS) {
                AppLog.e(TAG, "(register) Failed to obtain token... Retrying in " + SLEEP_TIME + " milliseconds.");

                waitToRetry();

                token = obtainToken(firebaseConfig);

                attempts++;
            }

            if (token == null) {
                AppLog.e(TAG, "(register) Failed to obtain a token. Aborting.");

                result = RESULT_FAILED;
            } else {
                result = tryRegister(serverConfig, authKey, token);

                attempts = 0;

                // With <= this allows MAX_ATTEMPTS + 1 = 5 retries, so 6 calls in total.
                // tryRegister returns FATAL for any non-200 code, so only offline and exception
                // failures are retried.
                while (!wasSuccessful(result) && isRecoverable(result) && (attempts <= MAX_ATTEMPTS)) {
                    AppLog.e(TAG, "(register) Failed to register token... Retrying in " + SLEEP_TIME + " milliseconds.");

                    waitToRetry();

                    result = tryRegister(serverConfig, authKey, token);

                    attempts++;
                }


                if (wasSuccessful(result)) {
                    AppLog.d(TAG, "(register) completed successfully");

                    // Broadcast only on success. Failures report through the return value.
                    onRegistrationComplete(token);
                }
            }
        }

        return result;
    }


    /**
     * The handler for all intents received by the service with the intent
     * action {@link NotifRegService#ACTION_UNREGISTER}. The provided authKey
     * will be used to tell the API that IT SHOULD NO LONGER SEND PUSH NOTIFICATIONS
     * TO *THIS DEVICE*.
     *
     *
     * @param firebaseConfig a config option int
     * @param serverConfig a ServerConfig with the url to the API
     * @param authKey The key to authenticate the device/app with the API
     * @param token The token to be unregistered
     *
     * @return -1 upon failure, 1 upon success, and -2 if it's a fatal error/failure.
     */
    protected int unregister(int firebaseConfig, ServerConfig serverConfig, String authKey, String token) {
        AppLog.d(TAG, "(unregister) called");

        int result;

        if (serverConfig == null || TextUtils.isEmpty(authKey) || TextUtils.isEmpty(token)) {
            AppLog.e(TAG, "(unregister) Invalid parameters received!");
            result = RESULT_FATAL;
        } else if (!NetworkUtil.isConnected(this)) {
            result = RESULT_FAILED;
            waitToRetry();
        } else {
            // The instance id is deleted before the server call, whatever the server later
            // answers. A delete failure is only logged and unregistering continues.
            FirebaseInstanceId instance = getInstanceId(firebaseConfig);

            try {
                instance.deleteInstanceId();
            } catch (IOException | IllegalStateException e) {
                AppLog.e(TAG, "(unregister) Failed to delete instance id!", e);
            }

            result = tryUnregister(serverConfig, authKey, token);

            int attempts = 0;

            while (!wasSuccessful(result) && isRecoverable(result) && (attempts <= MAX_ATTEMPTS)) {
                AppLog.e(TAG, "(unregister) Failed to unregister token... Retrying in " + SLEEP_TIME + " milliseconds.");

                waitToRetry();

                result = tryUnregister(serverConfig, authKey, token);


                attempts++;
            }

            if (wasSuccessful(result)) {
                AppLog.d(TAG, "(unregister) completed successfully");

                // A null token tells receivers that this device is no longer registered.
                onRegistrationComplete(null);
            }
        }

        return result;
    }


    /**
     * The handler for all intents received by the service with the intent
     * action {@link NotifRegService#ACTION_INVALIDATE}. The provided authKey
     * will be used to unregister the invalid token from the API and then
     * register a newly obtained token in its place.
     *
     *
     * @param firebaseConfig a config option int
     * @param serverConfig a ServerConfig with the url to the API
     * @param authKey The key to authenticate the device/app with the API
     * @param invalidToken The token to be updated with the new valid token
     *
     * @return -1 upon failure, 1 upon success, and -2 if it's a fatal error/failure.
     */
    protected int invalidate(int firebaseConfig, ServerConfig serverConfig, String authKey, String invalidToken) {
        AppLog.d(TAG, "(invalidate) called");

        int result;

        if (serverConfig == null || TextUtils.isEmpty(authKey) || TextUtils.isEmpty(invalidToken)) {
            AppLog.e(TAG, "(invalidate) Invalid parameters received!");
            result = RESULT_FATAL;
        } else if (!NetworkUtil.isConnected(this)) {
            result = RESULT_FAILED;
            waitToRetry();
        } else {
            FirebaseInstanceId instance = getInstanceId(firebaseConfig);

            try {
                instance.deleteInstanceId();
            } catch (IOException | IllegalStateException e) {
                AppLog.e(TAG, "(unregister) Failed to delete instance id!", e);
            }

            // notFoundPasses lets a 404 count as success, because the old token already being gone
            // is the wanted state.
            int unregisterResult = tryUnregister(serverConfig, authKey, invalidToken, true);

            int attempts = 0;

            while (!wasSuccessful(unregisterResult) && isRecoverable(unregisterResult) && (attempts <= MAX_ATTEMPTS)) {
                AppLog.e(TAG, "(invalidate) Failed to unregister token... Retrying in " + SLEEP_TIME + " milliseconds.");

                waitToRetry();

                unregisterResult = tryUnregister(serverConfig, authKey, invalidToken, true);

                attempts++;
            }

            // A new token is requested and registered only after the old one was removed on the
            // server.
            if (wasSuccessful(unregisterResult)) {
                String token = obtainToken(firebaseConfig);

                attempts = 0;

                while (token == null && attempts < MAX_ATTEMPTS) {
                    AppLog.e(TAG, "(invalidate) Failed to obtain token... Retrying in " + SLEEP_TIME + " milliseconds.");

                    waitToRetry();

                    token = obtainToken(firebaseConfig);

                    attempts++;
                }

                if (token == null) {
                    AppLog.e(TAG, "(invalidate) Failed to obtain a token. Aborting.");

                    result = RESULT_FAILED;
                } else {
                    result = tryRegister(serverConfig, authKey, token);

                    attempts = 0;

                    while (!wasSuccessful(result) && isRecoverable(result) && (attempts <= MAX_ATTEMPTS)) {
                        AppLog.e(TAG, "(invalidate) Failed to register token... Retrying in " + SLEEP_TIME + " milliseconds.");

                        waitToRetry();

                        result = tryRegister(serverConfig, authKey, token);

                        attempts++;
                    }

                    if (wasSuccessful(result)) {
                        onInvalidated(token);

                        AppLog.d(TAG, "(invalidate) completed successfully");
                    }
                }

            } else {
                // The unregister result is passed on unchanged. A FAILED result resubmits the
                // whole intent, which deletes the instance id again.
                result = unregisterResult;
            }
        }

        return result;
    }


    /**
     * Executed when an operation completes successfully, indicating that
     * the notification registration or update ahs completed as fully as
     * it can.
     *
     * @param validToken This would be the most up to date token. Set as null
     *                   if the intent was {@link NotifRegService#ACTION_UNREGISTER}
     */
    protected void onRegistrationComplete(String validToken) {
        Intent intent = new Intent("action_welvanex_notif_reg_complete");
        // Setting the package limits the broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_REG_TOKEN, validToken);
        sendBroadcast(intent);
    }


    protected void onInvalidated(String newToken) {
        Intent intent = new Intent("action_update_welvanex_notif_token");
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_REG_TOKEN, newToken);
        sendBroadcast(intent);
    }


    /**
     * Executed whenever a fatal error is thrown by the service
     */
    protected void onFailure() {
        AppLog.d(TAG, "(onFeedFailure) Failure reported");
        Intent intent = new Intent("action_failure");

        sendBroadcast(intent);
    }


    /* HTTP requests */


    /**
     * Tries to register the provided token with the API.
     *
     * @return -1 upon failure, 1 upon success, and -2 if it's a fatal error/failure.
     */
    private int tryRegister(ServerConfig config, String authKey, String token) {
        // Offline or an exception from the request gives FAILED. A null response or any code other
        // than 200 gives FATAL.
        final int result;

        if (!NetworkUtil.isConnected(this)) {
            result = RESULT_FAILED;
        } else {
            Response<String> response;

            try {
                // Resolves to apiServer + "/api/devices/create". The token travels as the deviceId
                // body parameter.
                String deviceEndpoint = config.getApiServer() + EXT_DEVICES + "/" + "create";

                Future<Response<String>> futureResponse = Ion.with(this)
                        .load("POST", deviceEndpoint)
                        .addHeader("Authorization", authKey)
                        .setBodyParameter("deviceId", token)
                        .setBodyParameter("os", "FCM")
                        .asString()
                        .withResponse();

                // get() blocks until the request finishes. That is acceptable because
                // IntentService runs onHandleIntent on a worker thread.
                response = futureResponse.get();

                if (response == null) {
                    return RESULT_FATAL;
                }


            } catch (InterruptedException | ExecutionException e) {
                AppLog.d(TAG, "(tryRegister) Failed to register!", e);
                return RESULT_FAILED;
            }

            int responseCode = response.getHeaders().code();

            switch(responseCode) {
                case 200:
                    result = RESULT_SUCCESS;
                    break;
                default:
                    AppLog.d(TAG, "(tryRegister) Failed with message: " + response.getResult());
                    result = RESULT_FATAL;
                    break;
            }
        }

        return result;
    }


    /**
     * Tries to unregister the provided token from the API.
     *
     * @return -1 upon failure, 1 upon success, and -2 if it's a fatal error/failure.
     */
    private int tryUnregister(ServerConfig config, String authKey, String token) {
        return tryUnregister(config, authKey, token, false);
    }

    /**
     * Tries to unregister the provided token from the API.
     *
     * @return -1 upon failure, 1 upon success, and -2 if it's a fatal error/failure.
     */
    private int tryUnregister(ServerConfig config, String authKey, String token, boolean notFoundPasses) {
        final int result;

        if (!NetworkUtil.isConnected(this)) {
            result = RESULT_FAILED;
        } else {
            Response<String> response;

            try {
                // The token is appended to the path as is, giving apiServer + "/api/devices/" +
                // token.
                String deviceEndpoint = config.getApiServer() + EXT_DEVICES + "/" + token;

                Future<Response<String>> futureResponse = Ion.with(this)
                        .load("DELETE", deviceEndpoint)
                        .addHeader("Authorization", authKey)
                        .asString()
                        .withResponse();

                response = futureResponse.get();

                if (response == null) {
                    return RESULT_FATAL;
                }

            } catch (InterruptedException | ExecutionException e) {
                AppLog.d(TAG, "(tryUnregister) Failed to unregister!", e);
                return RESULT_FAILED;
            }

            int responseCode = response.getHeaders().code();

            switch(responseCode) {
                case 200:
                    result = RESULT_SUCCESS;
                    break;
                // A 404 is success only when notFoundPasses is set, which invalidate does. Plain
                // unregister treats it as FATAL.
                case 404:
                    if (notFoundPasses) {
                        result = RESULT_SUCCESS;
                    } else {
                        result = RESULT_FATAL;
                    }
                    break;
                default:
                    result = RESULT_FATAL;
                    break;
            }
        }

        return result;
    }


    /* OS resolved */


    /**
     * Retrieves the instance id for the Firebase app held by the FirebaseManager.
     *
     * @param welvanexPlatformConfig the config (currently unused)
     * @return The FirebaseInstanceId
     */
    private FirebaseInstanceId getInstanceId(int welvanexPlatformConfig) {
        // The config argument plays no part. The app always comes from FirebaseManager.
        FirebaseManager manager = FirebaseManager.getInstance();
        FirebaseApp app = manager.getApp();
        return FirebaseInstanceId.getInstance(app);
    }


    /**
     * Tries to obtain a usable Firebase token to identify this app installation on FCM.
     *
     * @return The token or null if unable to obtain one.
     */
    private String obtainToken(int welvanexPlatformConfig) {
        if (!NetworkUtil.isConnected(this)) {
            return null;
        } else {
            FirebaseInstanceId instance = getInstanceId(welvanexPlatformConfig);

            // getToken can return null while no token has been generated yet, and callers retry on
            // null.
            return instance.getToken();
        }
    }



    /* Misc */


    /**
     * Sleeps for {@link NotifRegService#SLEEP_TIME}.
     */
    private void waitToRetry() {
        try {
            // An interrupt is logged and swallowed, so the next attempt starts at once.
            Thread.sleep(SLEEP_TIME);
        } catch (InterruptedException e) {
            AppLog.w(TAG, "(waitToRetry) Failed to wait!", e);
        }
    }
}
