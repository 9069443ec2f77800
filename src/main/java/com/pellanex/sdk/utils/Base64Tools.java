package com.pellanex.sdk.utils;

import android.util.Base64;

public final class Base64Tools {

    /**
     * Standard Base64 on one line, as the JSON data fields carry it.
     */
    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
