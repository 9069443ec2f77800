package com.pellanex.sdk.api;

import org.jetbrains.annotations.Nullable;

/**
 * API 调用回调接口
 *
 */
public interface ITextToSpeechCallback {

    /**
     * onResult
     *
     * @param audioFilePath 音频文件路径
     */
    void onResult(@Nullable String audioFilePath);

    /**
     * 错误回调
     */
    void onError(int code, @Nullable  String errorMsg);
}
