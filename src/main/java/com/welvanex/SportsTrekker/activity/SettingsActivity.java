/*
 * Shows the settings screen, whose rows open account, server, FAQ, privacy and tutorial screens,
 * start a feedback email or a share chooser, or ask to confirm logout. onCreate wires the rows to
 * the single view onClick dispatcher, shows the app version, reveals the change-server row only to
 * a logged-in admin, and registers with the shared AccountManager for session changes; onDestroy
 * unregisters. Confirming logout calls AccountManager.logout, and the resulting session change
 * finishes the screen once the user is no longer logged in. Email and share results come back
 * through onActivityResult, which shows a toast unless the chooser was canceled.
 */
package com.welvanex.SportsTrekker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.AppsFlyerUtil;
import com.welvanex.SportsTrekker.util.IntentUtil;
import com.welvanex.SportsTrekker.util.NetworkUtil;

import java.text.SimpleDateFormat;

/**
 * Activity displays settings options.
 */
public class SettingsActivity
        extends AppCompatActivity
        implements View.OnClickListener, DialogInterface.OnClickListener,
        AccountManager.OnSessionChangedListener {

    private static final String TAG = "SettingsActivity";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to choose
     * which toast to show.
     */
    private static final int REQUEST_SEND_EMAIL = 1;
    private static final int REQUEST_SHARE_APP = 2;

    /**
     * Builds the intent to start the {@link SettingsActivity}.
     *
     * @param context Activity context.
     * @return Intent configured.
     */
    public static Intent newIntent(Context context) {
        // Carries no extras; the screen reads everything it needs from AccountManager.
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);
        AppLog.d(TAG, "(onCreate) called");

        // Set layout
        setContentView(R.layout.activity_settings);

        // Set action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Set listener for actions
        findViewById(R.id.settings_account).setOnClickListener(this);
        findViewById(R.id.settings_interests).setOnClickListener(this);
        findViewById(R.id.settings_faq).setOnClickListener(this);
        findViewById(R.id.settings_contact_us).setOnClickListener(this);
        findViewById(R.id.settings_privacy_policy).setOnClickListener(this);
        findViewById(R.id.settings_share_welvanex).setOnClickListener(this);
        findViewById(R.id.settings_view_tutorial).setOnClickListener(this);
        findViewById(R.id.settings_logoutButton).setOnClickListener(this);

        // Retrieve user data
        AccountManager accountManager = AccountManager.getInstance();
        // The profile is read once here, so the admin check below reflects the account as it was
        // when the screen was created.
        Profile user = accountManager.getProfile();

        // Listen for session changes
        accountManager.addOnSessionChangedListener(this);

        // Set listeners
        View serverTextView = findViewById(R.id.settings_change_server);
        serverTextView.setOnClickListener(this);

        // Set current app version
        TextView versionTextView = (TextView) findViewById(R.id.settings_version);
        // The bracketed build tag is appended as a literal after the localized version label.
        versionTextView.setText(getText(R.string.app_version) + " [2.1.000015]");

        // Show change server feature to admin users
        if (accountManager.isLoggedIn() && user.isAdmin()) {
            // Reached only after isLoggedIn held, because the && is evaluated left to right and
            // stops early, so isAdmin is never called without a session.
            serverTextView.setVisibility(View.VISIBLE);
        } else {
            serverTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");

        // Stop listening for session changes
        AccountManager.getInstance().removeOnSessionChangedListener(this);
        // The listener is removed before super.onDestroy so onSessionChanged no longer runs for
        // this destroyed screen.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Close this screen
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View clicked) {
        // One handler serves every row wired in onCreate, dispatching on the view id; ids not
        // listed fall through without any action.
        switch (clicked.getId()) {
            // Account-related
            case R.id.settings_account:
                onAccountSelected();
                break;

            // Users interests
            case R.id.settings_interests:
                onInterestsSelected();
                break;

            // Change Server
            case R.id.settings_change_server:
                onChangeServerSelected();
                break;

            // FAQ web site
            case R.id.settings_faq:
                onFaqSelected();
                break;

            // Send feedback by email
            case R.id.settings_contact_us:
                onContactUsSelected();
                break;

            // View privacy policy
            case R.id.settings_privacy_policy:
                onPrivacyPolicySelected();
                break;

            // Share the app with friends
            case R.id.settings_share_welvanex:
                onShareWelvanexSelected();
                break;

            // View tutorial
            case R.id.settings_view_tutorial:
                onViewTutorialSelected();
                break;

            // Logout from the app
            case R.id.settings_logoutButton:
                onLogoutPressed();
                break;

            // Delete user
            case R.id.settings_deleteUserButton:
                onDeleteUserPressed();
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive Logout button of the dialog built in onLogoutPressed uses this
        // listener, so which is not checked.
        AccountManager.getInstance().logout();
    }

    @Override
    public void onSessionChanged(Session session) {
        // Check if still logged in. User has logged out
        AccountManager accountManager = AccountManager.getInstance();
        // The state is re-read from AccountManager rather than from the passed session; the screen
        // closes only once the user is logged out, for example after the logout confirmed above.
        boolean isLoggedIn = accountManager.isLoggedIn();
        if (isLoggedIn == false) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        // Any result other than RESULT_CANCELED counts as success, so both RESULT_OK and custom
        // codes show the toast; unknown request codes are ignored.
        if (response != Activity.RESULT_CANCELED) {
            switch (request) {
                // Display contact email was sent
                case REQUEST_SEND_EMAIL:
                    Toast.makeText(this, getString(R.string.phrase_email_sent), Toast.LENGTH_SHORT).show();
                    break;

                // Display app was shared
                case REQUEST_SHARE_APP:
                    Toast.makeText(this, getString(R.string.phrase_share_sent), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

//------------------------------------------------------------------------------
// Helper methods
//------------------------------------------------------------------------------

    private void onAccountSelected() {
        Intent editProfileIntent = new Intent(this, AccountActivity.class);
        startActivity(editProfileIntent);
        // Slides the new screen in from the left, the same transition used for the change-server
        // screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private void onInterestsSelected() {
    }

    private void onChangeServerSelected() {
        Intent changeServerIntent = new Intent(this, ChangeServerActivity.class);
        startActivity(changeServerIntent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private void onFaqSelected() {
        String url = getString(R.string.welvanex_url_faq);
        Intent webIntent = BrowserActivity.newIntent(this, url);
        startActivity(webIntent);
    }

    @SuppressLint("SimpleDateFormat")
    private void onContactUsSelected() {
        // Month/day/two-digit-year with 12-hour time and an AM/PM marker, formatted in the default
        // locale, which the SuppressLint annotation accepts.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy h:mm a");

        // Create message to append to feedback email
        StringBuilder message = new StringBuilder();
        // The block starts with two newlines to leave room above it for the user's text, then adds
        // a version line with a fixed epoch-millisecond value, the device name, the Android
        // release and the network type.
        message.append("\n\n")
                .append("4.7.2")
                .append(" [")
                .append(dateFormat.format(Long.valueOf(1502485946688L)))
                .append("]\n")
                .append(getDeviceName())
                .append("\n")
                .append("Android ")
                .append(Build.VERSION.RELEASE)
                .append('\n');

        // Append device network
        String networkType = NetworkUtil.getNetworkFullTypeName(this);
        // A null from NetworkUtil is replaced by a fallback label, so the network line is never
        // missing.
        if (networkType != null) {
            message.append(networkType);
        } else {
            message.append("Unknown network");
        }

        // Create intent to report error
        Intent sendEmailIntent = IntentUtil.createSendEmailToIntent(
                getString(R.string.phrase_choose_email_client),
                "Contoso Feedback [Android]",
                message.toString(),
                getString(R.string.welvanex_email));

        // resolveActivity returns null when no installed app can handle the intent; starting it
        // then would throw ActivityNotFoundException, so an error is logged and a toast is shown
        // instead.
        if (sendEmailIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(sendEmailIntent, REQUEST_SEND_EMAIL);
        } else {
            AppLog.e(TAG, "(onClick) Email client not found!");
            Toast.makeText(this, R.string.error_email_client_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void onPrivacyPolicySelected() {
        String url = getString(R.string.welvanex_url_privacy_policy);
        Intent webIntent = BrowserActivity.newIntent(this, url);
        startActivity(webIntent);
    }

    private void onShareWelvanexSelected() {
        Intent shareIntent = IntentUtil.createSharePlainTextIntent(
                getString(R.string.phrase_choose_share_client),
                getString(R.string.subject_share_welvanex),
                getString(R.string.message_share_welvanex));

        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(shareIntent, REQUEST_SHARE_APP);
            // The share is recorded as soon as the chooser starts, before any result, so it counts
            // launches rather than completed shares.
            AppsFlyerUtil.shared(this, "App", "Contoso");
        } else {
            AppLog.e(TAG, "(onClick) Share client not found!");
            Toast.makeText(SettingsActivity.this, R.string.error_shared_client_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void onViewTutorialSelected() {
        Intent tutorialIntent = IntroSlidesActivity.newIntent(this, null);
        startActivity(tutorialIntent);
    }

    private void onLogoutPressed() {
        // The dialog is cancelable, so back or an outside tap dismisses it like Cancel, whose null
        // listener does nothing but dismiss.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.phrase_logout))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.word_logout), this)
                .show();
    }

    private void onDeleteUserPressed() {
    }

    /**
     * Get a device name.
     *
     * @return The end-user-visible name for the end product.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Lower-casing both sides makes the prefix check case-insensitive, so the brand is not
        // repeated. Example: manufacturer Maker with model MAKER M1 gives MAKER M1, while model M1
        // gives Maker M1.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
}
