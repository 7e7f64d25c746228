/*
 * Robolectric tests of MainActivity's minimum-version check, run against the server that
 * ServerRule starts. Each test first shows that no dialog appears. It then calls
 * requireVersionAbove472, which stops ServerRule's server and starts a StubServer on the same port
 * with a raised minimum, so the app's next request reaches the new server at the address it
 * already uses. The first test triggers the next check with a pause and resume. The second cuts
 * the network so the first check fails, and relies on the timed retry alone.
 */
package com.welvanex.SportsTrekker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.conscrypt.Conscrypt;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * Null until requireVersionAbove472 runs; only the tests that raise the version set it.
     */
    private StubServer mUpgradedServer;

    @After
    public void stopUpgradedServer() {
        // Tests that never raise the version leave the field null, so this check is what lets the
        // same @After serve both kinds of test.
        if (mUpgradedServer != null) {
            mUpgradedServer.stop();
        }
    }

    /** Restarts the stand-in server on its port with a minimum app version above this one (4.7.2). */
    private void requireVersionAbove472() throws Exception {
        // The old server is stopped first so its port is free to bind; its port number is still
        // read from it on the line below.
        mServer.server().stop();
        // The property is set only around StubServer.start, and the finally clears it even if
        // start throws, so a server started later in the same JVM does not inherit the raised
        // minimum.
        System.setProperty("stubserver.minVersion", "4.7.3");
        try {
            // The new server binds the stopped server's port, so nothing in the app has to change.
            // TLS is set up with a Conscrypt provider.
            mUpgradedServer = StubServer.start(mServer.server().getPort(), StubServer.createSslContext(Conscrypt.newProvider()));
        } finally {
            System.clearProperty("stubserver.minVersion");
        }
    }

    /**
     * A23: MainActivity checks for an upgrade on each resume: no dialog while the server's minimum
     * is the seed's, then the non-cancelable upgrade dialog once it is above 4.7.2; its button opens
     * the store and closes the app.
     */
    @Test
    public void a23_upgradeDialogOnResumeOnlyBelowMinimumVersion() throws Exception {
        // setup() takes the activity through create, start and resume, so the first upgrade check
        // runs here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // A filled feed shows that the server has answered the requests made on resume. The test
        // asserts that no dialog appears only after that point.
        ServerRule.idleUntil(() -> {
            RecyclerView list = main.findViewById(R.id.feed_recyclerView);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        assertNull(ShadowDialog.getLatestDialog());

        requireVersionAbove472();
        // A pause followed by a resume is the trigger for a new check, which now reaches the
        // server with the raised minimum.
        controller.pause().resume();
        ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A non-cancelable dialog cannot be dismissed with back, so the user has no way past it
        // except its button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(main.getString(R.string.dialog_message_update_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent's data must end with details?id= followed by the package name. For
        // example, for com.welvanex.SportsTrekker it must end with
        // details?id=com.welvanex.SportsTrekker.
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().endsWith("details?id=" + main.getPackageName()));
        assertTrue(main.isFinishing());
    }

    /** A failed upgrade check (here: no network) is retried every 5 seconds without a new resume. */
    @Test
    public void upgradeCheckRetriesAfterError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so it can be restored after the version is raised.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the check started by the coming resume fails instead of reaching
        // the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // This runs the queued main-looper work, including the failed check; no dialog may follow
        // from a failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        requireVersionAbove472();
        // The network comes back only after the raised-minimum server is up, so the retry sees the
        // new minimum.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // This advances the main looper's clock by five seconds so the delayed retry fires.
        // Nothing else here resumes the activity again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The retry's answer arrives from the network asynchronously, so the test waits for the
        // dialog instead of asserting at once.
        ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_message_update_required),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
