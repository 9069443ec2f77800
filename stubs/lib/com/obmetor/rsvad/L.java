// Stand-in for the vendor VAD library's logger (com.obmetor.rsvad), which no registry serves; logs when RSVad debug is on.
package com.obmetor.rsvad;

import android.util.Log;

public final class L {
    private L() {
    }

    public static void d(String tag, String msg) {
        if (RSVad.debug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
