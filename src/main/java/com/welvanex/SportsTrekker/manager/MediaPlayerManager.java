/*
 * Singleton that connects the app to the SDK kit (mKit) that runs the media player. initialize
 * builds the instance, initializes the kit, subscribes to its status reports and registers itself
 * as the kit's channel and login request listener; getInstance and tearDown throw until initialize
 * has run. openWithCallback fetches an event by id and then starts the player, opens the purchase
 * screen or shows a toast, depending on admin or channel ownership, whether the event is
 * purchasable or purchased, and its status. mCanStartMediaPlayer allows only one event fetch at a
 * time. startEventActivity sets the kit's server and user configuration before it launches the
 * player.
 */
package com.welvanex.SportsTrekker.manager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.activity.LoginActivity;
import com.welvanex.SportsTrekker.activity.PurchaseEventActivity;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.dialog.ChannelModalActivity;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.AppsFlyerUtil;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.kmsdkcorekit.KMSDKCoreKit;
import com.welvanex.kmsdkcorekit.reports.Report;
import com.welvanex.kmsdkcorekit.reports.ReportSubscriber;
import com.welvanex.kmsdkcorekit.reports.Reports;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.OnRequestChannelListener;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.OnRequestLoginListener;

public class MediaPlayerManager implements
    OnRequestChannelListener,
    OnRequestLoginListener,
    ReportSubscriber
{
    private static final String TAG = MediaPlayerManager.class.getSimpleName();
    /**
     * Null before initialize and again after tearDown.
     */
    private static MediaPlayerManager mInstance;

    private KMSDKCoreKit mKit;
    /**
     * False while a getEventById request is pending; any open call made in that window is dropped,
     * and its callback is never invoked.
     */
    private boolean mCanStartMediaPlayer;

    /* ---------------------------------------- LIFECYCLE ---------------------------------------*/

    private MediaPlayerManager() {
        mCanStartMediaPlayer = true;
    }

    /**
     * Must run before getInstance or any open call, because the other methods use mInstance and
     * mKit; each call creates a new instance.
     */
    public static void initialize(@NonNull Context context) {
        mInstance = new MediaPlayerManager();

        KMSDKCoreKit.initialize(context);
        // Only TYPE_STATUS reports are subscribed to, so handleReport's default branch covers any
        // other report type the kit delivers.
        mInstance.mKit = KMSDKCoreKit.getInstance()
            .addReportSubscriber(Reports.TYPE_STATUS, mInstance)
            .setLogLevel(KMSDKCoreKit.DEBUG);
        mInstance.mKit.setOnRequestChannelListener(mInstance);
        mInstance.mKit.setOnRequestLoginListener(mInstance);
    }

    public static MediaPlayerManager getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException(
                "MediaPlayerManager.initialize never called!"
            );
        }
        return mInstance;
    }

    /**
     * Only removes the status report subscription; the channel and login listeners set on the kit
     * in initialize are not cleared here.
     */
    public static void tearDown() {
        if (mInstance == null) {
            throw new IllegalStateException(
                "MediaPlayerManager.initialize never called!"
            );
        }

        mInstance.mKit.removeReportSubscriber(Reports.TYPE_STATUS, mInstance);
        mInstance = null;
    }

    /* ---------------------------------------- IMPLEMENTERS ------------------------------------*/

    @Override
    public void onRequestChannel(final Context mediaPlayerContext, String channelId) {
        // The kit asks for a channel by id; the channel is fetched asynchronously and, on success,
        // ChannelModalActivity is started from the player's context, while any failure is only
        // logged.
        K360Api.with(mediaPlayerContext).getChannelById(
            channelId,
            new K360Api.ResponseListener<Channel>() {
                @Override
                public void onResponse(K360Api.RequestException requestException, Channel channel) {
                    if (requestException == null && channel != null) {
                        mediaPlayerContext.startActivity(
                            ChannelModalActivity.newIntent(mediaPlayerContext, channel));
                    }
                    else {
                        AppLog.e(TAG, "(onRequestChannel) Failed to open channel.");
                    }
                }
            }
        );
    }

    @Override
    public void onRequestLogin(Context mediaPlayerContext) {
        // The login screen opens only for a logged-out user; a logged-in user gets a toast
        // instead.
        if (! AccountManager.getInstance().isLoggedIn()) {
            mediaPlayerContext.startActivity(LoginActivity.newIntent(mediaPlayerContext));
        }
        else {
            AppLog.e(TAG, "Already logged in!");
            Toast.makeText(
                mediaPlayerContext,
                mediaPlayerContext.getString(R.string.error_already_logged_in),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public void handleReport(Report report) {
        switch (report.getType()) {
            // Status report.
            case Reports.TYPE_STATUS:
                handleStatusReport(report);
                break;
            default:
                AppLog.w(TAG, "(handleReport) Unexpected report received: " + report.toString());
                break;
        }
    }

    /* ---------------------------------------- MEMBERS -----------------------------------------*/

    public void open(@NonNull Context sourceContext, @NonNull Event event) {
        // The open overloads pass a null callback, which later marks the request as coming from
        // the user and allows the "unavailable" toast.
        openWithCallback(sourceContext, event.getId(), null);
    }

    public void open(@NonNull Context sourceContext, @NonNull String eventId) {
        openWithCallback(sourceContext, eventId, null);
    }

    public void openWithCallback(
        @NonNull final Context sourceContext,
        @NonNull Event event,
        @Nullable final OnOperationCallback<Event> callback
    ) {
        openWithCallback(sourceContext, event.getId(), callback);
    }

    public void openWithCallback(
        @NonNull final Context sourceContext,
        @NonNull String eventId,
        @Nullable final OnOperationCallback<Event> callback
    ) {
        // Gate against concurrent opens; it is reopened as soon as the response arrives, whether
        // or not the request succeeded.
        if (mCanStartMediaPlayer) {
            mCanStartMediaPlayer = false;

            K360Api.with(sourceContext).getEventById(eventId, new K360Api.ResponseListener<Event>() {
                @Override
                public void onResponse(K360Api.RequestException requestException, Event event) {
                    // Reset first so that the callback or later screens can open another event,
                    // even after a failed request.
                    mCanStartMediaPlayer = true;

                    // Run callback if provided.
                    if (callback != null) {
                        // The callback sees the raw result, failures included, before the access
                        // decision; it runs in addition to the default handling, not instead of
                        // it.
                        callback.onCompleted(requestException, event);
                    }

                    // If event object returned successfully.
                    if (requestException == null && event != null) {
                        // Check conditions to open event.
                        AccountManager accountManager = AccountManager.getInstance();
                        Profile userProfile = accountManager.getProfile();
                        // isLoggedIn is checked first so the profile is only used when a user is
                        // logged in.
                        boolean isUserAnAdmin = accountManager.isLoggedIn() && userProfile.isAdmin();
                        boolean doesUserOwnEventChannel = accountManager.isLoggedIn()
                            && userProfile.doesOwn(event.getChannelId());
                        // Only a status of 1 or 2 counts as available; any other value is treated
                        // as unavailable.
                        boolean isVideoAvailable = (event.getStatus() == 2
                            || event.getStatus() == 1);
                        boolean isEventPurchasable = event.isEventPurchasable();
                        boolean hasUserPurchasedEvent = event.wasPurchased();
                        // True only when no callback was given, so the "unavailable" toast is
                        // suppressed for callback callers.
                        boolean doesRequestComeFromUser = callback == null;

                        // Example: a logged-in user who is not an admin and does not own the
                        // channel, on a purchasable event not yet bought, gets the purchase screen
                        // whatever the status; if they bought it and the status is 3, a call
                        // without a callback shows the toast and a call with one does nothing.
                        if (isUserAnAdmin || doesUserOwnEventChannel) {
                            // The owner or admin users always have access to video.
                            startEventActivity(sourceContext, event);
                        }
                        // Else If event is public (not purchasable)
                        else if (! isEventPurchasable) {
                            // If the video is available.
                            if (isVideoAvailable) {
                                startEventActivity(sourceContext, event);
                            }
                            // If the video isn't available and is coming from the user
                            else if (doesRequestComeFromUser) {
                                Toast.makeText(
                                    sourceContext,
                                    R.string.notif_event_unavailable,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        // Else If event is private
                        else {
                            // If user has purchased event.
                            if (hasUserPurchasedEvent) {
                                // If the video is available.
                                if (isVideoAvailable) {
                                    startEventActivity(sourceContext, event);
                                }
                                // If the video isn't available and is coming from the user
                                else if (doesRequestComeFromUser) {
                                    Toast.makeText(
                                        sourceContext,
                                        R.string.notif_event_unavailable,
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                            // If user hasn't purchased event.
                            else {
                                startPurchaseActivity(sourceContext, event);
                            }
                        }
                    }
                    // Else If request was unsuccessful.
                    else {
                        // Notify failure.
                        AppLog.w(TAG, "(on Open Event Response) Get Event by ID error. "
                            + (requestException != null ? requestException.getErrorMessage() : "")
                        );

                        // A connection error fails silently; any other failure, including a null
                        // exception with a null event, shows the "deleted" toast.
                        boolean isNetworkConnectedError = requestException != null
                            && requestException.isConnectionError();
                        // If the error isn't a connection error, the event is treated as deleted.
                        if (! isNetworkConnectedError) {
                            Toast.makeText(
                                sourceContext,
                                R.string.notif_event_deleted,
                                Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing with a null context; otherwise it rewrites the kit's server and user
     * configuration on every launch.
     */
    public void startEventActivity(Context context, @NonNull Event event) {
        if (context != null) {
            ServerConfig serverConfig = ServerConfigManager.getInstance().getConfig();
            AccountManager accountManager = AccountManager.getInstance();

            // Replace known API servers with their static counterparts.
            String updatedApiServer = serverConfig.getApiServer();

            // Substring match on the configured API server; a server matching neither name is
            // passed to the kit unchanged.
            if (updatedApiServer.contains("sdkv2-api")) {
                updatedApiServer = "https://sdkv2-api-static.global.ssl.fastly.net:443";
            }
            else if (updatedApiServer.contains("sdkv2-stage-api")) {
                updatedApiServer = "https://sdkv2-stage-api-static.global.ssl.fastly.net:443";
            }

            mKit.setCustomConfiguration(
                updatedApiServer,
                serverConfig.getMessageServer(),
                serverConfig.getGuestToken()
            );

            // Config user.
            if (accountManager.isLoggedIn()) {
                Profile profile = accountManager.getProfile();
                Session session = accountManager.getSession();
                mKit.configUser(profile.getUsername(), session.getAuthKey());
            }
            else {
                mKit.configUser(serverConfig.getDefaultUsername(), serverConfig.getGuestToken());
                LoginManager.getInstance().logOut();
            }

            // AppsFlyer video start tracking
            AppsFlyerUtil.startVideo(context, event.getId());

            // Start player.
            mKit.startWelvanexPlayerActivity(context, event.getId());
        }
    }

    public void startPurchaseActivity(Context context, @NonNull Event event) {
        if (context != null) {
            context.startActivity(PurchaseEventActivity.newIntent(context, event));
        }
    }

    /**
     * Only reports with fatal severity are handled; the toast needs the report's own context, and
     * without one the error is only logged.
     */
    private void handleStatusReport(Report report) {
        if (report != null && report.getInt("severity") == Reports.STATUS_SEVERITY_FATAL) {
            String source = report.getString("source");
            String message = report.getString("message");
            int code = report.getInt("code");
            String errorMessage = "Error: " + source + " (Code: " + code + ") " + message;

            AppLog.e(TAG, "(mLastContext = null) MediaPlayer STATUS REPORT: " + errorMessage);

            // If context provided, show unexpected errors as pop-up.
            if (report.getContext() != null) {
                Toast.makeText(
                    report.getContext(),
                    errorMessage,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
    }
}
