/*
 * sendFileToDevice reads the whole file, frames the info request with BleMsgManager.buildPackets
 * under a msgId from its shared counter, and queues it through send. Send paces packets from this
 * class's own handler thread, msgTimeInterval ms apart, straight to BleMsgManager.sendPacket, and
 * arms a timeout that resends the current packets. handleFileMsg and resendFile react to the
 * device's answers and acks by starting rounds, resending lost packets or finishing. The transfer
 * state (fileMsgId, infoPackets, roundPackets, roundEnd, retryNum) is shared by all of these and
 * reset by stop. The progress callback must be set before a transfer to hear its result.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.device.bt.callback.IFileSendProgressCallback;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleDeviceInfo;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.entity.BleFileInfo;
import com.pellanex.sdk.core.feed.utils.CRC16Util;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Sends a file to the device on cmd 66. First a file-info request [0x00, fileType, size LE4,
 * CRC16 LE2, name length, UTF-8 name]; the device answers [0x01, status]. Then the raw file
 * bytes go under the same msgId in rounds of at most 256 packets (fewer when the device memory is
 * smaller). The device acknowledges each round with cmd 255 (missing packets are sent again) and,
 * while the file is incomplete, answers [0x03, received length LE4] to ask for the next round.
 * A file the device sends the same way is taken by handleFileMsg.
 */
public class FileManage {
    public String TAG = "FileManage";

    public static volatile FileManage sInstance;

    /**
     * Posted once per queued packet; each handled packet posts the next, so the chain stops by
     * itself when the queue runs dry.
     */
    public final int MSG_SEND = 1;
    public final int MSG_TIMEOUT = 2;
    /**
     * Timeouts retried before giving up: timeouts 1 to 3 resend, and the 4th (retryNum 4 > 3) ends
     * with finish(-1).
     */
    public final int MAX_RETRY = 3;

    public IFileSendProgressCallback mProgressCallback;
    public BleFileInfo bleFileInfo;
    public BleDeviceInfo bleDeviceInfo;
    public HandlerThread fileThread;
    public Handler mFileHandler;
    public final LinkedList<byte[]> sendQueue = new LinkedList<>();
    /**
     * Packets of the round in flight; while set, a timeout resends these rather than infoPackets.
     */
    public byte[][] roundPackets;
    public byte[][] infoPackets;
    /**
     * -1 means no outgoing transfer; ids from BleMsgManager are 0 to 255, so no device answer
     * matches it.
     */
    public int fileMsgId = -1;
    /**
     * Exclusive end offset, in file bytes, of the round in flight.
     */
    public int roundEnd = 0;
    public int retryNum = 0;
    /**
     * Set once an incoming file's info is accepted, so the next cmd 66 payload is taken as that
     * file's contents.
     */
    public boolean receiving = false;
    /**
     * Milliseconds between packets; also sizes the timeout in send.
     */
    public int msgTimeInterval = 60;

    public static FileManage getInstance() {
        if (sInstance == null) {
            synchronized (FileManage.class) {
                if (sInstance == null) {
                    sInstance = new FileManage();
                }
            }
        }
        return sInstance;
    }

