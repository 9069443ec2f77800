package com.pellanex.sdk.utils;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleDeviceInfo;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.device.bt.http.HttpRequestBean;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parsers for what the earbud sends over BLE, in the layout BleMsgManager frames. Multi-byte
 * numbers are little-endian.
 * <pre>
 * frame:  version(1) encrypt&lt;&lt;4|msgSplit(1) msgId(1) frameTotal(1) frameSeq(1)
 *         length of cmd + data(2) cmd(1) data(length - 1) crc(2)
 *         frameTotal is the index of the last frame, frameSeq the index of this one. The data
 *         of a message starts with its dataType; the payload keeps that byte as datas[0].
 * ack (datas of cmd 255, same layout as MsgPackageManage.sendAck):
 *         ackCmdType(1) ackGroup(1) ackSeq(1) flags(n); frame i is bit i%8 of flag byte i/8,
 *         1 = received. ackGroup 0x11 means the whole message arrived.
 * device info (datas of cmd 79 type 0, at least 27 bytes):
 *         dataType(1) vid(2) subtype(1) productKey(11) bleVersion(1) supportOta(1)
 *         hasDeviceSecretKey(1) connectState(1) bindState(1) mtu(2) block(2) connectInterval(2)
 *         version(1) [dnLength(1) dn(dnLength)]
 * http request (datas of cmd 67): dataType(1) urlLength(2) url headLength(2) head
 *         bodyLength(4) body
 * </pre>
 */
public final class BleDataTool {

    public static final int FRAME_HEADER_LENGTH = 8;
    public static final int CRC_LENGTH = 2;
    public static final int DEVICE_INFO_LENGTH = 27;

    /**
     * Null when the frame is shorter than its header, length field and CRC.
     */
    public static BleData byte2BleData(byte[] bytes) {
        if (bytes == null || bytes.length < FRAME_HEADER_LENGTH + CRC_LENGTH) {
            return null;
        }
        int dataLength = ByteTools.little_bytesToInt(Arrays.copyOfRange(bytes, 5, 7)) - 1;
        if (dataLength < 0 || bytes.length < FRAME_HEADER_LENGTH + dataLength + CRC_LENGTH) {
            return null;
        }
        BleHeader header = new BleHeader();
        header.setVersion(ByteTools.byteToHex(bytes[0]));
        header.setEncrypt(ByteTools.byte2Int(bytes[1]) >> 4);
        header.setMsgSplit(bytes[1] & 0x0F);
        header.setMsgId(ByteTools.byte2Int(bytes[2]));
        header.setFrameTotal(ByteTools.byte2Int(bytes[3]));
        header.setFrameSeq(ByteTools.byte2Int(bytes[4]));

        BlePayload payload = new BlePayload();
        payload.setCmdType(ByteTools.byte2Int(bytes[7]));
        byte[] datas = Arrays.copyOfRange(bytes, FRAME_HEADER_LENGTH, FRAME_HEADER_LENGTH + dataLength);
        payload.setDataType(dataLength > 0 ? ByteTools.byte2Int(datas[0]) : 0);
        payload.setDatas(datas);

        BleData bleData = new BleData();
        bleData.setHeader(header);
        bleData.setBlePayload(payload);
        int crcStart = FRAME_HEADER_LENGTH + dataLength;
        bleData.setCRC(Arrays.copyOfRange(bytes, crcStart, crcStart + CRC_LENGTH));
        return bleData;
    }

    public static BleFileDataAck byteToDataAck(byte[] bytes) {
        BleFileDataAck ack = new BleFileDataAck();
        ack.setAckCmdType(ByteTools.byte2Int(bytes[0]));
        ack.setAckGroup(ByteTools.byteToHex(bytes[1]));
        ack.setAckSeq(ByteTools.byteToHex(bytes[2]));
        ArrayList<String> flags = new ArrayList<>();
        for (int i = 0; i < (bytes.length - 3) * 8; i++) {
            flags.add(((bytes[3 + i / 8] >> (i % 8)) & 1) == 1 ? "1" : "0");
        }
        ack.setAckFlag(flags);
        return ack;
    }

