/*
 * Shows the signed-in profile and lets the user change e-mail or password, toggle notifications,
 * or link a Facebook account. onCreate binds the views, sets this activity as their click
 * listener, sets the notification switch from NotificationManager's registration state, fills the
 * views from AccountManager's current profile, then subscribes to profile and token changes;
 * onDestroy removes both subscriptions. Profile changes redraw through loadProfile. A notification
 * toggle starts a register or unregister and disables the switch until a token callback enables it
 * again. The other options open child screens with a left-sliding transition.
 */
package com.welvanex.SportsTrekker.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.NotificationManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.NetworkUtil;
import com.welvanex.SportsTrekker.util.NotificationUtil;

@SuppressWarnings("CanBeFinal")
public class AccountActivity extends AppCompatActivity implements View.OnClickListener,
        AccountManager.OnProfileChangedListener,
        NotificationManager.OnTokenUpdatedListener {
    private static final String TAG = "AccountActivity";

    // Views
    private TextView mUsername;
    private TextView mEmail;
    private TextView mLinkStatus;
    private Switch mNotifications;
    /**
     * Row that opens Facebook linking; loadProfile makes it unclickable once the profile is
     * linked.
     */
    private View mLinkOption;
    private TextView mChangePassword;
    /**
     * Shown instead of an enabled password option when the profile has no e-mail; tapping it
     * explains why.
     */
    private ImageButton mChangePasswordInfoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");
        setContentView(R.layout.activity_account);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //region 1.1 - Load views.
        mUsername = (TextView) findViewById(R.id.account_username);
        mEmail = (TextView) findViewById(R.id.account_email);
        mLinkStatus = (TextView) findViewById(R.id.account_facebookLinkStatus);
        mNotifications = (Switch) findViewById(R.id.account_notifications);
        mLinkOption = findViewById(R.id.account_facebookLink);
        mChangePassword = (TextView) findViewById(R.id.account_changePassword);
        mChangePasswordInfoButton = (ImageButton) findViewById(R.id.account_changePasswordFacebookLink);

        // Assign listeners to specific parents.
        findViewById(R.id.account_changeEmail).setOnClickListener(this);
        // Every clickable view reports to onClick, which dispatches on the view id.
        mChangePassword.setOnClickListener(this);
        mNotifications.setOnClickListener(this);
        mLinkOption.setOnClickListener(this);
        mChangePasswordInfoButton.setOnClickListener(this);
        //endregion

        // Update active changes to views.
        mNotifications.setChecked(NotificationManager.getInstance().isRegistered());

        // Retrieve profile information and add listeners.
        AccountManager accountManager = AccountManager.getInstance();
        // The views are filled before the listeners are added, so they show the current profile at
        // once, and later changes arrive through onProfileChanged.
        loadProfile(accountManager.getProfile());
        accountManager.addOnProfileChangedListener(this);
        NotificationManager.getInstance().addOnTokenUpdatedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.d(TAG, "(onResume) called");
    }

    @Override
    protected void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");

        // Stop listening for profile and token changes.
        AccountManager.getInstance().removeOnProfileChangedListener(this);
        // Both listeners are removed before super.onDestroy so the managers stop calling back into
        // an activity that is being destroyed.
        NotificationManager.getInstance().removeOnTokenUpdatedListener(this);

        super.onDestroy();
    }

    //region Options Menu - One item, Up button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Respond to the action bar's Up/Home button
                onBackPressed();
                // Up is handled like Back, so it gets the same closing transition.
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The right-sliding transition reverses the left slide this screen uses when it opens its
        // child screens.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
    //endregion

    //region View Listeners
    @Override
    public void onClick(View view) {
        // Ids with no case are ignored.
        switch (view.getId()) {
            case R.id.account_changeEmail: {
                onSelectChangeEmail();
                break;
            }
            case R.id.account_changePassword: {
                onSelectChangePassword();
                break;
            }
            case R.id.account_notifications: {
                onSelectNotifications();
                break;
            }
            case R.id.account_facebookLink: {
                // Open window to link Welvanex Account with Facebook account.
                onSelectLinkWithFacebook();
                break;
            }
            case R.id.account_changePasswordFacebookLink: {
                // Open info window.
                onChangePasswordInfo();
                break;
            }
        }
    }
    //endregion

    // region Account Manager - Profile Changed Callback
    @Override
    public void onProfileChanged(Profile profile) {
        loadProfile(profile);
    }
    //endregion

    @Override
    public void onTokenUpdated(String token, boolean isPush) {
        // Only push token updates touch the switch: a null token shows notifications off, any
        // other value shows them on, and the switch is enabled again after onSelectNotifications
        // disabled it.
        if (isPush) {
            mNotifications.setEnabled(true);
            mNotifications.setChecked(token != null);
        }
    }

    @Override
    public void onTokenRequestFailure() {
        // On failure the switch is set back to the manager's registration state, undoing the
        // user's toggle, and enabled again.
        mNotifications.setEnabled(true);
        mNotifications.setChecked(NotificationManager.getInstance().isRegistered());
        Toast.makeText(this, R.string.notif_change_notifications_failed, Toast.LENGTH_SHORT).show();
    }

    //region Custom Account Manager Methods

    private void loadProfile(final Profile profile) {
        // With a null profile, username and e-mail show N/A, with no Facebook link and no Welvanex
        // account.
        final CharSequence notAvailableString = getString(R.string.word_na);
        // Defaults for a null profile: N/A for username and e-mail, no full name, not linked, and
        // no Welvanex account.
        String username = notAvailableString.toString();
        String email = notAvailableString.toString();
        String fullName = "";
        boolean isLinkedWithFacebook = false;
        boolean hasWelvanexAccount = false;

        if (profile != null) {
            username = profile.getUsername();
            email = profile.getEmail();
            fullName = profile.getFullName();
            isLinkedWithFacebook = profile.isLinkedWithFacebook();
            // Having an e-mail marks a Welvanex account. Without one, password change is disabled and
            // the info button explains why.
            hasWelvanexAccount = profile.getEmail() != null;
        }

        final String linkedStatusString;
        if (isLinkedWithFacebook) {
            // The linked status names the profile's full name, e.g. a linked profile shows the
            // full name inside the facebook_status_linked text.
            linkedStatusString = getString(R.string.facebook_status_linked, fullName);
        } else {
            linkedStatusString = getString(R.string.facebook_status_not_linked);
        }

        //region Update View Text
        mUsername.setText(username);
        mEmail.setText(email);
        mLinkStatus.setText(linkedStatusString);
        // A linked account cannot start linking again.
        mLinkOption.setClickable(!isLinkedWithFacebook);
        mChangePassword.setEnabled(hasWelvanexAccount);
        // Password change and the info button are mutually exclusive: with an e-mail the option is
        // enabled and the button hidden, without one the option is disabled and the button shown.
        mChangePasswordInfoButton.setVisibility(hasWelvanexAccount ? View.GONE : View.VISIBLE);
        //endregion
    }

    private void onSelectChangeEmail() {
        Intent intent = new Intent(this, ChangeEmailActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private void onSelectChangePassword() {
        final Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private void onSelectNotifications() {
        // Get instance of Notification Manager.
        NotificationManager manager = NotificationManager.getInstance();

        // The Switch has already flipped when onClick runs, so toggle puts it back while offline,
        // and a snackbar tells the user there is no connection.
        if (!NetworkUtil.isConnected(this)) {
            mNotifications.toggle();
            NotificationUtil.showDismissibleSnackbar(mNotifications,
                    R.string.notif_not_connected,
                    android.R.string.ok,
                    Snackbar.LENGTH_LONG);
        } else {
            boolean actionSuccessful;
            // isChecked is the state the user just asked for: on registers, off unregisters.
            if (mNotifications.isChecked()) {
                // User turned Notifications On.
                actionSuccessful = manager.register();
            } else {
                // Update pending for turning Notifications Off.
                actionSuccessful = manager.unregister();
            }

            // A request that started keeps the switch disabled until onTokenUpdated or
            // onTokenRequestFailure; one that did not start reverts the toggle and shows "Busy".
            if (actionSuccessful) {
                // Show we are updating by disabling switch until complete.
                mNotifications.setEnabled(false);
            } else {
                // Display message if we didn't start transaction.
                mNotifications.toggle();
                Toast.makeText(this, "Busy", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void onSelectLinkWithFacebook() {
        final Intent intent = new Intent(this, LinkWithFacebookActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private void onChangePasswordInfo() {
        // Information only: the OK button and cancelling both just close the dialog.
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.facebook_status_linkes_password_change)
                .setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Don't do anything, just close.
                    }
                }).setCancelable(true).show();
    }
    //endregion


}
