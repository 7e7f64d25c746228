/*
 * Tests e-mail login and Facebook sign-up, login and linking, against the test server, with every
 * asynchronous answer awaited through ServerRule.idleUntil. The e-mail test fails and then
 * succeeds a login with "remember me" checked. It then checks the stored credentials refill the
 * next login screen and sends two password-reset requests. Last, it clears the remembered values
 * by logging in unchecked. The Facebook test calls the sign-up fragment, LoginActivity and
 * LinkWithFacebookActivity callbacks directly with a built LoginResult or graph JSON, in place of
 * Facebook's own UI. The shared AccountManager singleton is logged out before the tests that need
 * it and after each test.
 */
package com.welvanex.SportsTrekker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginResult;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.fragment.SignUpEmailFragment;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.K360Api;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * AccountManager is a shared instance, so a session left by one test would otherwise leak into
     * the next.
     */
    @After
    public void logout() {
        AccountManager.getInstance().logout();
    }

    /** A15: a wrong password is refused; the right one logs in and is remembered; a reset e-mail is asked for. */
    @Test
    public void a15_logInWithEmailRememberMeAndResetPassword() throws Exception {
        AccountManager.getInstance().logout();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.login_emailButton).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WelvanexLoginActivity.class.getName(), next.getComponent().getClassName());

        final WelvanexLoginActivity screen = Robolectric.buildActivity(WelvanexLoginActivity.class, next).setup().get();
        this.<EditText>view(screen, R.id.welvanexLogin_username).setText("trekker@example.com");
        this.<EditText>view(screen, R.id.welvanexLogin_password).setText("wrong-pass");
        this.<CheckBox>view(screen, R.id.welvanexLogin_rememberMeCheckbox).setChecked(true);
        screen.findViewById(R.id.welvanexLogin_loginButton).performClick();
        // The login answer arrives asynchronously; the test idles until a toast exists before
        // reading it.
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.phrase_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AccountManager.getInstance().isLoggedIn());

        this.<EditText>view(screen, R.id.welvanexLogin_password).setText("trekker-pass");
        screen.findViewById(R.id.welvanexLogin_loginButton).performClick();
        // A successful login finishes the screen with RESULT_OK, so the test waits for isFinishing
        // instead of a toast.
        ServerRule.idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals("trekker", AccountManager.getInstance().getProfile().getUsername());

        // Remembered: the next login screen comes filled in.
        WelvanexLoginActivity again = Robolectric.setupActivity(WelvanexLoginActivity.class);
        assertEquals("trekker@example.com", this.<EditText>view(again, R.id.welvanexLogin_username).getText().toString());
        assertEquals("trekker-pass", this.<EditText>view(again, R.id.welvanexLogin_password).getText().toString());
        assertTrue(this.<CheckBox>view(again, R.id.welvanexLogin_rememberMeCheckbox).isChecked());

        // Forgot password: an unknown address is reported, a known one gets a reset e-mail.
        String[] addresses = {"nobody@example.com", "coach@example.com"};
        int[] answers = {R.string.reset_password_failed_not_found, R.string.reset_password_sent};
        for (int i = 0; i < addresses.length; i++) {
            again.findViewById(R.id.welvanexLogin_forgotPassword).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((EditText) dialog.findViewById(R.id.forgotPassword_email)).setText(addresses[i]);
            // Without this reset the second round would find the first round's toast already
            // present and stop waiting at once.
            ShadowToast.reset();
            dialog.findViewById(R.id.forgotPassword_send).performClick();
            ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(RuntimeEnvironment.getApplication().getString(answers[i]), ShadowToast.getTextOfLatestToast());
        }
        // Only the known address reaches the server's reset list, so it holds exactly one entry.
        assertEquals(1, mServer.server().getStore().getPasswordResets().size());
        assertEquals("coach@example.com", mServer.server().getStore().getPasswordResets().get(0));

        // Unchecked on the next login: the screen after that comes empty.
        this.<CheckBox>view(again, R.id.welvanexLogin_rememberMeCheckbox).setChecked(false);
        // This login runs with the box unchecked and the fields still prefilled, so it succeeds
        // and clears what was remembered.
        again.findViewById(R.id.welvanexLogin_loginButton).performClick();
        ServerRule.idleUntil(again::isFinishing);
        WelvanexLoginActivity third = Robolectric.setupActivity(WelvanexLoginActivity.class);
        assertEquals("", this.<EditText>view(third, R.id.welvanexLogin_username).getText().toString());
        assertFalse(this.<CheckBox>view(third, R.id.welvanexLogin_rememberMeCheckbox).isChecked());
    }

    /**
     * A16: Facebook's sign-in (the host here) hands the app a LoginResult: from sign-up a new token
     * makes an account that then chooses a username; from the login screen the same token logs it in
     * again; a logged-in account links Facebook from its account screen.
     */
    @Test
    public void a16_facebookSignUpLogInAndLink() throws Exception {
        AccountManager.getInstance().logout();
        final SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        // The sign-up fragment's Facebook callback is called directly with a built result,
        // standing in for the result Facebook's own screen would deliver.
        for (Fragment page : signUp.getSupportFragmentManager().getFragments()) {
            if (page instanceof SignUpEmailFragment) {
                ((SignUpEmailFragment) page).onSuccess(facebookLogin("fb-token-1"));
            }
        }
        // A new Facebook account moves the tabber to page 1, where the username is chosen.
        ServerRule.idleUntil(() -> ((ViewPager) signUp.findViewById(R.id.signUp_viewTabber)).getCurrentItem() == 1);
        this.<EditText>view(signUp, R.id.signUp_username).setText("fb_runner");
        signUp.findViewById(R.id.signUp_createAccountButton).performClick();
        ServerRule.idleUntil(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // The account id is kept to prove that a later login with the same token reaches the same
        // account.
        String id = AccountManager.getInstance().getProfile().getId();

        AccountManager.getInstance().logout();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The same token string as at sign-up ("fb-token-1") identifies the account created above.
        login.onSuccess(facebookLogin("fb-token-1"));
        ServerRule.idleUntil(login::isFinishing);
        assertEquals(id, AccountManager.getInstance().getProfile().getId());
        assertEquals("fb_runner", AccountManager.getInstance().getProfile().getUsername());

        // Link: trekker logs in with e-mail, then links Facebook from the account screen.
        K360Api.with(RuntimeEnvironment.getApplication()).authenticateBasic("trekker", "trekker-pass", (error, session, profile) ->
                AccountManager.getInstance().login(session, profile));
        // Checking the username as well as isLoggedIn tells the new trekker session apart from any
        // account still logged in.
        ServerRule.idleUntil(() -> AccountManager.getInstance().isLoggedIn()
                && "trekker".equals(AccountManager.getInstance().getProfile().getUsername()));
        AccountActivity account = Robolectric.setupActivity(AccountActivity.class);
        account.findViewById(R.id.account_facebookLink).performClick();
        Intent next = shadowOf(account).getNextStartedActivity();
        final LinkWithFacebookActivity link = Robolectric.buildActivity(LinkWithFacebookActivity.class, next).setup().get();
        // Facebook's graph answer to the app's "me" request.
        link.onCompleted(new JSONObject("{\"id\":\"9001\",\"first_name\":\"Tess\",\"last_name\":\"Trekker\"}"), null);
        ServerRule.idleUntil(link::isFinishing);
        assertTrue(AccountManager.getInstance().getProfile().isLinkedWithFacebook());
        assertEquals(account.getString(R.string.facebook_status_linked, "Tess Trekker"),
                this.<TextView>view(account, R.id.account_facebookLinkStatus).getText().toString());
    }

    /**
     * Only the token string varies between calls; the permissions, user id and source are fixed,
     * so equal strings stand for the same Facebook user.
     */
    private static LoginResult facebookLogin(String token) {
        Set<String> permissions = Collections.singleton("public_profile");
        AccessToken accessToken = new AccessToken(token, "100000000000001", "fb-user", permissions, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null);
        return new LoginResult(accessToken, permissions, Collections.<String>emptySet());
    }

    /**
     * The unchecked cast lets callers choose the view type; a wrong type throws ClassCastException
     * where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    private <T> T view(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }
}
