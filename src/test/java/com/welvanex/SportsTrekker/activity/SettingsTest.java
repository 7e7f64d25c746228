/*
 * Robolectric tests drive the settings, change-server, account, change-e-mail and change-password
 * screens against the server from ServerRule, each after logging in through TestSteps. A click
 * never launches a screen here; it only records an Intent, so each test takes that Intent with
 * nextStarted and builds the next activity from it by hand. Login state lives in the
 * AccountManager singleton and server settings in the ServerConfigManager singleton, and the tests
 * change both. The logout after each test keeps the next test from starting with this one's
 * session.
 */
package com.welvanex.SportsTrekker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.StartupActivity;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.FirebaseManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.SportsTrekker.util.K360Api;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The rule wraps every test in the class, and its static idleUntil is how these tests wait
     * until an asynchronous result shows up.
     */
    @Rule
    public ServerRule mServer = new ServerRule();

    @After
    public void logout() {
        // AccountManager is a singleton, so a login made in one test would still be there in the
        // next test without this.
        AccountManager.getInstance().logout();
    }

    /** A18: an admin's settings open account, change server, FAQ, privacy, e-mail, share, tutorial, and log out. */
    @Test
    public void a18_settingsOpenEachPageAndLogOut() throws Exception {
        // An admin account is needed: the change-server row is expected to be visible for it, and
        // further down the row is expected to be GONE once logged out.
        TestSteps.logIn("admin", "admin-pass");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Clicking the menu item through the shadow runs the activity's item handler, which only
        // records the started Intent.
        shadowOf(main).clickMenuItem(R.id.profile_settings);
        // The screen is built from the recorded Intent rather than set up fresh, so it receives
        // whatever extras MainActivity put in.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                nextStarted(main, SettingsActivity.class)).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_change_server).getVisibility());

        // Each of the next clicks only queues an Intent; nextStarted pops it and checks its target
        // class, and no child screen is ever built.
        settings.findViewById(R.id.settings_account).performClick();
        nextStarted(settings, AccountActivity.class);
        settings.findViewById(R.id.settings_change_server).performClick();
        nextStarted(settings, ChangeServerActivity.class);
        settings.findViewById(R.id.settings_view_tutorial).performClick();
        nextStarted(settings, IntroSlidesActivity.class);
        // The two arrays are paired by index: clicking pages[i] must open the browser on the
        // string urls[i].
        int[] pages = {R.id.settings_faq, R.id.settings_privacy_policy};
        int[] urls = {R.string.welvanex_url_faq, R.string.welvanex_url_privacy_policy};
        for (int i = 0; i < pages.length; i++) {
            settings.findViewById(pages[i]).performClick();
            BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                    nextStarted(settings, BrowserActivity.class)).setup().get();
            WebView page = browser.findViewById(R.id.browser_webView);
            // The shadow WebView loads nothing and only keeps the last URL passed to loadUrl, so
            // this checks the address the browser was told to open.
            assertEquals(settings.getString(urls[i]), shadowOf(page).getLastLoadedUrl());
        }

        // The device's chooser takes the e-mail and the share, and reports back.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        // The chooser is registered with an ACTION_CHOOSER filter so that the shadow package
        // manager can resolve the chooser Intents that the contact and share rows start.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        settings.findViewById(R.id.settings_contact_us).performClick();
        // What the screen starts is the chooser, and the real e-mail Intent is wrapped inside it
        // as EXTRA_INTENT.
        Intent email = shadowOf(settings).getNextStartedActivity();
        Intent inner = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", inner.getDataString());
        assertEquals("support@example.com", inner.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // receiveResult hands RESULT_OK for this exact Intent to the screen's result handler,
        // which is expected to show the e-mail-sent toast.
        shadowOf(settings).receiveResult(email, Activity.RESULT_OK, null);
        assertEquals(settings.getString(R.string.phrase_email_sent), ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.settings_share_welvanex).performClick();
        Intent share = shadowOf(settings).getNextStartedActivity();
        inner = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(settings.getString(R.string.message_share_welvanex), inner.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(settings).receiveResult(share, Activity.RESULT_OK, null);
        assertEquals(settings.getString(R.string.phrase_share_sent), ShadowToast.getTextOfLatestToast());

        // Logout asks for confirmation first, and its positive button does the work.
        settings.findViewById(R.id.settings_logoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog's click posted, and only after that is
        // the logout visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertTrue(settings.isFinishing());

        // Logged out, the change-server row is hidden.
        settings = Robolectric.setupActivity(SettingsActivity.class);
        // A fresh settings screen built while logged out has to hide the admin-only change-server
        // row.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_change_server).getVisibility());
    }

    /**
     * A20 and the server form's rules: a preset fills the form; a port above 65535 is refused; one
     * up to 65535 is kept and protocol prefixes are stripped; the change logs out and restarts
     * through the launcher.
     */
    @Test
    public void a20_changeServerThenRestartThroughLauncher() throws Exception {
        // An admin login is used, and the test expects the change to log this session out.
        TestSteps.logIn("admin", "admin-pass");
        // The current API port is kept so the test can check the form shows it, and then type it
        // back in unchanged.
        int port = ServerConfigManager.getInstance().getConfig().getApiServerPort();
        final ChangeServerActivity screen = Robolectric.setupActivity(ChangeServerActivity.class);
        EditText apiHost = screen.findViewById(R.id.changeServer_apiHost);
        EditText apiPort = screen.findViewById(R.id.changeServer_apiPort);
        EditText messageHost = screen.findViewById(R.id.changeServer_messageHost);
        EditText messagePort = screen.findViewById(R.id.changeServer_messagePort);
        assertEquals(String.valueOf(port), apiPort.getText().toString());

        ((Spinner) screen.findViewById(R.id.changeServer_presetSelector)).setSelection(2);
        // The spinner's selection callback is posted, so the looper must run before the form
        // fields change.
        shadowOf(Looper.getMainLooper()).idle();
        // Spinner position 2 is expected to fill the form from preset index 1.
        ServerConfig preset = ServerConfigManager.getInstance().getPresetConfig(1);
        assertEquals(String.valueOf(preset.getApiServerPort()), apiPort.getText().toString());
        assertEquals(preset.getGuestToken(), ((TextView) screen.findViewById(R.id.changeServer_guestToken)).getText().toString());
        // Applying the preset also moves the second spinner to position 2.
        assertEquals(2, ((Spinner) screen.findViewById(R.id.changeServer_firebaseConfig)).getSelectedItemPosition());

        apiHost.setText("https://localhost");
        apiPort.setText(String.valueOf(port));
        messageHost.setText("http://localhost");
        // 65536 is one above the largest TCP port, 65535, so this submit has to be refused with a
        // toast while the user stays logged in.
        messagePort.setText("65536");
        screen.findViewById(R.id.changeServer_changeButton).performClick();
        assertEquals(screen.getString(R.string.error_server_config_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(AccountManager.getInstance().isLoggedIn());

        // 65535 is the top of the allowed range and must be accepted.
        messagePort.setText("65535");
        ((Spinner) screen.findViewById(R.id.changeServer_firebaseConfig)).setSelection(1);
        // Runs the posted selection callback so that position 1 is picked up before the submit.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.changeServer_changeButton).performClick();
        ServerConfig config = ServerConfigManager.getInstance().getConfig();
        assertEquals("localhost", config.getApiServerHost());
        assertEquals(port, config.getApiServerPort());
        assertEquals("localhost", config.getMessageServerHost());
        assertEquals(65535, config.getMessageServerPort());
        // The test expects position 1 of the second spinner to be stored as value 2.
        assertEquals(2, FirebaseManager.getInstance().getConfig());
        assertFalse(AccountManager.getInstance().isLoggedIn());

        // After a pause the screen schedules the launcher and closes the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(screen.isFinishing());
        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        // The alarm's operation is a PendingIntent, and its shadow keeps the Intent it wraps,
        // which names the launcher.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class, restart).setup().get();
        // Only checks that the launcher, once built from the restart Intent, goes on to start some
        // activity.
        assertTrue(shadowOf(launcher).getNextStartedActivity() != null);
    }

    /** A19: change the e-mail and the password from the account screen. */
    @Test
    public void a19_changeEmailAndPassword() throws Exception {
        // The change-e-mail screen is built from the Intent the account screen recorded, so it
        // runs with the real extras.
        TestSteps.logIn("trekker", "trekker-pass");
        AccountActivity account = Robolectric.setupActivity(AccountActivity.class);
        account.findViewById(R.id.account_changeEmail).performClick();
        final ChangeEmailActivity changeEmail = Robolectric.buildActivity(ChangeEmailActivity.class,
                nextStarted(account, ChangeEmailActivity.class)).setup().get();
        ((EditText) changeEmail.findViewById(R.id.changeEmail_email)).setText("tess@example.com");
        changeEmail.findViewById(R.id.changeEmail_changeEmailButton).performClick();
        // Waits for the server's answer, which ends with the change screen finishing.
        ServerRule.idleUntil(changeEmail::isFinishing);
        // The account screen was not rebuilt, so its e-mail text must update in place when the
        // change succeeds.
        assertEquals("tess@example.com", ((TextView) account.findViewById(R.id.account_email)).getText().toString());

        account.findViewById(R.id.account_changePassword).performClick();
        final ChangePasswordActivity changePassword = Robolectric.buildActivity(ChangePasswordActivity.class,
                nextStarted(account, ChangePasswordActivity.class)).setup().get();
        EditText current = changePassword.findViewById(R.id.changePassword_currentPassword);
        EditText next = changePassword.findViewById(R.id.changePassword_newPassword);
        current.setText("not-it");
        next.setText("Trek-2-new");
        changePassword.findViewById(R.id.changePassword_changePasswordButton).performClick();
        // A wrong current password has to show the incorrect-password error on that field, and the
        // screen stays open.
        assertEquals(changePassword.getString(R.string.error_password_incorrect), current.getError().toString());
        current.setText("trekker-pass");
        changePassword.findViewById(R.id.changePassword_changePasswordButton).performClick();
        ServerRule.idleUntil(changePassword::isFinishing);
        AccountManager.getInstance().logout();
        // Logging in with the new password is the proof that the change reached the server.
        TestSteps.logIn("trekker", "Trek-2-new");

        // A Facebook account has no stored password: the hidden current-password field is not required.
        AccountManager.getInstance().logout();
        // The account is logged in through the API with a token instead of a password, and the
        // callback hands the session to AccountManager.
        K360Api.with(RuntimeEnvironment.getApplication()).authenticateFacebook("fb-token-2",
                (error, session, profile) -> AccountManager.getInstance().login(session, profile));
        ServerRule.idleUntil(AccountManager.getInstance()::isLoggedIn);
        final ChangePasswordActivity noPassword = Robolectric.setupActivity(ChangePasswordActivity.class);
        // This account has no stored password, so the screen hides the current-password field and
        // must accept a new password alone.
        assertEquals(View.GONE, noPassword.findViewById(R.id.changePassword_currentPasswordField).getVisibility());
        ((EditText) noPassword.findViewById(R.id.changePassword_newPassword)).setText("Face-2-book");
        noPassword.findViewById(R.id.changePassword_changePasswordButton).performClick();
        ServerRule.idleUntil(noPassword::isFinishing);
    }

    /** The next activity the screen started of the given class, skipping others. */
    private static Intent nextStarted(Activity activity, Class<?> wanted) {
        // Every call to getNextStartedActivity pops one Intent, so each Intent for another class
        // is thrown away. If the queue runs out, the null result fails at getComponent, and so
        // does an implicit Intent with no component.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!wanted.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }
}
