/*
 * Holds the host names, ports, guest token and default username and password used to reach the
 * API, message and clip servers, and passes them between Android components as a Parcelable.
 * Values are set once, by the public constructor or by reading a Parcel through CREATOR, and never
 * change afterwards. The raw getters return the stored parts, while getApiServer, getMessageServer
 * and getClipServer join them into base URLs. writeToParcel and the Parcel constructor must keep
 * the same field order for the round trip to work.
 */
package com.welvanex.SportsTrekker.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * This class represents the configuration needed to connect to the API, message and clip servers.
 * This includes the servers and port numbers, the guest token and the default credentials.
 */
public class ServerConfig implements Parcelable {
    private final String mApiServer;
    private final String mMsgServer;
    private final String mClipServer;
    private final String mGuestToken;

    private final String mDefaultUsername;
    private final String mDefaultPassword;

    /**
     * Only the API and message servers carry a port; the clip server URL is built from its host
     * alone.
     */
    private final int mApiPort;
    private final int mMsgPort;

    public ServerConfig(@NonNull String apiServer, int apiPort,
                        @NonNull String msgServer, int msgPort,
                        @NonNull String clipServer,
                        @NonNull String guestToken,
                        @NonNull String defUsername,
                        @NonNull String defPassword) {

        mApiServer = apiServer;
        mApiPort = apiPort;
        mMsgServer = msgServer;
        mMsgPort = msgPort;
        mClipServer = clipServer;
        mGuestToken = guestToken;
        mDefaultUsername = defUsername;
        mDefaultPassword = defPassword;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: six strings, then the two
     * ports, API first; reordering either side would shift values into the wrong fields.
     */
    private ServerConfig(Parcel in) {
        mApiServer = in.readString();
        mMsgServer = in.readString();
        mClipServer = in.readString();
        mGuestToken = in.readString();
        mDefaultUsername = in.readString();
        mDefaultPassword = in.readString();

        mApiPort = in.readInt();
        mMsgPort = in.readInt();
    }

    public String getApiServerHost() {
        return mApiServer;
    }

    public String getMessageServerHost() {
        return mMsgServer;
    }

    public String getClipServerHost() {
        return mClipServer;
    }

    public int getApiServerPort() {
        return mApiPort;
    }

    public int getMessageServerPort() {
        return mMsgPort;
    }

    public String getGuestToken() {
        return mGuestToken;
    }

    public String getDefaultUsername() {
        return mDefaultUsername;
    }

    public String getDefaultPassword() {
        return mDefaultPassword;
    }

    /**
     * Prefixes the host with the https scheme and appends a colon and the port, so a port of 8443
     * ends the result with a colon followed by 8443.
     */
    public String getApiServer() {
        return "https://" + mApiServer + ":" + mApiPort;
    }

    public String getMessageServer() {
        return "https://" + mMsgServer + ":" + mMsgPort;
    }

    /**
     * Uses plain http and no port, unlike the other two base URLs.
     */
    public String getClipServer() {
        return "http://" + mClipServer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mApiServer);
        dest.writeString(mMsgServer);
        dest.writeString(mClipServer);
        dest.writeString(mGuestToken);
        dest.writeString(mDefaultUsername);
        dest.writeString(mDefaultPassword);

        dest.writeInt(mApiPort);
        dest.writeInt(mMsgPort);
    }

    /**
     * Lists only the API and message base URLs and the guest token; the clip server and the
     * default credentials are left out.
     */
    @Override
    public String toString() {
        return String.format(
                "{ \"apiServer\": \"%s\", \"messageServer\": \"%s\", \"guestToken\": \"%s\" }",
                getApiServer(),
                getMessageServer(),
                mGuestToken
        );
    }

    public static final Creator<ServerConfig> CREATOR = new Creator<ServerConfig>() {
        @Override
        public ServerConfig createFromParcel(Parcel in) {
            return new ServerConfig(in);
        }

        @Override
        public ServerConfig[] newArray(int size) {
            return new ServerConfig[size];
        }
    };
}
