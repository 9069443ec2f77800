/*
 * Sends a byte array, passing along an ISend2BtCallback that the implementation receives with it.
 */
package com.pellanex.sdk.core.device.bt.api;

import com.pellanex.sdk.core.device.bt.callback.ISend2BtCallback;

public interface IAliBtSender {

    void sendData(byte[] data, ISend2BtCallback mSend2BtCallback);
}
