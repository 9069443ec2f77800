/*
 * Receives the start, end or failure of an A2DP play, keyed by contentId and url.
 */
package com.pellanex.sdk.core.feed.a2dp;

/**
 * A2DP 播放状态回调，参数为内容 ID 与音频地址
 */
public interface IA2dpCallback {
    void onPlayStart(String contentId, String url);

    void onPlayEnd(String contentId, String url);

    void onPlayFail(String contentId, String url);
}
