/*
 * Level-filtered wrapper over android Log. Each method logs only when the global level is at or
 * below its own level and the message is non-null; the Throwable overloads also need a non-null
 * throwable. A filtered call returns 0, and any other call returns what Log returns.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.util.Log;

public class WelvanexLog {
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;

    /**
     * Defaults to WARN, so only e and w output appears. For example, after setLogLevel(DEBUG), d,
     * i, w and e are all emitted, while ASSERT suppresses every method here.
     */
    private static int gLogLevel = WARN;

    public static int e(String tag, String msg) {
        return ((gLogLevel <= ERROR) && (msg != null)) ? Log.e(tag, msg) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        // A null throwable suppresses the message entirely; it does not fall back to the
        // two-argument form.
        return ((gLogLevel <= ERROR) && (msg != null) && (tr != null)) ? Log.e(tag, msg, tr) : 0;
    }

    public static int w(String tag, String msg) {
        return ((gLogLevel <= WARN) && (msg != null)) ? Log.w(tag, msg) : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return ((gLogLevel <= WARN) && (msg != null) && (tr != null)) ? Log.w(tag, msg, tr) : 0;
    }

    public static int i(String tag, String msg) {
        return ((gLogLevel <= INFO) && (msg != null)) ? Log.i(tag, msg) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return ((gLogLevel <= INFO) && (msg != null) && (tr != null)) ? Log.i(tag, msg, tr) : 0;
    }

    public static int d(String tag, String msg) {
        return ((gLogLevel <= DEBUG) && (msg != null)) ? Log.d(tag, msg) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return ((gLogLevel <= DEBUG) && (msg != null) && (tr != null)) ? Log.d(tag, msg, tr) : 0;
    }

    public static int v(String tag, String msg) {
        return ((gLogLevel <= VERBOSE) && (msg != null)) ? Log.v(tag, msg) : 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return ((gLogLevel <= VERBOSE) && (msg != null) && (tr != null)) ? Log.v(tag, msg, tr) : 0;
    }

    public static void setLogLevel(int level) {
        gLogLevel = level;
    }
}
