/*
 * Appends a string to the caller's builder, which keeps the added text, and logs the whole
 * accumulated contents under the tag.
 */
package com.pellanex.sdk;

import com.pellanex.sdk.utils.SobLog;

public final class StringBuilderLogger {
    public static void appendAndLog(StringBuilder sb, String str, String tag) {
        sb.append(str);
        SobLog.d(tag, sb.toString());
    }
}
