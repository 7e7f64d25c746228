package com.welvanex.kmsdkcorekit.sdkinternal.jswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.activity.LoginActivity;
import com.welvanex.SportsTrekker.dialog.ChannelModalActivity;
import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.dialog.InputDialog;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.WelvanexVideoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S6: the tabbed web widget under the player, and its JavaScript bridge answering the page. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /** S6: the event's widget page loads under the player; its bridge answers with the event and the playing stream, switches streams, asks for login and opens a channel. */
    @Test
    public void s6_widgetBridgeAnswersPage() throws Exception {
        Activity player = TestSteps.openPlayer("100");
        ServerRule.idleUntil(() -> player.findViewById(R.id.webview_widget_container) != null);
        WebView page = player.findViewById(R.id.webview_widget_container);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/pages/widget.html"));
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(page).getJavascriptInterface("ANDROID");
        WelvanexVideoPlayer video = player.findViewById(R.id.main_welvanex_player);
        ServerRule.idleUntil(() -> video.getPlayerState() == WelvanexVideoPlayer.MEDIA_PLAYER_PLAYING && video.getPosition() > 0);

        bridge.getEventData("{}", "cb1");
        assertTrue(answer(page, "cb1"), answer(page, "cb1").contains("\\\"id\\\":\\\"100\\\""));
        bridge.getCurrentInfo("{}", "cb2");
        assertTrue(answer(page, "cb2"), answer(page, "cb2").contains("\\\"currentStream\\\":\\\"cam1\\\""));
        bridge.fromJS("{\"functionName\":\"getRoom\",\"dataObj\":{}}", "cb3");
        assertEquals("javascript:android_CB(\"cb3\", \"no provisioner found\")", answer(page, "cb3"));
        bridge.setPlayhead("{\"position\":\"12.5\"}", "cb7");
        assertEquals("javascript:android_CB(\"cb7\", \"response:setPlayhead failed (missed request data)\")", answer(page, "cb7"));

        bridge.setStream("{\"streamName\":\"cam2\"}", "cb4");
        ServerRule.idleUntil(() -> "cam2".equals(video.getStreamName()));

        bridge.requestLogin("{}", "cb5");
        ServerRule.idleUntil(() -> shadowOf(player).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        bridge.openChannel("{\"channelId\":\"12\"}", "cb6");
        ServerRule.idleUntil(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent channel = shadowOf(player).getNextStartedActivity();
        assertEquals(ChannelModalActivity.class.getName(), channel.getComponent().getClassName());
    }

    /** The page's text input opens the chat dialog; a text longer than the chat limit shows cut to it. */
    @Test
    public void chatInputLongerThanLimitIsCut() {
        int limit = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.chat_input_max_character);
        InputDialog dialog = new InputDialog(Robolectric.setupActivity(Activity.class));
        dialog.setContent(new String(new char[limit + 10]).replace('\0', 'a'));
        dialog.show();
        assertEquals(limit, ((EditText) dialog.findViewById(R.id.dialog_chat_input_text)).length());
    }

    /** The page's answer to the call with the given callback id, once the main looper has run it. */
    private static String answer(WebView page, String callback) throws Exception {
        ServerRule.idleUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:android_CB(\"" + callback + "\""));
        return shadowOf(page).getLastLoadedUrl();
    }
}
