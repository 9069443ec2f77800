package com.pellanex.sdk.core.asr;

/**
 * Playback parameters sent by the asr websocket in a code 600001 message, ahead of the TTS audio
 * of the same requestId. A field missing from the message stays null.
 */
public class TtsPlayProtocol600001 {

    public String requestId;
    // 播放音频采样率
    public Integer playAudioSampleRate;
    // 播放音频位深，如 "16bit"
    public String playAudioBit;

    public String getRequestId() {
        return requestId;
    }

    public Integer getPlayAudioSampleRate() {
        return playAudioSampleRate;
    }

    public String getPlayAudioBit() {
        return playAudioBit;
    }
}
