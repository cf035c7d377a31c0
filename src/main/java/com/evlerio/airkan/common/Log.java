/*
 * Every call is checked against one shared level before the message goes to the platform logger,
 * so one setLevel call quiets or opens logging for the whole process.
 */
package com.evlerio.airkan.common;

/**
 * Writes through android.util.Log. setLevel takes android.util.Log's priorities
 * (VERBOSE = 2 ... ERROR = 6); messages below the level are not written.
 */
public class Log {
    /**
     * Volatile, so a level set on one thread is seen at once by logging on any other; starting at
     * VERBOSE lets every message through until setLevel is called.
     */
    private static volatile int sLevel = android.util.Log.VERBOSE;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void v(String tag, String msg) {
        if (sLevel <= android.util.Log.VERBOSE) android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (sLevel <= android.util.Log.DEBUG) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sLevel <= android.util.Log.INFO) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sLevel <= android.util.Log.WARN) android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sLevel <= android.util.Log.ERROR) android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sLevel <= android.util.Log.ERROR) android.util.Log.e(tag, msg, tr);
    }
}
