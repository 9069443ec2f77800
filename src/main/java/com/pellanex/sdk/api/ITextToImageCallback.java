package com.pellanex.sdk.api;

import java.util.List;

/**
 * 文生图回调
 */
public interface ITextToImageCallback {

    void onCreated(String taskId);

    void onProcessing(String taskId, int pollCount);

    void onSuccess(String taskId, List<String> imageUrls);

    void onError(String taskId, int code, String msg);

    void onCanceled(String taskId, boolean canceled);
}
