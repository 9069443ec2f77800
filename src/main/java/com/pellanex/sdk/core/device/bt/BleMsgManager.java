package com.pellanex.sdk.core.device.bt;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.feed.utils.CRC16Util;
import com.pellanex.sdk.utils.SobLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Frames app-to-device messages and hands the packets, one at a time and msgInterval ms apart, to
 * the IBtMsgCallback set in init.
 * <p>
 * A message is its payload (cmd, then the data, whose first byte is the dataType) cut into
 * packets of at most msgMtu bytes:
 * <pre>
 * [0] version  [1] encrypt &lt;&lt; 4 | msgSplit  [2] msgId  [3] frameTotal (the last frameSeq)
 * [4] frameSeq  [5-6] length of cmd + data  [7] cmd  [8..] data  [last 2] CRC16 (CRC16Util) of
 * all before (multi-byte fields little-endian)
 * </pre>
 * The 10 framing bytes are the outer header FeedManager reserves. A message of one packet has
 * msgSplit 0; a split one has msgSplit 1, is kept for resend and is acknowledged by the device
 * with cmd 255 (see MsgPackageManage.sendAck for the ack layout).
 */
public class BleMsgManager {
    public String TAG = "BleMsgManager";

    public static boolean FEATURE_IS_SYNC_TEXT = false;
    /**
     * The cmd the device uses for the app interaction; a device that announces itself on 96
     * switches it there.
     */
    public static int sBaseCmdAppDeviceAuth = 79;

    public static volatile BleMsgManager sInstance;

    public static final int VERSION = 0x01;
    public static final int HEADER_LENGTH = 8;
    public static final int FRAME_LENGTH = HEADER_LENGTH + 2;
    public static final int MSG_SYNC_TEXT = 15;

    public final int MSG_SEND = 1;
    public final int MSG_INIT_TIMEOUT = 2;

    public IBtMsgCallback mBtMsgCallback;
    public IOnBtInitStateListener mInitListener;
    public HandlerThread sendThread;
    public Handler mSendHandler;
    public final LinkedList<byte[]> sendQueue = new LinkedList<>();
    public Map<Integer, byte[][]> splitMsgMap = new ConcurrentHashMap<>();
    public boolean isSending = false;
    public boolean isInitSuccess = false;
    public int msgMtu = 244;
    public int msgInterval = 20;
    public int msgId = 0;

    public static BleMsgManager getInstance() {
        if (sInstance == null) {
            synchronized (BleMsgManager.class) {
                if (sInstance == null) {
                    sInstance = new BleMsgManager();
                }
            }
        }
        return sInstance;
    }

