package com.pellanex.sdk.business;

import com.pellanex.sdk.utils.SobLog;

/**
 * Appends an int to the caller's builder and logs the whole text. The builder is changed. The four
 * names do the same work.
 */
public final class BizLog {

    public static void log(StringBuilder sb, int value, String tag) {
        SobLog.d(tag, sb.append(value).toString());
    }

    public static void appendAndLog(StringBuilder sb, int value, String tag) {
        log(sb, value, tag);
    }

    public static void logAppended(StringBuilder sb, int value, String tag) {
        log(sb, value, tag);
    }

    public static void logWithBuilder(StringBuilder sb, int value, String tag) {
        log(sb, value, tag);
    }
}
