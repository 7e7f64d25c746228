/*
 * Runs HostActivity against the stub server to check the embedded player. The first test waits for
 * Clip to enable, which means playback has started, then toggles pause, switches streams through
 * the widget page's JavaScript bridge, saves a clip in the editor, and hands the result back to
 * the host. The second test only creates the host, waits until the player fragment has its event,
 * then starts the screen. startEvent100 logs in and builds the intent with the extras HostActivity
 * reads.
 */
package com.welvanex.kmsdkcorekit.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.data.Clip;
import com.welvanex.kmsdkcorekit.sdkinternal.clipeditor.ClipEditorActivity;
import com.welvanex.kmsdkcorekit.sdkinternal.jswidget.JavaScriptInterface;
import com.welvanex.kmsdkcorekit.sdkinternal.util.TimeUtil;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.WelvanexVideoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** S5: the embeddable player in a host's own screen, the README's example host (HostActivity). */
@RunWith(RobolectricTestRunner.class)
public class WelvanexMediaPlayerTest {
    /**
     * Each test gets the local stub server that the player's requests go to.
     */
    @Rule
    public ServerRule mServer = new ServerRule();

    /** S5: the host plays event 100 with its widget tab joined to the player, hears it play and pause, and saves a clip of the moment in the editor. */
    @Test
    public void s5_embeddedPlayerPlaysAndReports() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class, startEvent100()).setup().get();
        // The host creates its button in code without an id, so the button is found by its type.
        Button clip = TestSteps.find(host.findViewById(android.R.id.content), Button.class);
        // Clip enables only in the playing state, so this waits for playback.
        ServerRule.idleUntil(clip::isEnabled);
        WelvanexVideoPlayer video = host.findViewById(R.id.main_welvanex_player);
        // Event 100's player starts on cam1.
        assertEquals("cam1", video.getStreamName());

        // The same button toggles playback: the first click pauses and disables Clip, the second
        // resumes and enables it.
        host.findViewById(R.id.playbackControl_pauseButton).performClick();
        ServerRule.idleUntil(() -> !clip.isEnabled());
        host.findViewById(R.id.playbackControl_pauseButton).performClick();
        ServerRule.idleUntil(clip::isEnabled);

        // The widget's WebView exists only once the tab widget has loaded its page.
        ServerRule.idleUntil(() -> host.findViewById(R.id.webview_widget_container) != null);
        WebView page = host.findViewById(R.id.webview_widget_container);
        // After the page URL is checked, the test calls the page's ANDROID bridge directly with a
        // stream name and a callback id, as the page's script would.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/pages/widget.html"));
        ((JavaScriptInterface) shadowOf(page).getJavascriptInterface("ANDROID")).setStream("{\"streamName\":\"cam2\"}", "cb1");
        // The stream change reaches the player through the widget listener joined in onStart.
        ServerRule.idleUntil(() -> "cam2".equals(video.getStreamName()));

        // The click first fetches the event, so the editor's start request comes later; peek waits
        // for it without removing it.
        clip.performClick();
        ServerRule.idleUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ClipEditorActivity.class.getName(), started.intent.getComponent().getClassName());
        // The editor is built from the intent the host started, so it carries the host's event and
        // times.
        ClipEditorActivity editor = Robolectric.buildActivity(ClipEditorActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.clipEditor_nameEditText)).setText("Corner kick");
        // A successful save finishes the editor with RESULT_OK, which the following wait and
        // assertion check.
        editor.findViewById(R.id.clipEditor_saveClipButton).performClick();
        ServerRule.idleUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Robolectric does not deliver results itself; receiveResult passes the editor's result to
        // the host's onActivityResult, which sets the title.
        shadowOf(host).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Corner kick", host.getTitle().toString());
        // The clip ends at the moment watched, the live edge: the player's metadata gives its time.
        Clip saved = shadowOf(editor).getResultIntent().getParcelableExtra("extraClipObj");
        // The saved end time must be within 60,000 ms of the current time.
        assertTrue(saved.clipEndTime, Math.abs(TimeUtil.parseDateTimeToEpoch(saved.clipEndTime) - System.currentTimeMillis()) < 60000);
    }

    /** The event can come in after the host adds the player but before its screen starts; the player plays it once started. */
    @Test
    public void eventBeforeStartPlays() throws Exception {
        // create() runs onCreate only: the fragments are added and request the event, but onStart
        // has not run.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, startEvent100()).create();
        // The player fragment was added first, so it is at index 0.
        Fragment player = controller.get().getSupportFragmentManager().getFragments().get(0);
        // The private flag shows that the event arrived before the screen started.
        ServerRule.idleUntil(() -> ReflectionHelpers.<Boolean>getField(player, "mEventObjAvailable"));
        // Starting the screen now must still lead to playback, which the enabled Clip button
        // shows.
        HostActivity host = controller.start().resume().visible().get();
        Button clip = TestSteps.find(host.findViewById(android.R.id.content), Button.class);
        ServerRule.idleUntil(clip::isEnabled);
    }

    /** The host's start for event 100, with trekker logged in. */
    private static Intent startEvent100() throws Exception {
        // Logging in through the app gives AccountManager a session, whose auth key is passed on
        // as the SDK user's token.
        TestSteps.logIn("trekker", "trekker-pass");
        // The server extra is the app's API server, which HostActivity also uses as the message
        // server.
        return new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra("server", ServerConfigManager.getInstance().getConfig().getApiServer()).putExtra("event", "100")
                .putExtra("user", "trekker").putExtra("token", AccountManager.getInstance().getSession().getAuthKey());
    }
}
