// Stand-in server: replaces the app's backend and the SDK's event, media and statistics servers on this machine (HTTPS, state in memory).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.Provider;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server. Settings (system properties): stubserver.port (8443),
 * stubserver.keystore (target/stubserver.p12), stubserver.keystorePassword (stubserver),
 * stubserver.data (stubs/stubserver/seed.json), stubserver.pages (stubs/stubserver/pages),
 * stubserver.minVersion (the seed's minAndroidVersion), stubserver.mediaUrl (the media server's URL
 * in events; by default the address a request came in on). It listens on the loopback address only.
 */
public class StubServer {
    private static final String TAG = "StubServer";
    static final Charset UTF_8 = Charset.forName("UTF-8");

    public static final int DEFAULT_PORT = 8443;

    private final HttpsServer mServer;
    private final ExecutorService mExecutor;
    private final Store mStore;
    private final int mPort;

    private StubServer(HttpsServer server, ExecutorService executor, Store store, int port) {
        mServer = server;
        mExecutor = executor;
        mStore = store;
        mPort = port;
    }

    /**
     * Runs the server until the process ends. An optional first argument is the port.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", DEFAULT_PORT);
        StubServer server = start(port, createSslContext(null));
        System.out.println(TAG + ": listening on https://localhost:" + server.getPort()
                + " with data " + setting("stubserver.data", "stubs/stubserver/seed.json"));
    }

    /**
     * Starts a server on 127.0.0.1:port with the state seeded anew from the data file. Inside a
     * Robolectric test the context must come from Conscrypt's provider (see createSslContext).
     */
    public static StubServer start(int port, SSLContext sslContext) throws IOException {
        Store store = new Store(new File(setting("stubserver.data", "stubs/stubserver/seed.json")),
                System.getProperty("stubserver.minVersion"), port);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        final Routes routes = new Routes(store, new File(setting("stubserver.pages", "stubs/stubserver/pages")));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                routes.handle(new Request(exchange));
            }
        });
        ExecutorService executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return new StubServer(server, executor, store, port);
    }

    /**
     * An SSLContext that serves the key store named by the settings, made first if missing. A
     * null provider takes the JDK's own TLS.
     */
    public static SSLContext createSslContext(Provider provider) throws IOException {
        File keyStoreFile = new File(setting("stubserver.keystore", "target/stubserver.p12"));
        char[] password = setting("stubserver.keystorePassword", "stubserver").toCharArray();
        try {
            if (!keyStoreFile.exists()) {
                makeKeyStore(keyStoreFile);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(keyStoreFile);
            try {
                keyStore.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext context = provider == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", provider);
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot load key store " + keyStoreFile, e);
        }
    }

    /**
     * Makes the key store with the same script as the build.
     */
    private static void makeKeyStore(File keyStoreFile) throws IOException, InterruptedException {
        File script = new File(setting("stubserver.keystoreScript", "stubs/stubserver/keystore.sh"));
        Process process = new ProcessBuilder("bash", script.getPath(), keyStoreFile.getPath(),
                setting("stubserver.keystorePassword", "stubserver")).inheritIO().start();
        if (process.waitFor() != 0 || !keyStoreFile.exists()) {
            throw new IOException("Could not make key store " + keyStoreFile);
        }
    }

    static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mPort;
    }

    /**
     * The server's state, for tests that look at what was recorded (receipts, devices, statistics).
     */
    public Store getStore() {
        return mStore;
    }

    /**
     * One HTTP exchange: the parsed request and the ways to answer it.
     */
    static class Request {
        final HttpExchange mExchange;
        final String mMethod;
        final String mPath;
        final Map<String, String> mQuery = new LinkedHashMap<>();
        private byte[] mBody;

        Request(HttpExchange exchange) {
            mExchange = exchange;
            mMethod = exchange.getRequestMethod().toUpperCase();
            mPath = exchange.getRequestURI().getRawPath();
            parseForm(exchange.getRequestURI().getRawQuery(), mQuery);
        }

        String header(String name) {
            return mExchange.getRequestHeaders().getFirst(name);
        }

        /**
         * This server's own address as the client named it (the Host header), for URLs that point
         * back here.
         */
        String baseUrl(int port) {
            String host = header("Host");
            return "https://" + (host != null && !host.isEmpty() ? host : "localhost:" + port);
        }

        /**
         * The media server's URL: the setting stubserver.mediaUrl, else the address and port this
         * request came in on.
         */
        String mediaBaseUrl() {
            InetSocketAddress local = mExchange.getLocalAddress();
            return setting("stubserver.mediaUrl", "https://" + local.getAddress().getHostAddress() + ":" + local.getPort());
        }

        byte[] body() throws IOException {
            if (mBody == null) {
                InputStream in = mExchange.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                mBody = out.toByteArray();
            }
            return mBody;
        }

        String bodyText() throws IOException {
            return new String(body(), UTF_8);
        }

        int queryInt(String name, int defaultValue) {
            try {
                return mQuery.containsKey(name) ? Integer.parseInt(mQuery.get(name)) : defaultValue;
            } catch (NumberFormatException e) {
                throw new Routes.ApiError(400, "Bad number for " + name);
            }
        }

        void send(int code, String contentType, byte[] data) throws IOException {
            mExchange.getResponseHeaders().set("Content-Type", contentType);
            mExchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            OutputStream out = mExchange.getResponseBody();
            out.write(data);
            out.close();
        }

        static void parseForm(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                into.put(decode(name), decode(value));
            }
        }

        static String decode(String value) {
            try {
                return URLDecoder.decode(value, "UTF-8");
            } catch (IOException | IllegalArgumentException e) {
                return value;
            }
        }
    }
}
