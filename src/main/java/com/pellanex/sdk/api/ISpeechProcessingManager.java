/*
 * Declares the contract for starting speech recognition and translation sessions, text split
 * requests and text-to-speech, with session results delivered to an ISpeechProcessingCallback. The
 * many startAsrByAudio and startTranslateByAudio overloads differ in which optional settings they
 * take, such as input language, record path, platform, retry limit and padding time. A nested
 * controller handles recording and translation on a Bluetooth device per channel.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.core.opus.BaseOpusDecoder;
import com.pellanex.sdk.core.recorder.BaseAudioRecorder;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.TTsFormat;
import com.pellanex.sdk.req.TTsType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 【音频识别（ASR）与翻译API调用管理接口】
 * <p>音频录制与处理</p>
 */
public interface ISpeechProcessingManager {
    /**
     * 开始 音频转录（语音识别）
     *
     * @param speakerSeparate 是否开启说话人分离
     * @param format          音频格式
     * @param prompt          提示词
     * @param callback        回调接口
     */
    void startAsrByAudio(boolean speakerSeparate, @NotNull TTsFormat format, @Nullable String prompt, @NotNull ISpeechProcessingCallback callback);

    /**
     * Adds recording options: a switch, a record path, a retry limit and a padding time, but no
     * input language.
     */
    public void startAsrByAudio(boolean recordSwitch, final @NotNull TTsFormat format, @Nullable String prompt, @NotNull String recordPath, int maxRetryCount, int paddingTime, @NotNull ISpeechProcessingCallback callback);

    /**
     * Same options as above plus an input language.
     */
    public void startAsrByAudio(boolean recordSwitch, @NotNull LanguageType inputLang, @NotNull TTsFormat format, @Nullable String prompt, @NotNull String recordPath, int maxRetryCount, int paddingTime, @NotNull ISpeechProcessingCallback callback);

    /**
     * Takes an input language without a record path, retry limit or padding time.
     */
    public void startAsrByAudio(boolean recordSwitch, @NotNull LanguageType inputLang, @NotNull TTsFormat format, @Nullable String prompt, @NotNull ISpeechProcessingCallback callback);

    /**
     * The fullest recognition overload, which also names the recognition platform as a string.
     */
    public void startAsrByAudio(boolean recordSwitch, @NotNull LanguageType inputLang, @NotNull TTsFormat format, @Nullable String prompt, @NotNull String recordPath, @NotNull String asrPlatform, int maxRetryCount, int paddingTime, @NotNull ISpeechProcessingCallback callback);

    /**
     * Text request answered through an ISplitRequestCallback; text and callback are both nullable.
     */
    public void extracTraveInfoByText(@Nullable String inputText, @Nullable ISplitRequestCallback callback);

    /**
     * Minimal overload that takes only the callback and leaves every option to the implementation.
     */
    public void startAsrByAudio(@NotNull ISpeechProcessingCallback callback);

    public void setLlmTranslate(boolean llmTranslate);

    /**
     * Translation overload that also takes an integer translation mode.
     */
    public void startTranslateByAudio(int translationMode, @NotNull LanguageType inputLang, @NotNull LanguageType outputLang, boolean speakerSeparate, @NotNull TTsFormat format, @Nullable String prompt, @NotNull ISpeechProcessingCallback callback);


    public void setSpeechProcessingCallback(@NotNull ISpeechProcessingCallback callback);

    /**
     * Sets TTS credentials for one channel; both may be null.
     */
    public void setTtsSpeakerForSession(int channel, @Nullable String ttsAppId, @Nullable String ttsToken);

    /**
     * Synthesises text and reports an audio file path, or an error code and message, to
     * ITextToSpeechCallback.
     */
    public void textToSpeech(@NotNull String inputText, @NotNull String prompt, @NotNull String recordPath, float speechSpeed, @NotNull String platform, @Nullable String appId, @Nullable ITextToSpeechCallback callback);

