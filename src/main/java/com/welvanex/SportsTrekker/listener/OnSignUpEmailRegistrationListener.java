package com.welvanex.SportsTrekker.listener;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Notified of the steps of the e-mail page of the sign up.
 */
public interface OnSignUpEmailRegistrationListener {
    void onSignUpEmailSelected(String email, String password);

    void onCancelSignUpEmail();

    void onFacebookLoginSuccess(LoginResult loginResult);

    void onFacebookLoginCancel();

    void onFacebookLoginError(FacebookException error);
}
