/*
 * Declares a sign-up step that holds an email and password, reports registration through a
 * listener, and shows or hides progress feedback.
 */
package com.welvanex.SportsTrekker.controller;

import com.welvanex.SportsTrekker.listener.OnSignUpEmailRegistrationListener;

public interface SignUpEmailController {
    void setOnSignUpEmailRegistrationListener(OnSignUpEmailRegistrationListener listener);

    String getUserEmail();

    String getUserPassword();

    void setUserRegistrationInfo(String email, String password);

    void showProgressFeedback();

    void hideProgressFeedback();
}
