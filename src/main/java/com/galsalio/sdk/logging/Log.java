/*
 * Static logging facade: each level method maps to the matching android.util.Log constant and
 * forwards to one shared ILogger, which is a DefaultLogger until setLogger swaps it.
 */
package com.galsalio.sdk.logging;

/**
 * Basic logging wrapper for the Galsalio SDK.  This lets us override
 * logging via setLogger.
 */
public class Log {

    /**
     * Shared by every call, replaced wholesale by setLogger, and dereferenced without a null
     * check, so it must stay non-null.
     */
    private static ILogger mLogger = new DefaultLogger();

    public static void d(String tag, String msg) {
        mLogger.log(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        mLogger.log(android.util.Log.INFO, tag, msg);
    }

    public static void e(String tag, String msg) {
        mLogger.log(android.util.Log.ERROR, tag, msg);
    }

    public static void w(String tag, String msg) {
        mLogger.log(android.util.Log.WARN, tag, msg);
    }

    public static void v(String tag, String msg) {
        mLogger.log(android.util.Log.VERBOSE, tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        mLogger.log(android.util.Log.VERBOSE, tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        mLogger.log(android.util.Log.INFO, tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        mLogger.log(android.util.Log.ERROR, tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        mLogger.log(android.util.Log.WARN, tag, msg, tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        mLogger.log(android.util.Log.DEBUG, tag, msg, tr);
    }

    /**
     * Takes effect for every later call through this class, and the previous logger is dropped.
     */
    public static void setLogger(ILogger logger) {
        mLogger = logger;
    }

    /**
     * Formats with String.format and logs at DEBUG; for example, fmt(t, "%d items", 3) logs "3
     * items".
     */
    public static void fmt(String tag, String fmt, Object ...args) {
        d(tag, String.format(fmt, args));
    }
}
