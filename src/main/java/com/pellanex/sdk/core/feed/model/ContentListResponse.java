/*
 * Models a paged content-list reply: a top-level code, msg and requestId plus a list of
 * TagContentGroup entries. Each entry carries one tag's Content items with the paging values sent
 * alongside them. Gson fills the fields from the annotated keys. Callers check isSuccess before
 * reading results, and getFirstTagContent gives the first group.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 内容列表响应类
 */
public class ContentListResponse {
    
    /**
     * Groups one tag's contents with its paging values; date and type are kept as raw strings, and
     * nothing here parses or checks them.
     */
    public static class TagContentGroup {
        @SerializedName("contents")
        public List<Content> contents;
        
        @SerializedName("date")
        public String date;
        
        @SerializedName("pageNum")
        public int pageNum;
        
        @SerializedName("pageSize")
        public int pageSize;
        
        @SerializedName("tagId")
        public String tagId;
        
        @SerializedName("tagName")
        public String tagName;
        
        @SerializedName("total")
        public int total;
        
        @SerializedName("type")
        public String type;

        public TagContentGroup() {
        }

        public List<Content> getContents() {
            return contents;
        }

        public String getDate() {
            return date;
        }

        public int getPageNum() {
            return pageNum;
        }

        public int getPageSize() {
            return pageSize;
        }

        public String getTagId() {
            return tagId;
        }

        public String getTagName() {
            return tagName;
        }

        public int getTotal() {
            return total;
        }

        public String getType() {
            return type;
        }

        public void setContents(List<Content> contents) {
            this.contents = contents;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setTagId(String tagId) {
            this.tagId = tagId;
        }

        public void setTagName(String tagName) {
            this.tagName = tagName;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
    
    @SerializedName("code")
    public int code;
    
    @SerializedName("msg")
    public String msg;
    
    @SerializedName("requestId")
    public String requestId;
    
    /**
     * Stays null when the key is absent from the JSON, which both helpers below guard against.
     */
    @SerializedName("results")
    public List<TagContentGroup> results;

    public ContentListResponse() {
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null rather than throwing when results is null or empty, otherwise the group at
     * index 0; callers must null-check the result.
     */
    public TagContentGroup getFirstTagContent() {
        return results != null && !results.isEmpty() ? results.get(0) : null;
    }

    public String getMsg() {
        return msg;
    }

    public String getRequestId() {
        return requestId;
    }

    public List<TagContentGroup> getResults() {
        return results;
    }

    /**
     * Requires code 200 and at least one group, so a 200 with an empty results list is reported as
     * failure. The groups' own contents lists are not checked and may still be empty.
     */
    public boolean isSuccess() {
        return code == 200 && results != null && !results.isEmpty();
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setResults(List<TagContentGroup> results) {
        this.results = results;
    }
}
