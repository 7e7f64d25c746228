/*
 * Hands the link URI that started this activity to DeepLinkApi and routes the user according to
 * its listener callbacks. onStart reads the current intent's data and calls handleLink with this
 * activity as listener. onNewIntent stores a newer intent so a later onStart reads its link. A
 * processed link opens MainActivity with the type and id as extras, behind the intro slides if the
 * intro key is absent. Errors and empty links show a toast and open MainActivity plainly, and
 * onPause finishes the activity.
 */
package com.welvanex.SportsTrekker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.welvanex.SportsTrekker.activity.IntroSlidesActivity;
import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.DeepLinkApi;

public class BranchIoDeepLinkActivity extends AppCompatActivity implements DeepLinkApi.DeepLinkListener {
    private static final String TAG = "BranchIoDeepLinkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deeplink);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // getData returns null when the intent carries no URI; the value goes to DeepLinkApi
        // unchanged.
        Uri link = getIntent().getData();
        AppLog.d(TAG, "Sending link to DeepLinkApi: " + link);

        // Request content and process actions.
        DeepLinkApi.with(this).handleLink(link, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent makes getIntent in onStart return the new link rather than
        // the one that first launched the activity.
        setIntent(intent);
    }

    @Override
    public void onLinkProcessed(String contentType, String contentId) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("extra_has_deep_link", true);
        intent.putExtra("extra_deep_link_type", contentType);
        intent.putExtra("extra_deep_link_content", contentId);

        SharedPreferences sharedPreferences = PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT);
        boolean hasSeenIntro = sharedPreferences.contains(IntroSlidesActivity.PREF_KEY);
        // The intro key's absence wraps the main intent in the intro slides intent, as in the
        // AppsFlyer route.
        if (!hasSeenIntro) {
            intent = IntroSlidesActivity.newIntent(getApplicationContext(), intent);
        }

        startActivity(intent);
    }

    @Override
    public void onLinkError(String error) {
        AppLog.e(TAG, "(onLinkError) " + error);
        // The error text from DeepLinkApi is shown to the user as is, before falling back to
        // MainActivity.
        Toast.makeText(BranchIoDeepLinkActivity.this, error, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onLinkEmpty() {
        AppLog.e(TAG, "(onLinkEmpty) Deep link didn't have any information!");
        // An empty link shows a "content not found" message, then opens MainActivity without deep
        // link extras.
        Toast.makeText(BranchIoDeepLinkActivity.this, R.string.phrase_content_not_found, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

}
