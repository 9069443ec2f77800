/*
 * Callback a device registration request reports to: the parsed response bean on success, an error
 * message otherwise.
 */
package com.pellanex.sdk.core.auth.callback;

import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;

/**
 * Outcome of a device registration request.
 */
public interface IDeviceRegisterCallback {

    void onDeviceRegisterSuccess(DeviceRegisterRespBean deviceRegisterRespBean);

    void onDeviceRegisterFailed(String errMsg);
}
