/*
 * Single-method callback that delivers a byte array to the implementer.
 */
package com.pellanex.sdk.core.device.bt.api;

public interface IBtReceiverCallback {
    void onReceicerData(byte[] data);
}
