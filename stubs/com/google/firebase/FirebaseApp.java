// Stand-in for FirebaseApp (com.google.firebase) of a push service: a named app on this device, with no project behind it.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One push app of this process, known by its name.
 */
public class FirebaseApp {
    private static final Map<String, FirebaseApp> gApps = new HashMap<>();

    private final Context mContext;
    private final String mName;

    private FirebaseApp(Context context, String name) {
        mContext = context.getApplicationContext();
        mName = name;
    }

    /**
     * Returns the app of that name, made on the first call.
     */
    public static FirebaseApp initializeApp(Context context, String name) {
        synchronized (gApps) {
            FirebaseApp app = gApps.get(name);
            if (app == null) {
                app = new FirebaseApp(context, name);
                gApps.put(name, app);
            }
            return app;
        }
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public String getName() {
        return mName;
    }
}
