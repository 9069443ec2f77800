/*
 * Pairs one Content item with the id and name of its tag, so a flat list of items can still be
 * traced back to a tag; the no-argument constructor leaves every field null.
 */
package com.pellanex.sdk.core.feed.model;

/**
 * 内容和tag绑定的类
 */
public class ContentWithTag {
    
    public Content content;
    public String tagId;
    public String tagName;

    public ContentWithTag() {
    }

    public ContentWithTag(Content content, String tagId, String tagName) {
        this.content = content;
        this.tagId = tagId;
        this.tagName = tagName;
    }

    public Content getContent() {
        return content;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
