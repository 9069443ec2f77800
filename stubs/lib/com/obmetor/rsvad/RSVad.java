// Stand-in for the vendor VAD library (com.obmetor.rsvad.RSVad), which no registry serves.
// init runs the library's licence check (com.obmetor.rsvad.verify) and the VAD works only once a licence is activated;
// the detection itself is a plain energy VAD on 16 kHz 16-bit mono PCM.
package com.obmetor.rsvad;

import android.content.Context;

import com.obmetor.rsvad.verify.DeviceIdentifierGenerator;
import com.obmetor.rsvad.verify.LicenseResponse;
import com.obmetor.rsvad.verify.SDKLicenseManager;

public final class RSVad {
    private static final int STATUS_NONE = 0;
    private static final int STATUS_SPEECH_START = 1;
    private static final int STATUS_SPEECH_END = 2;
    /** Mean absolute amplitude over which a chunk counts as speech. */
    private static final double SPEECH_LEVEL = 500;

    static volatile boolean debug;
    private static volatile Config config;
    private static int speechMs;
    private static int silenceMs;
    private static boolean inSpeech;
    private static int status = STATUS_NONE;

    private RSVad() {
    }

    public static void isDebug(boolean enabled) {
        debug = enabled;
    }

    public static void init(Context context, String apiKey, final Config vadConfig, final InitCallback callback) {
        String deviceId = DeviceIdentifierGenerator.getDeviceUniqueId(context);
        SDKLicenseManager.getInstance(context).activate(apiKey, deviceId, new SDKLicenseManager.LicenseCallback() {
            @Override
            public void onSuccess(LicenseResponse.Data data) {
                synchronized (RSVad.class) {
                    config = vadConfig;
                    speechMs = 0;
                    silenceMs = 0;
                    inSpeech = false;
                    status = STATUS_NONE;
                }
                callback.onSuccess(0, data);
            }

            @Override
            public void onError(int code, String message) {
                config = null;
                callback.onFailure(code, message);
            }
        });
    }

    /** Feeds 16 kHz 16-bit little-endian mono PCM; ignored until init has succeeded. */
    public static synchronized void acceptwaveform(byte[] pcm) {
        Config c = config;
        if (c == null || pcm == null || pcm.length < 2) {
            return;
        }
        long sum = 0;
        int samples = pcm.length / 2;
        for (int i = 0; i < samples; i++) {
            sum += Math.abs((short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)));
        }
        int ms = samples / 16;
        boolean speech = (double) sum / samples > SPEECH_LEVEL;
        status = STATUS_NONE;
        if (speech) {
            speechMs += ms;
            silenceMs = 0;
            if (!inSpeech && speechMs >= c.min_speech_length) {
                inSpeech = true;
                status = STATUS_SPEECH_START;
            }
        } else {
            silenceMs += ms;
            if (!inSpeech) {
                speechMs = 0;
            } else if (silenceMs >= c.silence_detected_length) {
                inSpeech = false;
                speechMs = 0;
                status = STATUS_SPEECH_END;
            }
        }
    }

    /** 1 when speech has started with the last chunk, 2 when it has ended, else 0. */
    public static synchronized int vad_status() {
        return config == null ? STATUS_NONE : status;
    }
}
