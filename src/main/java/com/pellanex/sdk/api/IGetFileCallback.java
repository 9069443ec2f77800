package com.pellanex.sdk.api;

/**
 * Callback handed to IDeviceManagerApi.getDeviceAudioFiles.
 */
public interface IGetFileCallback {
}
