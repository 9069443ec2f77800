package com.pellanex.sdk.api;

/**
 * Result of creating a file ASR or text summary task.
 */
public interface IFileTaskCreatedCallback {

    void onTaskCreated(String taskId);

    void onError(int code, String msg);
}
