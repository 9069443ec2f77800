/*
 * Pairs registering an IBtReceiverCallback with a method that takes a byte array to send.
 */
package com.pellanex.sdk.core.device.bt.api;

public interface IBtMsgCallback {

    void setReceivedCallBack(IBtReceiverCallback callBack);

    void toSend(byte[] data);
}
