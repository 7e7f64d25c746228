/*
 * Signs a user in with a username and password through K360Api.authenticateBasic, and can remember
 * the credentials in the default preferences. onCreate restores the fields from saved instance
 * state, falling back to remembered values. validateField checks each field on editor actions and
 * again before login. A text watcher on the password shows or hides the visibility toggle, which
 * switches the field between two fixed input types. A successful response saves or clears the
 * remembered credentials, passes the session and profile to AccountManager, and finishes with
 * RESULT_OK.
 */
package com.welvanex.SportsTrekker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.dialog.ResetPasswordDialog;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;

public class WelvanexLoginActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, K360Api.LoginResponseListener, TextWatcher {

    private static final String TAG = "WelvanexLoginActivity";
    private static final PreferencesManager.Preferences PREFS = PreferencesManager.Preferences.DEFAULT;
    /**
     * The remember-me flag and the two values below are written together after a successful login
     * with the box checked, and removed together otherwise.
     */
    private static final String PREF_REMEMBER_ME = PreferencesManager.newKey(PREFS, "credentials_remember_me");
    private static final String PREF_USERNAME = PreferencesManager.newKey(PREFS, "credentials_username");
    private static final String PREF_PASSWORD = PreferencesManager.newKey(PREFS, "credentials_password");
    /**
     * Bundle keys that onSaveInstanceState uses to keep the field contents when the activity is
     * recreated.
     */
    private static final String KEY_REMEMBER_ME = "welvanex_login_remember_me";
    private static final String KEY_USERNAME = "welvanex_login_username";
    private static final String KEY_PASSWORD = "welvanex_login_password";
    /**
     * The only two input types changePasswordVisibility switches between. With any other input
     * type, the toggle does nothing.
     */
    private static final int PASSWORD_INVISIBLE = 129;
    private static final int PASSWORD_VISIBLE = 145;

    private CheckBox mRememberMeCheckbox;
    private EditText mUsername;
    private EditText mPassword;
    private ImageButton mPasswordVisibilityToggle;

