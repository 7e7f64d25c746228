package com.welvanex.SportsTrekker.factory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvanex.SportsTrekker.data.Session;

public class SessionFactory {
    private static final String TAG = "SessionFactory";

    /**
     * Returns null when data is null, or when its "token" is missing or a JSON null.
     */
    public static Session getSessionFromJson(JsonObject data) {
        Session session;

        if (data == null) {
            session = null;
        } else {
            JsonElement token = data.get("token");
            session = token == null || token.isJsonNull() ? null : new Session(token.getAsString());
        }

        return session;
    }
}
