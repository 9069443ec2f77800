/*
 * Maps each configuration type code to a handler that reads the item's value and stores it in a
 * DeviceConfig. The static block fills the table when the class loads, grouping codes by high
 * nibble: 0x00-0x03 text, 0x10-0x14 recording, 0x20-0x25 playback, 0x30-0x36 wallpaper and
 * 0x40-0x46 AI image. Encodings, channels and flags read one byte; counts, sizes and rates read a
 * little-endian 16-bit value. No handler uses the length argument, so extra value bytes are
 * ignored and a short value ends in EOFException.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.IOException;

public class FieldProcessorRegistry {
    public static final String TAG = "devFieldProcessorRegistry";

    public interface FieldProcessor {
        void process(DeviceConfig config, DataInputStream dis, int length) throws IOException;
    }

    /**
     * SparseArray.get returns null for an unregistered code, which processField treats as an
     * unknown type and skips.
     */
    public static final SparseArray<FieldProcessor> PROCESSORS = new SparseArray<>();

    static {
        register(0, (config, dis, len) ->
                config.text.encoding = DeviceConfig.TextEncoding.fromValue(readByte(dis))
        );
        register(1, (config, dis, len) ->
                config.text.newsCount = readUnsignedShortLE(dis)
        );
        register(2, (config, dis, len) ->
                config.text.jokesCount = readUnsignedShortLE(dis)
        );
        register(3, (config, dis, len) ->
                config.text.isTextSyncLowLatency = readUnsignedShortLE(dis)
        );
        register(16, (config, dis, len) ->
                config.audioRecord.encoding = DeviceConfig.AudioEncoding.fromValue(readByte(dis))
        );
        register(17, (config, dis, len) -> {
            config.audioRecord.sampleRate = readUnsignedShortLE(dis);
            // A rate under 8000, including 0, becomes 16000; for example, bytes 40 1F give 8000
            // and are kept.
            if (config.audioRecord.sampleRate < 8000) {
                config.audioRecord.sampleRate = 16000;
            }
        });

        register(18, (config, dis, len) -> {
            int channels = readByte(dis);
            // Only 1 or 2 is kept; any other byte, e.g. 0 or 6, becomes 1.
            if (channels != 1 && channels != 2) {
                channels = 1;
            }
            config.audioRecord.channels = channels;
        });
        register(19, (config, dis, len) ->
                config.audioRecord.pcmFrameSize = readUnsignedShortLE(dis)
        );
        register(20, (config, dis, len) ->
                config.audioRecord.opusFrameSize = readUnsignedShortLE(dis)
        );
        register(32, (config, dis, len) ->
                config.audioPlay.encoding = DeviceConfig.AudioEncoding.fromValue(readByte(dis))
        );
        // The playback rate is stored as read, with no lower bound applied.
        register(33, (config, dis, len) ->
                config.audioPlay.sampleRate = readUnsignedShortLE(dis)
        );
        register(34, (config, dis, len) -> {
            int channels = readByte(dis);
            if (channels != 1 && channels != 2) {
                channels = 1;
            }
            config.audioPlay.channels = channels;
        });

        register(35, (config, dis, len) ->
                config.audioPlay.pcmFrameSize = readUnsignedShortLE(dis)
        );
        register(36, (config, dis, len) ->
                config.audioPlay.opusFrameSize = readUnsignedShortLE(dis)
        );
        register(37, (config, dis, len) -> {
            int isSupportA2dp = readUnsignedShortLE(dis);
            // Values other than 0 and 1 become 1; for example, bytes 00 01 read as 256 and are
            // stored as 1.
            if (isSupportA2dp != 1 && isSupportA2dp != 0) {
                isSupportA2dp = 1;
            }
            config.audioPlay.isSupportA2dp = isSupportA2dp;
        });

        register(48, (config, dis, len) ->
                config.wallpaper.encoding = DeviceConfig.ImageEncoding.fromValue(readByte(dis))
        );
        register(49, (config, dis, len) ->
                config.wallpaper.needPreview = (readByte(dis) != 0)
        );
        register(50, (config, dis, len) ->
                config.wallpaper.maxStoreCount = readUnsignedShortLE(dis)
        );
        register(51, (config, dis, len) ->
                config.wallpaper.originalWidth = readUnsignedShortLE(dis)
        );
        register(52, (config, dis, len) ->
                config.wallpaper.originalHeight = readUnsignedShortLE(dis)
        );
        register(53, (config, dis, len) ->
                config.wallpaper.previewWidth = readUnsignedShortLE(dis)
        );
        register(54, (config, dis, len) ->
                config.wallpaper.previewHeight = readUnsignedShortLE(dis)
        );
        register(64, (config, dis, len) ->
                config.aiImage.encoding = DeviceConfig.ImageEncoding.fromValue(readByte(dis))
        );
        register(65, (config, dis, len) ->
                config.aiImage.needPreview = (readByte(dis) != 0)
        );
        register(66, (config, dis, len) ->
                config.aiImage.maxStoreCount = readUnsignedShortLE(dis)
        );
        register(67, (config, dis, len) ->
                config.aiImage.originalWidth = readUnsignedShortLE(dis)
        );
        register(68, (config, dis, len) ->
                config.aiImage.originalHeight = readUnsignedShortLE(dis)
        );
        register(69, (config, dis, len) ->
                config.aiImage.previewWidth = readUnsignedShortLE(dis)
        );
        register(70, (config, dis, len) ->
                config.aiImage.previewHeight = readUnsignedShortLE(dis)
        );
    }

    public static FieldProcessor getProcessor(int type) {
        return PROCESSORS.get(type);
    }

    public static int readByte(DataInputStream dis) throws IOException {
        // Masking turns the signed byte into 0 to 255, e.g. -1 becomes 255, so fromValue and the
        // channel checks compare unsigned codes.
        return dis.readByte() & 0xff;
    }

    // Little-endian unsigned 16-bit value
    public static int readUnsignedShortLE(DataInputStream dis) throws IOException {
        // The low byte comes first: bytes 40 01 give 0x0140, which is 320, and results range from
        // 0 to 65535.
        int low = dis.readByte() & 0xff;
        int high = dis.readByte() & 0xff;
        return high << 8 | low;
    }

    public static void register(int type, FieldProcessor processor) {
        // SparseArray.put replaces any handler already registered for the same code.
        PROCESSORS.put(type, processor);
    }
}
