/*
 * Carries the parameters of a speech synthesis request as public fields with matching getters and
 * setters, so it can be filled either way before being serialized. Only debugEnable has an
 * explicit JSON key, DebugEnable, given through the Gson annotation; the other fields carry no
 * annotation. Nothing is preset: strings start null, numbers at zero and the flag false until a
 * setter or a direct assignment changes them.
 */
package com.pellanex.sdk.core.wssmessage;

import com.google.gson.annotations.SerializedName;

/**
 * Speech Synthesis Request Parameters
 */
public class TtsRequest {

    /**
     * Speech synthesis type
     */
    public String type;

    /**
     * Debug Mode
     */
    @SerializedName("DebugEnable")
    public boolean debugEnable;

    /**
     * Voice Type
     */
    public String ttsSpeakerId;

    /**
     * Audio format
     */
    public String ttsAudioFormat;

    /**
     * Sampling rate
     */
    public int ttsSampleRate;

    /**
     * Binary burst size
     */
    public int ttsBinaryBurstSize;

    /**
     * Binary burst delay
     */
    public int ttsBinaryBurstDelay;

    /**
     * The corresponding dialog
     */
    public long dialogId;

    /**
     * Speech rate
     */
    public double ttsSpeed;

    /**
     * TTS text
     */
    public String sampleText;

    /**
     * Speaker Type
     */
    public String ttsSpeakerType;

    public String getType() {
        return type;
    }
    /**
     * Reads the field written under the DebugEnable key, which is capitalised unlike the other
     * field names in this class.
     */
    public boolean isDebugEnable() { return debugEnable; }
    public String getTtsSpeakerId() { return ttsSpeakerId; }
    public String getTtsAudioFormat() { return ttsAudioFormat; }
    public int getTtsSampleRate() { return ttsSampleRate; }
    /**
     * Returns zero unless set; the size is passed through unchecked, and so is the burst delay.
     */
    public int getTtsBinaryBurstSize() {
        return ttsBinaryBurstSize;
    }

    public int getTtsBinaryBurstDelay() {
        return ttsBinaryBurstDelay;
    }

    /**
     * Dialog ids are held as a long here, while TextRequest and VcRequest keep them as an int.
     */
    public long getDialogId() {
        return dialogId;
    }

    /**
     * Speed is a double here, while VcRequest stores its speed as a float.
     */
    public double getTtsSpeed() {
        return ttsSpeed;
    }

    public String getSampleText() {
        return sampleText;
    }

    public String getTtsSpeakerType() {
        return ttsSpeakerType;
    }

    /**
     * No setter checks or trims its argument, so null or empty strings are stored exactly as
     * given.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setDebugEnable(boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    public void setTtsSpeakerId(String ttsSpeakerId) {
        this.ttsSpeakerId = ttsSpeakerId;
    }

    public void setTtsAudioFormat(String ttsAudioFormat) {
        this.ttsAudioFormat = ttsAudioFormat;
    }

    public void setTtsSampleRate(int ttsSampleRate) {
        this.ttsSampleRate = ttsSampleRate;
    }

    public void setTtsBinaryBurstSize(int ttsBinaryBurstSize) {
        this.ttsBinaryBurstSize = ttsBinaryBurstSize;
    }

    public void setTtsBinaryBurstDelay(int ttsBinaryBurstDelay) {
        this.ttsBinaryBurstDelay = ttsBinaryBurstDelay;
    }

    public void setDialogId(long dialogId) {
        this.dialogId = dialogId;
    }

    public void setTtsSpeed(double ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
    }

    public void setSampleText(String sampleText) {
        this.sampleText = sampleText;
    }

    public void setTtsSpeakerType(String ttsSpeakerType) {
        this.ttsSpeakerType = ttsSpeakerType;
    }
}
