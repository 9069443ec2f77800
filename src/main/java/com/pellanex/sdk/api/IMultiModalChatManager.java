/*
 * Declares multimodal chat: asking a question about image bytes, sending plain text to the model,
 * and running voice chat with speaker choice, interruption and TTS speed. Voice chat events reach
 * the registered IVoiceChatCallback. audioPlayEnd, with or without a channel, tells the manager
 * that playback of a reply has finished.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.req.VcSpeaker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IMultiModalChatManager {

    /**
     * Pushes raw image bytes into the manager apart from the question-based calls; the bytes must
     * be non-null per the annotation.
     */
    void fireImageData(@NotNull byte[] bytes);

    /**
     * 准备上传图片
     */
    void prepareUploadImage();

    /**
     * 通过文本识别图片
     *
     * @param question 问题
     * @param bytes    图片数据
     */
    void recognizeImageByText(@NotNull String question, @NotNull byte[] bytes);

    /**
     * 通过文本识别图片
     *
     * @param question        问题
     * @param bytes           图片数据
     */
    void recognizeImageByText(@NotNull String question, @NotNull byte[] bytes, boolean usePreConnected);

    /**
     * 文案请求大模型
     */
    void requestByText(@NotNull String text);

    /**
     * 获取音色列表
     */
    void getVcSpeakerList(@Nullable ISpeakerListCallback callback);

    /**
     * 设置音色
     */
    void setVcSpeaker(@Nullable VcSpeaker speaker);

    /**
     * 设置回调接口
     */
    void setVoiceChatCallback(@NotNull IVoiceChatCallback callback);

    /**
     * 开始语音交互
     */
    void startVoiceChat();

    /**
     * 停止语音交互
     */
    void stopVoiceChat();

    /**
     * 当音频播放完成时回调
     */
    void audioPlayEnd();

    /**
     * 当音频播放完成时回调
     */
    void audioPlayEnd(int channel);

    /**
     * 打断当前交互
     */
    void interrupt();

    /**
     * 调节TTS的语速
     */
    void setTtsSpeed(float speed);
}
