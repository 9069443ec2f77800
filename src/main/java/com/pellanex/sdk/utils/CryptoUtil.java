/*
 * Computes an HMAC over a string and formats the digest as text; the SHA-256 variant yields 64
 * lowercase hex digits.
 */
package com.pellanex.sdk.utils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    public static String hmac(String v,String k,String md,String fmt) throws InvalidKeyException, NoSuchAlgorithmException
    {
        // Returns null when either the value or the key is null.
        if (v != null && k != null) {
            Mac hmac = Mac.getInstance(md);
            // getBytes() uses the platform's default charset for both the key and the value.
            SecretKeySpec secret = new SecretKeySpec(k.getBytes(), md);
            hmac.init(secret);
            byte[] digest = hmac.doFinal(v.getBytes());
            // The signum of 1 keeps the number positive. Leading zero bytes vanish from it, so a
            // digest starting with 0x00 prints as 62 digits, and %064x pads it back to 64.
            BigInteger hash = new BigInteger(1, digest);
            return String.format(fmt, hash);
        } else {
            return null;
        }
    }

    public static String hmacSha256(String v,String k) throws InvalidKeyException, NoSuchAlgorithmException
    {
        return hmac (v,k,"HmacSHA256","%064x");
    }


}
