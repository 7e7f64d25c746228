package com.welvanex.SportsTrekker.listener;

/**
 * Notified of the steps of the username page of the sign up.
 */
public interface OnSignUpUsernameSelectedListener {
    void onSignUpUsernameSelected(String username);

    void onCancelSignUpUsername();
}
