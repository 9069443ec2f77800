package com.pellanex.sdk.api;

/**
 * 连接回调接口
 */
public interface IConnectionCallback {

    /**
     * 鉴权回调
     */
    void onAuthentication();

    /**
     * 连接失败
     */
    void onIotConnectFailure(String msg, int code);

    /**
     * 连接成功
     */
    void onIotConnected();

    /**
     * 连接断开
     */
    void onIotDisconnected();
}
