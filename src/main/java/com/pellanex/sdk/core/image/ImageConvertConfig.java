package com.pellanex.sdk.core.image;

/**
 * Target size of a converted image, in pixels.
 */
public class ImageConvertConfig {

    public int targetWidth;
    public int targetHeight;
}
