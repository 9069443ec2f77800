/*
 * Joins two strings in a fresh builder and logs the result under the tag, leaving the caller's
 * objects unchanged.
 */
package com.pellanex.sdk;

import com.pellanex.sdk.utils.SobLog;

public final class StringConcatLogger {
    public static void concatAndLog(String str, String msg, String tag) {
        SobLog.d(tag, new StringBuilder(str).append(msg).toString());
    }
}
