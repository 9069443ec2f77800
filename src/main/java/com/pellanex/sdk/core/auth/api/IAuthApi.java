package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.core.auth.callback.IRegisterCallback;

/**
 * Auth entry point covering device registration, MQTT connect and disconnect, and token and sign
 * refresh. Connection state reaches callbacks added through addLpConnectStateCallback.
 */
public interface IAuthApi {

    //添加lp-mqtt连接回调监听器
    //Add lp-mqtt connection callback listener
    void addLpConnectStateCallback(IConnectCallback callback);

    //注册设备
    //Reg request
    void doRegister(String productKey, String deviceName, String deviceSecret,String regUrl, String token,IRegisterCallback registerCallback);

    //mqtt连接
    //mqtt connect
    void doConnect(String productKey, String deviceName, String sign);

    //更新token
    //Update token
    void updateToken(IAuthInfoUpdateCallback callback);

    //更新签名
    //Update sign
    void onSignUpdated(String sign);

    //获取签名
    //Get sign
    String getBusinessSign();

    //断开mqtt连接
    //Disconnect from mqtt
    void disconnect();
}
