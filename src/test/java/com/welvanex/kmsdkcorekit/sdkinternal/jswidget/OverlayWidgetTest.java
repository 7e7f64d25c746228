package com.welvanex.kmsdkcorekit.sdkinternal.jswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.activity.WelvanexMediaPlayerActivity;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.WelvanexVideoPlayer;
import com.welvanex.kmsdkcorekit.sdkinternal.util.ScreenUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** S7: web overlays over the video. */
@RunWith(RobolectricTestRunner.class)
public class OverlayWidgetTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /** S7: the event's overlay page shows over the video at its place (x left, y top), on its stream only. */
    @Test
    @Config(qualifiers = "land")
    public void s7_overlayShowsOverItsStream() throws Exception {
        Activity player = openPlayer();
        ServerRule.idleUntil(() -> player.findViewById(R.id.overlay_widgets_container) != null
                && ((ViewGroup) player.findViewById(R.id.overlay_widgets_container)).getChildCount() > 0);
        WebView overlay = (WebView) ((ViewGroup) player.findViewById(R.id.overlay_widgets_container)).getChildAt(0);
        String url = shadowOf(overlay).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://") && url.endsWith("/pages/widget.html"));

        ScreenUtils.ObjDimensions place = ScreenUtils.size720ToScreen(player, 20, 20, 240, 90);
        assertNotEquals(place.xpos, place.ypos);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
        assertEquals(place.xpos, params.leftMargin);
        assertEquals(place.ypos, params.topMargin);

        WelvanexVideoPlayer video = player.findViewById(R.id.main_welvanex_player);
        ServerRule.idleUntil(() -> video.getPlayerState() == WelvanexVideoPlayer.MEDIA_PLAYER_PLAYING && video.getPosition() > 0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        video.setStream("cam2");
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    private Activity openPlayer() throws Exception {
        Activity source = Robolectric.setupActivity(Activity.class);
        AccountManager.getInstance().logout(); // a viewer not logged in; the manager outlives earlier tests
        MediaPlayerManager.getInstance().open(source, "100");
        ServerRule.idleUntil(() -> shadowOf(source).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(WelvanexMediaPlayerActivity.class,
                shadowOf(source).getNextStartedActivity()).setup().get();
    }
}
