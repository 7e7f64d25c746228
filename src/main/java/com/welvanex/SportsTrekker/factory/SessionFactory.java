package com.welvanex.SportsTrekker.factory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvanex.SportsTrekker.data.Session;

public class SessionFactory {
    private static final String TAG = "SessionFactory";

    /**
     * Returns null only when data itself is null. Otherwise a "token" value is expected in data.
     */
    public static Session getSessionFromJson(JsonObject data) {
        Session session;

        if (data == null) {
            session = null;
        } else {
            JsonElement token = data.get("token");
            session = new Session(token.getAsString());
        }

        return session;
    }
}
