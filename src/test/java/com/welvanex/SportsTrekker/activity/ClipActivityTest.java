/*
 * Robolectric tests of ClipActivity, reached through openClip, which taps a clip card on
 * MainActivity's home feed and builds the screen from the intent that tap started. Playback runs
 * on ShadowMediaPlayer. Each playback test registers media info for the clip's default file so the
 * shadow player can prepare. It then hands the TextureView a surface through the view's listener,
 * as the system would once the view is shown. The second test records every shadow player created
 * and follows the last one through a leave-and-return lifecycle.
 */
package com.welvanex.SportsTrekker.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;

import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.manager.MediaPlayerManagerTest;
import com.welvanex.kmsdkcorekit.sdkinternal.activity.WelvanexMediaPlayerActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ClipActivityTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * A13: a clip card of the home feed opens the clip screen, which plays the clip's file on its
     * TextureView; its event title opens the event's player.
     */
    @Test
    public void a13_feedClipTapPlaysClip() throws Exception {
        ClipActivity screen = openClip();
        // openClip built the screen from the feed's intent, so the clip is read back from the same
        // "extra_clip" extra the screen itself uses.
        Clip clip = screen.getIntent().getParcelableExtra("extra_clip");
        // A real HTTP request shows that the server serves the file URL the screen plays. The
        // shadow player only looks that URL up in its registered media info.
        HttpURLConnection file = (HttpURLConnection) new URL(clip.getFile(clip.getDefaultFileIndex())).openConnection();
        assertEquals(200, file.getResponseCode());
        // The media info must be registered under the same data source the screen will set, so it
        // is built from the same URI string. MediaInfo(4000, 0) means a 4000 ms clip with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, Uri.parse(clip.getFile(clip.getDefaultFileIndex()))),
                new ShadowMediaPlayer.MediaInfo(4000, 0));

        // The host hands the TextureView its surface; the prepared player starts and the preview goes.
        TextureView video = screen.findViewById(R.id.clip_videoTextureView);
        // The surface size is arbitrary; what matters is that the listener gets a surface, which
        // is what lets the screen attach its player.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 200);
        // The progress bar disappears once playback has begun.
        ServerRule.idleUntil(() -> screen.findViewById(R.id.clip_progressBar).getVisibility() == View.GONE);
        assertEquals(View.GONE, screen.findViewById(R.id.clip_previewImage).getVisibility());

        // The event title leads to the SDK's player, and the started intent must carry the clip's
        // event id.
        screen.findViewById(R.id.clip_eventTitle).performClick();
        ServerRule.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(WelvanexMediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(clip.getEventId(), player.getStringExtra(WelvanexMediaPlayerActivity.EXTRA_MEDIA_ID));
    }

    /** A13: back from another screen (the share chooser, another app), the clip plays again. */
    @Test
    public void a13_clipPlaysAgainAfterLeavingAndReturning() throws Exception {
        // Each shadow created from here on is collected; the last one belongs to the screen built
        // below.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A second ClipActivity is built from the intent openClip used, so the test holds a
        // controller to drive its lifecycle. The screen openClip built is not used further.
        ActivityController<ClipActivity> controller = Robolectric.buildActivity(ClipActivity.class, openClip().getIntent()).setup();
        ClipActivity screen = controller.get();
        Clip clip = screen.getIntent().getParcelableExtra("extra_clip");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, Uri.parse(clip.getFile(clip.getDefaultFileIndex()))),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        TextureView video = screen.findViewById(R.id.clip_videoTextureView);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 200);
        // Taken after the surface is handed over, so the last created shadow is the player this
        // screen is using.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        ServerRule.idleUntil(() -> player.getState() == ShadowMediaPlayer.State.STARTED);

        // Going fully away and back runs the same lifecycle as opening the share chooser or
        // another app and returning.
        controller.pause().stop().start().resume();
        // After the looper runs the resume's work, the same player must be playing again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /** A tap on the author's icon opens the author's channel (trekker's channel 13). */
    @Test
    public void authorIconOpensAuthorsChannel() throws Exception {
        ClipActivity screen = openClip();
        // The click sits inside the condition, so it is repeated on each check until the icon has
        // started an activity.
        ServerRule.idleUntil(() -> {
            screen.findViewById(R.id.feedChannelHeader_icon).performClick();
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
        Intent channel = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), channel.getComponent().getClassName());
        // The started page must carry channel "13" in its "extra_channel" extra.
        assertEquals("13", ((Channel) channel.getParcelableExtra("extra_channel")).getId());
    }

    /** Opens trekker's clip "Great goal by City" from the home feed, as a tap on its card does. */
    static ClipActivity openClip() throws Exception {
        // setup() resumes the home screen, which starts loading the feed from the server.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.feed_recyclerView);
        // findCard finds a feed card by the text of the view with the given id.
        ServerRule.idleUntil(() -> MediaPlayerManagerTest.findCard(list, R.id.clipItem_title, "Great goal by City") != null);
        // The loop body is empty on purpose: the condition pops each queued intent until none is
        // left, so the next one popped comes from the card tap.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Drop what the home screen started on its own.
        }
        // The card is looked up again here, since the one found while waiting is not kept.
        MediaPlayerManagerTest.findCard(list, R.id.clipItem_title, "Great goal by City").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ClipActivity.class.getName(), intent.getComponent().getClassName());
        // The clip screen is built from the exact intent the card started.
        return Robolectric.buildActivity(ClipActivity.class, intent).setup().get();
    }
}
