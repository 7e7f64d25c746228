/*
 * Runs a two-page sign-up flow in a ViewPager. The first page takes an email and password (or a
 * Facebook login) to create an account, and the second sets a username for accounts that still
 * lack one. Page fragments reach the activity through the pager adapter's instantiate and destroy
 * callbacks, which hand over controller references and restored field values. Server calls go
 * through K360Api with inner delegates that clear the pending flag, hide progress and report
 * errors or push results into AccountManager. Its session and profile callbacks then switch pages
 * or finish the activity with RESULT_OK or RESULT_CANCELED.
 */
package com.welvanex.SportsTrekker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.adapter.FragmentItemPagerAdapter;
import com.welvanex.SportsTrekker.controller.SignUpEmailController;
import com.welvanex.SportsTrekker.controller.SignUpUsernameController;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.data.Session;
import com.welvanex.SportsTrekker.fragment.SignUpEmailFragment;
import com.welvanex.SportsTrekker.fragment.SignUpUsernameFragment;
import com.welvanex.SportsTrekker.listener.OnSignUpEmailRegistrationListener;
import com.welvanex.SportsTrekker.listener.OnSignUpUsernameSelectedListener;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.AppsFlyerUtil;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.UserUtil;

public class SignUpActivity extends AppCompatActivity
    implements OnSignUpEmailRegistrationListener,
               OnSignUpUsernameSelectedListener,
               FragmentItemPagerAdapter.OnInstantiateItemListener,
               AccountManager.OnSessionChangedListener,
               FragmentItemPagerAdapter.OnDestroyItemListener,
               AccountManager.OnProfileChangedListener {
    private static final String TAG = "SignUpActivity";

    /**
     * Saved-state keys. Email and password are written only while the email page is current, and
     * the username only while the username page is current.
     */
    private static final String KEY_CURRENT_TAB = "sign_up_current_tab";
    private static final String KEY_EMAIL = "sign_up_email";
    private static final String KEY_PASSWORD = "sign_up_password";
    private static final String KEY_USERNAME = "sign_up_username";

    /**
     * Page positions shared by ContentPagerAdapter.getItem, onInstantiateItem and onDestroyItem,
     * so the same number picks the same fragment and controller in all three.
     */
    private static final int TAB_EMAIL = 0;
    private static final int TAB_USERNAME = 1;

    /**
     * True only between onResume and onPause; onSessionChanged ignores session changes while it is
     * false.
     */
    private boolean mIsCurrentActivity = false;
    /**
     * Set by the delete-user response just before logout, so the session change caused by that
     * logout skips the branch that would return to the email page.
     */
    private boolean mHasCancelledSignUp = false;
    /**
     * Set when a request is sent and cleared by each response delegate. While it is true, back
     * presses are ignored; onResume also clears it.
     */
    private boolean mHasPendingRequest = false;

    /**
     * Field values restored from saved state, pushed into the controllers when their fragments are
     * instantiated.
     */
    private String mUserEmail;
    private String mUserPassword;
    private String mUsername;

    private ViewPager mViewPager;

    /**
     * The page fragments cast to their controller types. They are null until instantiated and
     * after destruction, so every use is null-checked.
     */
    private SignUpEmailController mSignUpEmailController;
    private SignUpUsernameController mSignUpUsernameController;

    public static Intent newIntent(Context context) {
        return new Intent(context, SignUpActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");

        setContentView(R.layout.activity_signup);

        AccountManager accountManager = AccountManager.getInstance();
        accountManager.addOnSessionChangedListener(this);
        accountManager.addOnProfileChangedListener(this);

        ContentPagerAdapter adapter = new ContentPagerAdapter(getSupportFragmentManager());
        adapter.setOnInstantiateListener(this);
        adapter.setOnDestroyItemListener(this);

        mViewPager = (ViewPager) findViewById(R.id.signUp_viewTabber);
        mViewPager.setAdapter(adapter);
        // With only two pages, a limit of 2 keeps both fragments alive, so both controller
        // references normally stay set.
        mViewPager.setOffscreenPageLimit(2);

        // Read before the pages are instantiated, so onInstantiateItem can refill the fields.
        if (savedInstanceState != null) {
            mUserEmail = savedInstanceState.getString(KEY_EMAIL, null);
            mUserPassword = savedInstanceState.getString(KEY_PASSWORD, null);
            mUsername = savedInstanceState.getString(KEY_USERNAME, null);
        }

        // A profile still needing a username overrides the saved page. For example, saved page 0
        // with a logged-in, username-less profile opens page 1.
        boolean needsUsername = UserUtil.doesNeedUsername(accountManager.getProfile());
        int tab = 0;
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt(KEY_CURRENT_TAB, tab);
        }
        if (needsUsername) {
            tab = TAB_USERNAME;
        }

        // Passing false jumps to the page without a scroll animation.
        mViewPager.setCurrentItem(tab, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsCurrentActivity = true;
        // Clears flags left from a previous visit so a returning activity starts unblocked.
        mHasCancelledSignUp = false;
        mHasPendingRequest = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsCurrentActivity = false;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a create, delete or username request is in flight.
        if (mHasPendingRequest) {
            AppLog.w(TAG, "Trying to Press Back, but has pending request.");
        } else {
            // On the username page, back is routed to the controller's cancelSignup; elsewhere it
            // finishes with RESULT_CANCELED.
            if (mViewPager.getCurrentItem() == TAB_USERNAME && mSignUpUsernameController != null) {
                mSignUpUsernameController.cancelSignup();
            } else {
                onCancelSignUp();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pager is null once onDestroy has run.
        if (mViewPager != null) {
            outState.putInt(KEY_CURRENT_TAB, mViewPager.getCurrentItem());

            if (mViewPager.getCurrentItem() == TAB_EMAIL && mSignUpEmailController != null) {
                outState.putString(KEY_EMAIL, mSignUpEmailController.getUserEmail());
                outState.putString(KEY_PASSWORD, mSignUpEmailController.getUserPassword());
            } else if (mViewPager.getCurrentItem() == TAB_USERNAME && mSignUpUsernameController != null) {
                outState.putString(KEY_USERNAME, mSignUpUsernameController.getUsername());
            }
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");
        // Unregistered here so account changes no longer call into a destroyed activity.
        AccountManager.getInstance().removeOnSessionChangedListener(this);
        AccountManager.getInstance().removeOnProfileChangedListener(this);

        // Clean up
        mSignUpEmailController = null;
        // Cleared so any late response delegate skips its progress calls.
        mSignUpUsernameController = null;
        mViewPager = null;

        super.onDestroy();
    }

    // AccountManager.OnSessionChangedListener Method
    @Override
    public void onSessionChanged(Session session) {
        // Session changes are acted on only while this activity is resumed and not yet destroyed.
        if (!mIsCurrentActivity || mViewPager == null) {
            // Ignore because this is not the top Activity!
            return;
        }

        AccountManager accountManager = AccountManager.getInstance();
        boolean isLoggedIn = accountManager.isLoggedIn();
        boolean needsUsername = UserUtil.doesNeedUsername(accountManager.getProfile());

        // Not logged in and not cancelled shows the email page. Logged in without a username shows
        // the username page. Otherwise, such as logged out after a cancel or logged in with a
        // username, the activity finishes cancelled.
        if (!mHasCancelledSignUp && !isLoggedIn) {
            mViewPager.setCurrentItem(TAB_EMAIL, true);
        } else if (needsUsername) {
            mViewPager.setCurrentItem(TAB_USERNAME, true);
        } else {
            onCancelSignUp();
        }
    }

    // AccountManager.OnProfileChangedListener Method
    @Override
    public void onProfileChanged(Profile profile) {
        // A profile that has its username completes sign-up with RESULT_OK. This fires after the
        // username update and can also fire straight after login.
        if (profile != null && !UserUtil.doesNeedUsername(profile)) {
            onSuccessfulSignUp();
        }
    }

    // OnSignUpEmailRegistrationListener Method
    @Override
    public void onSignUpEmailSelected(String email, String password) {
        // On success the delegate logs in through AccountManager, and the resulting session and
        // profile callbacks choose the next step.
        hideKeyboard();
        mHasPendingRequest = true;
        if (mSignUpEmailController != null) {
            mSignUpEmailController.showProgressFeedback();
        }

        K360Api.with(this).createUser(email, password, new UserResponseDelegate());
    }

    // OnSignUpEmailRegistrationListener Method
    @Override
    public void onCancelSignUpEmail() {
        // Trying to logout
        if (AccountManager.getInstance().isLoggedIn()) {
            // A logged-in user cancelling from the email page has their new account deleted; the
            // delete delegate then logs out. When not logged in, the activity simply finishes
            // cancelled.
            mHasPendingRequest = true;
            if (mSignUpEmailController != null) {
                mSignUpEmailController.showProgressFeedback();
            }

            Profile profile = AccountManager.getInstance().getProfile();
            if (profile != null) {
                K360Api.with(this).deleteUser(profile, new DeleteUserResponseDelegate());
            } else {
                AppLog.e(TAG, "(PROFILE IS NULL!) Trying to delete user with a null profile object.");
            }
        } else {
            onCancelSignUp();
        }
    }

    @Override
    public void onFacebookLoginSuccess(LoginResult loginResult) {
        AccessToken token = loginResult.getAccessToken();
        // Facebook logins use the same delegate as email sign-up, so errors and the login step are
        // handled identically.
        K360Api.with(this).authenticateFacebook(token.getToken(), new UserResponseDelegate());
    }

    @Override
    public void onFacebookLoginCancel() {
        // Ignore
    }

    /**
     * Failures are only logged; the user stays on the email page.
     */
    @Override
    public void onFacebookLoginError(FacebookException error) {
        AppLog.e(TAG, "(onError) Failed to sign up through Facebook!", error);
    }

    // OnSignUpUsernameSelectedListener Method
    @Override
    public void onSignUpUsernameSelected(String username) {
        // The username is sent against the current profile; SelectUsernameDelegate pushes the
        // updated profile into AccountManager on success.
        hideKeyboard();
        mHasPendingRequest = true;
        if (mSignUpUsernameController != null) {
            mSignUpUsernameController.showProgressFeedback();
        }

        Profile profile = AccountManager.getInstance().getProfile();
        if (profile != null) {
            K360Api.with(this).setUsername(profile, username, new SelectUsernameDelegate());
        } else {
            AppLog.e(TAG, "(PROFILE IS NULL!) Trying to set username with a null profile object.");
        }
    }

    @Override
    public void onCancelSignUpUsername() {
        // Cancelling from the username page deletes the account. Without a profile there is
        // nothing to delete, so the state is reset and the activity finishes cancelled at once.
        mHasPendingRequest = true;
        if (mSignUpUsernameController != null) {
            mSignUpUsernameController.showProgressFeedback();
        }

        Profile profile = AccountManager.getInstance().getProfile();
        if (profile != null) {
            K360Api.with(this).deleteUser(profile, new DeleteUserResponseDelegate());
        } else {
            AppLog.e(TAG, "(PROFILE IS NULL!) Trying to delete user with a null profile object.");
            mHasPendingRequest = false;
            if (mSignUpUsernameController != null) {
                mSignUpUsernameController.hideProgressFeedback();
            }
            onCancelSignUp();
        }
    }

    // FragmentItemPagerAdapter.OnInstantiateItemListener Method
    @Override
    public void onInstantiateItem(FragmentPagerAdapter adapter, Object object, int position) {
        // The fragment object is the page's controller. It gets this activity as its listener and
        // any restored values, which may be null.
        switch (position) {
            case TAB_EMAIL: {
                AppLog.w(TAG, "(onInstantiateItem) for Signup Email Controller.");
                mSignUpEmailController = (SignUpEmailController) object;
                mSignUpEmailController.setOnSignUpEmailRegistrationListener(this);
                mSignUpEmailController.setUserRegistrationInfo(mUserEmail, mUserPassword);
                break;
            }
            case TAB_USERNAME: {
                mSignUpUsernameController = (SignUpUsernameController) object;
                mSignUpUsernameController.setOnSignUpUsernameSelectedListener(this);
                mSignUpUsernameController.setUsername(mUsername);
                break;
            }
        }
    }

    // FragmentItemPagerAdapter.OnDestroyItemListener Method
    @Override
    public void onDestroyItem(FragmentPagerAdapter adapter, Object object, int position) {
        // Dropping the reference makes later progress and save calls skip that page.
        switch (position) {
            case TAB_EMAIL: {
                mSignUpEmailController = null;
                break;
            }
            case TAB_USERNAME: {
                mSignUpUsernameController = null;
                break;
            }
        }
    }

    private void hideKeyboard() {
        // With nothing focused there is no window token to hide the keyboard from, so the call is
        // skipped.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Success and cancel both finish the activity; only the result code tells the caller which.
     */
    private void onSuccessfulSignUp() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void onCancelSignUp() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Handles both account creation and Facebook authentication.
     */
    private class UserResponseDelegate implements K360Api.LoginResponseListener {
        private Context mContext = SignUpActivity.this;

        @Override
        public void onLoginResponse(K360Api.RequestException e, Session session, Profile profile) {
            // Progress is hidden on both pages because either may have shown it.
            mHasPendingRequest = false;
            if (mSignUpEmailController != null) {
                mSignUpEmailController.hideProgressFeedback();
            }
            if (mSignUpUsernameController != null) {
                mSignUpUsernameController.hideProgressFeedback();
            }
            if (e != null) {
                AppLog.e(TAG, "(onResponse) Failed to create user! Reason: " + e.getErrorMessage());
                // Only this exact server message maps to the "email taken" text; any other error
                // shows the generic failure text.
                if ("Email address already used".equals(e.getErrorMessage())) {
                    Toast.makeText(SignUpActivity.this, getString(R.string.phrase_email_is_taken), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SignUpActivity.this, getString(R.string.phrase_account_not_created), Toast.LENGTH_LONG).show();
                }
            } else {
                // Logging in triggers onSessionChanged and onProfileChanged, which move to the
                // username page or finish.
                AccountManager.getInstance().login(session, profile);
            }
        }
    }

    /**
     * Handles account deletion after a cancel from either page.
     */
    private class DeleteUserResponseDelegate implements K360Api.EditResponseListener {

        @Override
        public void onEditResponse(K360Api.RequestException e, Profile updatedProfile, boolean successful) {
            mHasPendingRequest = false;
            if (mSignUpEmailController != null) {
                mSignUpEmailController.hideProgressFeedback();
            }
            if (mSignUpUsernameController != null) {
                mSignUpUsernameController.hideProgressFeedback();
            }
            if (e != null) {
                // Shown when the server gave no message.
                String message = "Error!";
                if (e.getErrorMessage() != null) {
                    message = e.getErrorMessage();
                }
                AppLog.e(TAG, "(onResponse) Failed to delete user! " + message);
                Toast.makeText(SignUpActivity.this, message, Toast.LENGTH_LONG).show();
            }
            // Runs even when the delete failed, so the session always ends and the next session
            // change finishes the activity cancelled.
            mHasCancelledSignUp = true;
            AccountManager.getInstance().logout();
        }

    }

    /**
     * Handles the response to the username request.
     */
    private class SelectUsernameDelegate implements K360Api.EditResponseListener {
        private Context mContext = SignUpActivity.this;

        @Override
        public void onEditResponse(K360Api.RequestException e, Profile profile, boolean successful) {
            mHasPendingRequest = false;
            if (mSignUpEmailController != null) {
                mSignUpEmailController.hideProgressFeedback();
            }
            if (mSignUpUsernameController != null) {
                mSignUpUsernameController.hideProgressFeedback();
            }
            if (e != null) {
                AppLog.e(TAG, "(onResponse) Failed to select username! Reason: " + e.getErrorMessage());
                String errorMessage = e.getErrorMessage();
                // A missing or empty message falls back to the generic text, and this specific
                // server message is shown as "username taken".
                if (errorMessage == null || errorMessage.isEmpty()) {
                    errorMessage = getString(R.string.phrase_username_not_created);
                }
                if ("No return data was expected.".equals(errorMessage)) {
                    errorMessage = getString(R.string.phrase_username_is_taken);
                }

                Toast.makeText(SignUpActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            } else {
                // Reports completion to AppsFlyer, with whether the current profile is linked to
                // Facebook.
                if (AccountManager.getInstance().getProfile().isLinkedWithFacebook()) {
                    AppsFlyerUtil.signedupCompleted(mContext, true);
                } else {
                    AppsFlyerUtil.signedupCompleted(mContext, false);
                }

                // The updated profile reaches onProfileChanged, which finishes with RESULT_OK once
                // no username is needed.
                AccountManager.getInstance().updateProfile(profile);
            }
        }
    }

    /**
     * Supplies the two page fragments; the base adapter reports instantiation and destruction to
     * the listeners set in onCreate.
     */
    private class ContentPagerAdapter extends FragmentItemPagerAdapter {

        public ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case TAB_EMAIL: {
                    fragment = SignUpEmailFragment.newInstance();
                    break;
                }
                case TAB_USERNAME: {
                    fragment = SignUpUsernameFragment.newInstance();
                    break;
                }
                default:
                    // Positions outside the two pages yield no fragment; getCount keeps the pager
                    // from asking for them.
                    fragment = null;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // One email page and one username page.
            return 2;
        }
    }
}
