package com.pellanex.sdk.core.feed.a2dp;

/**
 * A2DP 播放器基类：设备请求内容音频时，经手机 A2DP 输出播放 url 对应的音频
 */
public abstract class BaseA2dpManager {

    public abstract void a2dpPlayStart(String contentId, String url, IA2dpCallback callback);

    public abstract void a2dpPlayStop();
}
