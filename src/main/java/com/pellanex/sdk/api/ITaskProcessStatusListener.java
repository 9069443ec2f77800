/*
 * Receives updates for a polled task id: a percent while processing, then a result on success or a
 * message on failure.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.core.model.FileTaskResult;

import org.jetbrains.annotations.NotNull;

public interface ITaskProcessStatusListener {
    void onProcessing(@NotNull String taskId, int percent);

    void onSuccess(@NotNull String taskId, @NotNull FileTaskResult fileTaskResult);

    void onFailure(@NotNull String taskId, @NotNull String message);
}
