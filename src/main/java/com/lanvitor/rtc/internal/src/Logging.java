/*
 * Filters messages against one shared minimum severity, sLevel, and writes those that pass to
 * android.util.Log at the matching priority; enableLogToDebugOutput changes sLevel for every
 * caller, and the d and e helpers fix the severity.
 */
package com.lanvitor.rtc.internal.src;

import android.util.Log;

/**
 * The SDK's log: messages at or above the enabled severity go to android.util.Log.
 */
public class Logging {
    /**
     * Filtering compares ordinals, so this order is the severity scale; setting LS_NONE as the
     * level drops every message.
     */
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    public static volatile Severity sLevel = Severity.LS_INFO;

    public static void enableLogToDebugOutput(Severity severity) {
        sLevel = severity;
    }

    public static void log(Severity severity, String tag, String message) {
        // With sLevel LS_WARNING, LS_INFO (ordinal 1 < 2) is dropped and LS_ERROR passes.
        if (severity == Severity.LS_NONE || severity.ordinal() < sLevel.ordinal()) {
            return;
        }
        // android.util.Log throws on a null message.
        message = String.valueOf(message);
        switch (severity) {
            case LS_VERBOSE:
                Log.v(tag, message);
                break;
            case LS_INFO:
                Log.i(tag, message);
                break;
            case LS_WARNING:
                Log.w(tag, message);
                break;
            // Only LS_ERROR reaches here, since LS_NONE returned above.
            default:
                Log.e(tag, message);
        }
    }

    /**
     * Logs at LS_INFO through Log.i, so it is dropped once the level is LS_WARNING or higher.
     */
    public static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    public static void e(String tag, String message) {
        log(Severity.LS_ERROR, tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        log(Severity.LS_ERROR, tag, message + Log.getStackTraceString(e));
    }
}
