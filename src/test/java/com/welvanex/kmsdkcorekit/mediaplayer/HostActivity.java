/*
 * A test screen that embeds the SDK's player and tab widget as a host app would. onCreate
 * initializes and configures the kit from the extras "server", "event", "user" and "token", builds
 * a layout with a disabled Clip button, and adds both fragments below it. onStart joins the tabs
 * to the player's widget listener. Player state updates enable Clip only while playing. A click
 * fetches the event, whose arrival opens the clip editor on the 20 s before the playhead, and the
 * editor's result sets the title to the clip's description.
 */
package com.welvanex.kmsdkcorekit.mediaplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvanex.kmsdkcorekit.KMSDKCoreKit;
import com.welvanex.kmsdkcorekit.KMSDKCoreKitInterface;
import com.welvanex.kmsdkcorekit.data.Clip;
import com.welvanex.kmsdkcorekit.mediaplayer.WelvanexMediaPlayer;
import com.welvanex.kmsdkcorekit.mediaplayer.WelvanexMediaPlayerListener;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.util.TimeUtil;
import com.welvanex.kmsdkcorekit.widget.WelvanexTabWidget;

/** A host's screen for an event: a Clip button, the SDK's player, the event's widgets in tabs. */
public class HostActivity extends AppCompatActivity
        implements WelvanexMediaPlayerListener, KMSDKCoreKitInterface.OnEventReceivedListener {
    /**
     * Ties the editor's result in onActivityResult to the request made in onEventReceived.
     */
    private static final int REQUEST_CLIP = 1;
    private WelvanexMediaPlayer mPlayer;
    private WelvanexTabWidget mTabs;
    private Button mClip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same server address serves as both the API server and the message server.
        String server = getIntent().getStringExtra("server"), eventId = getIntent().getStringExtra("event");
        KMSDKCoreKit.initialize(getApplicationContext()); // once per app; takes meta-data com.welvanex.apiKey
        KMSDKCoreKit kit = KMSDKCoreKit.getInstance().setCustomConfiguration(server, server, "sdk-local-key");
        kit.configUser(getIntent().getStringExtra("user"), getIntent().getStringExtra("token"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Fragments are added into a container by id, so the layout needs a generated id.
        layout.setId(View.generateViewId());
        layout.addView(mClip = new Button(this));
        mClip.setText("Clip");
        // Stays disabled until onPlayerUpdateState reports playing, so a click always finds a
        // playhead.
        mClip.setEnabled(false);
        mClip.setOnClickListener(v -> kit.getEventObject(eventId, this)); // then onEventReceived
        setContentView(layout);
        mPlayer = kit.getMediaPlayerInstance(eventId); // asked for together, the player and the tabs
        mTabs = kit.getTabWidgetInstance(eventId); // share one request for the event
        mPlayer.setOnStatusUpdateListener(this);
        // commitNow adds the fragments synchronously, so they are attached before onStart uses the
        // player.
        getSupportFragmentManager().beginTransaction() // both go under the button
                .add(layout.getId(), mPlayer.getWelvanexMediaPlayerFragment())
                .add(layout.getId(), mTabs.getWelvanexTabWidgetFragment()).commitNow();
    }

    @Override
    protected void onStart() {
        super.onStart(); // starts the player, which only then has a widget listener
        mTabs.setWidgetListener(mPlayer.getWelvanexWidgetListener());
    }

    @Override
    public void onPlayerUpdateState(int state) {
        // Any state other than playing, such as paused, disables the button again.
        mClip.setEnabled(state == WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_PLAYING);
    }

    @Override
    public void onEventReceived(String eventId, Event event) { // the editor on the 20 s up to the playhead
        String end = mPlayer.getPlayhead();
        // The start is 20,000 ms before the playhead; for example, a playhead at epoch
        // 1,765,000,120,000 ms gives a start of 1,765,000,100,000 ms.
        String start = TimeUtil.parseEpochToDateTime(TimeUtil.parseDateTimeToEpoch(end) - 20000);
        // The playhead is passed twice: as the clip's end and again after the event's video start
        // time.
        KMSDKCoreKit.getInstance().startWelvanexClipEditorActivityWithResult(this, REQUEST_CLIP, event,
                mPlayer.getStreamName(), start, end, event.getVideoStartTime(), end, 5, "Highlight");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor or any other request leaves the title unchanged.
        if (requestCode == REQUEST_CLIP && resultCode == RESULT_OK) { // the clip, saved for the user
            setTitle(((Clip) data.getParcelableExtra("extraClipObj")).clipDescription);
        }
    }

    /**
     * The remaining callbacks do nothing; a failed event fetch leaves the click without effect.
     */
    @Override public void onEventFailed(String eventId, String reason) { }
    @Override public void onVideoUnavailable() { }
    @Override public void onPlayingFromCellularNetwork() { }
    @Override public void onNoNetworkConnection() { }
    @Override public void onVideoOutOfRegion() { }
    @Override public void onFailover(String eventId) { }
}