    public BleMsgManager() {
        sendThread = new HandlerThread("BleMsgSendThread");
        sendThread.start();
        mSendHandler = new Handler(sendThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_SEND) {
                    sendNext();
                } else if (msg.what == MSG_INIT_TIMEOUT) {
                    SobLog.d(TAG, "init timeout");
                    if (mInitListener != null && !isInitSuccess) {
                        mInitListener.onFail();
                    }
                }
            }
        };
    }

    public void init(IBtMsgCallback callback) {
        mBtMsgCallback = callback;
    }

    public void sendDeviceInit(IOnBtInitStateListener listener) {
        mInitListener = listener;
        isInitSuccess = false;
        getDeviceInit();
        mSendHandler.removeMessages(MSG_INIT_TIMEOUT);
        mSendHandler.sendEmptyMessageDelayed(MSG_INIT_TIMEOUT, 30 * 1000);
    }

    /**
     * Asks the device to start the init exchange; it answers with cmd 79, dataType 0xF0.
     */
    public void getDeviceInit() {
        sendRequestMsgNoEncryption(79, 0xF0, new byte[0]);
    }

    /**
     * Asks for the device info, which the device sends as dataType 0 of the interaction cmd.
     */
    public void sendInit() {
        sendRequestMsgNoEncryption(sBaseCmdAppDeviceAuth, 0x00, new byte[0]);
    }

    public void initSuccess() {
        mSendHandler.removeMessages(MSG_INIT_TIMEOUT);
        if (isInitSuccess) {
            return;
        }
        isInitSuccess = true;
        SobLog.d(TAG, "initSuccess");
        if (mInitListener != null) {
            mInitListener.onSuccess();
        }
    }

    public void closeAllTask() {
        SobLog.d(TAG, "closeAllTask");
        mSendHandler.removeCallbacksAndMessages(null);
        synchronized (sendQueue) {
            sendQueue.clear();
            isSending = false;
        }
        splitMsgMap.clear();
        isInitSuccess = false;
    }

    public int getMsgMtu() {
        return msgMtu;
    }

    public void setMsgMtu(int mtu) {
        msgMtu = mtu;
    }

    public void setMsgInterval(int interval) {
        msgInterval = interval;
    }

    public void sendRequestMsgNoEncryption(int cmd, byte[] data) {
        sendMsg(cmd, nextMsgId(), data);
    }

    public void sendRequestMsgNoEncryption(int cmd, int dataType, byte[] data) {
        sendMsg(cmd, nextMsgId(), ByteTools.addBytes(new byte[]{(byte) dataType}, data));
    }

    public void sendAnswerMsgNoEncryption(int cmd, int msgId, byte[] data) {
        sendMsg(cmd, msgId, data);
    }

    /**
     * Mirrors an ASR (kind 0) or reply (kind 1) text to the device on cmd 74: [15, 0, kind,
     * dialogId LE4, definiteIndex LE2, definite, index, total, text length LE2, UTF-8 text].
     */
    public void synchronizedMsgToDevice2(int kind, int dialogId, int definiteIndex, boolean definite,
                                         int index, int total, String text) {
        if (!FEATURE_IS_SYNC_TEXT) {
            return;
        }
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = ByteTools.concatAll(new byte[]{MSG_SYNC_TEXT, 0x00, (byte) kind},
                ByteTools.little_intToByte(dialogId, 4),
                ByteTools.little_intToByte(definiteIndex, 2),
                new byte[]{(byte) (definite ? 1 : 0), (byte) index, (byte) total},
                ByteTools.little_intToByte(textBytes.length, 2),
                textBytes);
        sendRequestMsgNoEncryption(74, data);
    }

    /**
     * Answers the device's ack of a split message: the packets it flags "0" go again; once all
     * are "1" the message is done. The ack itself is confirmed with group 0x11.
     */
    public void resendMsg(int msgId, ArrayList<String> ackFlag, BleFileDataAck bleFileDataAck) {
        sendAnswerMsgNoEncryption(255, msgId, new byte[]{(byte) bleFileDataAck.getAckCmdType(), 0x11, 0x00});
        byte[][] packets = splitMsgMap.get(msgId);
        if (packets == null) {
            return;
        }
        boolean finished = true;
        for (int i = 0; i < packets.length && i < ackFlag.size(); i++) {
            if ("0".equals(ackFlag.get(i))) {
                finished = false;
                SobLog.d(TAG, "resendMsg--" + msgId + "--seq--" + i);
                enqueue(packets[i]);
            }
        }
        if (finished) {
            splitMsgMap.remove(msgId);
        }
    }

    public final synchronized int nextMsgId() {
        msgId = (msgId + 1) & 0xFF;
        return msgId;
    }

    public final void sendMsg(int cmd, int msgId, byte[] data) {
        byte[][] packets = buildPackets(cmd, msgId, data, 0, data.length, false);
        if (packets.length > 1) {
            splitMsgMap.put(msgId, packets);
        }
        for (byte[] packet : packets) {
            enqueue(packet);
        }
    }

    /**
     * Frames data[from, to) as one message, cut into packets of at most msgMtu bytes; split marks
     * even a single packet as split, so that the device acknowledges it.
     */
    public final byte[][] buildPackets(int cmd, int msgId, byte[] data, int from, int to, boolean split) {
        int chunk = msgMtu - FRAME_LENGTH;
        int total = Math.max(1, (to - from + chunk - 1) / chunk);
        byte[][] packets = new byte[total][];
        for (int seq = 0; seq < total; seq++) {
            int start = from + seq * chunk;
            int len = Math.min(chunk, to - start);
            byte[] packet = new byte[FRAME_LENGTH + len];
            packet[0] = VERSION;
            packet[1] = (byte) (split || total > 1 ? 1 : 0);
            packet[2] = (byte) msgId;
            packet[3] = (byte) (total - 1);
            packet[4] = (byte) seq;
            System.arraycopy(ByteTools.little_intToByte(len + 1, 2), 0, packet, 5, 2);
            packet[7] = (byte) cmd;
            System.arraycopy(data, start, packet, HEADER_LENGTH, len);
            byte[] body = new byte[HEADER_LENGTH + len];
            System.arraycopy(packet, 0, body, 0, body.length);
            System.arraycopy(CRC16Util.toLittleEndianBytes(CRC16Util.calculate(body)), 0, packet, body.length, 2);
            packets[seq] = packet;
        }
        return packets;
    }

    public final void enqueue(byte[] packet) {
        synchronized (sendQueue) {
            sendQueue.add(packet);
            if (!isSending) {
                isSending = true;
                mSendHandler.sendEmptyMessage(MSG_SEND);
            }
        }
    }

    public final void sendNext() {
        byte[] packet;
        synchronized (sendQueue) {
            packet = sendQueue.poll();
            if (packet == null) {
                isSending = false;
                return;
            }
        }
        sendPacket(packet);
        mSendHandler.sendEmptyMessageDelayed(MSG_SEND, msgInterval);
    }

    public final void sendPacket(byte[] packet) {
        if (mBtMsgCallback != null) {
            mBtMsgCallback.toSend(packet);
        } else {
            SobLog.d(TAG, "no IBtMsgCallback, dropped " + ByteTools.byteArrToHex(packet));
        }
    }
}