    /**
     * Stops recording; the overload below does so for one channel.
     */
    public void stopRecoder();

    public void stopRecoder(int channel);

    public void startTranslateByAudio(@NotNull LanguageType inputLang, @NotNull LanguageType outputLang, boolean speakerSeparate, @NotNull TTsFormat format, @Nullable String prompt, @NotNull ISpeechProcessingCallback callback);

    public void startTranslateByAudio(@NotNull LanguageType inputLang, @NotNull LanguageType outputLang, @NotNull ISpeechProcessingCallback callback);

    /**
     * Fullest translation overload: mode, languages, speaker separation, format, prompt, record
     * path, platform, retry limit and padding time.
     */
    public void startTranslateByAudio(int translationMode, @NotNull LanguageType inputLang, @NotNull LanguageType outputLang, boolean speakerSeparate, @NotNull TTsFormat format, @Nullable String prompt, @NotNull String recordPath, @NotNull String asr_platform, int maxRetryCount, int paddingTime, @NotNull ISpeechProcessingCallback callback);

    public void summaryByTextWithSplit(@Nullable String inputText, @Nullable ISplitRequestCallback callback);

    /**
     * Translates text through a split request; both languages may be null.
     */
    public void translateByTextWithSplit(@Nullable String inputText, @Nullable LanguageType inputLang, @Nullable LanguageType outputLang, @Nullable ISplitRequestCallback callback);

    public void cancelSplitRequest();

    public void startTranslateByAudio(@NotNull LanguageType inputLang, @NotNull LanguageType outputLang, boolean speakerSeparate, @NotNull TTsFormat format, @Nullable String prompt, @NotNull String recordPath, int maxRetryCount, int paddingTime, @NotNull ISpeechProcessingCallback callback);

    public void startTranslateByAudio(@NotNull LanguageType inputLang, @NotNull LanguageType outputLang, boolean speakerSeparate, @NotNull TTsFormat format, @Nullable String prompt, @NotNull String recordPath, @NotNull String asrPlatform, int maxRetryCount, int paddingTime, @NotNull ISpeechProcessingCallback callback);

    public void setTtsSpeed(float ttsSpeed);

    void setTtsSampleRate(int ttsSampleRate);

    void enableSpeakerSeparate(boolean speakerSeparator);

    /**
     * Non-null per the annotation; returns the per-channel device controller declared below.
     */
    @NotNull
    IBluetoothDeviceController getBluetoothDeviceHandler();

    /**
     * Binds a recorder to a channel number, so each channel can use a different recorder.
     */
    void bindAudioRecorder(int channel, @NotNull BaseAudioRecorder audioRecorder);

    interface IBluetoothDeviceController {
        /**
         * Overloads start device recording for a channel, with or without suppress tips.
         */
        void startDeviceRecorder(int channel, @NotNull String suppressTips);

        void startDeviceRecorder(int channel);

        void stopDeviceRecorder(int channel);

        void startA2DPTranslate(@Nullable LanguageType inputLang, @Nullable LanguageType outputLang);

        void stopA2DPTranslate();

        void setDeviceTranslateLanguage(@Nullable LanguageType inputLang, @Nullable LanguageType outputLang);

        void setTranslateLanForChannels(@Nullable LanguageType ch1Input, @Nullable LanguageType ch1Output, @Nullable LanguageType ch2Input, @Nullable LanguageType ch2Output);

        void setOpusDecoder(@NotNull BaseOpusDecoder opusDecoder);

        /**
         * Starts recording on a channel with stereo, language, translation and TTS settings in one
         * call; sampleRate is a float here, unlike setTtsSampleRate.
         */
        void startDeviceRecord(int channel, boolean enableStereo, @Nullable LanguageType inputLang, @Nullable LanguageType outputLang, boolean iotTranslate, @Nullable TTsFormat ttsFormat, @Nullable TTsType ttsType, float sampleRate, @Nullable String appId);

        void setCallChannelCount(int channelCount);
    }
}
