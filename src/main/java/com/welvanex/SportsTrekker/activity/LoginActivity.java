/*
 * Presents the sign-in choices: Facebook, email log-in, sign-up, or browsing without an account.
 * Email log-in and sign-up run as child activities, and onActivityResult ends this screen with a
 * result code when they succeed. A Facebook login hands its access token to K360Api, and the reply
 * arrives in onLoginResponse. A successful reply is stored in AccountManager and may be followed
 * by the sign-up screen when the profile still needs a username.
 */
package com.welvanex.SportsTrekker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.UserUtil;

public class LoginActivity extends AppCompatActivity
    implements View.OnClickListener, FacebookCallback<LoginResult>, K360Api.LoginResponseListener {

    private static final String TAG = "LoginActivity";

    private static final int REQUEST_LOG_IN = 10;
    private static final int REQUEST_SIGN_UP = 20;

    /**
     * Created in onCreate and given every activity result, so the Facebook login button's outcome
     * reaches onSuccess, onCancel or onError.
     */
    private CallbackManager mCallbackManager;

    public static Intent newIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        LoginButton loginFacebookButton = (LoginButton)findViewById(R.id.login_facebookButton);
        View loginEmailButton = findViewById(R.id.login_emailButton);
        View signUpButton = findViewById(R.id.login_signupButton);
        View startExploring = findViewById(R.id.login_exploreButton);

        loginEmailButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        startExploring.setOnClickListener(this);

        mCallbackManager = CallbackManager.Factory.create();
        loginFacebookButton.registerCallback(mCallbackManager, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every request code, before the switch, so the Facebook login flow gets its
        // result even though it matches no case below.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_LOG_IN: {
                // Any result other than cancelled counts as a log-in, whereas sign-up below needs
                // exactly RESULT_OK.
                if (resultCode != RESULT_CANCELED) {
                    // User successfully logged in.
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }
            case REQUEST_SIGN_UP: {
                if (resultCode == RESULT_OK) {
                    // User successfully registered.
                    setResult(1);
                    finish();
                }
                break;
            }
            default: break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_emailButton:
                startActivityForResult(
                    WelvanexLoginActivity.newIntent(getApplicationContext()), REQUEST_LOG_IN);
                break;
            case R.id.login_signupButton:
                startActivityForResult(
                    SignUpActivity.newIntent(getApplicationContext()), REQUEST_SIGN_UP);
                break;
            case R.id.login_exploreButton:
                // Opens the main screen with argument 0; this activity neither finishes nor sets a
                // result here.
                startActivity(MainActivity.newIntent(getApplicationContext(), 0));
                break;
            default: break;
        }
    }

    @Override
    public void onSuccess(LoginResult result) {
        AccessToken token = result.getAccessToken();
        // Sends only the token string to the backend; the reply comes back to onLoginResponse
        // because this activity is the listener.
        K360Api.with(this).authenticateFacebook(token.getToken(), this);

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException exception) {
        AppLog.e(TAG, "(onError) Failed to log in through Facebook!", exception);
    }

    @Override
    public void onLoginResponse(K360Api.RequestException exception, Session session,
                                Profile profile) {
        // A missing profile counts as a failure even without an exception, so nothing is stored in
        // AccountManager.
        if (exception != null || profile == null) {
            AppLog.e(TAG, "(onLoginResponse) ERROR: " + exception);
            Toast.makeText(this,
                           getString(R.string.phrase_fb_login_failed),
                           Toast.LENGTH_LONG).show();
            return;
        }

        AccountManager.getInstance().login(session, profile);

        // Checks the profile just stored rather than the argument. If a username is still needed,
        // sign-up opens under REQUEST_SIGN_UP, so finishing then depends on its RESULT_OK;
        // otherwise finish() runs without setResult.
        if (UserUtil.doesNeedUsername(AccountManager.getInstance().getProfile())) {
            startActivityForResult(SignUpActivity.newIntent(this), REQUEST_SIGN_UP);
        } else {
            finish();
        }
    }
}
