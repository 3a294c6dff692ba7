/*
 * Wraps android.util.Log: makeLogTag builds prefixed tags that fit the 23-character tag limit, the
 * static methods log at a fixed level, and the two log methods serve ILogger at any level.
 */
package com.galsalio.sdk.logging;

/**
 * The SDK's logger: static helpers over android.util.Log, and the default ILogger behind Log.
 */
public class DefaultLogger implements ILogger {

    private static final String LOG_PREFIX = "galsalio_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(String str) {
        // The name is cut to 14 characters so prefix and name make exactly 23; e.g.
        // "ZLocationManager" becomes "galsalio_ZLocationManag".
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX.length()) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX.length());
        }
        return LOG_PREFIX + str;
    }

    public static String makeLogTag(Class<?> cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null", since Log throws on a null message.
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, String.valueOf(msg), tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, Throwable tr) {
        // The throwable's own text is used as the message.
        android.util.Log.e(tag, String.valueOf(tr), tr);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }

    @Override
    public void log(int level, String tag, String msg) {
        android.util.Log.println(level, tag, String.valueOf(msg));
    }

    @Override
    public void log(int level, String tag, String msg, Throwable tr) {
        // println takes no throwable, so the stack trace is appended to the text; a null msg
        // prints as "null" through concatenation.
        android.util.Log.println(level, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
    }
}
