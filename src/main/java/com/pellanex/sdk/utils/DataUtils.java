package com.pellanex.sdk.utils;

public final class DataUtils {

    /**
     * The server ends a dialog's TTS audio with a short tail chunk of at most this many bytes,
     * which no regular audio chunk is.
     */
    public static final int TTS_LAST_PACKAGE_MAX_LENGTH = 20;

    /**
     * @param audio the audio part of a TTS frame, after the 16-byte header
     */
    public static boolean isTtsLastPackage(byte[] audio) {
        return audio != null && audio.length <= TTS_LAST_PACKAGE_MAX_LENGTH;
    }
}
