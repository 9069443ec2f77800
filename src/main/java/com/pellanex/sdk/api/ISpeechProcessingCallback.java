/*
 * Receives the output of a speech processing session: recorded audio, the saved file path,
 * recognition, translation and speaker results, TTS audio, and the error, close and stop signals.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.core.asr.AsrRes;

import java.io.IOException;

/**
 * API 调用回调接口
 *
 */
public interface ISpeechProcessingCallback {

    /**
     * Default no-op methods like this one let an implementer handle only the mono callbacks; each
     * stereo variant adds the channel.
     */
    default void onIntensityData(int channel, float[][] histogram) {
    }

    void onLastPackage();

    void onVoiceRecord(byte[] bytes);

    void onFileSaved(String path);

    void onRecognizeText(AsrRes text);

    default void onStereoRecognizeText(int channel, AsrRes text) {
    }

    void onTranslateText(AsrRes text);

    default void onStereoTranslateText(int channel, AsrRes text) {
    }

    void onSpeakerResult(AsrRes asrRes);

    default void onStereoSpeakerResult(int channel, AsrRes asrRes) {
    }

    /**
     * The only method declared to throw IOException, so an implementation may write the TTS bytes
     * out without catching it.
     */
    void onTtsResult(int seq, byte[] bytes, int sampleRate, String text) throws IOException;

    default void onStereoTtsResult(int channel, int seq, byte[] bytes) {
    }

    void onError(int errorCode, String errorMsg);

    void onClose();

    void onStop(String message);
}
