/*
 * Root object of the local feed state, serialized with Gson. It holds one state list per content
 * kind: news and jokes as TextTagState, and wallpapers as ImageTagState. It also keeps the time of
 * the last tag sync as an opaque string. Field initializers give empty lists and an empty sync
 * time to a fresh instance. The setters accept null, so readers should not assume a list is
 * present after a set or a load with an explicit null.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地 Feed 状态管理
 * 维护 News/Joke/Wallpaper 的 tag、totalCount、readCount、readPageNum、currentPageReadCount
 */
public class LocalFeedState {
    
    @SerializedName("newsTagStates")
    public List<TextTagState> newsTagStates = new ArrayList<>();
    
    @SerializedName("jokeTagStates")
    public List<TextTagState> jokeTagStates = new ArrayList<>();
    
    @SerializedName("wallpaperTagStates")
    public List<ImageTagState> wallpaperTagStates = new ArrayList<>();
    
    @SerializedName("lastTagSyncTime")
    public String lastTagSyncTime = "";

    public LocalFeedState() {
    }

    public List<TextTagState> getJokeTagStates() {
        return jokeTagStates;
    }

    public String getLastTagSyncTime() {
        return lastTagSyncTime;
    }

    public List<TextTagState> getNewsTagStates() {
        return newsTagStates;
    }

    public List<ImageTagState> getWallpaperTagStates() {
        return wallpaperTagStates;
    }

    public void setJokeTagStates(List<TextTagState> jokeTagStates) {
        this.jokeTagStates = jokeTagStates;
    }

    public void setLastTagSyncTime(String lastTagSyncTime) {
        this.lastTagSyncTime = lastTagSyncTime;
    }

    public void setNewsTagStates(List<TextTagState> newsTagStates) {
        this.newsTagStates = newsTagStates;
    }

    public void setWallpaperTagStates(List<ImageTagState> wallpaperTagStates) {
        this.wallpaperTagStates = wallpaperTagStates;
    }
}
