/*
 * A Robolectric test of the two-page e-mail sign-up flow, run against the ServerRule server. The
 * helper signUpWithEmail builds the sign-up screen from the Intent that the login screen recorded,
 * fills in the e-mail page and waits for the ViewPager to reach page 1, the username page. The
 * same Intent and the same e-mail are used twice. The second attempt can only get through if
 * cancelling on the username page deleted the account made by the first one.
 */
package com.welvanex.SportsTrekker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.manager.AccountManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * The rule wraps the test, and its static idleUntil is used to wait for the server's answers.
     */
    @Rule
    public ServerRule mServer = new ServerRule();

    @After
    public void logout() {
        // Clears the AccountManager singleton's session, which a completed sign-up leaves logged
        // in.
        AccountManager.getInstance().logout();
    }

    /**
     * A17: signing up with an e-mail leads to the username page; cancelling there deletes the
     * account (the same e-mail signs up again); a free username completes the sign-up.
     */
    @Test
    public void a17_signUpWithEmailThenChooseUsername() throws Exception {
        // Starting logged out makes sure the login screen and its sign-up button are what the test
        // sees.
        AccountManager.getInstance().logout();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.login_signupButton).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), intent.getComponent().getClassName());

        SignUpActivity cancelled = signUpWithEmail(intent);
        // On the username page, back asks whether to cancel, and confirming it is expected to
        // delete the half-made account.
        cancelled.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.idleUntil(cancelled::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertFalse(AccountManager.getInstance().isLoggedIn());

        final SignUpActivity signUp = signUpWithEmail(intent);
        EditText username = signUp.findViewById(R.id.signUp_username);
        username.setText("trekker");
        signUp.findViewById(R.id.signUp_createAccountButton).performClick();
        // Waiting for any toast at all works only because no other toast has been shown earlier in
        // this test.
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(signUp.getString(R.string.phrase_username_is_taken), ShadowToast.getTextOfLatestToast());

        username.setText("new_runner");
        signUp.findViewById(R.id.signUp_createAccountButton).performClick();
        ServerRule.idleUntil(signUp::isFinishing);
        // A finished sign-up returns RESULT_OK and leaves the new user logged in with both the
        // chosen username and the e-mail.
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals("new_runner", AccountManager.getInstance().getProfile().getUsername());
        assertEquals("new@example.com", AccountManager.getInstance().getProfile().getEmail());
    }

    /** Fills in the e-mail page and waits for the username page. */
    private SignUpActivity signUpWithEmail(Intent intent) throws Exception {
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        ((EditText) signUp.findViewById(R.id.signUp_email)).setText("new@example.com");
        ((EditText) signUp.findViewById(R.id.signUp_password)).setText("Secret-123");
        signUp.findViewById(R.id.signUp_continueButton).performClick();
        // Page index 1 of the tabber is the username page, so reaching it means the server
        // accepted the e-mail and password.
        ServerRule.idleUntil(() -> ((ViewPager) signUp.findViewById(R.id.signUp_viewTabber)).getCurrentItem() == 1);
        return signUp;
    }
}
