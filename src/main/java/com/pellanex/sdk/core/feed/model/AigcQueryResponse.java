/*
 * Holds the JSON result of an AIGC image-generation query, with Gson filling each field from the
 * key named in its annotation. Callers read the fields or getters and then classify the response
 * with isProcessing and isSuccess. The two checks look at different fields, so a response can pass
 * neither. For example, statusCode 200 with taskId "t1" and an empty imageList makes both return
 * false.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * AIGC 查询响应类
 */
public class AigcQueryResponse {
    
    @SerializedName("count")
    public int count;
    
    @SerializedName("imageList")
    public List<String> imageList;
    
    @SerializedName("prompt")
    public String prompt;
    
    @SerializedName("statusCode")
    public int statusCode;
    
    @SerializedName("statusDesc")
    public String statusDesc;
    
    @SerializedName("style")
    public String style;
    
    @SerializedName("taskId")
    public String taskId;
    
    @SerializedName("width")
    public int width;

    public AigcQueryResponse() {
    }

    public int getCount() {
        return count;
    }

    public List<String> getImageList() {
        return imageList;
    }

    public String getPrompt() {
        return prompt;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public String getStyle() {
        return style;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getWidth() {
        return width;
    }

    // Neither a taskId nor any images yet: treated as still processing
    public boolean isProcessing() {
        // Both conditions must hold, so a non-empty taskId alone ends the processing state even
        // when no image has arrived; statusCode is not consulted here.
        return (taskId == null || taskId.isEmpty()) &&
                (imageList == null || imageList.isEmpty());
    }

    /**
     * Success needs code 200 and at least one image URL; a 200 whose imageList is null or empty
     * still counts as not successful.
     */
    public boolean isSuccess() {
        return statusCode == 200 && imageList != null && !imageList.isEmpty();
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setImageList(List<String> imageList) {
        this.imageList = imageList;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
