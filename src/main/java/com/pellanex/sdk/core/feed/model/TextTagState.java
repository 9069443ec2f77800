/*
 * Tracks reading progress for one text tag (news or jokes) with plain counters instead of a set of
 * ids. readCount holds the overall progress, and readPageNum with currentPageReadCount hold the
 * position within paged results. Nothing here ties the counters together or bounds them by
 * totalCount, and callers update each one through its setter.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

/**
 * 文本类标签的状态（News/Joke）
 */
public class TextTagState {
    
    @SerializedName("tag")
    public Tag tag;
    
    @SerializedName("totalCount")
    public int totalCount;
    
    @SerializedName("readCount")
    public int readCount;
    
    @SerializedName("readPageNum")
    public int readPageNum;
    
    @SerializedName("currentPageReadCount")
    public int currentPageReadCount;
    
    @SerializedName("cloudUpdateDate")
    public String cloudUpdateDate;

    /**
     * The tag must be non-null because its count seeds totalCount; every counter starts at 0 and
     * cloudUpdateDate as an empty string.
     */
    public TextTagState(Tag tag) {
        this.tag = tag;
        this.totalCount = tag.getContentTotalNum();
        this.readCount = 0;
        this.readPageNum = 0;
        this.currentPageReadCount = 0;
        this.cloudUpdateDate = "";
    }

    public String getCloudUpdateDate() {
        return cloudUpdateDate;
    }

    public int getCurrentPageReadCount() {
        return currentPageReadCount;
    }

    public int getReadCount() {
        return readCount;
    }

    public int getReadPageNum() {
        return readPageNum;
    }

    public Tag getTag() {
        return tag;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Zeroes only the three progress counters; tag, totalCount and cloudUpdateDate are kept.
     */
    public void resetState() {
        this.readCount = 0;
        this.readPageNum = 0;
        this.currentPageReadCount = 0;
    }

    public void setCloudUpdateDate(String cloudUpdateDate) {
        this.cloudUpdateDate = cloudUpdateDate;
    }

    public void setCurrentPageReadCount(int currentPageReadCount) {
        this.currentPageReadCount = currentPageReadCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public void setReadPageNum(int readPageNum) {
        this.readPageNum = readPageNum;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
