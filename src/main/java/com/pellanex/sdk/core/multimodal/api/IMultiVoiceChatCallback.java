/*
 * Callback contract for a voice chat session that reports the connection opening, speech
 * recognition, intent and reply text, numbered audio chunks, errors, state changes and saved audio
 * files. Every object parameter is nullable, so implementations must handle null.
 */
package com.pellanex.sdk.core.multimodal.api;

import com.pellanex.sdk.core.model.VoiceChatIntent;

import org.jetbrains.annotations.Nullable;

public interface IMultiVoiceChatCallback {
    void onOpen();

    void onAsr(int conversationIndex, boolean definite, @Nullable String result);

    void onIntent(@Nullable VoiceChatIntent intent, int conversationIndex, @Nullable String result);

    void onResponse(int conversationIndex, boolean finish, @Nullable String content);

    void onSpeech(int conversationIndex, int sequence, @Nullable byte[] speech);

    void onError(int code, @Nullable String msg);

    void onStateChange(@Nullable String state);

    void onAudioFileSave(@Nullable String filePath);
}
