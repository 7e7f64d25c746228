package com.welvanex.SportsTrekker.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log that drops any message below a process-wide minimum priority.
 */
public class AppLog {

    /**
     * Minimum priority that gets logged, using the Log constants, which are ordered VERBOSE <
     * DEBUG < INFO < WARN < ERROR. The default VERBOSE lets every message through.
     */
    private static int gLogLevel = Log.VERBOSE;

    private AppLog() {
        // hide constructor
    }

    /**
     * Example: setLogLevel(Log.WARN) drops v, d and i calls and keeps w and e. A level of
     * Log.ASSERT drops every call made through this class.
     */
    public static void setLogLevel(int logLevel) {
        gLogLevel = logLevel;
    }

    /**
     * Send a {@link Log#VERBOSE} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int v(String tag, String msg) {
        // A suppressed call returns 0 without touching Log, so callers see zero bytes written.
        if (gLogLevel > Log.VERBOSE) return 0;
        return Log.v(tag, msg);
    }

    /**
     * Send a {@link Log#VERBOSE} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int v(String tag, String msg, Throwable tr) {
        if (gLogLevel > Log.VERBOSE) return 0;
        return Log.v(tag, msg, tr);
    }

    /**
     * Send a {@link Log#DEBUG} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int d(String tag, String msg) {
        // Passes only when the level is VERBOSE or DEBUG.
        if (gLogLevel > Log.DEBUG) return 0;
        return Log.d(tag, msg);
    }

    /**
     * Send a {@link Log#DEBUG} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int d(String tag, String msg, Throwable tr) {
        if (gLogLevel > Log.DEBUG) return 0;
        return Log.d(tag, msg, tr);

    }

    /**
     * Send a {@link Log#INFO} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int i(String tag, String msg) {
        // Passes only when the level is at most INFO.
        if (gLogLevel > Log.INFO) return 0;

        return Log.i(tag, msg);
    }

    /**
     * Send a {@link Log#INFO} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int i(String tag, String msg, Throwable tr) {
        if (gLogLevel > Log.INFO) return 0;
        return Log.i(tag, msg, tr);
    }

    /**
     * Send a {@link Log#WARN} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int w(String tag, String msg) {
        if (gLogLevel > Log.WARN) return 0;
        return Log.w(tag, msg);
    }
    /**
     * Send a {@link Log#WARN} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int w(String tag, String msg, Throwable tr) {
        if (gLogLevel > Log.WARN) return 0;
        return Log.w(tag, msg, tr);
    }

    /*
     * Send a {@link Log#WARN} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies the class or
     *            activity where the log call occurs.
     * @param tr An exception to log
     */
    public static int w(String tag, Throwable tr) {
        // Same WARN threshold as the overloads that take a message.
        if (gLogLevel > Log.WARN) return 0;

        return Log.w(tag, tr);
    }

    /**
     * Send a {@link Log#ERROR} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int e(String tag, String msg) {
        // Only a level above ERROR, such as ASSERT, suppresses errors.
        if (gLogLevel > Log.ERROR) return 0;
        return Log.e(tag, msg);
    }

    /**
     * Send a {@link Log#ERROR} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int e(String tag, String msg, Throwable tr) {
        if (gLogLevel > Log.ERROR) return 0;
        return Log.e(tag, msg, tr);
    }
}
