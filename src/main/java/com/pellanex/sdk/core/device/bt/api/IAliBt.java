package com.pellanex.sdk.core.device.bt.api;

/**
 * The Bluetooth side the agent talks through: sendData (from IAliBtSender) carries its frames to
 * the device, and uploads from the device come back through the callback set here.
 */
public interface IAliBt extends IAliBtSender {
    void setBtDataUploadCallback(IBtDataUploadCallback callback);
}
