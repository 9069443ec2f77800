/*
 * Holds the settings of one speech request message: its type, audio payload and format, languages,
 * file id and text, plus flags for translation, summary, speaker separation and speech synthesis
 * with speaker and speed options. Fields are public and also reachable through plain getters and
 * setters, which only read or assign without validation. Every field has a getter and a setter
 * except ttsSpeed, which has only a setter.
 */
package com.pellanex.sdk.core.asr;

import com.pellanex.sdk.req.OpusExtraInfo;

public class WsAsrReq {

    /**
     * These are the values meant for the type field; nothing here checks that type holds one of
     * them, and type starts as null.
     */
    public static final String TYPE_START = "start";
    public static final String TYPE_DATA = "data";
    public static final String TYPE_STOP = "stop";
    public String type;
    public String data;
    /**
     * ttsAudioFormat has no default and stays null until set, while ttsSampleRate starts at 16000
     * independently of sampleRate.
     */
    public String ttsAudioFormat;
    public int ttsSampleRate = 16000;
    /**
     * format and codec both default to "raw" and are set separately, so changing one leaves the
     * other as it was.
     */
    public String format = "raw";
    public String codec = "raw";
    public String language;
    public String targetLanguage;
    public String fileId;
    /**
     * Text content
     */
    public String text;
    /**
     * Audio defaults to 16000 samples per second on one channel, with enableItn on.
     */
    public int sampleRate = 16000;
    public int channel = 1;
    public boolean enableItn = true;
    /**
     * translate and the flags after it start false because they have no initializer.
     */
    public boolean translate;
    public boolean summary;
    public boolean enableTranslateImprove;
    public boolean llmTranslate;
    public boolean tts;
    /**
     * ttsType and the speaker fields below start as null until set.
     */
    public String ttsType;
    /**
     * TTS speaker name
     */
    public String ttsSpeaker;
    /**
     * TTS speaker type
     */
    public String ttsSpeakerType;
    /**
     * TTS speaker id
     */
    public String ttsSpeakerId;
    /**
     * Additional parameters for Opus format
     */
    public OpusExtraInfo extraInfo;
    /**
     * Whether to enable speaker separation, default is false
     */
    public boolean speakerSeparate = false;

    /**
     * Non-streaming intermediate result waiting time
     */
    public int endWindowSize;

    /**
     * Speech synthesis speed
     */
    public float ttsSpeed;

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public boolean isTranslate() {
        return translate;
    }

    public void setTranslate(boolean translate) {
        this.translate = translate;
    }

    public String getData() {
        return data;
    }

    public OpusExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(OpusExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public boolean isEnableItn() {
        return enableItn;
    }

    public void setEnableItn(boolean enableItn) {
        this.enableItn = enableItn;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }


    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnableTranslateImprove() {
        return enableTranslateImprove;
    }

    public void setEnableTranslateImprove(boolean enableTranslateImprove) {
        this.enableTranslateImprove = enableTranslateImprove;
    }

    public boolean isLlmTranslate() {
        return llmTranslate;
    }

    public void setLlmTranslate(boolean llmTranslate) {
        this.llmTranslate = llmTranslate;
    }


    /**
     * @return the speakerSeparate
     */
    public boolean isSpeakerSeparate() {
        // speakerSeparate is initialized to false explicitly, which matches the Java default for
        // boolean.
        return speakerSeparate;
    }

    /**
     * @return the text content
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text content to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @param speakerSeparate the speakerSeparate to set
     */
    public void setSpeakerSeparate(boolean speakerSeparate) {
        this.speakerSeparate = speakerSeparate;
    }

    /**
     * endWindowSize has no initializer, so it is 0 until set; the setter stores any int, including
     * negatives.
     */
    public int getEndWindowSize() {
        return endWindowSize;
    }

    public void setEndWindowSize(int endWindowSize) {
        this.endWindowSize = endWindowSize;
    }

    public boolean isTts() {
        return tts;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
    }

    public String getTtsType() {
        return ttsType;
    }

    public void setTtsType(String ttsType) {
        this.ttsType = ttsType;
    }

    public String getTtsAudioFormat() {
        return ttsAudioFormat;
    }

    public void setTtsAudioFormat(String ttsAudioFormat) {
        this.ttsAudioFormat = ttsAudioFormat;
    }

    public int getTtsSampleRate() {
        return ttsSampleRate;
    }

    public void setTtsSampleRate(int ttsSampleRate) {
        this.ttsSampleRate = ttsSampleRate;
    }

    public String getTtsSpeaker() {
        return ttsSpeaker;
    }

    public void setTtsSpeaker(String ttsSpeaker) {
        this.ttsSpeaker = ttsSpeaker;
    }

    public String getTtsSpeakerType() {
        return ttsSpeakerType;
    }

    public void setTtsSpeakerType(String ttsSpeakerType) {
        this.ttsSpeakerType = ttsSpeakerType;
    }

    public String getTtsSpeakerId() {
        return ttsSpeakerId;
    }

    public void setTtsSpeakerId(String ttsSpeakerId) {
        this.ttsSpeakerId = ttsSpeakerId;
    }

    /**
     * ttsSpeed starts at 0.0f and is written only through this setter or the public field.
     */
    public void setTtsSpeed(float ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
    }
}
