/*
 * Pluggable log sink taking an android.util.Log level, a tag, a message and an optional throwable.
 */
package com.galsalio.sdk.logging;

public interface ILogger {
    void log(int level, String tag, String msg);
    void log(int level, String tag, String msg, Throwable tr);
}
