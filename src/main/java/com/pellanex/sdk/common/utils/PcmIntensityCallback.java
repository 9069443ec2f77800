package com.pellanex.sdk.common.utils;

public interface PcmIntensityCallback {

    /**
     * @param type channel count of the buffer, 1 for mono or 2 for stereo
     * @param pcm  one row per channel, each holding the level of every band in 0..1
     */
    void onPcmIntensity(int type, float[][] pcm);

    void onError(String message);
}
