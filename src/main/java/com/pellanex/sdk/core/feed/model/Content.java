package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

/**
 * 内容类: one feed item. Text items carry title and content (and audioUrl for their audio);
 * wallpaper items carry wallpaperUrl.
 */
public class Content {

    @SerializedName("id")
    public String id;

    @SerializedName("index")
    public int index;

    @SerializedName("title")
    public String title;

    @SerializedName("content")
    public String content;

    @SerializedName("audioUrl")
    public String audioUrl;

    @SerializedName("wallpaperUrl")
    public String wallpaperUrl;

    public Content() {
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getWallpaperUrl() {
        return wallpaperUrl;
    }
}
