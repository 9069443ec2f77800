package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 标签列表响应类: the tags of each feed type (news, joke, wallpaper).
 */
public class TagListResponse {

    /**
     * The tags of one feed type.
     */
    public static class TypeTagGroup {
        @SerializedName("type")
        public String type;

        @SerializedName("tags")
        public List<Tag> tags;

        public TypeTagGroup() {
        }

        public List<Tag> getTags() {
            return tags;
        }

        public String getType() {
            return type;
        }
    }

    @SerializedName("code")
    public int code;

    @SerializedName("msg")
    public String msg;

    /**
     * Null when the key is absent, even on success.
     */
    @SerializedName("results")
    public List<TypeTagGroup> results;

    public TagListResponse() {
    }

    public String getMsg() {
        return msg;
    }

    public List<TypeTagGroup> getResults() {
        return results;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
