package com.welvanex.SportsTrekker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;

import org.conscrypt.Conscrypt;
import org.junit.rules.ExternalResource;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the stand-in server of stubs/ on a free port of this machine for one test, and points
 * the app's server config at it, as ChangeServerActivity would.
 */
public class ServerRule extends ExternalResource {
    private StubServer mServer;

    @Override
    protected void before() throws Throwable {
        int port;
        ServerSocket socket = new ServerSocket(0);
        try {
            port = socket.getLocalPort();
        } finally {
            socket.close();
        }
        mServer = StubServer.start(port, StubServer.createSslContext(Conscrypt.newProvider()));
        ServerConfig preset = ServerConfigManager.getInstance().getPresetConfig(0);
        ServerConfigManager.getInstance().loadConfig(new ServerConfig("localhost", port, "localhost", port,
                "localhost:" + port, preset.getGuestToken(), preset.getDefaultUsername(), preset.getDefaultPassword()));
    }

    @Override
    protected void after() {
        mServer.stop();
    }

    public StubServer server() {
        return mServer;
    }

    /**
     * Runs the main looper until the condition holds, as the app's network callbacks arrive on it.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
