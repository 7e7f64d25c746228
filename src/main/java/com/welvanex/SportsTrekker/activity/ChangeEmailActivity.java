/*
 * Lets a logged-in user submit a new email address. The field is checked on editor actions and on
 * the button. A valid, trimmed address is sent through K360Api.setEmail with the current profile,
 * and onEditResponse either shows an error toast or stores the returned profile in AccountManager
 * and closes with a slide animation. If no user is logged in, onCreate finishes at once without
 * wiring the views.
 */
package com.welvanex.SportsTrekker.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.UserUtil;

public class ChangeEmailActivity extends AppCompatActivity implements TextView.OnEditorActionListener, View.OnClickListener, K360Api.EditResponseListener {

    private static final String TAG = "ChangeEmailActivity";

    private EditText mEmail;
    /**
     * The trimmed address from the latest submission, set just before the request is sent.
     */
    private String mSentEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");
        setContentView(R.layout.activity_change_email);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // finish() does not end onCreate, so the else branch is what keeps the views unwired while
        // the activity closes.
        if(!AccountManager.getInstance().isLoggedIn()) {
            AppLog.e(TAG, "(onCreate) No user logged in!");
            finish();
        } else {
            mEmail = (EditText) findViewById(R.id.changeEmail_email);
            mEmail.setOnEditorActionListener(this);
            findViewById(R.id.changeEmail_changeEmailButton).setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard stays hidden each time the screen resumes, until the user taps the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation runs after the superclass handles back; the success path in
        // onEditResponse uses the same pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    // **********************************************************************************************
    // TextView.OnEditorActionListener Overrides
    // **********************************************************************************************

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        validateEmail(v);
        // Returning false leaves the editor's default action handling in place; validation only
        // sets or clears the field's error.
        return false;
    }

    // **********************************************************************************************
    // View.OnClickListener Overrides
    // **********************************************************************************************

    @Override
    public void onClick(View v) {
        // No request is sent unless validation passes; otherwise the field shows the error.
        boolean isValid = validateEmail(mEmail);
        if(isValid) {
            final Profile userProfile = AccountManager.getInstance().getProfile();
            mSentEmail = mEmail.getText().toString().trim();
            K360Api.with(this).setEmail(userProfile, mSentEmail, this);
        }
    }

    // **********************************************************************************************
    // K360Api.EditResponseListener Overrides
    // **********************************************************************************************

    @Override
    public void onEditResponse(K360Api.RequestException ex, Profile profile, boolean isChanged) {
        // The error path runs only when ex is non-null and isChanged is false. Any other
        // combination, including an exception with isChanged true, stores the profile and closes.
        if (ex != null && !isChanged) {
            AppLog.e(TAG, "(onEditResponse) ERROR: " + ex.getErrorMessage());
            // Only this exact server message gets the email-taken toast; any other wording shows
            // the generic error.
            if ("Email address already used".equals(ex.getErrorMessage())) {
                Toast.makeText(ChangeEmailActivity.this, getString(R.string.phrase_email_is_taken), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ChangeEmailActivity.this, getString(R.string.error_change_email), Toast.LENGTH_LONG).show();
            }
        } else {
            AccountManager.getInstance().updateProfile(profile);
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    // **********************************************************************************************
    // Helper functions
    // **********************************************************************************************

    private boolean validateEmail(TextView v) {
        boolean valid = false;
        // Trimming makes whitespace-only input count as empty. The first failing check sets its
        // error, and a valid address clears any earlier error with setError(null).
        String email = v.getText().toString().trim();
        if(TextUtils.isEmpty(email)) {
            v.setError(getString(R.string.error_field_required));
        } else if(!UserUtil.isEmailValid(email)) {
            v.setError(getString(R.string.error_email_invalid));
        } else {
            v.setError(null);
            valid = true;
        }
        return valid;
    }
}
