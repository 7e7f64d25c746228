/*
 * Final sign-up step: it takes a username, validates it, and passes it to an
 * OnSignUpUsernameSelectedListener when the create-account button is pressed. A controller sets
 * the listener and a prefilled username, and toggles a loading state on the button while the
 * account is created. The controller also calls cancelSignup to ask the user whether to leave.
 * Links below the form open the terms and privacy pages in BrowserActivity.
 */
package com.welvanex.SportsTrekker.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.activity.BrowserActivity;
import com.welvanex.SportsTrekker.controller.SignUpUsernameController;
import com.welvanex.SportsTrekker.listener.OnSignUpUsernameSelectedListener;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.UserUtil;

public class SignUpUsernameFragment extends Fragment
        implements SignUpUsernameController, View.OnClickListener {

    private static final String TAG = "SignUpUsernameFragment";
    private EditText mUsernameField;
    private Button mSignUpButton;
    private OnSignUpUsernameSelectedListener mListener;
    private ProgressBar mSignUpProgressBar;
    /**
     * Prefill from setUsername. It is written into the field only in onCreateView, so it must be
     * set before the view is created to appear.
     */
    private String mUsername;

    public static SignUpUsernameFragment newInstance() {
        Bundle args = new Bundle();
        SignUpUsernameFragment fragment = new SignUpUsernameFragment();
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
        View fragmentView = inflater.inflate(R.layout.fragment_signup_username, container, false);

        mSignUpButton = (Button) fragmentView.findViewById(R.id.signUp_createAccountButton);
        mSignUpProgressBar = (ProgressBar) fragmentView.findViewById(R.id.signUp_signupProgressBar);
        mUsernameField = (EditText) fragmentView.findViewById(R.id.signUp_username);
        View termsConditionsLink = fragmentView.findViewById(R.id.signUp_termsConditions);
        View privacyPolicyLink = fragmentView.findViewById(R.id.signUp_privacyPolicy);

        mSignUpButton.setOnClickListener(this);
        mUsernameField.setText((mUsername != null) ? mUsername : "");
        mUsernameField.setError(null);
        termsConditionsLink.setOnClickListener(this);
        privacyPolicyLink.setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the button to its normal, clickable state each time the fragment resumes.
        hideProgressFeedback();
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
            case R.id.signUp_termsConditions:
                startActivity(BrowserActivity.newIntent(getContext(), getString(R.string.welvanex_url_terms_conditions)));
                break;
            case R.id.signUp_privacyPolicy:
                startActivity(BrowserActivity.newIntent(getContext(), getString(R.string.welvanex_url_privacy_policy)));
                break;
            case R.id.signUp_createAccountButton:
                // The username is passed untrimmed, so surrounding spaces reach validation and, if
                // it is valid, the listener.
                String username = mUsernameField.getText().toString();
                if(validateUsername(username) && mListener != null) {
                    mListener.onSignUpUsernameSelected(username);
                }
                break;
        }
    }

    @Override
    public void cancelSignup() {
        // Cancelling always goes through a confirmation dialog, and the listener hears of it only
        // when the user picks exit.
        askForCancelConfirmation();
    }

    private void askForCancelConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // The dialog is not cancelable, so a back press or a touch outside cannot dismiss it and
        // the user must pick a button.
        builder
                .setTitle(getString(R.string.signup_dialog_confirmation_title))
                .setMessage(getString(R.string.signup_dialog_confirmation_content))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.word_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mListener != null) {
                            mListener.onCancelSignUpUsername();
                        }
                    }
                })
                .setNegativeButton(R.string.word_cancel, new DialogInterface.OnClickListener() {
                    // Empty handler: the dialog closes on its own when a button is pressed, and
                    // the sign-up stays as it was.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    @Override
    public void showProgressFeedback() {
        // While loading, the button ignores clicks, so a second create-account request cannot
        // start. hideProgressFeedback restores it.
        mSignUpButton.setClickable(false);
        mSignUpButton.setText(getString(R.string.word_loading));
        mSignUpProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressFeedback() {
        mSignUpButton.setClickable(true);
        mSignUpButton.setText(getString(R.string.phrase_create_account));
        mSignUpProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void setOnSignUpUsernameSelectedListener(OnSignUpUsernameSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void setUsername(String username) {
        mUsername = username;
    }

    @Override
    public String getUsername() {
        // Returns the live field text untrimmed, which needs the view to exist. A value from
        // setUsername shows here only after onCreateView has run.
        return mUsernameField.getText().toString();
    }

    private boolean validateUsername(String username) {
        boolean valid = false;
        // A null username is rejected without setting any error on the field.
        if(username == null) {
            return valid;
        }

        // The checks run in order: empty, allowed content, minimum length, maximum length. Only
        // the first failure sets its message, so an empty string reports the required-field error
        // and never the too-short one.
        if(TextUtils.isEmpty(username)) {
            mUsernameField.setError(getString(R.string.error_field_required));
        } else if(!UserUtil.isUsernameContentValid(username)) {
            mUsernameField.setError(getString(R.string.error_username_invalid));
        } else if(!UserUtil.isUsernameLongEnough(username)) {
            mUsernameField.setError(getString(R.string.error_username_too_short));
        } else if(!UserUtil.isUsernameNotTooLong(username)) {
            mUsernameField.setError(getString(R.string.error_username_too_long));
        } else {
            mUsernameField.setError(null);
            valid = true;
        }

        return valid;
    }
}
