/*
 * Holds the API server and the message server as separate host and port values, plus an API key,
 * and rebuilds URLs from them on request. The two create() factories split full server URLs into
 * host and port with UrlUtils: one reads resource defaults, the other takes caller strings. The
 * fields are package-private so the Parcelable wrapper in this package can read them directly.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.UrlUtils;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;

/**
 * This holds the addresses for api server and message server and the api key.
 *
 */
@Parcel
public class ServerConfig {
    final static String TAG = "ServerConfig";
    String mApiServerHost;
    String mMessageServerHost;
    String mApiKey;
    int mApiServerPort;
    int mMessageServerPort;

    public static ServerConfig create(Context context, String apiKey) {
        // Both default URLs come from string resources, so only the api key varies between configs
        // built this way.
        String apiServer = context.getString(R.string.default_api_server_url);
        String messageServer = context.getString(R.string.default_message_server_url);
        return new ServerConfig(UrlUtils.getHost(apiServer), UrlUtils.getHost(messageServer), apiKey, UrlUtils.getPort(apiServer), UrlUtils.getPort(messageServer));
    }

    /**
     * An invalid URL is only logged as a warning. The config is still built from whatever host and
     * port UrlUtils extracts.
     */
    public static ServerConfig create(@NonNull String sdkApiServer, @NonNull String sdkMessageServer, @NonNull String apiKey) {
        if (!UrlUtils.isValid(sdkApiServer)) {
            WelvanexLog.w(TAG, "(ServerConfig) Invalid api server specified.");
        }
        if (!UrlUtils.isValid(sdkMessageServer)) {
            WelvanexLog.w(TAG, "(ServerConfig) Invalid message server specified.");
        }
        return new ServerConfig(UrlUtils.getHost(sdkApiServer), UrlUtils.getHost(sdkMessageServer), apiKey, UrlUtils.getPort(sdkApiServer), UrlUtils.getPort(sdkMessageServer));
    }

    @ParcelConstructor
    public ServerConfig(@NonNull String apiServer, @NonNull String messageServer, @NonNull String apiKey, int apiServerPort, int messageServerPort) {
        this.mApiServerHost = apiServer;
        this.mMessageServerHost = messageServer;
        this.mApiKey = apiKey;
        this.mApiServerPort = apiServerPort;
        this.mMessageServerPort = messageServerPort;
    }

    public String getApiServerUrl() {
        return "https://" + mApiServerHost + ":" + mApiServerPort;
    }

    public String getMessageServerUrl() {
        // Unlike the API URL, this adds no scheme and returns just host:port.
        return mMessageServerHost + ":" + mMessageServerPort;
    }

    public String getApiServerHost() {
        return this.mApiServerHost;
    }

    public String getMessageServerHost() {
        return this.mMessageServerHost;
    }

    public String getApiKey() {
        return this.mApiKey;
    }

    public int getApiServerPort() {
        return mApiServerPort;
    }

    public int getMessageServerPort() {
        return mMessageServerPort;
    }

    public void setApiKey(String apiKey) {
        // The only mutator: the key can change after creation while hosts and ports stay fixed.
        this.mApiKey = apiKey;
    }
}
