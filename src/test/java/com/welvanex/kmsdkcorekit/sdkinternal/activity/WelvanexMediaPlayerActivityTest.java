package com.welvanex.kmsdkcorekit.sdkinternal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.kmsdkcorekit.KMSDKCoreKit;
import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.reports.Report;
import com.welvanex.kmsdkcorekit.reports.ReportSubscriber;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SdkCore;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.VegPlayerAdaptor;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.WelvanexVideoPlayer;

import com.google.gson.JsonObject;

import stubserver.StubServer;
import veg.mediaplayer.sdk.MediaPlayer;

import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;

import org.conscrypt.Conscrypt;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** S2, S4: the full-screen player opens an event, plays its streams and reports what it does. */
@RunWith(RobolectricTestRunner.class)
public class WelvanexMediaPlayerActivityTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    private Activity mSource;

    /** S4: the app opens a live event that started an hour ago; the player plays it, its time bar reads about an hour, its position advancing. */
    @Test
    public void s4_opensEventAndPlaysIt() throws Exception {
        WelvanexVideoPlayer player = openFromApp("100");
        assertEquals("100", player.getEventId());
        assertEquals("cam1", player.getStreamName());
        SeekBar bar = player.getRootView().findViewById(R.id.playbackControl_seekBar);
        ServerRule.idleUntil(() -> {
            idleFor(1);
            return Math.abs(bar.getMax() - 3600) < 60;
        });
        int position = player.getPosition();
        idleFor(5);
        assertTrue(player.getPosition() >= position + 4000);
    }

    /**
     * A stream switch plays the other stream at the same moment; pausing holds the position,
     * playing resumes it; two quick -10 s jumps move 20 s; dragging the live bar back plays the
     * replay from there.
     */
    @Test
    public void playerStateChanges() throws Exception {
        WelvanexVideoPlayer player = openFromApp("100");
        int before = player.getPosition();
        player.setStream("cam2");
        ServerRule.idleUntil(() -> "cam2".equals(player.getStreamName())
                && player.getPlayerState() == WelvanexVideoPlayer.MEDIA_PLAYER_PLAYING && player.getPosition() > 0);
        assertTrue(player.getVideoUrl(), player.getVideoUrl().contains("/cam2"));
        assertTrue(Math.abs(player.getPosition() - before) < 5000);

        player.onTogglePaused(true);
        assertEquals(WelvanexVideoPlayer.MEDIA_PLAYER_PAUSED, player.getPlayerState());
        int paused = player.getPosition();
        idleFor(3);
        assertEquals(paused, player.getPosition());
        player.onTogglePaused(false);
        assertEquals(WelvanexVideoPlayer.MEDIA_PLAYER_PLAYING, player.getPlayerState());
        idleFor(3);
        assertTrue(player.getPosition() >= paused + 2000);

        int position = player.getPosition();
        View replay = player.getRootView().findViewById(R.id.playbackControl_replayButton);
        replay.performClick();
        replay.performClick();
        ServerRule.idleUntil(() -> player.getPosition() < position - 19000);
        assertTrue(player.getPosition() > position - 22000);

        player.onSeekTo(3000);
        ServerRule.idleUntil(() -> player.getVideoState() == WelvanexVideoPlayer.EVENT_RTA_ARCHIVE
                && player.getVideoUrl().endsWith("/vod.m3u8") && player.getPosition() > 0);
        assertTrue(Math.abs(player.getPosition() - 3000000) < 2000);
    }

    /** An archived event plays its recording from the start; seeking moves there. */
    @Test
    public void archiveStreamAndSeeking() throws Exception {
        WelvanexVideoPlayer player = openFromApp("101");
        assertEquals(WelvanexVideoPlayer.EVENT_ARCHIVE, player.getVideoState());
        assertTrue(player.getVideoUrl(), player.getVideoUrl().endsWith("/media/m101/cam1.m3u8"));
        assertTrue(player.getPosition() < 60000);
        player.onSeekTo(600);
        ServerRule.idleUntil(() -> player.getPosition() >= 600000 && player.getPosition() < 660000);
    }

    /** The player started on event 107 checks the failover and plays event 103 instead. */
    @Test
    public void playerFailsOverToNextEvent() throws Exception {
        openFromSdk("107");
        WelvanexVideoPlayer player = startPlayer();
        assertEquals("103", player.getEventId());
        assertEquals("court", player.getStreamName());
    }

    /** The player of a pregame event asks for its status again until it has started, then plays it. */
    @Test
    public void pregameEventPlaysOnceStarted() throws Exception {
        openFromSdk("108");
        WelvanexVideoPlayer player = showPlayer();
        // The first answer, still pregame, comes in; then the event starts.
        long started = System.currentTimeMillis() + 2000;
        ServerRule.idleUntil(() -> System.currentTimeMillis() > started);
        assertEquals(WelvanexVideoPlayer.MEDIA_PLAYER_IDLE, player.getPlayerState());
        Map<String, JsonObject> events = ReflectionHelpers.getField(mServer.server().getStore(), "mEvents");
        synchronized (mServer.server().getStore()) {
            events.get("108").addProperty("opstatus", "in-progress");
        }
        ServerRule.idleUntil(() -> {
            idleFor(1);
            return player.getPlayerState() == WelvanexVideoPlayer.MEDIA_PLAYER_PLAYING;
        });
    }

    /**
     * Jumps made while a seek runs are replayed when it completes; a completion that arrives while
     * the player closes (it has no position then) replays them without one.
     */
    @Test
    public void seekCompletedWhilePlayerCloses() throws Exception {
        WelvanexVideoPlayer player = openFromApp("100");
        MediaPlayer vegPlayer = player.findViewById(R.id.playerView1);
        VegPlayerAdaptor adaptor = ReflectionHelpers.getField(vegPlayer, "mCallback");
        // The VEG player seeks, reports and closes on its worker thread; holding that thread keeps
        // the seek's completion back and the player closing.
        ExecutorService worker = ReflectionHelpers.getField(vegPlayer, "mWorker");
        CountDownLatch closing = new CountDownLatch(1);
        worker.execute(() -> {
            try {
                closing.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            player.onJumpBack(30);
            player.onJumpBack(10);
            adaptor.Close();
            assertEquals(-10, (int) ReflectionHelpers.getField(player, "mAdjustPlayheadNewPositionSec"));
            // The seek's completion arrives while the player closes, then metadata with it.
            adaptor.Status(MediaPlayer.PlayerNotifyCodes.PLP_SEEK_COMPLETED.ordinal());
            sendMetadata(player, 2000, 1765000100L, 4, (byte) 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, (int) ReflectionHelpers.getField(player, "mAdjustPlayheadNewPositionSec"));
            assertEquals(MediaPlayer.PlayerState.Closing, adaptor.getPlayerState());
        } finally {
            closing.countDown();
        }
    }

    /** S2: subscribers get the player's status, stats and viewer reports; the viewer report becomes an analytics screen view. */
    @Test
    public void s2_subscribersGetPlayerReports() throws Exception {
        final List<Report> reports = new ArrayList<>();
        ReportSubscriber subscriber = reports::add;
        for (int type = 0; type <= 3; type++) {
            KMSDKCoreKit.getInstance().addReportSubscriber(type, subscriber);
        }
        WelvanexVideoPlayer player = openFromApp("100");
        idleFor(3);
        player.onTogglePaused(true);
        for (int type = 0; type <= 3; type++) {
            KMSDKCoreKit.getInstance().removeReportSubscriber(type, subscriber);
        }
        List<String> seen = new ArrayList<>();
        for (Report report : reports) {
            seen.add(report.getType() + ":" + report.getString("event_id") + ":" + report.getInt("code", -1));
        }
        assertTrue(seen.toString(), seen.contains("0:100:-1"));
        assertTrue(seen.toString(), seen.contains("2:100:-1"));
        assertTrue(seen.toString(), seen.contains("3:100:100"));
        assertTrue(seen.toString(), seen.contains("3:100:101"));
        String screen = SdkCore.getCore().getAnalyticsManager().getStandardSet().get("&cd");
        assertTrue(screen, screen.endsWith(" | 100 | cam1"));
    }

    /** S10: while an event plays, the player's statistics tracker posts samples to the stats server of the SDK's settings. */
    @Test
    public void s10_viewingStatisticsPostedToStatsServer() throws Exception {
        String statsServer = RuntimeEnvironment.getApplication().getString(R.string.clientStatsServer);
        int port = Uri.parse(statsServer).getPort();
        try {
            new ServerSocket(port).close();
        } catch (IOException e) {
            Assume.assumeNoException("the stats server's port is taken", e);
        }
        final StubServer stats = StubServer.start(port, StubServer.createSslContext(Conscrypt.newProvider()));
        try {
            openFromApp("100");
            ServerRule.idleUntil(() -> {
                idleFor(1);
                return stats.getStore().getStats().size() >= 3;
            });
            JsonObject sample = stats.getStore().getStats().get(1);
            assertEquals("100", sample.get("eid").getAsString());
            assertEquals("cam1", sample.get("sn").getAsString());
            assertEquals(2.5, sample.get("mbps").getAsDouble(), 0);
            // ptime: the stream's time stamp of the moment played, from the player's metadata
            float ptime = sample.get("ptime").getAsFloat();
            assertTrue(sample.toString(), ptime > 3000000);
            assertTrue(stats.getStore().getStats().get(2).get("ptime").getAsFloat() >= ptime + 5000);
        } finally {
            stats.stop();
        }
    }

    private WelvanexVideoPlayer openFromApp(String eventId) throws Exception {
        mSource = Robolectric.setupActivity(Activity.class);
        AccountManager.getInstance().logout(); // a viewer not logged in; the manager outlives earlier tests
        MediaPlayerManager.getInstance().open(mSource, eventId);
        return startPlayer();
    }

    private void openFromSdk(String eventId) {
        mSource = Robolectric.setupActivity(Activity.class);
        ServerConfig config = ServerConfigManager.getInstance().getConfig();
        KMSDKCoreKit kit = KMSDKCoreKit.getInstance();
        kit.setCustomConfiguration(config.getApiServer(), config.getMessageServer(), config.getGuestToken());
        kit.startWelvanexPlayerActivity(mSource, eventId);
    }

    /** Shows the player screen that the source started. */
    private WelvanexVideoPlayer showPlayer() throws Exception {
        ServerRule.idleUntil(() -> shadowOf(mSource).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mSource).getNextStartedActivity();
        assertEquals(WelvanexMediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(WelvanexMediaPlayerActivity.class, intent).setup().get();
        ServerRule.idleUntil(() -> activity.findViewById(R.id.main_welvanex_player) != null);
        return activity.findViewById(R.id.main_welvanex_player);
    }

    private WelvanexVideoPlayer startPlayer() throws Exception {
        WelvanexVideoPlayer player = showPlayer();
        // Playing, and the player's first metadata in: what the start posted is queued by then.
        ServerRule.idleUntil(() -> player.getPlayerState() == WelvanexVideoPlayer.MEDIA_PLAYER_PLAYING
                && player.getPosition() > 0 && player.getVideoEpochTime() != 0);
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /**
     * Hands the player's adaptor a metadata packet as the VEG player does: a 15-byte header, then
     * the metadata: its version (byte 0), video time stamp (bytes 2-5), epoch in seconds (bytes
     * 6-9) and, from byte 18, the hot-spot count and items.
     */
    private static void sendMetadata(WelvanexVideoPlayer player, int timeStamp, long epoch, int version, byte... hotSpots) {
        MediaPlayer.MediaPlayerCallback adaptor = ReflectionHelpers.getField(player.findViewById(R.id.playerView1), "mCallback");
        ByteBuffer buffer = ByteBuffer.allocate(15 + 20 + hotSpots.length);
        buffer.position(15);
        buffer.put((byte) version).put((byte) 0).putInt(timeStamp).putInt((int) epoch);
        buffer.position(15 + 18);
        buffer.put(hotSpots);
        buffer.position(0);
        adaptor.OnReceiveData(buffer, buffer.capacity(), 0);
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
