/*
 * Tracks reading progress for one image tag by remembering which content ids have been read,
 * rather than keeping a counter. getReadCount is the set's size, so marking the same id twice
 * counts once. For example, after markContentRead on "a", "b", "a" the read count is 2, while
 * totalCount stays at the value taken from the tag.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Set;

/**
 * 图片（壁纸）标签的状态
 */
public class ImageTagState {
    
    @SerializedName("tag")
    public Tag tag;
    
    @SerializedName("totalCount")
    public int totalCount;
    
    @SerializedName("readContentIds")
    public Set<String> readContentIds;
    
    @SerializedName("cloudUpdateDate")
    public String cloudUpdateDate;

    /**
     * The tag must be non-null because its count seeds totalCount; cloudUpdateDate starts as an
     * empty string.
     */
    public ImageTagState(Tag tag) {
        this.tag = tag;
        this.totalCount = tag.getContentTotalNum();
        this.readContentIds = new HashSet<>();
        this.cloudUpdateDate = "";
    }

    public String getCloudUpdateDate() {
        return cloudUpdateDate;
    }

    public Set<String> getReadContentIds() {
        return readContentIds;
    }

    public int getReadCount() {
        return readContentIds != null ? readContentIds.size() : 0;
    }

    public Tag getTag() {
        return tag;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * 检查某个contentId是否已读
     */
    public boolean isContentRead(String contentId) {
        return readContentIds != null && readContentIds.contains(contentId);
    }

    /**
     * 标记某个contentId为已读
     */
    public void markContentRead(String contentId) {
        // Null ids are ignored, and so is every call once readContentIds has been set to null.
        if (readContentIds != null && contentId != null) {
            readContentIds.add(contentId);
        }
    }

    /**
     * Clears only the read ids; tag, totalCount and cloudUpdateDate are kept.
     */
    public void resetState() {
        if (readContentIds != null) {
            readContentIds.clear();
        }
    }

    public void setCloudUpdateDate(String cloudUpdateDate) {
        this.cloudUpdateDate = cloudUpdateDate;
    }

    public void setReadContentIds(Set<String> readContentIds) {
        this.readContentIds = readContentIds;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
