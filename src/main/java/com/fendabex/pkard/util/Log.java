/*
 * Forwards debug, error and info messages unchanged to the platform logger, keeping all of the
 * SDK's logging calls on one class.
 */
package com.fendabex.pkard.util;

/** The SDK's logging, written to android.util.Log. */
public final class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * The Throwable is passed on so that its stack trace is logged with the message.
     */
    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
