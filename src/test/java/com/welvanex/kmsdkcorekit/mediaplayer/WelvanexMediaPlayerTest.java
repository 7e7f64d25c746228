package com.welvanex.kmsdkcorekit.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.kmsdkcorekit.KMSDKCoreKit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** S5: the embeddable player in a host's own screen. */
@RunWith(RobolectricTestRunner.class)
public class WelvanexMediaPlayerTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /** S5: a host embeds the player for an event; its listener hears it play and pause, and it switches streams on request. */
    @Test
    public void s5_embeddedPlayerPlaysAndReports() throws Exception {
        ServerConfig config = ServerConfigManager.getInstance().getConfig();
        KMSDKCoreKit kit = KMSDKCoreKit.getInstance();
        kit.setCustomConfiguration(config.getApiServer(), config.getMessageServer(), config.getGuestToken());
        final List<Integer> states = new ArrayList<>();
        WelvanexMediaPlayer player = kit.getMediaPlayerInstance("100");
        player.setOnStatusUpdateListener(new WelvanexMediaPlayerListener() {
            @Override
            public void onVideoUnavailable() {
            }

            @Override
            public void onPlayingFromCellularNetwork() {
            }

            @Override
            public void onNoNetworkConnection() {
            }

            @Override
            public void onVideoOutOfRegion() {
            }

            @Override
            public void onPlayerUpdateState(int state) {
                states.add(state);
            }

            @Override
            public void onFailover(String eventId) {
            }
        });
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, player.getWelvanexMediaPlayerFragment()).commitNow();
        ServerRule.idleUntil(() -> states.contains(WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_PLAYING));
        assertEquals("cam1", player.getStreamName());

        player.pause();
        ServerRule.idleUntil(() -> states.contains(WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_PAUSED));
        assertEquals(WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_PAUSED, player.getPlayerState());
        player.play();
        assertEquals(WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_PLAYING, player.getPlayerState());
        player.setStreamName("cam2");
        ServerRule.idleUntil(() -> "cam2".equals(player.getStreamName()));
        assertTrue(player.getPlayhead(), player.getPlayhead().matches("\\d{4}-\\d\\d-\\d\\dT.*"));
    }
}
