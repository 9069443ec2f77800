/*
 * Converts an image file into an RGB565 file with a header, sized to the config's target width and
 * height, and reports the result through the callback. convert logs the request and checks the
 * parameters, returning at once if checkParameters rejects them. It then calls convertToRgb565.
 * Any exception, including one from a null config, becomes onFailure with code 2001 and the
 * exception's message.
 */
package com.pellanex.sdk.core.image;

import com.pellanex.sdk.StringBuilderLogger;
import com.pellanex.sdk.core.feed.utils.ImageConverter;
import com.pellanex.sdk.utils.SobLog;

import java.io.IOException;

/**
 * 转换要求：输出 RGB565 格式、指定 size（宽高）的图片，且带文件头
 */
public class DefaultImageConverter extends BaseImageConverter {
    public static final String TAG = "DefaultImageConverter";
    
    @Override
    public void convert(String imageId, String inputPath, String outputPath,
                               ImageConvertConfig config, ImageConvertCallback callback) {
        StringBuilderLogger.appendAndLog(new StringBuilder()
                        .append("convert image: ").append(imageId)
                        .append(", from ").append(inputPath).append(" to "),
                outputPath, TAG);

        if (!checkParameters(imageId, inputPath, outputPath, callback)) {
            return;
        }

        try {
            // The success callback comes after this call returns normally, so it is never reached
            // once the conversion throws.
            convertToRgb565(inputPath, outputPath, config);
            
            // 转换成功
            callback.onSuccess(imageId, outputPath);
            
        } catch (Exception e) {
            SobLog.d(TAG, "convert failed.");
            
            // 转换异常
            callback.onFailure(imageId, 2001, 
                    "转换失败: " + e.getMessage());
        }
    }
    
    /**
     * 转换为RGB565格式
     */
    public final void convertToRgb565(String inputPath, String outputPath, ImageConvertConfig config) throws IOException {

        // This reads config fields directly, so a null config throws NullPointerException here,
        // which convert reports as failure 2001.
        ImageConverter.convertRgb565WithHeader(inputPath, outputPath, config.targetWidth, config.targetHeight);
    }

}
