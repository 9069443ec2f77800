package com.pellanex.sdk.api;

/**
 * Result of registering the device from the phone. onRegisterSuccess carries the device secret.
 */
public interface IRegisterCallback {

    void onRegisterSuccess(String deviceSecret);

    void onRegistered();

    void onFail(String message);
}
