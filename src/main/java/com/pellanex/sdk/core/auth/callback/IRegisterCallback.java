package com.pellanex.sdk.core.auth.callback;

/**
 * Outcome of a device registration. Success hands back the credentials. Both outcomes carry the
 * request id so log lines can be traced.
 */
public interface IRegisterCallback {

    /**
     * 注册成功回调 Registration was successful.
     * @param productKey 产品Key Product Key
     * @param deviceName 设备名称 Device name
     * @param deviceSecret 设备密钥 Device key
     * @param requestId 用于日志打印跟踪 Used for log print trace
     * @param onSuccess 是否注册成功 Is the registration is successful.
     */
    void onRegisterSuccess(String productKey, String deviceName, String deviceSecret, String requestId, String onSuccess);

    /**
     * 注册失败回调 Registration failed.
     * @param requestId 用于日志打印跟踪 Used for log print trace
     * @param failed 请求错误码描述 Request error code description
     */
    void onRegisterFailed(String requestId, int failed);
}
