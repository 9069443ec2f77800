package com.pellanex.sdk.core.image;

import android.text.TextUtils;

import java.io.File;

/**
 * Converts a downloaded image into the format the device shows. Subclasses do the conversion;
 * an app may set its own through StarBurstSdk.setImageConverter.
 */
public abstract class BaseImageConverter {

    public abstract void convert(String imageId, String inputPath, String outputPath,
                                 ImageConvertConfig config, ImageConvertCallback callback);

    /**
     * Returns false when the input file is missing or the output path is empty, after reporting
     * onFailure with code 2000 (bad parameter; 2001 is a failed conversion). With no callback
     * there is nobody to tell, so it returns false without a report.
     */
    public boolean checkParameters(String imageId, String inputPath, String outputPath,
                                   ImageConvertCallback callback) {
        if (callback == null) {
            return false;
        }
        if (TextUtils.isEmpty(inputPath) || !new File(inputPath).isFile()) {
            callback.onFailure(imageId, 2000, "输入文件不存在: " + inputPath);
            return false;
        }
        if (TextUtils.isEmpty(outputPath)) {
            callback.onFailure(imageId, 2000, "输出路径为空");
            return false;
        }
        return true;
    }
}
