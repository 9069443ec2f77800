package com.pellanex.sdk.core.auth.api;

/**
 * Receives connection state changes. A failure carries both a cause text and an error code.
 */
public interface IConnectCallback {

    //连接成功
    //Connection succeefully.
    void onIotConnected();

    //断开连接
    //Disconnection
    void onIotDisconnected();

    //连接失败 返回错误
    //Connection failed. Return the result.
    void onIotConnectFailure(String cause, int errorCode);

    void onAuthentication();
}
