package com.lanvitor.rtc.internal.utils;

import com.lanvitor.rtc.internal.src.Logging;

/**
 * The engine's informational log, written through Logging.
 */
public class LMEngineLogger {
    public static void log(String tag, String msg) {
        Logging.d(tag, msg);
    }
}
