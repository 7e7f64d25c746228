/*
 * Links the logged-in account to a Facebook identity. A Facebook LoginButton requests
 * public_profile and reports back through mCallbackManager, which needs onActivityResult forwarded
 * to it. On success, an asynchronous Graph "me" request fetches the id and names. onCompleted then
 * sends them with the current profile to K360Api.linkWithFacebook. onEditResponse either shows the
 * error or stores the returned profile and closes with a slide animation.
 */
package com.welvanex.SportsTrekker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;

import org.json.JSONObject;

public class LinkWithFacebookActivity extends AppCompatActivity implements FacebookCallback<LoginResult>, GraphRequest.GraphJSONObjectCallback, K360Api.EditResponseListener {

    private static final String TAG = "ChangeEmailActivity";
    private static final String FACEBOOK_REQUEST_FIELDS = "id,first_name,last_name,name";
    private static final String FACEBOOK_REQUEST_PERMISSIONS = "public_profile";

    private String mSentFirstName;
    private String mSentLastName;
    private String mSentFacebookId;
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");
        setContentView(R.layout.activity_link_with_facebook);

        mCallbackManager = CallbackManager.Factory.create();

        // Without a logged-in account there is no profile to link, so the screen closes. The
        // button is wired only when a user is present.
        if (!AccountManager.getInstance().isLoggedIn()) {
            AppLog.e(TAG, "(onCreate) No user logged in!");
            finish();
        } else {
            LoginButton linkButton = findViewById(R.id.linkWithFacebook_linkButton);
            linkButton.setReadPermissions(FACEBOOK_REQUEST_PERMISSIONS);
            linkButton.registerCallback(mCallbackManager, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needed for the LoginButton's result to reach onSuccess, onCancel or onError.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();

        // The result arrives in this activity's onCompleted. The fields parameter limits the
        // response to FACEBOOK_REQUEST_FIELDS.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, this);

        Bundle parameters = new Bundle();
        parameters.putString("fields", FACEBOOK_REQUEST_FIELDS);
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {
        AppLog.e(TAG, "(onError) Failed to link with Facebook!", error);
        Toast.makeText(this, R.string.link_with_facebook_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        // A null object means the Graph request returned no user data; it is reported with the
        // same message as a login error.
        if (object == null) {
            Toast.makeText(this, R.string.link_with_facebook_error, Toast.LENGTH_SHORT).show();
        } else {
            final Profile profile = AccountManager.getInstance().getProfile();
            // A missing field is sent as "unknown" and does not block the link request.
            final String facebookId = object.optString("id", "unknown");
            final String firstName = object.optString("first_name", "unknown");
            final String lastName = object.optString("last_name", "unknown");

            K360Api.with(this).linkWithFacebook(profile, facebookId, firstName, lastName, this);
        }
    }

    @Override
    public void onEditResponse(K360Api.RequestException error, Profile profile, boolean handled) {
        // Only an unhandled error stops here. With no error, or an error marked handled, the
        // branch below stores the returned profile and closes the screen.
        if (error != null && !handled) {
            Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_LONG).show();
        } else {
            String confirmation = "";
            if (mSentFirstName != null) {
                confirmation += mSentFirstName;
                if (mSentLastName != null) {
                    confirmation += " " + mSentLastName;
                }
            }

            AccountManager.getInstance().updateProfile(profile);
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }
}
