/*
 * A manual Robolectric run. It starts the local server on the port from the app's current config,
 * launches StartupActivity and follows each started activity until one starts nothing. It waits
 * for MainActivity's feed when that is the last activity. It then prints the activity's class,
 * title and visible texts, and draws its window into target/start.png. The system property
 * start.introSeen marks the intro as seen first, so the chain skips the slides. The server is
 * stopped in a finally block whatever fails.
 */
package com.welvanex.SportsTrekker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvanex.SportsTrekker.activity.IntroSlidesActivity;
import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;

import org.conscrypt.Conscrypt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.StubServer;

/**
 * Starts the app for a person to look at (README "Start"): the stand-in server on the configured
 * port, then the launcher, following the activities it starts; prints the activity shown and its
 * visible texts and saves the screen as target/start.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The configured port is used, unlike ServerRule's free port, so the app reaches the
        // server without loading a new config.
        int port = ServerConfigManager.getInstance().getConfig().getApiServerPort();
        StubServer server = StubServer.start(port, StubServer.createSslContext(Conscrypt.newProvider()));
        System.out.println("Server: https://localhost:" + port);
        try {
            if (Boolean.getBoolean("start.introSeen")) {
                PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT).edit()
                        .putBoolean(IntroSlidesActivity.PREF_KEY, true).apply();
            }
            Activity activity = Robolectric.setupActivity(StartupActivity.class);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Each started intent is resolved to its activity class and built with that same
            // intent, so extras pass down the chain. The loop ends at the first activity that
            // starts nothing.
            while (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
                next = shadowOf(activity).getNextStartedActivity();
            }
            // Only MainActivity gets a wait, which lasts until its feed adapter has at least one
            // item from the server.
            if (activity instanceof MainActivity) {
                final Activity main = activity;
                ServerRule.idleUntil(() -> {
                    RecyclerView list = main.findViewById(R.id.feed_recyclerView);
                    return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
                });
            }
            ServerRule.idleUntil(() -> true);

            System.out.println("Showing: " + activity.getClass().getName());
            System.out.println("Title: " + activity.getTitle());
            View decor = activity.getWindow().getDecorView();
            printTexts(decor);

            // The bitmap takes the decor view's laid-out size. The qualifiers give a 360 by 640 dp
            // screen at xhdpi, which is 720 by 1280 pixels. NATIVE graphics mode makes the draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start.png").getAbsoluteFile();
            OutputStream out = new FileOutputStream(png);
            try {
                // PNG is lossless, so the quality argument of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("Screen: " + png);
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A view and its whole subtree are skipped when it or an ancestor is hidden, it is fully
        // transparent, or no part of it is on screen.
        if (!view.isShown() || view.getAlpha() == 0 || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are skipped. Each text is printed with the same two-space indent, whatever
        // its depth in the tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
