/*
 * Declares file-based tasks: a recognition task built from an audio file and a summary task built
 * from text, each reporting its creation through a callback. Task ids can be added to a polling
 * set, cancelled one by one or all removed. Progress, success and failure for polled ids reach the
 * single ITaskProcessStatusListener registered here. The language may be null in both create
 * calls, per the annotations.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.req.LanguageType;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IFileProcessingManager {
    /**
     * 创建文件识别任务
     *
     * @param diarization    说话人追踪
     * @param timestamps     是否需要返回时间戳
     * @param speakerSize    说话人数量
     */
    void createFileAsrTask(@NotNull File file, @Nullable LanguageType language, boolean diarization, boolean timestamps, int speakerSize, @NotNull String fileFormat, @NotNull String suppressTips, @NotNull IFileTaskCreatedCallback callback);

    /**
     * 创建录音纪要任务
     *
     * @param text         文本数据
     * @param language     语言类型
     */
    void createTextSummaryTask(@NotNull String text, @Nullable LanguageType language, @NotNull IFileTaskCreatedCallback createdCallback);

    /**
     * 取消查询任务id
     */
    void cancelQueryTaskId(@NotNull String taskId);

    /**
     * 删除所有查询任务id
     */
    void removeAllQueryTask();

    /**
     * 添加任务到轮询
     */
    void addQueryTaskId(@NotNull String taskId);

    /**
     * 监听任务统一处理
     */
    void setTaskProcessStatusListener(@NotNull ITaskProcessStatusListener processStatusListener);

}
