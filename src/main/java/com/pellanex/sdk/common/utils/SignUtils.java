package com.pellanex.sdk.common.utils;

import com.pellanex.sdk.utils.CryptoUtil;

import java.security.GeneralSecurityException;

public final class SignUtils {

    /**
     * HMAC-SHA256 of data under key as 64 lower-case hex digits; null if either is null.
     */
    public static String hmacSHA256(String key, String data) {
        try {
            return CryptoUtil.hmacSha256(data, key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
