/*
 * Single-method callback that hands a byte array to whoever implements it.
 */
package com.pellanex.sdk.core.device.bt.api;

public interface IBtDataUploadCallback {

    void onDataUpload(byte[] data);
}
