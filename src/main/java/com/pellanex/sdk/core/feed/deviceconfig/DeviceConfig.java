/*
 * Holds the configuration a device reports, in text, recording, playback, wallpaper and AI-image
 * groups. Each group starts with defaults that stay until a frame overrides them.
 * FieldProcessorRegistry handlers write the public fields directly, turning wire codes into enums
 * through fromValue. toFormattedString renders every group for the debug log.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import com.pellanex.sdk.utils.SobLog;

public class DeviceConfig {
    public static final String TAG = "devDeviceConfig";

    public TextConfig text = new TextConfig();
    public RecordConfig audioRecord = new RecordConfig();
    public PlayConfig audioPlay = new PlayConfig();
    /**
     * Wallpaper and aiImage share the ImageConfig type but are separate instances, filled by
     * different type codes.
     */
    public ImageConfig wallpaper = new ImageConfig();
    public ImageConfig aiImage = new ImageConfig();

    public enum TextEncoding {
        UTF8(0), GBK(1);
        public final int value;
        TextEncoding(int value) { this.value = value; }
        /**
         * Linear search over the constants; a code with no match, such as 7, falls back to UTF8
         * instead of failing, so an unexpected value never stops parsing.
         */
        public static TextEncoding fromValue(int value) {
            for (TextEncoding te : values()) {
                if (te.value == value) return te;
            }
            return UTF8;
        }
    }

    public enum AudioEncoding {
        PCM(0), OPUS(1);
        public final int value;
        AudioEncoding(int value) { this.value = value; }
        /**
         * Any code other than 0 or 1, e.g. 2, maps to PCM.
         */
        public static AudioEncoding fromValue(int value) {
            for (AudioEncoding ae : values()) {
                if (ae.value == value) return ae;
            }
            return PCM;
        }
    }

    public enum ImageEncoding {
        JPEG(0), PNG(1), RGB565(2);
        public final int value;
        ImageEncoding(int value) { this.value = value; }
        /**
         * Codes 0 to 2 give JPEG, PNG and RGB565; anything else, such as 5, becomes JPEG.
         */
        public static ImageEncoding fromValue(int value) {
            for (ImageEncoding ie : values()) {
                if (ie.value == value) return ie;
            }
            return JPEG;
        }
    }

    public static class TextConfig {
        public TextEncoding encoding = TextEncoding.UTF8;
        public int newsCount;
        public int jokesCount;
        /**
         * Holds the raw 16-bit value read from the frame, so it may be any number from 0 to 65535,
         * not just 0 or 1.
         */
        public int isTextSyncLowLatency;
    }

    public static class RecordConfig {
        public AudioEncoding encoding = AudioEncoding.PCM;
        /**
         * These defaults stay in force when a frame omits the field; the recording sample-rate
         * handler also restores 16000 for any received value below 8000.
         */
        public int sampleRate = 16000;
        public int channels = 1;
        public int pcmFrameSize = 320;
        public int opusFrameSize = 40;
    }

    public static class PlayConfig {
        public AudioEncoding encoding = AudioEncoding.PCM;
        public int sampleRate = 16000;
        public int channels = 1;
        public int pcmFrameSize = 320;
        public int opusFrameSize = 40;
        /**
         * Kept as 0 or 1: the handler turns any other received value into 1.
         */
        public int isSupportA2dp = 1;
    }

    public static class ImageConfig {
        public ImageEncoding encoding = ImageEncoding.JPEG;
        /**
         * Set true for any nonzero byte received.
         */
        public boolean needPreview;
        public int maxStoreCount;
        public int originalWidth = 320;
        public int originalHeight = 240;
        public int previewWidth = 80;
        public int previewHeight = 60;
    }

    /**
     * Called at the end of each parseDevConfig, so the log shows the merged result after that
     * frame.
     */
    public void printConfig() {
        SobLog.d(TAG, toFormattedString());
    }

    /**
     * Each group is a header line followed by one label line per field, with a blank line between
     * groups. Enums print by constant name and needPreview prints as true or false.
     */
    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== 设备配置 ===\n");

        sb.append("[文本配置]\n");
        sb.append(String.format("编码格式: %s\n", text.encoding));
        sb.append(String.format("新闻数量: %d\n", text.newsCount));
        sb.append(String.format("笑话数量: %d\n", text.jokesCount));
        sb.append(String.format("是否低延迟文本同步: %d\n\n", text.isTextSyncLowLatency));

        sb.append("[录音配置]\n");
        sb.append(String.format("编码格式: %s\n", audioRecord.encoding));
        sb.append(String.format("采样率: %d Hz\n", audioRecord.sampleRate));
        sb.append(String.format("声道数: %d\n", audioRecord.channels));
        sb.append(String.format("PCM帧大小: %d\n", audioRecord.pcmFrameSize));
        sb.append(String.format("Opus帧大小: %d\n\n", audioRecord.opusFrameSize));

        sb.append("[音频播放配置]\n");
        sb.append(String.format("编码格式: %s\n", audioPlay.encoding));
        sb.append(String.format("采样率: %d Hz\n", audioPlay.sampleRate));
        sb.append(String.format("声道数: %d\n", audioPlay.channels));
        sb.append(String.format("PCM帧大小: %d\n", audioPlay.pcmFrameSize));
        sb.append(String.format("Opus帧大小: %d\n\n", audioPlay.opusFrameSize));
        sb.append(String.format("是否支持A2DP: %d\n\n", audioPlay.isSupportA2dp));

        sb.append("[壁纸配置]\n");
        sb.append(String.format("编码类型: %s\n", wallpaper.encoding));
        sb.append(String.format("需要预览: %b\n", wallpaper.needPreview));
        sb.append(String.format("最大存储数量: %d\n", wallpaper.maxStoreCount));
        sb.append(String.format("原始尺寸: %dx%d px\n", wallpaper.originalWidth, wallpaper.originalHeight));
        sb.append(String.format("预览尺寸: %dx%d px\n\n", wallpaper.previewWidth, wallpaper.previewHeight));

        sb.append("[AI图片配置]\n");
        sb.append(String.format("编码类型: %s\n", aiImage.encoding));
        sb.append(String.format("需要预览: %b\n", aiImage.needPreview));
        sb.append(String.format("最大生成数量: %d\n", aiImage.maxStoreCount));
        sb.append(String.format("原始尺寸: %dx%d px\n",aiImage.originalWidth, aiImage.originalHeight));
        sb.append(String.format("预览尺寸: %dx%d px\n", aiImage.previewWidth, aiImage.previewHeight));

        return sb.toString();
    }
}