    public FileManage() {
        fileThread = new HandlerThread("FileSendThread");
        fileThread.start();
        mFileHandler = new Handler(fileThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_SEND) {
                    byte[] packet;
                    synchronized (sendQueue) {
                        packet = sendQueue.poll();
                    }
                    if (packet != null) {
                        // This goes straight to the callback, past BleMsgManager's own queue and
                        // interval.
                        BleMsgManager.getInstance().sendPacket(packet);
                        mFileHandler.sendEmptyMessageDelayed(MSG_SEND, msgTimeInterval);
                    }
                } else if (msg.what == MSG_TIMEOUT) {
                    // A timeout means the device answered nothing since the last send.
                    retryNum++;
                    SobLog.d(TAG, "no answer from device, retry " + retryNum);
                    if (retryNum > MAX_RETRY) {
                        finish(-1);
                    } else {
                        // Resending through send re-arms the timeout for the next try.
                        send(roundPackets != null ? roundPackets : infoPackets);
                    }
                }
            }
        };
    }

    public void setIFileSendProgressCallback(IFileSendProgressCallback callback) {
        mProgressCallback = callback;
    }

    public void setMsgTimeInterval(int interval) {
        msgTimeInterval = interval;
    }

    public BleFileInfo getBleFileInfo() {
        return bleFileInfo;
    }

    public void sendFileToDevice(String path) {
        // Any earlier transfer or incoming file is dropped first.
        clear();
        File file = new File(path);
        byte[] contents;
        try {
            contents = Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            SobLog.e(TAG, "sendFileToDevice--" + e.getMessage());
            // A read failure is reported only locally; nothing is sent to the device.
            if (mProgressCallback != null) {
                mProgressCallback.onFinish(-1);
            }
            return;
        }
        BleFileInfo info = new BleFileInfo();
        info.setFileName(file.getName());
        info.setFileSize(contents.length);
        info.setFlieContents(contents);
        int crc = CRC16Util.calculate(contents);
        // The CRC covers the whole file; its little-endian bytes are kept as hex and also go into
        // the info request.
        info.setCRC(ByteTools.byteArrToHex(CRC16Util.toLittleEndianBytes(crc)));
        String name = file.getName().toLowerCase();
        // The type comes from the lowercased last extension, e.g. "Song.Live.MP3" gives "mp3"; a
        // name with no dot gives "" and so TYPE_OTHER.
        info.setFileTypeStr(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        switch (info.getFileTypeStr()) {
            case "mp3": info.setFileType((byte) BleFileInfo.TYPE_MP3); break;
            case "wav": info.setFileType((byte) BleFileInfo.TYPE_WAV); break;
            case "jpg": info.setFileType((byte) BleFileInfo.TYPE_JPG); break;
            case "txt": info.setFileType((byte) BleFileInfo.TYPE_TXT); break;
            default: info.setFileType((byte) BleFileInfo.TYPE_OTHER); break;
        }
        bleFileInfo = info;
        byte[] nameBytes = file.getName().getBytes(StandardCharsets.UTF_8);
        byte[] data = ByteTools.concatAll(new byte[]{0x00, info.getFileType()},
                ByteTools.little_intToByte(contents.length, 4),
                CRC16Util.toLittleEndianBytes(crc),
                new byte[]{(byte) nameBytes.length}, nameBytes);
        BleMsgManager msgManager = BleMsgManager.getInstance();
        // One id for the whole transfer: the info request and every round carry it, and answers
        // are matched against it.
        fileMsgId = msgManager.nextMsgId();
        SobLog.d(TAG, "sendFileToDevice--" + info + "--msgId--" + fileMsgId);
        // Built with split false, so the info request is only marked split if it needs more than
        // one packet.
        infoPackets = msgManager.buildPackets(66, fileMsgId, data, 0, data.length, false);
        send(infoPackets);
    }

    /**
     * The device's answers on cmd 66 to the file being sent, and a file the device sends: its info
     * [0x00, fileType, size LE4, CRC16 LE2, name length, name] is accepted with [0x01, 0x00], then
     * its bytes arrive as one message, acknowledged here, or as split messages that MsgPackageManage
     * gathers against that size and acknowledges; the whole file is saved under the SDK path by its
     * name.
     */
    public void handleFileMsg(BleDeviceInfo deviceInfo, BleData bleData) {
        // Kept for sendRound, which sizes rounds by the device memory.
        bleDeviceInfo = deviceInfo;
        byte[] datas = bleData.getBlePayload().getDatas();
        // receiving is cleared at once, so only the first payload after the accepted info becomes
        // the file.
        if (receiving && datas != null) {
            receiving = false;
            // A split message is acknowledged by MsgPackageManage when it gathers it; only a
            // single-packet message needs the ack here.
            if (bleData.getHeader().getMsgSplit() == 0) {
                // acknowledged as MsgPackageManage acknowledges a gathered message: packet 0 of 1 received
                MsgPackageManage.getInstance().sendAck(bleData.getBlePayload().getCmdType(),
                        new String[]{"1", "0", "0", "0", "0", "0", "0", "0"}, bleData.getHeader().getMsgId());
            }
            bleFileInfo.setFlieContents(datas);
            try {
                // getName drops any directory part of the device's name, e.g. "a/b.txt" is saved
                // as "b.txt"; a write failure is only logged.
                Files.write(new File(AiAgentSdk.getInstance().getSdkPath(), new File(bleFileInfo.getFileName()).getName()).toPath(), datas);
            } catch (Exception e) {
                SobLog.e(TAG, "save file--" + e.getMessage());
            }
            return;
        }
        // Incoming file info: at least the 9 fixed bytes (type at 1, size at 2 to 5, CRC at 6 to
        // 7, name length at 8) plus one name byte.
        if (datas != null && datas.length > 9 && datas[0] == 0x00) {
            // Accepting a file from the device ends any outgoing transfer.
            clear();
            BleFileInfo info = new BleFileInfo();
            info.setFileType(datas[1]);
            info.setFileSize(ByteTools.little_bytesToInt(Arrays.copyOfRange(datas, 2, 6)));
            info.setCRC(ByteTools.byteArrToHex(Arrays.copyOfRange(datas, 6, 8)));
            info.setFileName(new String(datas, 9, datas[8] & 0xFF, StandardCharsets.UTF_8));
            bleFileInfo = info;
            receiving = true;
            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(66, bleData.getHeader().getMsgId(), new byte[]{0x01, 0x00});
            return;
        }
        // Answers to an outgoing transfer need both bytes and the transfer's msgId; anything else
        // is ignored.
        if (bleFileInfo == null || datas == null || datas.length < 2
                || bleData.getHeader().getMsgId() != fileMsgId) {
            return;
        }
        // Status 0 to the file info starts the first round at offset 0; any other status ends the
        // transfer with that status as the code.
        if (datas[0] == 0x01) {
            if (datas[1] == 0) {
                sendRound(0);
            } else {
                finish(ByteTools.byte2Int(datas[1]));
            }
        } else if (datas[0] == 0x03 && datas.length >= 5) {
            byte[] lengthByte = new byte[4];
            System.arraycopy(datas, 1, lengthByte, 0, 4);
            int received = ByteTools.little_bytesToInt(lengthByte);
            progress(received);
            if (received < bleFileInfo.getFileSize()) {
                sendRound(received);
            }
        }
    }

    /**
     * Handles the device's ack of a round: flags "0" name the packets to send again; all "1" on
     * the last round ends the transfer. The ack is confirmed with group 0x11.
     */
    public void resendFile(ArrayList<String> ackFlag, BleFileDataAck bleFileDataAck, int msgId) {
        // The ack is confirmed even when it is for another message or no round is in flight.
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(255, msgId,
                new byte[]{(byte) bleFileDataAck.getAckCmdType(), 0x11, 0x00});
        if (msgId != fileMsgId || roundPackets == null) {
            return;
        }
        // An ack counts as an answer, so the pending timeout and the retry count are reset.
        mFileHandler.removeMessages(MSG_TIMEOUT);
        retryNum = 0;
        ArrayList<byte[]> missing = new ArrayList<>();
        // Only flags that have a packet are read; packets with no flag count as received.
        for (int i = 0; i < roundPackets.length && i < ackFlag.size(); i++) {
            if ("0".equals(ackFlag.get(i))) {
                missing.add(roundPackets[i]);
            }
        }
        SobLog.d(TAG, "resendFile--" + msgId + "--missing--" + missing.size());
        // Sending the missing packets re-arms the timeout, so their ack is awaited again.
        if (!missing.isEmpty()) {
            send(missing.toArray(new byte[0][]));
        } else if (roundEnd >= bleFileInfo.getFileSize()) {
            progress(roundEnd);
            finish(0);
        } else {
            // Waits 3 s for the device's 0x03 request for the next round; if none comes, the
            // timeout resends this round.
            mFileHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 3000);
        }
    }

    /**
     * Tells the device the file transfer is over (state 0 done, else failed) and stops sending.
     */
    public void sendFileOver(int state) {
        // Goes through BleMsgManager's own queue under a new msgId, with dataType 0x04 and the
        // state byte.
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(66, 0x04, new byte[]{(byte) state});
        // Only stops sending: bleFileInfo stays and onFinish is not called.
        stop();
    }

    /**
     * The device ended the transfer with an error.
     */
    public void fileFinish(int fileId) {
        SobLog.d(TAG, "fileFinish--" + fileId);
        // Ignored when no file is known; the id becomes the onFinish code.
        if (bleFileInfo != null) {
            finish(fileId);
        }
    }

    /**
     * Unlike stop, also forgets the file and any incoming-file state.
     */
    public void clear() {
        stop();
        bleFileInfo = null;
        receiving = false;
    }

    public final void stop() {
        // Cancels both the pending packet and the pending timeout.
        mFileHandler.removeCallbacksAndMessages(null);
        synchronized (sendQueue) {
            sendQueue.clear();
        }
        roundPackets = null;
        infoPackets = null;
        fileMsgId = -1;
        roundEnd = 0;
        retryNum = 0;
    }

    /**
     * Rounds are built from the file contents kept by sendFileToDevice, so bleFileInfo must be
     * set.
     */
    public final void sendRound(int offset) {
        BleMsgManager msgManager = BleMsgManager.getInstance();
        // Payload bytes per packet: with the default MTU 244, 244 - 10 = 234.
        int chunk = msgManager.getMsgMtu() - BleMsgManager.FRAME_LENGTH;
        // The most packets whose last frameSeq, 255, fits the one-byte field; at 234 bytes each a
        // round covers 59,904 bytes.
        int frames = 256;
        if (bleDeviceInfo != null && bleDeviceInfo.getDeviceMemory() > 0) {
            // Device memory bounds the round: 10,000 bytes gives 10,000 / 234 = 42 packets (9,828
            // bytes); memory below one chunk still gives 1 packet.
            frames = Math.max(1, Math.min(frames, bleDeviceInfo.getDeviceMemory() / chunk));
        }
        roundEnd = Math.min(bleFileInfo.getFileSize(), offset + frames * chunk);
        // infoPackets is cleared so a timeout resends this round, not the info request.
        infoPackets = null;
        retryNum = 0;
        // split true marks even a one-packet round as split, so the device acks every round.
        roundPackets = msgManager.buildPackets(66, fileMsgId, bleFileInfo.getFlieContents(), offset, roundEnd, true);
        send(roundPackets);
    }

    public final void send(byte[][] packets) {
        mFileHandler.removeMessages(MSG_TIMEOUT);
        synchronized (sendQueue) {
            // A drain already running picks up the added packets; a new one starts only when the
            // queue was empty and no send is pending.
            boolean idle = sendQueue.isEmpty();
            for (byte[] packet : packets) {
                sendQueue.add(packet);
            }
            if (idle && !mFileHandler.hasMessages(MSG_SEND)) {
                mFileHandler.sendEmptyMessage(MSG_SEND);
            }
        }
        // The timeout covers sending all packets plus 3 s, e.g. 256 packets at 60 ms wait 15,360 +
        // 3,000 = 18,360 ms.
        mFileHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, (long) packets.length * msgTimeInterval + 3000);
    }

    public final void progress(int received) {
        if (mProgressCallback != null) {
            // The long product avoids int overflow on large files, and max(1, size) avoids
            // dividing by zero for an empty file; e.g. 30,000 of 120,000 bytes gives 25.
            mProgressCallback.onProgress((int) (received * 100L / Math.max(1, bleFileInfo.getFileSize())));
        }
    }

    public final void finish(int code) {
        SobLog.d(TAG, "file send finish--" + code);
        // Stops before calling back, so a transfer started from onFinish is not reset afterwards;
        // bleFileInfo is kept.
        stop();
        if (mProgressCallback != null) {
            mProgressCallback.onFinish(code);
        }
    }
}
