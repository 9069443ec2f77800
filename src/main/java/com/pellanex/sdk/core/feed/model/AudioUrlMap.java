/*
 * Keeps a string-keyed map of audio URLs plus an integer type, read from JSON by Gson. Every map
 * accessor first replaces a null urlMap with an empty HashMap, and setUrlMap does the same with a
 * null argument. A null field from deserialization or direct assignment is therefore repaired
 * before use.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class AudioUrlMap {
    @SerializedName("urlMap")
    public Map<String, String> urlMap = new HashMap<>();

    @SerializedName("type")
    public int type;

    public AudioUrlMap() {
    }

    public void clear() {
        if (urlMap == null) {
            urlMap = new HashMap<>();
        }
        urlMap.clear();
    }

    public int getType() {
        return type;
    }

    public String getUrl(String key) {
        if (urlMap == null) {
            urlMap = new HashMap<>();
        }
        return urlMap.get(key);
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up in getUrl and clear.
     */
    public Map<String, String> getUrlMap() {
        if (urlMap == null) {
            urlMap = new HashMap<>();
        }
        return urlMap;
    }

    public void putUrl(String key, String url) {
        if (urlMap == null) {
            urlMap = new HashMap<>();
        }
        urlMap.put(key, url);
    }

    public void removeUrl(String key) {
        if (urlMap == null) {
            urlMap = new HashMap<>();
        }
        urlMap.remove(key);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrlMap(Map<String, String> urlMap) {
        if (urlMap == null) {
            this.urlMap = new HashMap<>();
        } else {
            this.urlMap = urlMap;
        }
    }
}
