/*
 * First step of a sign-up flow: it collects an email and a password, validates them on the spot,
 * and hands valid values to an OnSignUpEmailRegistrationListener, or signs in through a Facebook
 * login button instead. onCreateView wires the views to this fragment as click, editor and text
 * listener, so their events land in its callbacks. Facebook results come back through
 * onActivityResult into the CallbackManager and then reach onSuccess, onCancel or onError. A
 * controller sets the listener and any prefilled values, and switches the continue button between
 * its normal and loading states while registration runs.
 */
package com.welvanex.SportsTrekker.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.activity.BrowserActivity;
import com.welvanex.SportsTrekker.controller.SignUpEmailController;
import com.welvanex.SportsTrekker.listener.OnSignUpEmailRegistrationListener;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.StringUtil;
import com.welvanex.SportsTrekker.util.UserUtil;

public class SignUpEmailFragment extends Fragment
        implements SignUpEmailController, FacebookCallback<LoginResult>, TextView.OnEditorActionListener,
                   View.OnClickListener, TextWatcher {

    /**
     * Compared with the password field's input type in changePasswordVisibility and swapped for
     * each other there. If the input type equals neither value, the toggle has no effect.
     */
    private static final int PASSWORD_VISIBLE = 145;
    private static final int PASSWORD_INVISIBLE = 129;
    private static final String TAG = "SignUpEmailFragment";
    /**
     * Created anew each time the view is created. It routes activity results to the Facebook
     * callbacks.
     */
    private CallbackManager mCallbackManager;
    private EditText mEmailField;
    private EditText mPasswordField;
    private ImageButton mPasswordVisibilityToggle;
    private Button mContinueButton;
    private OnSignUpEmailRegistrationListener mListener;
    private ProgressBar mContinueProgressBar;
    /**
     * Prefill values from setUserRegistrationInfo. They are written into the fields only in
     * onCreateView, so they must be set before the view is created, or recreated, to show up.
     */
    private String mUserEmail;
    private String mUserPassword;

    public static SignUpEmailFragment newInstance() {
        Bundle args = new Bundle();
        SignUpEmailFragment fragment = new SignUpEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppLog.d(TAG, "(onCreateView) called");
        View fragmentView = inflater.inflate(R.layout.fragment_signup_email, container, false);
        mCallbackManager = CallbackManager.Factory.create();

        mEmailField = (EditText) fragmentView.findViewById(R.id.signUp_email);
        mPasswordField = (EditText) fragmentView.findViewById(R.id.signUp_password);
        mPasswordVisibilityToggle = (ImageButton) fragmentView.findViewById(R.id.signUp_passwordVisibility);
        mContinueButton = (Button) fragmentView.findViewById(R.id.signUp_continueButton);
        mContinueProgressBar = (ProgressBar) fragmentView.findViewById(R.id.signUp_continueProgressBar);
        View termsConditionsLink = fragmentView.findViewById(R.id.signUp_termsConditions);
        View privacyPolicyLink = fragmentView.findViewById(R.id.signUp_privacyPolicy);
        LoginButton facebookLoginButton = (LoginButton) fragmentView.findViewById(R.id.signUp_facebookButton);
        facebookLoginButton.registerCallback(mCallbackManager, this);
        // Makes the login button start the login from this fragment, so the result is delivered to
        // this fragment's onActivityResult.
        facebookLoginButton.setFragment(this);

        mContinueButton.setOnClickListener(this);
        mEmailField.setOnEditorActionListener(this);
        // Only the password field watches text changes, and those changes decide whether the
        // visibility toggle is shown.
        mPasswordField.addTextChangedListener(this);
        mPasswordField.setOnEditorActionListener(this);
        mPasswordVisibilityToggle.setOnClickListener(this);
        // Restores the prefilled values, or clears the fields when none were given. Setting the
        // password text fires onTextChanged, so the toggle appears at once when the prefilled
        // password is non-empty.
        mEmailField.setText((mUserEmail != null ? mUserEmail : ""));
        mPasswordField.setText((mUserPassword != null ? mUserPassword : ""));

        // The password always starts masked, with the default typeface and a password
        // transformation set here in code.
        mPasswordField.setTypeface(Typeface.DEFAULT);
        mPasswordField.setTransformationMethod(new PasswordTransformationMethod());

        termsConditionsLink.setOnClickListener(this);
        privacyPolicyLink.setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment re-enables the continue button and drops any loading state
        // left from an earlier attempt.
        hideProgressFeedback();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login result would never reach onSuccess, onCancel
        // or onError.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        AppLog.d(TAG, "(onDestroyView) called");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.signUp_passwordVisibility:
                changePasswordVisibility();
                break;
            case R.id.signUp_continueButton:
                // Both fields are validated before the results are combined, so each field shows
                // its own error even when the other is invalid. With no listener set, nothing
                // happens. Otherwise the listener gets the trimmed email and the untrimmed
                // password.
                boolean emailValid = validateField(mEmailField);
                boolean passwordValid = validateField(mPasswordField);
                if(emailValid & passwordValid && mListener != null) {
                    String email = getFieldContent(mEmailField);
                    String password = getFieldContent(mPasswordField);
                    mListener.onSignUpEmailSelected(email, password);
                }
                break;
            case R.id.signUp_termsConditions:
                startActivity(BrowserActivity.newIntent(getContext(), getString(R.string.welvanex_url_terms_conditions)));
                break;
            case R.id.signUp_privacyPolicy:
                startActivity(BrowserActivity.newIntent(getContext(), getString(R.string.welvanex_url_privacy_policy)));
                break;
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Each Facebook outcome is passed straight to the listener and is dropped when no listener
        // is set.
        if(mListener != null) {
            mListener.onFacebookLoginSuccess(loginResult);
        }
    }

    @Override
    public void onCancel() {
        if(mListener != null) {
            mListener.onFacebookLoginCancel();
        }
    }

    @Override
    public void onError(FacebookException error) {
        if(mListener != null) {
            mListener.onFacebookLoginError(error);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Validates the field whose editor action fired. Returning false leaves the default action
        // handling in place.
        validateField(v);
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the toggle when the first character is typed and hides it when the field is
        // emptied. Comparing against the current visibility means it is not reset on every
        // keystroke.
        boolean hasPasswordInput = mPasswordField.getText().length() > 0;
        boolean hasVisibilityToggle = mPasswordVisibilityToggle.getVisibility() == View.VISIBLE;

        if(hasPasswordInput && !hasVisibilityToggle) {
            showPasswordVisibilityToggle();
        } else if(!hasPasswordInput && hasVisibilityToggle) {
            hidePasswordVisibilityToggle();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void setOnSignUpEmailRegistrationListener(OnSignUpEmailRegistrationListener listener) {
        mListener = listener;
    }

    @Override
    public void setUserRegistrationInfo(String email, String password) {
        mUserEmail = email;
        mUserPassword = password;
    }

    @Override
    public String getUserEmail() {
        // Both getters read the live fields, so they need onCreateView to have run. The email is
        // returned trimmed and the password is not.
        return getFieldContent(mEmailField);
    }

    @Override
    public String getUserPassword() {
        return getFieldContent(mPasswordField);
    }

    /**
     * Validates the email by its content:
     *     - If the string is empty sets the view's error as the required field message;
     *     - If the string does not match the Patterns.EMAIL_ADDRESS sets the view's error as
     *       <b>Invalid email</b> message.
     * Validates the password by its content:
     *     - If the string does not match the user password validation sets the view's error with
     *       the respective message. It checks if the password is not empty, if has the minimum
     *       length, if has the minimum secure level and if it has no whitespace inside.
     * Validates the username by checking that it is not empty.
     * @param v The input {@link EditText} field
     * @return <code>True</code> if the field was successfully validated or <code>False</code>
     * otherwise.
     */
    private boolean validateField(TextView v) {
        // Starts false, so a field id not handled by the switch counts as invalid.
        boolean valid = false;
        String content = getFieldContent(v);

        switch(v.getId()) {
            case R.id.signUp_email:
                // Only the first failing check sets an error, so an empty field reports the
                // required-field message and not the invalid-email one.
                if(TextUtils.isEmpty(content)) {
                    v.setError(getString(R.string.error_field_required));
                } else if(!Patterns.EMAIL_ADDRESS.matcher(content).matches()) {
                    v.setError(getString(R.string.error_email_invalid));
                } else {
                    v.setError(null);
                    valid = true;
                }
                break;
            case R.id.signUp_password:
                // The checks run in order: empty, length, security level, whitespace. The first
                // one that fails sets the error, so a password that fails the length check reports
                // only that, even if it also contains a space.
                if(TextUtils.isEmpty(content)) {
                    v.setError(getString(R.string.error_field_required));
                } else if(!UserUtil.isPasswordLongEnough(content)) {
                    v.setError(getString(R.string.error_password_too_short));
                } else if(!UserUtil.isPasswordSecure(content)) {
                    v.setError(getString(R.string.error_password_insecure));
                } else if(StringUtil.hasWhitespace(content)) {
                    v.setError(getString(R.string.error_password_contains_whitespace));
                } else {
                    v.setError(null);
                    valid = true;
                }
                // Any failure hides the visibility toggle. The next text change shows it again
                // while the field is non-empty.
                if(!valid) {
                    hidePasswordVisibilityToggle();
                }
                break;
            case R.id.signUp_username:
                if(TextUtils.isEmpty(content)) {
                    v.setError(getString(R.string.error_field_required));
                } else {
                    v.setError(null);
                    valid = true;
                }
                break;
        }
        return valid;
    }

    private String getFieldContent(TextView v) {
        String content;

        switch(v.getId()) {
            case R.id.signUp_password:
                content = v.getText().toString();
                break;
            default:
                content = v.getText().toString().trim();
                break;
        }

        return content;
    }

    private void changePasswordVisibility() {
        // Each branch swaps the input type, the transformation and the toggle icon together. It
        // resets the typeface to the default so both states look alike, then puts the cursor back
        // at the end of the text.
        switch(mPasswordField.getInputType()) {
            case PASSWORD_VISIBLE:
                mPasswordField.setInputType(PASSWORD_INVISIBLE);
                mPasswordField.setTypeface(Typeface.DEFAULT);
                mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                mPasswordVisibilityToggle.setImageResource(R.drawable.ic_visibility_grey600_36dp);
                mPasswordField.setSelection(mPasswordField.getText().length());
                break;
            case PASSWORD_INVISIBLE:
                mPasswordField.setInputType(PASSWORD_VISIBLE);
                mPasswordField.setTypeface(Typeface.DEFAULT);
                mPasswordField.setTransformationMethod(new HideReturnsTransformationMethod());
                mPasswordVisibilityToggle.setImageResource(R.drawable.ic_visibility_off_grey600_36dp);
                mPasswordField.setSelection(mPasswordField.getText().length());
                break;
        }
    }

    private void showPasswordVisibilityToggle() {
        mPasswordVisibilityToggle.setVisibility(View.VISIBLE);
        mPasswordVisibilityToggle.setClickable(true);
    }

    private void hidePasswordVisibilityToggle() {
        // INVISIBLE rather than GONE keeps the toggle's space in the layout, and clickability is
        // turned off along with visibility.
        mPasswordVisibilityToggle.setVisibility(View.INVISIBLE);
        mPasswordVisibilityToggle.setClickable(false);
    }

    @Override
    public void showProgressFeedback() {
        // Blocking clicks stops a second continue press from firing while a request runs.
        // hideProgressFeedback restores clickability and the normal label.
        mContinueButton.setClickable(false);
        mContinueButton.setText(getString(R.string.word_loading));
        mContinueProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressFeedback() {
        mContinueButton.setClickable(true);
        mContinueButton.setText(getString(R.string.phrase_continue_registration));
        mContinueProgressBar.setVisibility(View.GONE);
    }
}
