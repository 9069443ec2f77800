/*
 * Receives voice chat events tagged with sequence numbers: recognised text, response text, a
 * detected intent, the TTS sample rate and speech audio, plus open, state, saved-file and error
 * events.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.core.model.VoiceChatIntent;

public interface IVoiceChatCallback {

    void onOpen();

    /**
     * 内部过程状态
     */
    void onStateChange(String msg);

    /**
     * 内部过程状态
     *
     * @param stateCode 状态码
     */
    default void onStateChange(int stateCode, String msg) {
        // By default the coded variant drops the code and forwards to the message-only one, so an
        // implementer needs only one state handler.
        onStateChange(msg);
    }

    void onAudioFileSave(String filePath);

    void onAsr(int sequenceNumber, boolean isEOS, String text);

    void onResponse(int sequenceNumber, boolean lastResponse, String responseText);

    void onIntent(VoiceChatIntent voiceChatIntent, int sequenceNumber, String text);

    void onTtsSampleRate(int sequenceNumber, int sampleRate);

    void onSpeech(int sequenceNumber, int sampleRate, int channelNumber, byte[] speechData);

    void onError(int code, String message);

}
