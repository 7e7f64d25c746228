/*
 * Declares a sign-up step that holds a username, reports selection through a listener, shows or
 * hides progress feedback and can cancel sign-up.
 */
package com.welvanex.SportsTrekker.controller;

import com.welvanex.SportsTrekker.listener.OnSignUpUsernameSelectedListener;

public interface SignUpUsernameController {
    void setOnSignUpUsernameSelectedListener(OnSignUpUsernameSelectedListener listener);

    String getUsername();

    void setUsername(String username);

    void showProgressFeedback();

    void hideProgressFeedback();

    void cancelSignup();
}
