package com.pellanex.sdk.core.asr;

/**
 * Joins two path pieces as plain text. Nothing is inserted between them and nothing is
 * normalised, so the caller supplies any separator.
 */
public class PathJoiner {

    public static String join(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
