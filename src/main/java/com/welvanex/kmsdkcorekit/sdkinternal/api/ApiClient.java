package com.welvanex.kmsdkcorekit.sdkinternal.api;

import com.welvanex.kmsdkcorekit.sdkinternal.data.Session;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SessionManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit instances behind the SDK's server interfaces. JSON bodies are read and
 * written with Gson; getStringClient reads plain text bodies.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";

    private static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Client of the config's API server. Each request carries the session's token (the user's
     * token after configUser, else the API key) in the Authorization header.
     */
    public static Retrofit getClient(final ServerConfig serverConfig) {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        String token = getAuthToken(serverConfig);
                        Request request = chain.request();
                        if (token != null) {
                            request = request.newBuilder().header(HEADER_AUTHORIZATION, token).build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(toBaseUrl(serverConfig.getApiServerUrl()))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Client of a media or data server named by an event. The interfaces used on it start their
     * paths with a slash, so only the scheme, host and port of the URL count.
     */
    public static Retrofit getClient(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(toBaseUrl(baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Like getClient(String), but the body is handed over as a String.
     */
    public static Retrofit getStringClient(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(toBaseUrl(baseUrl))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }

    private static String getAuthToken(ServerConfig serverConfig) {
        SessionManager sessionManager = SessionManager.getInstance();
        Session session = (sessionManager != null) ? sessionManager.getSession() : null;
        return (session != null) ? session.getAuthToken() : serverConfig.getApiKey();
    }

    /**
     * Retrofit only takes a base URL that ends with a slash; the servers' URLs come without one.
     */
    private static String toBaseUrl(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
