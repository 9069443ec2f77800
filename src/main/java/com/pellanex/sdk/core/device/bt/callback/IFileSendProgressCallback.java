package com.pellanex.sdk.core.device.bt.callback;

/**
 * Progress of a file sent to the device by FileManage.
 */
public interface IFileSendProgressCallback {
    /**
     * Percent of the file the device has acknowledged, 0 to 100.
     */
    void onProgress(int percent);

    /**
     * The transfer ended: 0 when the device has the whole file, else the error code.
     */
    void onFinish(int code);
}
