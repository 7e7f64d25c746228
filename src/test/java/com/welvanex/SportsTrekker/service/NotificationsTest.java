/*
 * Tests push notification opt-in and delivery against the ServerRule server, whose store keeps the
 * registered devices. The opt-in paths are the NotificationsDialog that MainActivity starts for a
 * logged-in user, and the notifications switch of AccountActivity; each one asks for
 * NotifRegService. runRegistration finds that request and runs the service's work on its own
 * thread, and the waits then check the server's device list and the switch. Pushes are handed to
 * NotifService directly, and the notifications it posts are read back with their content intents.
 * startNotificationManager builds a new NotificationManager singleton for each test's application.
 */
package com.welvanex.SportsTrekker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.welvanex.SportsTrekker.BranchIoDeepLinkActivity;
import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.activity.AccountActivity;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.dialog.NotificationsDialog;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.NotificationManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    @After
    public void logout() {
        // Logs out after each test, so the next test begins with no user.
        AccountManager.getInstance().logout();
    }

    /**
     * A21: logged in, the app asks about push; yes registers the device with the server; a token
     * refresh replaces it there; a received push shows a notification that opens an event or a link.
     */
    @Test
    public void a21_optInRegistersDeviceTokenRefreshAndPushOpensEventOrLink() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        startNotificationManager(app);
        // The trekker account is expected to be stored on the server as user_id 2.
        TestSteps.logIn("trekker", "trekker-pass");

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent started;
        // Each getNextStartedActivity call removes one intent, so this skips whatever MainActivity
        // started before the dialog.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!NotificationsDialog.class.getName().equals(started.getComponent().getClassName()));
        NotificationsDialog dialog = Robolectric.buildActivity(NotificationsDialog.class, started).setup().get();
        dialog.findViewById(R.id.dialogNotif_confirmButton).performClick();
        // Confirming closes the dialog; the registration request it made is still waiting among
        // the started services.
        assertTrue(dialog.isFinishing());

        runRegistration(app);
        // Waits until the server holds one device and the manager reports itself registered.
        ServerRule.idleUntil(() -> devices().size() == 1 && NotificationManager.getInstance().isRegistered());
        List<JsonObject> devices = devices();
        String firstToken = devices.get(0).get("deviceId").getAsString();
        assertEquals("2", devices.get(0).get("user_id").getAsString());

        // The push service refreshes the token: the old device goes, the new one is registered.
        Robolectric.buildService(NotifIdService.class).create().startCommand(0, 1);
        // peekNextStartedService leaves the intent in place, so runRegistration can still take it.
        ServerRule.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runRegistration(app);
        // Still exactly one device, but with a different deviceId: the old token was replaced, not
        // added to.
        ServerRule.idleUntil(() -> devices().size() == 1 && !devices().get(0).get("deviceId").getAsString().equals(firstToken));

        // Pushes: an event opens MainActivity on that event, a link opens the deep-link screen.
        NotifService push = Robolectric.buildService(NotifService.class).create().get();
        // The same map is used for both pushes; the second one changes the action and adds a url,
        // keeping the content and title.
        Map<String, String> data = new HashMap<>();
        data.put("action", "open_event");
        data.put("content", "100");
        data.put("title", "Live now");
        push.onMessageReceived(new RemoteMessage("sender", data, "A game is live"));
        data.put("action", "info");
        data.put("url", "https://localhost/link/1");
        push.onMessageReceived(new RemoteMessage("sender", data, null));
        List<Notification> posted = shadowOf((android.app.NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Two posts, one for each push.
        assertEquals(2, posted.size());
        // The manager keeps them by id, in no set order: the event's one opens MainActivity.
        if (!MainActivity.class.getName().equals(shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName())) {
            // With two notifications, reversing them just swaps the pair, so index 0 is the
            // event's.
            Collections.reverse(posted);
        }
        Intent eventIntent = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), eventIntent.getComponent().getClassName());
        // The event id travels in the MainActivity extra for deep-link content.
        assertEquals("100", eventIntent.getStringExtra(MainActivity.EXTRA_DEEP_LINK_CONTENT));
        assertEquals("Live now", shadowOf(posted.get(0)).getContentTitle().toString());
        Intent linkIntent = shadowOf(posted.get(1).contentIntent).getSavedIntent();
        assertEquals(BranchIoDeepLinkActivity.class.getName(), linkIntent.getComponent().getClassName());
        // The link push opens the deep-link screen with the url as its data.
        assertEquals("https://localhost/link/1", linkIntent.getDataString());
    }

    /** A19: the account screen's switch unregisters the device from the server and registers it again. */
    @Test
    public void a19_accountSwitchTurnsPushOffAndOn() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        startNotificationManager(app);
        // The coach is stored on the server as user_id 3 and starts with push off.
        TestSteps.logIn("coach", "coach-pass");
        AccountActivity account = Robolectric.setupActivity(AccountActivity.class);
        final Switch push = account.findViewById(R.id.account_notifications);
        assertFalse(push.isChecked());

        push.performClick();
        runRegistration(app);
        // Waiting for the switch to be enabled again is taken as the sign that the screen has
        // handled the server's answer.
        ServerRule.idleUntil(() -> devices().size() == 1 && push.isEnabled());
        assertTrue(push.isChecked());
        assertEquals("3", devices().get(0).get("user_id").getAsString());

        push.performClick();
        runRegistration(app);
        // Turning the switch off has to remove the device from the server, leaving the list empty.
        ServerRule.idleUntil(() -> devices().isEmpty() && push.isEnabled());
        assertFalse(push.isChecked());
        assertFalse(NotificationManager.getInstance().isRegistered());
    }

    private List<JsonObject> devices() {
        // The registered devices as the fake server's store holds them, read again on every call.
        return mServer.server().getStore().getDevices();
    }

    /** Runs the registration service as the system would for the next request the app made. */
    private static void runRegistration(Application app) {
        Intent request;
        // Pops started services until one is for NotifRegService; intents with no component are
        // skipped.
        do {
            request = shadowOf(app).getNextStartedService();
        } while (request.getComponent() == null
                || !NotifRegService.class.getName().equals(request.getComponent().getClassName()));
        final Intent registration = request;
        // The service is created but gets no startCommand; its work is run by hand below with the
        // same intent.
        NotifRegService service = Robolectric.buildService(NotifRegService.class, registration).create().get();
        // The system lists the service as running while it works (Ion checks that).
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotifRegService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // onHandleIntent runs on a new thread, leaving the test thread free to wait in
        // ServerRule.idleUntil while the request is answered.
        new Thread(() -> service.onHandleIntent(registration)).start();
    }

    /** A NotificationManager of this test's application (its receivers die with the last one). */
    public static void startNotificationManager(Application app) throws Exception {
        Field instance = NotificationManager.class.getDeclaredField("gInstance");
        instance.setAccessible(true);
        // Clearing the static instance makes initialize build a new manager tied to the given
        // application.
        instance.set(null, null);
        NotificationManager.initialize(app);
    }
}
