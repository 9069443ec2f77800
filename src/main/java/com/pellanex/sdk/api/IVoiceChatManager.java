/*
 * Declares voice chat control: text requests, speaker choice, start, stop and interrupt, TTS
 * speed, and notices of playback start and end. Events go to an IVoiceChatCallback. A nested
 * controller acts per channel on a Bluetooth device, syncing TTS playback start and stop and
 * stopping chat.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.req.VcSpeaker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IVoiceChatManager {

    void requestByText(@Nullable String text, boolean speaking);

    void getVcSpeakerList(@Nullable ISpeakerListCallback callback);

    void setVcSpeaker(@Nullable VcSpeaker vcSpeaker);

    void stop();

    void setVoiceChatCallback(@NotNull IVoiceChatCallback callback);

    void startVoiceChat();

    void stopVoiceChat();

    void audioPlayEnd();

    @NotNull
    IBluetoothDeviceController getBluetoothDeviceHandler();

    void interrupt();

    void audioPlayStart();

    void setTtsSpeed(float ttsSpeed);

    interface IBluetoothDeviceController {
        void syncPlayTtsToDevice(int channel);

        void syncStopPlayTtsToDevice(int channel);

        void stopVoiceChat(int channel);
    }
}
