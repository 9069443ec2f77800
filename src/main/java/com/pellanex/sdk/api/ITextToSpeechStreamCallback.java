package com.pellanex.sdk.api;

/**
 * Events of a streaming TTS request over the websocket.
 */
public interface ITextToSpeechStreamCallback {

    void onStatus(String reqId, String status, String text);

    void onAudioChunk(String reqId, byte[] audio, boolean isLast);

    void onError(int code, String msg);

    void onCompleted(String reqId);
}
