/*
 * Collects the settings of one request in four groups marked by the comments: common fields,
 * language model fields, speech recognition audio fields and speech synthesis fields, plus a
 * picture format. Several audio fields start with defaults (raw format and codec, 16000 Hz, one
 * channel) and the picture format starts as jpeg, so a caller only sets what differs. Every field
 * is public and also has a setter. The Opus settings live in a separate OpusExtraInfo object that
 * stays null until setExtraInfo is called.
 */
package com.pellanex.sdk.req;

public class VcRequest {
    //1、common
    /**
     *   Request type
     */
    public String type;

    /**
     * Whether to enable debugging(used for debugging)
     */
    public boolean debugEnable;

    /**
     *  the corresponding conversation context
     */
    public String contextId;

    /**
     * 对话id
     */
    public int dialogId;
    // 2、Lmm
    /**
     * Custom prompt word
     */
    public String customPrompt;
    /**
     * Role
     */
    public String role;

    //3、Asr

    /**
     *  Language
     */
    public String language;
    /**
     * Audio format (default raw)
     */
    public String format = "raw";
    /**
     * Sampling rate (default 16000Hz)
     */
    public int sampleRate = 16000;
    /**
     * Number of audio channels (default 1(mono))
     */
    public int channel = 1;
    /**
     *  Audio encoding format (default raw)
     */
    public String codec = "raw";

    /**
     * Opus decoding parameters
     */
    public OpusExtraInfo extraInfo;

    //4、TTs

    public boolean tts;
    /**
     *  type of the transmitted audio file
     */
    public String ttsAudioFormat;
    /**
     * speech speed
     */
    public float ttsSpeed;
    /**
     *   TTs binary burst size
     */
    public int ttsBinaryBurstSize;

    /**
     * speaker ID
     */
    public String ttsSpeakerId;

    /**
     * sampling rate
     */
    public int ttsSampleRate;
    /**
     * whether to send emotion tags
     */
    public boolean emotion;
    /**
     * sample text
     */
    public String sampleText;
    /**
     * timbre type
     */
    public String ttsSpeakerType;

    /**
     * Camera image format (default jpeg)
     */
    public String pictureFormat = "jpeg";

    public String getType() {
        return type;
    }

    public boolean isTts() {
        return tts;
    }

    public boolean isDebugEnable() {
        return debugEnable;
    }

    public String getContextId() {
        return contextId;
    }

    /**
     * An int here, against the long used by TtsRequest.
     */
    public int getDialogId() {
        return dialogId;
    }

    public String getCustomPrompt() {
        return customPrompt;
    }

    public String getRole() {
        return role;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns "raw" unless setFormat replaced it; codec has the same default.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns 16000 unless changed; this is the input audio rate, kept separate from
     * ttsSampleRate, which starts at zero.
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Returns 1, mono, until setChannel changes it.
     */
    public int getChannel() {
        return channel;
    }

    public String getCodec() {
        return codec;
    }

    /**
     * Returns null until setExtraInfo is called, since no OpusExtraInfo is created here.
     */
    public OpusExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public String getTtsAudioFormat() {
        return ttsAudioFormat;
    }

    public int getTtsBinaryBurstSize() {
        return ttsBinaryBurstSize;
    }

    public String getTtsSpeakerId() {
        return ttsSpeakerId;
    }

    public int getTtsSampleRate() {
        return ttsSampleRate;
    }

    /**
     * Returns the emotion flag, which is false until set.
     */
    public boolean getEmotion() {
        return emotion;
    }

    public String getSampleText() {
        return sampleText;
    }

    public String getTtsSpeakerType() {
        return ttsSpeakerType;
    }

    /**
     * Returns "jpeg" unless setPictureFormat replaced it.
     */
    public String getPictureFormat() {
        return pictureFormat;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
    }

    public void setDebugEnable(boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public void setCustomPrompt(String customPrompt) {
        this.customPrompt = customPrompt;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Replaces the raw default; the codec default is changed separately with setCodec.
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Stores the rate as given with no range check, so zero or negative values are kept.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    /**
     * Stores the reference itself, so later changes to the same OpusExtraInfo object show through
     * this request.
     */
    public void setExtraInfo(OpusExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setTtsAudioFormat(String ttsAudioFormat) {
        this.ttsAudioFormat = ttsAudioFormat;
    }

    /**
     * Speed is held as a float here, while TtsRequest uses a double.
     */
    public void setTtsSpeed(float ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
    }

    public void setTtsBinaryBurstSize(int ttsBinaryBurstSize) {
        this.ttsBinaryBurstSize = ttsBinaryBurstSize;
    }

    public void setTtsSpeakerId(String ttsSpeakerId) {
        this.ttsSpeakerId = ttsSpeakerId;
    }

    public void setTtsSampleRate(int ttsSampleRate) {
        this.ttsSampleRate = ttsSampleRate;
    }

    public void setEmotion(boolean emotion) {
        this.emotion = emotion;
    }

    public void setSampleText(String sampleText) {
        this.sampleText = sampleText;
    }

    public void setTtsSpeakerType(String ttsSpeakerType) {
        this.ttsSpeakerType = ttsSpeakerType;
    }

    /**
     * Overwrites the jpeg default; passing null leaves the field null.
     */
    public void setPictureFormat(String pictureFormat) {
        this.pictureFormat = pictureFormat;
    }
}
