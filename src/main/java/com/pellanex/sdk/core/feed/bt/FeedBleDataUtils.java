package com.pellanex.sdk.core.feed.bt;

import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.tts.TtsBtDataManager;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Parses cmd 75 (feed) frames. The first payload byte is the data type; multi-byte fields are
 * little-endian and strings are a 4-byte length followed by UTF-8 bytes, as AudioSplitSender
 * writes them.
 */
public class FeedBleDataUtils {
    public static final String TAG = "FeedBleDataUtils";

    public static final int ECASE_DEV_CONFIG = 0x10;        // 设备配置（BluetoothFrameParser 格式）
    public static final int ECASE_FILE_UPDATE_REQ = 0x20;   // 设备请求文件：fileType, fileId, [index]
    public static final int ECASE_FILE_UPDATE_RSP = 0x21;   // 文件请求失败应答：fileType, reason
    public static final int ECASE_DOWN_START_RSP = 0x23;    // 设备应答 0x22 文件头：fileType, status（0 = 开始接收）
    public static final int ECASE_DOWN_DONE_RSP = 0x25;     // 设备收完 0x24 分包：fileType, errCode
    public static final int ECASE_CONTENT_TTS_REQ = 0x40;   // 请求内容音频分片，应答为 'A'
    public static final int ECASE_CONTENT_A2DP_REQ = 0x44;  // 请求 A2DP 播放内容音频，应答为 'E'
    public static final int ECASE_CONTENT_A2DP_STOP = 0x46; // 停止 A2DP 播放

    public static void ParseCmdBtEcase(BleData bleData) {
        byte[] datas = bleData.getBlePayload().getDatas();
        int dataType = bleData.getBlePayload().getDataType();
        FeedManager feedManager = FeedManager.getInstance();
        try {
            if (dataType >= TtsBtDataManager.ECASE_TTS_START_REQ && dataType <= TtsBtDataManager.ECASE_TTS_STOP_RSP) {
                TtsBtDataManager.getInstance().handMsg(bleData);
            } else if (dataType >= AsrToAigcBtDataManager.MSG_VOICE_START && dataType <= AsrToAigcBtDataManager.MSG_VOICE_STOP_REP) {
                AsrToAigcBtDataManager.getInstance().handMsg(bleData);
            } else if (dataType == ECASE_DEV_CONFIG) {
                BluetoothConfigManager.getInstance().parseDevConfig(datas);
            } else if (dataType == ECASE_FILE_UPDATE_REQ) {
                ByteBuffer buffer = wrap(datas);
                int fileType = buffer.get() & 0xFF;
                String fileId = readString(buffer);
                feedManager.handleFileUpdateReq(fileType, fileId, buffer.hasRemaining() ? buffer.get() & 0xFF : 0);
            } else if (dataType == ECASE_DOWN_START_RSP) {
                int status = datas[2] & 0xFF;
                String path = feedManager.handleDownStartRsp(datas[1] & 0xFF, status);
                // The device accepted the header, so the file follows as 0x24 packets.
                if (status == 0) {
                    for (byte[] packet : feedManager.buildFilePackets(new File(path))) {
                        feedManager.sendPacket(packet);
                    }
                }
            } else if (dataType == ECASE_DOWN_DONE_RSP) {
                feedManager.handleDownDoneRsp(datas[1] & 0xFF, datas[2] & 0xFF);
            } else if (dataType == ECASE_CONTENT_TTS_REQ) {
                feedManager.handleContentTtsReq(parseContentTtsHeader(datas));
            } else if (dataType == ECASE_CONTENT_A2DP_REQ) {
                feedManager.handleContentTtsA2dpReq(parseContentTtsHeader(datas));
            } else if (dataType == ECASE_CONTENT_A2DP_STOP) {
                feedManager.handleContentTtsA2dpStopReq();
            } else {
                SobLog.d(TAG, "unknown dataType: " + dataType);
            }
        } catch (Exception e) {
            SobLog.d(TAG, "ParseCmdBtEcase dataType " + dataType + " failed: " + e);
        }
    }

    /**
     * Layout: header 0x21, file type, reason (non-zero: the file could not be prepared).
     */
    public static byte[] buildFileUpdateRspPacket(byte fileType, byte reason) {
        return new byte[]{ECASE_FILE_UPDATE_RSP, fileType, reason};
    }

    /**
     * Layout: header, fileType, tagId, contentId, then splitIndex when present (content TTS).
     */
    public static ParsedContentTtsHeader parseContentTtsHeader(byte[] datas) {
        ByteBuffer buffer = wrap(datas);
        ParsedContentTtsHeader header = new ParsedContentTtsHeader();
        header.fileType = buffer.get() & 0xFF;
        header.tagId = readString(buffer);
        header.contentId = readString(buffer);
        header.splitIndex = buffer.remaining() >= 4 ? buffer.getInt() : 0;
        return header;
    }

    /**
     * Positioned after the header byte.
     */
    private static ByteBuffer wrap(byte[] datas) {
        ByteBuffer buffer = ByteBuffer.wrap(datas).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(1);
        return buffer;
    }

    private static String readString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static class ParsedContentTtsHeader {
        public int fileType;
        public int splitIndex;
        public String tagId;
        public String contentId;
    }
}