    public static Intent newIntent(Context context) {
        return new Intent(context, WelvanexLoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");

        // The up button shown here is handled in onOptionsItemSelected by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setContentView(R.layout.activity_welvanex_login);

        mUsername = findViewById(R.id.welvanexLogin_username);
        mPassword = findViewById(R.id.welvanexLogin_password);
        mRememberMeCheckbox = findViewById(R.id.welvanexLogin_rememberMeCheckbox);
        mPasswordVisibilityToggle = findViewById(R.id.welvanexLogin_passwordVisibility);

        mUsername.setOnEditorActionListener(this);
        mPassword.setOnEditorActionListener(this);
        mPassword.addTextChangedListener(this);
        mRememberMeCheckbox.setOnCheckedChangeListener(this);
        mPasswordVisibilityToggle.setOnClickListener(this);

        findViewById(R.id.welvanexLogin_forgotPassword).setOnClickListener(this);
        findViewById(R.id.welvanexLogin_loginButton).setOnClickListener(this);

        // Restore credentials from preferences if they were saved
        final SharedPreferences prefs = PreferencesManager.getPreferences(PREFS);
        final boolean rememberMe = prefs.getBoolean(PREF_REMEMBER_ME, false);
        // Stored values are loaded only when remember-me was saved; otherwise the fields start
        // from null.
        final String username = rememberMe ? prefs.getString(PREF_USERNAME, null) : null;
        final String password = rememberMe ? prefs.getString(PREF_PASSWORD, null) : null;

        // Saved instance state takes precedence over preferences. Each lookup falls back to the
        // remembered value when its key is missing.
        if (savedInstanceState != null) {
            mRememberMeCheckbox.setChecked(savedInstanceState.getBoolean(KEY_REMEMBER_ME, rememberMe));
            mUsername.setText(savedInstanceState.getString(KEY_USERNAME, username));
            mPassword.setText(savedInstanceState.getString(KEY_PASSWORD, password));
        } else {
            mRememberMeCheckbox.setChecked(rememberMe);
            mUsername.setText(username);
            mPassword.setText(password);
        }

        // The default typeface and masking are applied after the text is set, so a restored
        // password starts hidden.
        mPassword.setTypeface(Typeface.DEFAULT);
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = false;
                break;
        }

        // Returning false passes any other item on to default handling.
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_USERNAME, mUsername.getText().toString());
        outState.putString(KEY_PASSWORD, mPassword.getText().toString());
        outState.putBoolean(KEY_REMEMBER_ME, mRememberMeCheckbox.isChecked());
    }

    @Override
    protected void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welvanexLogin_passwordVisibility: {
                changePasswordVisibility();
                break;
            }
            case R.id.welvanexLogin_forgotPassword: {
                ResetPasswordDialog dialog = new ResetPasswordDialog(this);
                dialog.show();
                break;
            }
            case R.id.welvanexLogin_loginButton: {
                login();
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the key's default action to the framework while still showing
        // field errors.
        validateField(v);
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable text) {
        // Attached to the password field only. The toggle appears once the field holds text and
        // hides again when it is cleared.
        int count = text.length();

        if (count > 0 && mPasswordVisibilityToggle.getVisibility() != View.VISIBLE) {
            showPasswordVisibilityToggle();
        } else if (count == 0 && mPasswordVisibilityToggle.getVisibility() == View.VISIBLE) {
            hidePasswordVisibilityToggle();
        }
    }

    @Override
    public void onLoginResponse(K360Api.RequestException error, Session session, Profile profile) {
        // On failure only a generic message is shown, the detailed error goes to the log, and the
        // screen stays open.
        if (error != null) {
            AppLog.e(TAG, "(onLoginResponse) ERROR: " + error.getErrorMessage());
            Toast.makeText(this, getString(R.string.phrase_login_failed), Toast.LENGTH_LONG).show();
        } else {
            // Credentials are saved only after a successful login, using the same trimmed username
            // and untrimmed password that were sent.
            if (mRememberMeCheckbox.isChecked()) {
                PreferencesManager.getPreferences(PREFS)
                        .edit()
                        .putBoolean(PREF_REMEMBER_ME, true)
                        .putString(PREF_USERNAME, getFieldContent(mUsername))
                        .putString(PREF_PASSWORD, getFieldContent(mPassword))
                        .apply();
            } else {
                PreferencesManager.getPreferences(PREFS)
                        .edit()
                        .remove(PREF_REMEMBER_ME)
                        .remove(PREF_USERNAME)
                        .remove(PREF_PASSWORD)
                        .apply();
            }

            AccountManager.getInstance().login(session, profile);

            // Tells a caller that started this activity for a result that the user is now logged
            // in.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void login() {
        boolean valid = validateField(mUsername);
        // Uses &= rather than && so the password is still validated, and its error shown, when the
        // username is empty.
        valid &= validateField(mPassword);

        if (valid) {
            String username = getFieldContent(mUsername);
            String password = getFieldContent(mPassword);

            // The response arrives in onLoginResponse.
            K360Api.with(this).authenticateBasic(username, password, this);
        }
    }

    /**
     * Returns true only for a non-empty username or password field. A view with any other id
     * returns false and is left unchanged. An empty password also hides the visibility toggle.
     */
    private boolean validateField(TextView v) {
        boolean valid = false;
        String content = getFieldContent(v);

        switch (v.getId()) {
            case R.id.welvanexLogin_username: {
                if (TextUtils.isEmpty(content)) {
                    v.setError(getString(R.string.error_field_required));
                } else {
                    v.setError(null);
                    valid = true;
                }
                break;
            }
            case R.id.welvanexLogin_password: {
                if (TextUtils.isEmpty(content)) {
                    v.setError(getString(R.string.error_field_required));
                    hidePasswordVisibilityToggle();
                } else {
                    v.setError(null);
                    valid = true;
                }
                break;
            }
        }

        return valid;
    }

    private String getFieldContent(TextView v) {
        String content;

        // Only the password is kept exactly as typed. Other fields are trimmed, so "  bob "
        // becomes "bob".
        switch (v.getId()) {
            case R.id.welvanexLogin_password:
                content = v.getText().toString();
                break;
            default:
                content = v.getText().toString().trim();
                break;
        }

        return content;
    }

    private void changePasswordVisibility() {
        switch (mPassword.getInputType()) {
            case PASSWORD_INVISIBLE: {
                mPassword.setInputType(PASSWORD_VISIBLE);
                // The default typeface is set again after each input-type change, before the
                // transformation is swapped.
                mPassword.setTypeface(Typeface.DEFAULT);
                mPassword.setTransformationMethod(new HideReturnsTransformationMethod());
                mPasswordVisibilityToggle.setImageResource(R.drawable.ic_visibility_off_grey600_36dp);
                // Puts the cursor back at the end of the text after the switch.
                mPassword.setSelection(mPassword.getText().length());
                break;
            }
            case PASSWORD_VISIBLE: {
                mPassword.setInputType(PASSWORD_INVISIBLE);
                mPassword.setTypeface(Typeface.DEFAULT);
                mPassword.setTransformationMethod(new PasswordTransformationMethod());
                mPasswordVisibilityToggle.setImageResource(R.drawable.ic_visibility_grey600_36dp);
                mPassword.setSelection(mPassword.getText().length());
                break;
            }
        }
    }

    private void showPasswordVisibilityToggle() {
        mPasswordVisibilityToggle.setVisibility(View.VISIBLE);
        mPasswordVisibilityToggle.setClickable(true);
    }

    private void hidePasswordVisibilityToggle() {
        // INVISIBLE keeps the button's layout space, and clearing clickable stops taps on it while
        // it is hidden.
        mPasswordVisibilityToggle.setVisibility(View.INVISIBLE);
        mPasswordVisibilityToggle.setClickable(false);
    }
}
