/*
 * Tests the clip editor through KMSDKCoreKit against the ServerRule server. The first test logs in
 * and points the kit at the app's servers and user. It then loads event 101 and opens the editor
 * twice, once to create a clip and once to edit clip 200. Each time, save() drives the editor and
 * reads the Clip from its result, and fetchClip() reads the clip back to confirm the server kept
 * the name. The second test reaches the editor through the widget bridge. mResult is the one slot
 * that listener callbacks fill and waits poll, so a fetch must clear it first.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.clipeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.kmsdkcorekit.KMSDKCoreKit;
import com.welvanex.kmsdkcorekit.KMSDKCoreKitInterface;
import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.data.Clip;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.jswidget.JavaScriptInterface;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.WelvanexVideoPlayer;
import com.welvanex.kmsdkcorekit.sdkinternal.util.TimeUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** S8: the clip editor creates a highlight and edits one on the server. */
@RunWith(RobolectricTestRunner.class)
public class ClipEditorActivityTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * A one-slot array lets the anonymous listeners write a result that idleUntil polls. It holds
     * an Event, a Clip or a failure reason.
     */
    private final Object[] mResult = new Object[1];

    /** S8: a logged-in user saves a new highlight (POST) and renames an own one (PUT); the editor returns it with RESULT_OK. */
    @Test
    public void s8_createsAndEditsHighlight() throws Exception {
        Activity source = Robolectric.setupActivity(Activity.class);
        // Login completes asynchronously in the callback, so the next line waits for
        // AccountManager to report it.
        K360Api.with(source).authenticateBasic("trekker", "trekker-pass",
                (e, session, profile) -> AccountManager.getInstance().login(session, profile));
        ServerRule.idleUntil(() -> AccountManager.getInstance().isLoggedIn());
        ServerConfig config = ServerConfigManager.getInstance().getConfig();
        KMSDKCoreKit kit = KMSDKCoreKit.getInstance();
        // The kit gets the app's servers and the logged-in user's name and auth key before any
        // fetch, so its requests go to the test server as this user.
        kit.setCustomConfiguration(config.getApiServer(), config.getMessageServer(), config.getGuestToken());
        kit.configUser(AccountManager.getInstance().getProfile().getUsername(),
                AccountManager.getInstance().getSession().getAuthKey());
        kit.getEventObject("101", new KMSDKCoreKitInterface.OnEventReceivedListener() {
            @Override
            public void onEventReceived(String fetchSource, Event event) {
                mResult[0] = event;
            }

            @Override
            public void onEventFailed(String fetchSource, String reason) {
            }
        });
        ServerRule.idleUntil(() -> mResult[0] != null);
        Event event = (Event) mResult[0];
        // Clip times are built as offsets from this start, so they fall inside the event's video
        // whatever its date.
        long start = TimeUtil.parseDateTimeToEpoch(event.getVideoStartTime());

        // With request code 7 and no clip id, the editor creates a clip on cam1 from 60 to 90 s,
        // within a 0 to 600 s range.
        kit.startWelvanexClipEditorActivityWithResult(source, 7, event, "cam1", time(start, 60), time(start, 90),
                time(start, 0), time(start, 600), 5, "Goal");
        Clip created = save(source, "Late goal");
        assertEquals("Late goal", fetchClip(kit, created.clipId).clipDescription);

        // The extra id 200 makes this an edit of an existing clip, so the saved clip must keep id
        // 200.
        kit.startWelvanexClipEditorActivityWithResult(source, 8, event, "cam1", 200, time(start, 60), time(start, 90),
                time(start, 0), time(start, 600), 5, "Great goal by City");
        assertEquals(200, save(source, "Great goal, again").clipId);
        assertEquals("Great goal, again", fetchClip(kit, 200).clipDescription);
        // AccountManager is a singleton, so logging out keeps the session from leaking into other
        // tests.
        AccountManager.getInstance().logout();
    }

    /**
     * The event's widget on the replay of a live event: the page moves the playhead back, so the
     * player plays the replay from there, and opens the clip editor for 120-150 s; saved, the page
     * gets those times.
     */
    @Test
    public void widgetOpensEditorOnReplay() throws Exception {
        Activity player = TestSteps.openPlayer("100");
        ServerRule.idleUntil(() -> player.findViewById(R.id.webview_widget_container) != null);
        WebView page = player.findViewById(R.id.webview_widget_container);
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(page).getJavascriptInterface("ANDROID");
        WelvanexVideoPlayer video = player.findViewById(R.id.main_welvanex_player);
        // The playhead is only moved once the player plays and knows the stream's epoch time.
        ServerRule.idleUntil(() -> video.getPlayerState() == WelvanexVideoPlayer.MEDIA_PLAYER_PLAYING
                && video.getVideoEpochTime() != 0);
        // The position is in seconds, and the wait checks the player in milliseconds: within 2000
        // of 600000 in the archive state.
        bridge.setPlayhead("{\"position\":\"600\"}", "cb1");
        ServerRule.idleUntil(() -> video.getVideoState() == WelvanexVideoPlayer.EVENT_RTA_ARCHIVE
                && video.getVideoEpochTime() != 0 && Math.abs(video.getPosition() - 600000) < 2000);

        // Every pending for-result start is drained, so the next one captured is the editor's.
        while (shadowOf(player).getNextStartedActivityForResult() != null) {
            // Drop the player's own start.
        }
        bridge.presentClipEditor("{\"text\":\"Corner\",\"startTime\":120,\"endTime\":150}", "cb2");
        ServerRule.idleUntil(() -> shadowOf(player).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        ClipEditorActivity editor = Robolectric.buildActivity(ClipEditorActivity.class, started.intent).setup().get();
        editor.findViewById(R.id.clipEditor_saveClipButton).performClick();
        // Robolectric does not deliver results, so the editor's code and intent are handed to the
        // player by hand. The player then posts the clip to the page.
        shadowOf(player).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ServerRule.idleUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:postClip("));
        String posted = shadowOf(page).getLastLoadedUrl();
        assertTrue(posted, posted.contains("\"startTime\":120,\"endTime\":150"));
    }

    /**
     * Turns a seconds offset into a date-time string. The 1000L keeps the multiply in long; for
     * example, 600 gives start plus 600000 ms.
     */
    private static String time(long start, int seconds) {
        return TimeUtil.parseEpochToDateTime(start + seconds * 1000L);
    }

    /**
     * Takes the next for-result start, which must target the editor. It names the clip and saves
     * it, then waits until the editor finishes, since saving waits on the server. It returns the
     * Clip the editor put in its OK result.
     */
    private static Clip save(Activity source, String name) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(source).getNextStartedActivityForResult();
        assertEquals(ClipEditorActivity.class.getName(), started.intent.getComponent().getClassName());
        ClipEditorActivity editor = Robolectric.buildActivity(ClipEditorActivity.class, started.intent).setup().get();
        EditText nameText = editor.findViewById(R.id.clipEditor_nameEditText);
        nameText.setText(name);
        editor.findViewById(R.id.clipEditor_saveClipButton).performClick();
        ServerRule.idleUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent data = shadowOf(editor).getResultIntent();
        return data.getParcelableExtra("extraClipObj");
    }

    private Clip fetchClip(KMSDKCoreKit kit, int clipId) throws Exception {
        // Cleared so the wait below cannot see an earlier event or clip.
        mResult[0] = null;
        kit.getClipObject("101", clipId, new KMSDKCoreKitInterface.OnClipReceivedListener() {
            @Override
            public void onClipReceived(int id, Clip clip) {
                mResult[0] = clip;
            }

            @Override
            public void onClipFailed(int id, String reason) {
                // A failure also fills the slot so the wait ends. The cast below then throws and
                // fails the test.
                mResult[0] = reason;
            }
        });
        ServerRule.idleUntil(() -> mResult[0] != null);
        return (Clip) mResult[0];
    }
}
