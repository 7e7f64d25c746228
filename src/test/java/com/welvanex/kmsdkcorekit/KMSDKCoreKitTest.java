/*
 * Tests the SDK's entry object KMSDKCoreKit against the stub server: setup and user configuration,
 * event fetches with failover, clip fetches, and stream URL building. Fetches answer
 * asynchronously. Their listeners write into the two-slot mResult, and ServerRule.idleUntil waits
 * until slot 0 is set, so each listener fills slot 1 first. mEvent keeps the last fetched event
 * for the stream test.
 */
package com.welvanex.kmsdkcorekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.kmsdkcorekit.data.Clip;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Session;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SessionManager;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.VideoStreamManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S1 and S3: the SDK starts, takes the app's server and user, and fetches events and clips. */
@RunWith(RobolectricTestRunner.class)
public class KMSDKCoreKitTest {
    /**
     * Each test gets the local stub server that the SDK's requests go to.
     */
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * Slot 0 holds the fetch source or clip status and is written last, as the signal the waits
     * check; slot 1 holds the returned event id or clip description.
     */
    private final String[] mResult = new String[2];
    private Event mEvent;

    /** S1: the SDK starts with the manifest's API key and takes the server and user the app gives it. */
    @Test
    public void s1_initializeThenConfigureAsTheAppDoes() {
        KMSDKCoreKit.initialize(RuntimeEnvironment.getApplication());
        KMSDKCoreKit kit = KMSDKCoreKit.getInstance().setLogLevel(KMSDKCoreKit.DEBUG);
        // Until configUser runs, the session's auth token is the guest token passed here.
        kit.setCustomConfiguration("https://localhost:8443", "https://localhost:8443", "guest-local-token");
        Session session = SessionManager.getInstance().getSession();
        assertEquals("guest-local-token", session.getAuthToken());
        // configUser replaces both the user name and the token, so the session is read again from
        // SessionManager.
        kit.configUser("fan", "session-key-1");
        session = SessionManager.getInstance().getSession();
        assertEquals("fan", session.getUsername());
        assertEquals("session-key-1", session.getAuthToken());
    }

    /** S3: event 107 fails over to 103; a clip comes from its event's list, a clip not in it fails. */
    @Test
    public void s3_fetchesEventThroughFailoverAndClip() throws Exception {
        // configuredKit points the kit at the stub server through the app's ServerConfig.
        KMSDKCoreKit kit = configuredKit();
        // The listener records the requested id as source and the returned event's id, so source
        // 107 with event 103 shows the failover.
        fetchEvent(kit, "107");
        assertEquals("107", mResult[0]);
        assertEquals("103", mResult[1]);

        // Clip 201 is in event 103's clip list and returns its description; clip 200 is not, so
        // onClipFailed reports it.
        kit.getClipObject("103", 201, clipListener());
        ServerRule.idleUntil(() -> mResult[0] != null);
        assertEquals("received 201", mResult[0]);
        assertEquals("Dunk of the night", mResult[1]);
        // clipListener() runs as an argument before the request is made and clears slot 0, so the
        // wait cannot see the previous clip's result.
        kit.getClipObject("103", 200, clipListener());
        ServerRule.idleUntil(() -> mResult[0] != null);
        assertEquals("failed 200", mResult[0]);
    }

    /** The failover chain ends at an event with no failover; an unknown event fails. */
    @Test
    public void failoverChainEnds() throws Exception {
        KMSDKCoreKit kit = configuredKit();
        // Event 100 has no failover, so the returned event keeps the requested id.
        fetchEvent(kit, "100");
        assertEquals("100", mResult[1]);
        // An unknown id calls onEventFailed, which sets only slot 0; slot 1 stays null from
        // fetchEvent's reset.
        fetchEvent(kit, "999");
        assertEquals("999", mResult[0]);
        assertNull(mResult[1]);
    }

    /** Stream URLs: live and archive play the media playlist, a replay the high vod one; only the event's streams are safe; clickable ids name streams. */
    @Test
    public void streamUrlBuilding() throws Exception {
        // The fetch leaves event 100 in mEvent, which the stream manager then loads.
        fetchEvent(configuredKit(), "100");
        VideoStreamManager streams = new VideoStreamManager();
        assertTrue(streams.loadEvent(mEvent));
        // The second argument picks the URL form: 1 and 0 give the same media playlist, and 2
        // gives the high vod playlist.
        String live = streams.getStreamUrl("cam1", 1);
        assertTrue(live, live.matches("https://[^/]+/media/m100/cam1\\.m3u8"));
        assertEquals(live, streams.getStreamUrl("cam1", 0));
        // The vod URL keeps the host and replaces only the path, for example /media/m100/cam1.m3u8
        // becomes /vod/m100/cam1/high/vod.m3u8.
        assertEquals(live.replace("/media/m100/cam1.m3u8", "/vod/m100/cam1/high/vod.m3u8"), streams.getStreamUrl("cam1", 2));
        // cam9 is not one of event 100's streams, so the safe form returns null.
        assertNull(streams.getSafeStreamUrl("cam9", 1));
        // Clickable id 2 names stream cam2.
        assertEquals("cam2", streams.getStreamSource(2));
    }

    private static KMSDKCoreKit configuredKit() {
        ServerConfig config = ServerConfigManager.getInstance().getConfig();
        KMSDKCoreKit kit = KMSDKCoreKit.getInstance();
        kit.setCustomConfiguration(config.getApiServer(), config.getMessageServer(), config.getGuestToken());
        return kit;
    }

    private void fetchEvent(KMSDKCoreKit kit, String eventId) throws Exception {
        // Both slots are cleared before each fetch, so the result of an earlier fetch cannot end
        // this wait.
        mResult[0] = null;
        mResult[1] = null;
        kit.getEventObject(eventId, new KMSDKCoreKitInterface.OnEventReceivedListener() {
            @Override
            public void onEventReceived(String fetchSource, Event event) {
                mEvent = event;
                // The event id is stored before the source, because writing slot 0 ends the wait.
                mResult[1] = event.getId();
                mResult[0] = fetchSource;
            }

            @Override
            public void onEventFailed(String fetchSource, String reason) {
                mResult[0] = fetchSource;
            }
        });
        ServerRule.idleUntil(() -> mResult[0] != null);
    }

    private KMSDKCoreKitInterface.OnClipReceivedListener clipListener() {
        mResult[0] = null;
        return new KMSDKCoreKitInterface.OnClipReceivedListener() {
            @Override
            public void onClipReceived(int clipId, Clip clip) {
                // The description is stored before the status for the same reason.
                mResult[1] = clip.clipDescription;
                mResult[0] = "received " + clipId;
            }

            @Override
            public void onClipFailed(int clipId, String reason) {
                mResult[0] = "failed " + clipId;
            }
        };
    }
}
