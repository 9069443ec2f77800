/*
 * Base for Opus decoders: decode is left abstract, and decoded PCM passed to onDecodedPCMData is
 * turned into intensity data that goes, along with stereo PCM itself, to the registered
 * PcmDataListener. Decode outcomes go to a DecoderStateListener through fireDecoderSuccess and
 * fireDecoderError. Both listeners are public fields read at each callback, so replacing or
 * clearing one affects the next delivery, and a notification is skipped when its listener is null.
 */
package com.pellanex.sdk.core.opus;

import com.pellanex.sdk.business.BizLog;
import com.pellanex.sdk.common.utils.PcmIntensityCalculator;
import com.pellanex.sdk.common.utils.PcmIntensityCallback;

/**
 * @Description: OPUS解码基类，定义解码器核心功能
 */
public abstract class BaseOpusDecoder implements IOpusDecoder {

    public static final String TAG = "BaseOpusDecoder";
    /**
     * Equals 2^15, the magnitude of the lowest signed 16-bit sample.
     */
    public static final float MAX_16_BIT_VALUE = 32768.0f;

    // PCM数据输出监听
    public PcmDataListener pcmDataListener;
    // 解码器状态监听
    public DecoderStateListener decoderStateListener;

    public void onDecodedPCMData(int channelCount, int seq, int type, byte[] pcmdata) {
        BizLog.log(new StringBuilder("onDecodedPCMData channelCount=").append(channelCount).append(", requestId=").append(seq)
                .append(", index=").append(type).append(", pcmdata.length="), pcmdata != null ? pcmdata.length : 0, TAG);
        // Mono input produces only intensity data, two-channel input also forwards the raw PCM,
        // and any other channel count is only logged. pcmdata must be non-null on both handled
        // paths because its length sizes the calculator.
        if (channelCount == 1) {
            PcmIntensityCalculator calculator = new PcmIntensityCalculator(pcmdata.length, new PcmIntensityCallback() {
                @Override
                public void onPcmIntensity(int type, float[][] pcm) {
                    if (pcmDataListener != null) {
                        pcmDataListener.onIntensityData(type, pcm);
                    }
                }

                @Override
                public void onError(String message) {
                    // 缺省
                }
            });
            calculator.processMonoPcm(pcmdata);
        }
        else if (channelCount == 2) {
            PcmIntensityCalculator calculator = new PcmIntensityCalculator(pcmdata.length, new PcmIntensityCallback() {
                @Override
                public void onPcmIntensity(int type, float[][] pcm) {
                    if (pcmDataListener != null) {
                        pcmDataListener.onIntensityData(type, pcm);
                    }
                }

                @Override
                public void onError(String message) {
                    // 缺省
                }
            });
            calculator.processStereoPcm(pcmdata);

            if (pcmDataListener != null) {
                // seq goes in as the first argument and type as the second, which follows the
                // listener's parameter order but not its parameter names.
                pcmDataListener.onStereoData(seq, type, pcmdata);
            }
        }
    }

    public static class DecoderConfig {
        /**
         * The defaults describe 16 kHz, 16-bit stereo audio with 320 samples per frame, i.e. 320 /
         * 16000 = 20 ms per frame, and an encoded frame length of 80.
         */
        public int sampleRate = 16000;
        public int numChannels = 2;
        public int encodedFrameLength = 80;
        public int originalSamplesPerFrame = 320;
        public int bitDepth = 16;
        public int totalDataLength = -1;
    }

    /**
     * 解码状态监听接口
     */
    public interface DecoderStateListener {
        /**
         * 解码成功回调
         */
        void onDecoderSucceeded(int code, int msg);
        /**
         * 解码失败回调
         */
        void onDecoderError(int code, int subCode, int num, String msg);
    }

    /**
     * PCM(Pulse Code Modulation)数据监听接口
     */
    public interface PcmDataListener {
        /**
         * 双声道音频数据回调（立体声）
         */
        void onStereoData(int code, int requestId, byte[] audioData);

        /**
         * 音频强度数据回调
         */
        void onIntensityData(int sampleRate, float[][] audioFloats);
    }

    /**
     * After this, onDecodedPCMData still computes intensity but discards it, and decode results
     * are no longer reported.
     */
    public void clearListeners() {
        pcmDataListener = null;
        decoderStateListener = null;
    }

    public void setPCMDataListener(PcmDataListener pcmDataListener) {
        this.pcmDataListener = pcmDataListener;
    }

    /**
     * 解码成功方法
     */
    public void fireDecoderSuccess(int code, int msg) {
        if (decoderStateListener != null) {
            decoderStateListener.onDecoderSucceeded(code, msg);
        }
    }

    /**
     * 解码失败方法
     */
    public void fireDecoderError(int code, int subCode, int num, String msg) {
        if (decoderStateListener != null) {
            decoderStateListener.onDecoderError(code, subCode, num, msg);
        }
    }

    public void setDecoderStateListener(DecoderStateListener decoderStateListener) {
        this.decoderStateListener = decoderStateListener;
    }

    /**
     * 解码方法
     */
    @Override
    public abstract void decode(DecoderConfig config, int requestId, int type, byte[] opusFrames);
}
