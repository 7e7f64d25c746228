package com.welvanex.SportsTrekker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public ServerRule mServer = new ServerRule();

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
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.phrase_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AccountManager.getInstance().isLoggedIn());

        this.<EditText>view(screen, R.id.welvanexLogin_password).setText("trekker-pass");
        screen.findViewById(R.id.welvanexLogin_loginButton).performClick();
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
            ShadowToast.reset();
            dialog.findViewById(R.id.forgotPassword_send).performClick();
            ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(RuntimeEnvironment.getApplication().getString(answers[i]), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, mServer.server().getStore().getPasswordResets().size());
        assertEquals("coach@example.com", mServer.server().getStore().getPasswordResets().get(0));
    }

    @SuppressWarnings("unchecked")
    private <T> T view(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }
}
