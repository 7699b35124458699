/*
 * Gates all logging behind one static switch, off at start, which startLogging and stopLogging
 * flip for the whole process.
 */
package com.syromex.apps.android.core.baseutils.logging;

import android.util.Log;

/**
 * Tag logger over android.util.Log. Nothing is written while local logging is switched off.
 */
public class Logger {

    private static boolean localLogging = false;

    public static boolean isLocalLoggingEnabled() {
        return localLogging;
    }

    public static void startLogging() {
        localLogging = true;
    }

    public static void stopLogging() {
        localLogging = false;
    }

    /**
     * Each method checks the switch before calling Log. Callers still build their message strings
     * while logging is off.
     */
    public static void d(String tag, String message) {
        if (localLogging) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (localLogging) Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        if (localLogging) Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        if (localLogging) Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (localLogging) Log.e(tag, message, throwable);
    }
}
