package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

/**
 * AIGC 创建任务响应类: the taskId to poll for the generated images.
 */
public class AigcCreateResponse {

    @SerializedName("code")
    public int code;

    @SerializedName("msg")
    public String msg;

    @SerializedName("taskId")
    public String taskId;

    public AigcCreateResponse() {
    }

    public String getMsg() {
        return msg;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * Only the code is checked here; the caller checks the taskId separately.
     */
    public boolean isSuccess() {
        return code == 200;
    }
}
