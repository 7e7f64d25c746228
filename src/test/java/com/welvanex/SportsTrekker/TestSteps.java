package com.welvanex.SportsTrekker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.kmsdkcorekit.sdkinternal.activity.WelvanexMediaPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Steps the job tests share: logging in as WelvanexLoginActivity does, opening an event in the
 * SDK's player as a viewer who is not logged in, finding a view by type.
 */
public class TestSteps {
    /** Logs in through the app's own K360Api and AccountManager, as WelvanexLoginActivity does. */
    public static void logIn(String username, String password) throws Exception {
        final boolean[] done = new boolean[1];
        K360Api.with(RuntimeEnvironment.getApplication()).authenticateBasic(username, password,
                (error, session, profile) -> {
                    if (error != null) {
                        throw error;
                    }
                    AccountManager.getInstance().login(session, profile);
                    done[0] = true;
                });
        ServerRule.idleUntil(() -> done[0]);
    }

    /** Opens the event through MediaPlayerManager, as the app does, and starts the player it asks for. */
    public static Activity openPlayer(String eventId) throws Exception {
        final Activity source = Robolectric.setupActivity(Activity.class);
        AccountManager.getInstance().logout(); // a viewer not logged in; the manager outlives earlier tests
        MediaPlayerManager.getInstance().open(source, eventId);
        ServerRule.idleUntil(() -> shadowOf(source).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(WelvanexMediaPlayerActivity.class,
                shadowOf(source).getNextStartedActivity()).setup().get();
    }

    /** The first view of the type in the tree under the view, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
