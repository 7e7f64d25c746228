/*
 * Lets a logged-in user set a new password: onCreate wires two password fields, their show/hide
 * buttons and a submit button to this activity, and a submit click validates both fields before
 * passing the profile and new password to K360Api.setPassword. The server's answer comes back
 * through onEditResponse, which either shows an error toast or stores the updated profile in
 * AccountManager and closes the screen. The current-password field is checked against the password
 * read from the profile in onCreate; when that is null the check is skipped and the field is
 * hidden. A field that fails validation loses its visibility button, and its text watcher brings
 * the button back once the field has text again.
 */
package com.welvanex.SportsTrekker.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.StringUtil;
import com.welvanex.SportsTrekker.util.UserUtil;

public class ChangePasswordActivity extends AppCompatActivity
        implements TextView.OnEditorActionListener, View.OnClickListener, K360Api.EditResponseListener {

    private static final String TAG = "ChangePasswordActivity";
    /**
     * Both input types are compared by exact value in changePasswordVisibility, so a field whose
     * input type matches neither one, for example because the layout sets extra flags, will not
     * toggle.
     */
    private static final int PASSWORD_INVISIBLE = InputType.TYPE_CLASS_TEXT
                                                | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int PASSWORD_VISIBLE = InputType.TYPE_CLASS_TEXT
                                              | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

    /**
     * Password from the logged-in profile, used as the reference for the current-password field;
     * null means there is nothing to compare against, so whatever is typed there is accepted.
     */
    private String mTrueCurrentPassword;
    private EditText mCurrentPassword;
    private ImageButton mCurrentPasswordVisibilityToggle;
    private EditText mNewPassword;
    private ImageButton mNewPasswordVisibilityToggle;
    /**
     * New password as sent with the most recent setPassword request.
     */
    private String mSentPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");

        setContentView(R.layout.activity_change_password);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without a logged-in account the activity closes at once and the view fields stay unset,
        // so the listeners below are only registered when a profile exists.
        if (!AccountManager.getInstance().isLoggedIn()) {
            AppLog.e(TAG, "(onCreate) No user logged in!");
            finish();
        } else {
            Profile profile = AccountManager.getInstance().getProfile();

            View currentPasswordField = findViewById(R.id.changePassword_currentPasswordField);
            mTrueCurrentPassword = profile.getPassword();
            if (mTrueCurrentPassword == null) {
                // No stored password, so there's no current password to validate with
                currentPasswordField.setVisibility(View.GONE);
            }

            mCurrentPassword = (EditText) findViewById(R.id.changePassword_currentPassword);
            mCurrentPasswordVisibilityToggle = (ImageButton)
                    findViewById(R.id.changePassword_currentPasswordToggle);
            mNewPassword = (EditText) findViewById(R.id.changePassword_newPassword);
            mNewPasswordVisibilityToggle = (ImageButton)
                    findViewById(R.id.changePassword_newPasswordToggle);

            // Each field validates when its keyboard action key is pressed, and it watches its own
            // text to show or hide its visibility button.
            mCurrentPassword.setOnEditorActionListener(this);
            mCurrentPassword.addTextChangedListener(new CurrentPasswordTextWatcher());
            mCurrentPasswordVisibilityToggle.setOnClickListener(this);
            mNewPassword.setOnEditorActionListener(this);
            mNewPassword.addTextChangedListener(new NewPasswordTextWatcher());
            mNewPasswordVisibilityToggle.setOnClickListener(this);
            findViewById(R.id.changePassword_changePasswordButton).setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps the soft keyboard closed when the screen comes back into view, so it opens only
        // when the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            // The home arrow goes through onBackPressed, so it plays the same slide-out animation
            // as the back key.
            case android.R.id.home:
                onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the action unconsumed, so the editor's default behaviour, such as
        // moving focus or closing the keyboard, still runs after validation.
        validateField(v);

        return false;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.changePassword_currentPasswordToggle:
                changePasswordVisibility(mCurrentPassword, mCurrentPasswordVisibilityToggle);
                break;
            case R.id.changePassword_newPasswordToggle:
                changePasswordVisibility(mNewPassword, mNewPasswordVisibilityToggle);
                break;
            case R.id.changePassword_changePasswordButton:
                // The non-short-circuiting &= validates both fields, so each one shows its own
                // error even when the first has already failed.
                boolean isValid = validateField(mCurrentPassword);
                isValid &= validateField(mNewPassword);

                if(isValid) {
                    Profile profile = AccountManager.getInstance().getProfile();
                    mSentPassword = mNewPassword.getText().toString();
                    // The request is asynchronous; its result arrives later in onEditResponse,
                    // because this activity is passed as the listener.
                    K360Api.with(this).setPassword(profile, mSentPassword, this);
                }

                break;
        }
    }

    // EditResponseListener
    @Override
    public void onEditResponse(K360Api.RequestException e, Profile updated, boolean successful) {
        // The error path needs both an exception and an unsuccessful flag. Any other combination
        // falls through to the login check and, if the user is still logged in, the returned
        // profile replaces the stored one before the screen closes.
        if (e != null && !successful) {
            AppLog.e(TAG, "(onEditResponse) ERROR: " + e.getErrorMessage());
            Toast.makeText(this, getString(R.string.error_change_password), Toast.LENGTH_SHORT).show();
        } else if (!AccountManager.getInstance().isLoggedIn()) {
            AppLog.w(TAG, "(onEditResponse) No longer logged in!");
        } else {
            AccountManager.getInstance().updateProfile(updated);

            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }


    // Private Methods

    private boolean validateField(TextView v) {
        // Checks one field chosen by its view id, sets or clears its inline error, and returns
        // whether it passed; a view with any other id returns false and is left unchanged.
        boolean valid = false;

        String content = v.getText().toString();

        switch (v.getId()) {
            case R.id.changePassword_currentPassword:
                // An empty current password is an error only when a stored password exists; with
                // no stored password, any content, even empty, is accepted. Otherwise the text
                // must equal the stored password exactly, including case.
                if (TextUtils.isEmpty(content) && (mTrueCurrentPassword != null)) {
                    v.setError(getString(R.string.error_field_required));
                } else if ((mTrueCurrentPassword == null) || mTrueCurrentPassword.equals(content)) {
                    v.setError(null);
                    valid = true;
                } else {
                    v.setError(getString(R.string.error_password_incorrect));
                }

                // A failed field loses its visibility button; the text watcher shows it again
                // after the next edit that leaves text in the field.
                if (!valid) {
                    hidePasswordVisibilityToggle(mCurrentPasswordVisibilityToggle);
                }
                break;
            case R.id.changePassword_newPassword:
                // The checks run in order and only the first failure is reported, so a short
                // password that contains a space gets the too-short error, not the whitespace one.
                if (TextUtils.isEmpty(content)) {
                    v.setError(getString(R.string.error_field_required));
                } else if (!UserUtil.isPasswordLongEnough(content)) {
                    v.setError(getString(R.string.error_password_too_short));
                } else if (!UserUtil.isPasswordSecure(content)) {
                    v.setError(getString(R.string.error_password_insecure));
                } else if (StringUtil.hasWhitespace(content)) {
                    v.setError(getString(R.string.error_password_contains_whitespace));
                } else {
                    v.setError(null);
                    valid = true;
                }

                if (!valid) {
                    hidePasswordVisibilityToggle(mNewPasswordVisibilityToggle);
                }
                break;
            default:
                break;
        }

        return valid;
    }

    private void changePasswordVisibility(EditText password, ImageButton image) {
        switch (password.getInputType()) {
            case PASSWORD_INVISIBLE:
                // Change to visible password
                password.setInputType(PASSWORD_VISIBLE);
                // Changing the input type can also change the typeface, so it is reset to the
                // default to keep the same font in both modes.
                password.setTypeface(Typeface.DEFAULT);
                // Prevent transformation of input
                password.setTransformationMethod(new HideReturnsTransformationMethod());

                // Change icon
                image.setImageResource(R.drawable.ic_visibility_off_grey600_36dp);

                // Keep the cursor at the end of the input
                password.setSelection(password.getText().length());
                break;
            case PASSWORD_VISIBLE:
                // Change to invisible password
                password.setInputType(PASSWORD_INVISIBLE);
                password.setTypeface(Typeface.DEFAULT);
                // Mask the input characters
                password.setTransformationMethod(new PasswordTransformationMethod());

                // Change icon
                image.setImageResource(R.drawable.ic_visibility_grey600_36dp);

                // Keep the cursor at the end of the input
                password.setSelection(password.getText().length());
                break;
            default:
                break;
        }
    }

    private void showPasswordVisibilityToggle(ImageButton image) {
        image.setVisibility(View.VISIBLE);
        image.setClickable(true);
    }

    private void hidePasswordVisibilityToggle(ImageButton image) {
        image.setVisibility(View.INVISIBLE);
        image.setClickable(false);
    }


    // Inner Classes

    private class CurrentPasswordTextWatcher implements TextWatcher {
        /**
         * Only afterTextChanged does any work; the other two callbacks are required by TextWatcher
         * and left empty.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable text) {
            int length = text.length();

            // Only show visibility toggle when there's input in the password field.
            // Also for good measure, make sure to hide the toggle when there's no input.
            if ((length > 0) && (mCurrentPasswordVisibilityToggle.getVisibility() != View.VISIBLE)) {
                showPasswordVisibilityToggle(mCurrentPasswordVisibilityToggle);
            } else if ((length == 0) && (mCurrentPasswordVisibilityToggle.getVisibility() == View.VISIBLE)) {
                hidePasswordVisibilityToggle(mCurrentPasswordVisibilityToggle);
            }
        }
    }


    /**
     * Works the same way as CurrentPasswordTextWatcher, applied to the new-password field and its
     * own button.
     */
    private class NewPasswordTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable text) {
            int length = text.length();

            // Only show visibility toggle when there's input in the password field.
            // Also for good measure, make sure to hide the toggle when there's no input.
            if ((length > 0) && (mNewPasswordVisibilityToggle.getVisibility() != View.VISIBLE)) {
                showPasswordVisibilityToggle(mNewPasswordVisibilityToggle);
            } else if ((length == 0) && (mNewPasswordVisibilityToggle.getVisibility() == View.VISIBLE)) {
                hidePasswordVisibilityToggle(mNewPasswordVisibilityToggle);
            }
        }
    }
}
