/*
 * Writes to android.util.Log under one fixed tag and prefixes each message with the sender's
 * simple class name, so lines from different classes stay apart.
 */
package com.alviro.sdk;

import android.util.Log;

/**
 * Logs under one tag, each line prefixed with the sender's class.
 */
class Logger {

    private static final String TAG = "AlviroSDK";

    /**
     * Uses the platform's per-tag level setting, so callers can skip building costly messages.
     */
    static boolean isLoggable(int level) {
        return Log.isLoggable(TAG, level);
    }

    static void v(Object sender, String message) {
        Log.v(TAG, sender.getClass().getSimpleName() + ": " + message);
    }

    static void w(Object sender, String message) {
        Log.w(TAG, sender.getClass().getSimpleName() + ": " + message);
    }

    static void e(Object sender, String message, Throwable throwable) {
        Log.e(TAG, sender.getClass().getSimpleName() + ": " + message, throwable);
    }

    static void wtf(Object sender, String message) {
        // Writes at ASSERT priority through println, which avoids the extra handling that Log.wtf
        // applies.
        Log.println(Log.ASSERT, TAG, sender.getClass().getSimpleName() + ": " + message);
    }
}