    public static BleDeviceInfo getDeviceInfoByBytes(byte[] bytes) {
        BleDeviceInfo info = new BleDeviceInfo();
        info.setDeviceInfoVID(ByteTools.byteArrToHex(Arrays.copyOfRange(bytes, 1, 3)));
        info.setDeviceInfoSubtype(ByteTools.byteToHex(bytes[3]));
        info.setDeviceInfoProductKey(ByteTools.getString(Arrays.copyOfRange(bytes, 4, 15), "UTF8").trim());
        info.setDeviceInfoBleVersion(ByteTools.byteToHex(bytes[15]));
        info.setDeviceInfoSupportOta(bytes[16] != 0);
        info.setDeviceInfoHasDeviceSecretKey(ByteTools.byte2Int(bytes[17]));
        info.setDeviceInfoBleConnectState(ByteTools.byte2Int(bytes[18]));
        info.setDeviceInfoBleBindState(ByteTools.byte2Int(bytes[19]));
        info.setDeviceInfoBleDeviceMtu(ByteTools.little_bytesToInt(Arrays.copyOfRange(bytes, 20, 22)));
        info.setDeviceInfoBleDeviceBlock(ByteTools.little_bytesToInt(Arrays.copyOfRange(bytes, 22, 24)));
        info.setDeviceConnectInterval(ByteTools.little_bytesToInt(Arrays.copyOfRange(bytes, 24, 26)));
        info.setDeviceVersion(ByteTools.byte2Int(bytes[26]));
        if (bytes.length > DEVICE_INFO_LENGTH) {
            int dnLength = Math.min(ByteTools.byte2Int(bytes[DEVICE_INFO_LENGTH]), bytes.length - DEVICE_INFO_LENGTH - 1);
            info.setDeviceInfoDn(ByteTools.getString(
                    Arrays.copyOfRange(bytes, DEVICE_INFO_LENGTH + 1, DEVICE_INFO_LENGTH + 1 + dnLength), "UTF8"));
        }
        return info;
    }

    /**
     * The whole payload is kept in datas. Fields missing at the end stay null; the method follows
     * the module code in dataType.
     */
    public static HttpRequestBean analysisHttp(byte[] bytes) {
        HttpRequestBean bean = new HttpRequestBean();
        bean.setDatas(bytes);
        int dataType = ByteTools.byte2Int(bytes[0]);
        bean.setDataType(dataType);
        bean.setMethod(methodOf(dataType));
        int[] offset = {1};
        bean.setUrl(readField(bytes, offset, 2));
        bean.setHead(readField(bytes, offset, 2));
        bean.setBody(readField(bytes, offset, 4));
        return bean;
    }

    private static String readField(byte[] bytes, int[] offset, int lengthSize) {
        if (offset[0] + lengthSize > bytes.length) {
            return null;
        }
        int length = ByteTools.little_bytesToInt(Arrays.copyOfRange(bytes, offset[0], offset[0] + lengthSize));
        int start = offset[0] + lengthSize;
        if (length < 0 || start + length > bytes.length) {
            return null;
        }
        offset[0] = start + length;
        return ByteTools.getString(Arrays.copyOfRange(bytes, start, start + length), "UTF8");
    }

    private static final String[] METHODS = {
            HttpRequestBean.METHOD_GET, HttpRequestBean.METHOD_POST, HttpRequestBean.METHOD_PUT,
            HttpRequestBean.METHOD_HEAD, HttpRequestBean.METHOD_OPTIONS, HttpRequestBean.METHOD_PATCH,
            HttpRequestBean.METHOD_DELETE};
    private static final String[] JS_METHODS = {
            HttpRequestBean.METHOD_JS_GET, HttpRequestBean.METHOD_JS_POST, HttpRequestBean.METHOD_JS_PUT,
            HttpRequestBean.METHOD_JS_HEAD, HttpRequestBean.METHOD_JS_OPTIONS, HttpRequestBean.METHOD_JS_PATCH,
            HttpRequestBean.METHOD_JS_DELETE};

    private static String methodOf(int dataType) {
        if (dataType < METHODS.length) {
            return METHODS[dataType];
        }
        if (dataType >= 0x80 && dataType - 0x80 < JS_METHODS.length) {
            return JS_METHODS[dataType - 0x80];
        }
        if (dataType == 0x40) {
            return HttpRequestBean.METHOD_DOWNLOAD;
        }
        if (dataType == 0x41) {
            return HttpRequestBean.METHOD_JS_DOWNLOAD;
        }
        return null;
    }
}
