/*
 * Declares voice cloning: register a callback, fetch the preset clone text, then start and later
 * stop cloning.
 */
package com.pellanex.sdk.api;

import org.jetbrains.annotations.NotNull;

public interface IVoiceCloneManager {

    /**
     * 设置回调接口
     */
    void setVoiceCloneCallback(@NotNull IVoiceCloneCallback callback);

    /**
     * 预制的克隆文本
     */
    @NotNull
    String getVoiceCloneText();

    /**
     * 开始克隆声音
     */
    void startVoiceClone();

    /**
     * 停止克隆
     */
    void stopVoiceClone();
}
