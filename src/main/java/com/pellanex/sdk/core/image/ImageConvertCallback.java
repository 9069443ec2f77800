package com.pellanex.sdk.core.image;

/**
 * Result of one image conversion, keyed by the id the conversion was started with.
 */
public interface ImageConvertCallback {

    void onSuccess(String imageId, String outputPath);

    void onFailure(String imageId, int errorCode, String reason);
}
