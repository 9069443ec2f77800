/*
 * Declares text-to-image generation: start a job from a prompt, size and style id, then query or
 * cancel it by task id.
 */
package com.pellanex.sdk.api;

public interface ITextToImageManager {

    void startTextToImage(String prompt,
                          int width,
                          int height,
                          int styleId,
                          ITextToImageCallback callback);

    void queryByTaskId(String taskId,
                       ITextToImageCallback callback);

    void cancelTextToImage(String taskId);
}
