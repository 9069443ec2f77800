package com.pellanex.sdk.business;

/**
 * Logs a text followed by an int. The four names do the same work.
 */
public final class BizIntLogUtils {

    public static void log(String str, int value, String tag) {
        BizLog.log(new StringBuilder(str), value, tag);
    }

    public static void logInt(String str, int value, String tag) {
        log(str, value, tag);
    }

    public static void logIntValue(String str, int value, String tag) {
        log(str, value, tag);
    }

    public static void logWithInt(String str, int value, String tag) {
        log(str, value, tag);
    }
}
