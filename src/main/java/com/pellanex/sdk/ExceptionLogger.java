/*
 * Appends an exception's message to the caller's builder, which keeps the added text, and logs the
 * builder's whole contents under the given tag.
 */
package com.pellanex.sdk;

import com.pellanex.sdk.utils.SobLog;

public final class ExceptionLogger {
    public static void logException(Exception e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        SobLog.d(tag, sb.toString());
    }
}
