package com.welvanex.kmsdkcorekit.sdkinternal.jswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.WelvanexVideoPlayer;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.Clickable;
import com.welvanex.kmsdkcorekit.sdkinternal.pips.ShapeClickable;
import com.welvanex.kmsdkcorekit.sdkinternal.util.ScreenUtils;
import com.welvanex.kmsdkcorekit.sdkinternal.widget.ClickableSurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collection;

import veg.mediaplayer.sdk.MediaPlayer;

/** S7: web overlays and clickable hot-spots over the video. */
@RunWith(RobolectricTestRunner.class)
public class OverlayWidgetTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /** S7: the event's overlay page shows over the video at its place (x left, y top), on its stream only. */
    @Test
    @Config(qualifiers = "land")
    public void s7_overlayShowsOverItsStream() throws Exception {
        Activity player = TestSteps.openPlayer("100");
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

    /**
     * S7: the server's data gives event 100's cam1 a hot-spot for cam2 (clickable 2); it comes
     * with the player's metadata and shows over the video, and a tap on it switches the stream.
     */
    @Test
    public void s7_hotSpotsFromMetadataSwitchStream() throws Exception {
        WelvanexVideoPlayer video = playWithHotSpots("100");
        ClickableSurfaceView hotSpots = video.findViewById(R.id.welvanexVideoView_clickableSurfaceView);
        ServerRule.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ReflectionHelpers.getField(hotSpots, "mLastFrame") != null;
        });
        Collection<Clickable> frame = ReflectionHelpers.getField(hotSpots, "mLastFrame");
        ShapeClickable spot = (ShapeClickable) frame.iterator().next();
        assertEquals(1, frame.size());
        assertEquals(2, spot.getId());

        Rect bounds = spot.getBounds();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            hotSpots.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bounds.centerX(), bounds.centerY(), 0));
        }
        ServerRule.idleUntil(() -> "cam2".equals(video.getStreamName()));
        hotSpots.surfaceDestroyed(hotSpots.getHolder());
    }

    /**
     * Hot-spots keep their own id and shape: one after hot-spot 1 (1 is also the ellipse's shape)
     * does not take its id. Event 101's stream has none of its own, and once its first metadata
     * is in, stream time stands still here, so only these packets bring hot-spots.
     */
    @Test
    public void hotSpotsKeepTheirIdAndShape() throws Exception {
        WelvanexVideoPlayer video = playWithHotSpots("101");
        ClickableSurfaceView hotSpots = video.findViewById(R.id.welvanexVideoView_clickableSurfaceView);
        ServerRule.idleUntil(() -> video.getVideoEpochTime() != 0);
        sendHotSpots(video, 1, 100, 100);
        ServerRule.idleUntil(() -> ReflectionHelpers.getField(hotSpots, "mLastFrame") != null);
        sendHotSpots(video, 2, 1000, 300);
        ServerRule.idleUntil(() -> {
            Collection<Clickable> frame = ReflectionHelpers.getField(hotSpots, "mLastFrame");
            return frame.size() == 1 && frame.iterator().next().getX() > 500;
        });
        Collection<Clickable> frame = ReflectionHelpers.getField(hotSpots, "mLastFrame");
        ShapeClickable spot = (ShapeClickable) frame.iterator().next();
        assertEquals(2, spot.getId());
        assertEquals(ShapeClickable.SHAPE_ELLIPSE, spot.getShape());
        hotSpots.surfaceDestroyed(hotSpots.getHolder());
    }

    /** Opens the event from the app until it plays, with the hot-spot surface given a frame. */
    private static WelvanexVideoPlayer playWithHotSpots(String eventId) throws Exception {
        Activity player = TestSteps.openPlayer(eventId);
        ServerRule.idleUntil(() -> player.findViewById(R.id.main_welvanex_player) != null);
        WelvanexVideoPlayer video = player.findViewById(R.id.main_welvanex_player);
        ServerRule.idleUntil(() -> video.getPlayerState() == WelvanexVideoPlayer.MEDIA_PLAYER_PLAYING && video.getPosition() > 0);
        ClickableSurfaceView hotSpots = video.findViewById(R.id.welvanexVideoView_clickableSurfaceView);
        // Robolectric's surface holder has no frame (null); the window gives the surface one.
        ReflectionHelpers.setField(Shadow.extract(hotSpots), "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 1280, 720);
            }
        });
        hotSpots.surfaceCreated(hotSpots.getHolder());
        return video;
    }

    /** Hands the player a version 3 metadata packet with one hot-spot, as the VEG player does (15-byte header first). */
    private static void sendHotSpots(WelvanexVideoPlayer video, int id, int x, int y) {
        MediaPlayer.MediaPlayerCallback adaptor = ReflectionHelpers.getField(video.findViewById(R.id.playerView1), "mCallback");
        ByteBuffer buffer = ByteBuffer.allocate(15 + 19 + 8);
        buffer.position(15);
        buffer.put((byte) 3);
        buffer.position(15 + 18);
        buffer.put((byte) 1).putShort((short) id).putShort((short) x).putShort((short) y).putShort((short) 0);
        buffer.position(0);
        adaptor.OnReceiveData(buffer, buffer.capacity(), 0);
    }

}
