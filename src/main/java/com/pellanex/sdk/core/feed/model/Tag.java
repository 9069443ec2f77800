/*
 * Describes one content tag as sent in JSON. The item count arrives under the key "count" and is
 * stored as contentTotalNum. The "timestamp" key is stored as date, a raw string.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

/**
 * 标签类
 */
public class Tag {
    
    @SerializedName("count")
    public int contentTotalNum;
    
    @SerializedName("timestamp")
    public String date;
    
    @SerializedName("tagId")
    public String tagId;
    
    @SerializedName("tagName")
    public String tagName;

    public Tag() {
    }

    /**
     * Two tags are equal when their tagIds match, whatever their names or counts, and hashCode
     * hashes the same field; tagId must be set before either is used.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Tag tag = (Tag) o;
        return tagId.equals(tag.tagId);
    }

    public int getContentTotalNum() {
        return contentTotalNum;
    }

    public String getDate() {
        return date;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    public int hashCode() {
        return tagId.hashCode();
    }

    public void setContentTotalNum(int contentTotalNum) {
        this.contentTotalNum = contentTotalNum;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
