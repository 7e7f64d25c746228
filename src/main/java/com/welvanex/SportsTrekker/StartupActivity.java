package com.welvanex.SportsTrekker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welvanex.SportsTrekker.activity.IntroSlidesActivity;
import com.welvanex.SportsTrekker.manager.PreferencesManager;

/**
 * The launcher. It shows no layout of its own: the first run goes through the intro slides, which
 * hand on a deferred deep link themselves when they exit; later runs open MainActivity with the
 * deferred deep link that the install referrer stored, if any.
 */
public class StartupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        if (!PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT).contains(IntroSlidesActivity.PREF_KEY)) {
            intent = IntroSlidesActivity.newIntent(getApplicationContext(), intent);
        } else {
            SharedPreferences startupPref = PreferencesManager.getPreferences(MainActivity.PREFS);
            String type = startupPref.getString(MainActivity.PREF_DEEPLINK_TYPE, null);
            String content = startupPref.getString(MainActivity.PREF_DEEPLINK_CONTENT, null);
            startupPref.edit()
                    .remove(MainActivity.PREF_DEEPLINK_TYPE)
                    .remove(MainActivity.PREF_DEEPLINK_CONTENT)
                    .apply();

            // A Branch install is resolved by Branch's own session; the others carry their link.
            if (type != null && content != null && !type.equals("branch")) {
                intent.putExtra(MainActivity.EXTRA_HAS_DEEP_LINK, true);
                intent.putExtra(MainActivity.EXTRA_DEEP_LINK_TYPE, type);
                intent.putExtra(MainActivity.EXTRA_DEEP_LINK_CONTENT, content);
            }
        }

        startActivity(intent);
        finish();
    }
}
