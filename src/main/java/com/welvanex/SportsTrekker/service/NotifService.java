package com.welvanex.SportsTrekker.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.res.ResourcesCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvanex.SportsTrekker.BranchIoDeepLinkActivity;
import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.util.AppLog;

import java.util.Map;

/**
 * Builds and posts one notification per received message, using its data payload for title, body
 * and tap target.
 */
public class NotifService extends FirebaseMessagingService {
    private static final String TAG = "NotifService";

    /**
     * Timings in milliseconds, starting with an off period: vibrate at once, then three 250 ms
     * pulses separated by 100 ms pauses.
     */
    private static final long[] VIBRATE_PATTERN = new long[] { 0, 250, 100, 250, 100, 250 };


    private static final String NOTIF_KEY_ACTION = "action";
    private static final String NOTIF_KEY_URL = "url";
    private static final String NOTIF_KEY_CONTENT = "content";
    private static final String NOTIF_KEY_TITLE = "title";
    private static final String NOTIF_KEY_BODY = "body";


    /* Static Vars */

    // Notification ID
    private static int gCurrentId = (int) System.currentTimeMillis();


    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.d(TAG, "(onCreate) called");
    }


    @Override
    public void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");

        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // There are two types of messages data messages and notification messages. Data messages are handled
        // here in onMessageReceived whether the app is in the foreground or background. Data messages are the type
        // traditionally used with GCM. Notification messages are only received here in onMessageReceived when the app
        // is in the foreground. When the app is in the background an automatically generated notification is displayed.
        // When the user taps on the notification they are returned to the app. Messages containing both notification
        // and data payloads are treated as notification messages. The Firebase console always sends notification
        // messages.
        AppLog.d(TAG, "(onMessageReceived) From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AppLog.d(TAG, "(onMessageReceived) Message Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            Map<String,String> data = remoteMessage.getData();

            for (String key : data.keySet()) {
                String value = data.get(key);
                AppLog.d(TAG, "(onMessageReceived) Message Data: [\"" + key + "\": \"" + value + "\"]");
            }
        }

        // Runs even when the data map is empty, which still posts a notification with the default
        // title and no body.
        sendNotification(remoteMessage.getData());
    }



    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(Map<String,String> data) {
        if (data != null) {

            Intent intent = resolveIntent(data);


            // unique action so each PendingIntent keeps its own extras
            intent.setAction(Long.toString(System.currentTimeMillis()));

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // ONE_SHOT lets the tap intent fire once. The request code matches the id passed to
            // notify below.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, gCurrentId, intent, PendingIntent.FLAG_ONE_SHOT);


            String title = resolveTitle(data);

            int color = ResourcesCompat.getColor(getResources(), R.color.welvanexRed, getTheme());

            // VISIBILITY_PRIVATE hides the title and text on a secure lock screen.
            Notification notif = new NotificationCompat.Builder(this)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setContentTitle(title)
                    .setContentText(data.get(NOTIF_KEY_BODY))
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                    .setColor(color)
                    .setSmallIcon(R.drawable.welvanex_logo)
                    .setVibrate(VIBRATE_PATTERN)
                    .setAutoCancel(true)
                    .build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            // Post-increment: this notification uses the current id, and the next message gets the
            // following one.
            notificationManager.notify(gCurrentId++, notif);
        }
    }


    private Intent resolveIntent(Map<String,String> data) {
        Intent intent;

        String action = data.get(NOTIF_KEY_ACTION);

        // A missing or unrecognised action opens MainActivity with no deep link extras.
        if (action == null) {
            intent = new Intent(this, MainActivity.class);
        } else {
            switch(action) {
                case "info":
                    String url = data.get(NOTIF_KEY_URL);

                    if (url != null && !url.isEmpty()) {
                        // Forces Branch to start a new session for this link
                        intent = new Intent(this, BranchIoDeepLinkActivity.class);
                        intent.putExtra("branch", url);
                        intent.putExtra("branch_force_new_session",true);
                        try {
                            // If parsing throws, the intent still opens with the url extras but no
                            // data Uri.
                            intent.setData(Uri.parse(url));
                        } catch (Exception e) {
                            AppLog.e(TAG, "(resolveIntent) URL Parse Error: " + e);
                        }
                    } else {
                        intent = new Intent(this, MainActivity.class);
                        AppLog.e(TAG, "(resolveIntent) URL was Null!");
                    }
                    break;
                case "open_event":
                    // May be null when the key is absent. It is passed on as is with the deep link
                    // flag still set.
                    String content = data.get(NOTIF_KEY_CONTENT);

                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("extra_has_deep_link", true);
                    intent.putExtra("extra_deep_link_type", "event");
                    intent.putExtra("extra_deep_link_content", content);

                    break;
                default:
                    intent = new Intent(this, MainActivity.class);
                    break;
            }
        }

        return intent;
    }


    private String resolveTitle(Map<String,String> data) {
        String title = data.get(NOTIF_KEY_TITLE);

        // An empty title also falls back to the default string.
        if (title == null || title.isEmpty()) {
            title = getString(R.string.notifications_message_title_live);
        }

        return title;
    }
}
