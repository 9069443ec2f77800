package com.pellanex.sdk.common.utils;

/**
 * Splits a 16-bit little-endian PCM buffer into BAND_COUNT equal bands per channel and reports the
 * RMS level of each band, scaled to 0..1.
 */
public class PcmIntensityCalculator {

    public static final int BAND_COUNT = 16;
    public static final float MAX_16_BIT_VALUE = 32768.0f;

    private final int pcmLength;
    private final PcmIntensityCallback callback;

    public PcmIntensityCalculator(int pcmLength, PcmIntensityCallback callback) {
        this.pcmLength = pcmLength;
        this.callback = callback;
    }

    public void processMonoPcm(byte[] pcm) {
        process(pcm, 1);
    }

    /**
     * Samples are interleaved left, right.
     */
    public void processStereoPcm(byte[] pcm) {
        process(pcm, 2);
    }

    private void process(byte[] pcm, int channels) {
        if (pcm == null || pcm.length != pcmLength || pcm.length % (2 * channels) != 0) {
            callback.onError("invalid pcm length");
            return;
        }
        int frames = pcm.length / (2 * channels);
        if (frames < BAND_COUNT) {
            callback.onError("pcm too short");
            return;
        }
        int framesPerBand = frames / BAND_COUNT;
        float[][] levels = new float[channels][BAND_COUNT];
        for (int ch = 0; ch < channels; ch++) {
            for (int band = 0; band < BAND_COUNT; band++) {
                double sum = 0;
                for (int f = band * framesPerBand; f < (band + 1) * framesPerBand; f++) {
                    int i = (f * channels + ch) * 2;
                    float sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) / MAX_16_BIT_VALUE;
                    sum += sample * sample;
                }
                levels[ch][band] = (float) Math.sqrt(sum / framesPerBand);
            }
        }
        callback.onPcmIntensity(channels, levels);
    }
}
