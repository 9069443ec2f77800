/*
 * Reassembles BLE messages that arrive as several frames, grouping them by message id on a looper
 * thread of its own, and passes finished messages to the handler given to init. handlePackageMsg
 * posts each frame to mPkgHandler. That handler records received sequence numbers in a padded flag
 * array and acknowledges through AckQueue. Once the set is complete it sorts the frames and joins
 * their payloads into the first frame. Command types 66 (file) and 127 (strip width test) can span
 * several rounds of frames under one id, with earlier bytes kept in fileDataList or
 * stripWidthList. init must run before handleAck or handlePackageMsg, since both post to handlers
 * created on that thread.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pellanex.sdk.business.BizIntLogUtils;
import com.pellanex.sdk.business.BizLog;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.utils.SobLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MsgPackageManage {
    public String TAG = "MsgPackageManage";

    public static MsgPackageManage instance;

    public MsgPackageLooperThread msgPackageLooperThread;
    /**
     * Holds the frames received so far for each message id. An entry is removed on delivery or
     * when a strip width round restarts, but it is kept between file rounds.
     */
    public HashMap<Integer, ArrayList<BleData>> packageMap = new HashMap<>();
    /**
     * Holds one "0"/"1" flag per frame sequence for each message id, padded to a multiple of 8 so
     * sendAck can pack them into whole bytes.
     */
    public HashMap<Integer, String[]> pkgFlagMap = new HashMap<>();
    /**
     * mDistributeHandler comes from init and receives finished messages; the other two handlers
     * are created on the looper thread.
     */
    public Handler mDistributeHandler, mPkgHandler, mAckHandler;

    /**
     * Set after a partial-file answer has been sent, so the next frame of that command 66 message
     * starts a new round with fresh flags.
     */
    public boolean isSend4203 = false;

    public final int MSG_PACKAGEING = 1001;
    public final int MSG_FILE_SENDACK = 1002;
    public final int msgTimeInterval = 60;
    /**
     * Counts handleAck's sends; the ack handler reposts only while this stays below 4.
     */
    public int ackSendNum = 0;
    /**
     * Holds the number of frames still expected for each message id. newAckFlack sets it to the
     * frame count, and it drops by one for each new frame stored after the first.
     */
    public HashMap<Integer, Integer> pkgSizeMap = new HashMap<>();

    /**
     * Collects strip width bytes across rounds until the expected length is reached.
     */
    public byte[] stripWidthList;
    /**
     * Holds file bytes assembled in earlier rounds; they are put in front of the current round's
     * bytes once that round is complete.
     */
    private byte[] fileDataList;

    public static MsgPackageManage getInstance() {
        if (instance == null) {
            instance = new MsgPackageManage();
        }
        return instance;
    }

    /**
     * Only the frame and flag maps are reset; pkgSizeMap, the counters and any partial file or
     * strip width bytes stay as they are.
     */
    public void clear() {
        packageMap.clear();
        pkgFlagMap.clear();
    }

    /**
     * Example: the counter is set to 3, so the handler raises it to 4, sends once and does not
     * repost. Removing pending messages first stops any earlier resend chain.
     */
    public final void handleAck(String[] ackFlag, int cmdType, int msgId){
        mAckHandler.removeMessages(MSG_FILE_SENDACK);
        ackSendNum = 3;
        Message ackMessage = new Message();
        ackMessage.what = MSG_FILE_SENDACK;
        ackMessage.obj = ackFlag;
        ackMessage.arg1 = cmdType;
        ackMessage.arg2 = msgId;
        mAckHandler.sendMessage(ackMessage);
    }

    public void handlePackageMsg(BleData bleData){
        Message pkgMessage = new Message();
        pkgMessage.obj = bleData;
        pkgMessage.what = MSG_PACKAGEING;
        mPkgHandler.sendMessage(pkgMessage);
    }

    /**
     * The handler is replaced on every call, but the looper thread is started only once.
     */
    public void init(Handler handler) {
        mDistributeHandler = handler;
        SobLog.d(TAG,"mDistributeHandler---" + mDistributeHandler);
        if (msgPackageLooperThread == null) {
            msgPackageLooperThread = new MsgPackageLooperThread("MsgPackageLooperThread");
            msgPackageLooperThread.start();
        }
    }

    /**
     * run is overridden so the thread prepares its own looper and creates both handlers on it
     * before looping. mPkgHandler and mAckHandler stay null until that has happened.
     */
    public class MsgPackageLooperThread extends HandlerThread {

        public MsgPackageLooperThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            Looper.prepare();
            mAckHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_FILE_SENDACK:
                            SobLog.show(TAG,"接收完成，发送ack");
                            ackSendNum++;
                            String[] ackFlag = (String[]) msg.obj;
                            int cmdType = msg.arg1;
                            int msgId = msg.arg2;
                            SobLog.d(TAG, "handle--ack--" + ackSendNum);
                            sendAck(cmdType, ackFlag, msgId);
                            if(ackSendNum < 4){
                                Message ackMessage = new Message();
                                ackMessage.what = MSG_FILE_SENDACK;
                                ackMessage.obj = ackFlag;
                                ackMessage.arg1 = cmdType;
                                ackMessage.arg2 = msgId;
                                // Resends are posted with a 10 ms delay and stop once ackSendNum
                                // reaches 4.
                                mAckHandler.sendMessageDelayed(ackMessage, 10);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

            mPkgHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    BleData bleData = null;
                    BlePayload blePayload = null;
                    BleHeader bleHeader = null;
                    try {
                        bleData = (BleData) msg.obj;
                        if (bleData != null) {
                            blePayload = bleData.getBlePayload();
                            bleHeader = bleData.getHeader();
                        }
                    } catch (Exception e) {

                    }

                    switch (msg.what) {
                        case MSG_PACKAGEING:
                            BleHeader header = bleData.getHeader();
                            // A new frame cancels any pending ack resend left by handleAck.
                            mAckHandler.removeMessages(MSG_FILE_SENDACK);
                            if (packageMap.containsKey(header.getMsgId())) {
                                ArrayList<BleData> bleDataList = packageMap.get(header.getMsgId());
                                BleData data = bleDataList.get(0);
                                int type = data.getBlePayload().getCmdType();

                                // After a partial-file answer, the first stored frame holds the
                                // bytes assembled so far. Those bytes are saved, the frame list is
                                // emptied and the flags are rebuilt for the next round.
                                if (isSend4203 && type == 66) {
                                    isSend4203 = false;
                                    newAckFlack(header.getMsgId(), header.getFrameTotal());
                                    // Keep the data assembled so far and start the next round with an empty frame list
                                    fileDataList = data.getBlePayload().getDatas();
                                    bleDataList.clear();
                                }
                                //ack 标识
                                String[] ackFlag = pkgFlagMap.get(header.getMsgId());

                                // The flags cover total + 1 frames rounded up to 8, so with a
                                // total of 9 any seq of 16 or more is dropped here.
                                if(header.getFrameSeq() >= ackFlag.length){
                                    SobLog.d(TAG, "数据 seq大于tol --拒绝处理--" + ByteTools.byteArrToHex(
                                            blePayload.getDatas()));
                                    return;
                                }

                                // A repeated sequence is ignored, so it is neither stored twice
                                // nor counted toward completion.
                                if ("1".equals(ackFlag[header.getFrameSeq()])) {
                                    SobLog.d(TAG, "duplicate frame seq--" + header.getFrameSeq());
                                    return;
                                }

                                ackFlag[header.getFrameSeq()] = "1";
                                int num = pkgSizeMap.get(header.getMsgId());
                                num --;
                                pkgSizeMap.put(header.getMsgId(),num);
                                // A seq above the header's total but inside the padding, such as 5
                                // to 7 when the total is 4, is flagged and counted but not stored.
                                // It ends in the else branch below.
                                if (header.getFrameTotal() >= header.getFrameSeq()) {
                                    boolean ackSent = false;
                                        // The last frame triggers an ack even if earlier frames
                                        // are missing, and the flags show which frames arrived.
                                        if (header.getFrameSeq() == header.getFrameTotal()){
                                            SobLog.d(TAG, "distributeBleData--组包完成，进行消息处理 并进行ack回复");

                                            sendAck(type, ackFlag, header.getMsgId());
                                            ackSent = true;
                                        }
                                        bleDataList.add(bleData);
                                        packageMap.put(header.getMsgId(), bleDataList);

                                        // The message is complete once frames 0 to total are all
                                        // stored, for example 10 frames when the total is 9.
                                        // ackSent keeps the ack from being queued twice.
                                        if (bleDataList.size() == header.getFrameTotal() + 1) {
                                            if (!ackSent) {
                                                sendAck(type, ackFlag, header.getMsgId());
                                            }
                                            //排序
                                            Collections.sort(bleDataList, new Comparator<BleData>() {
                                                @Override
                                                public int compare(BleData o1, BleData o2) {
                                                    return o1.getHeader().getFrameSeq() - o2.getHeader().getFrameSeq();
                                                }
                                            });

                                            BleData firstData = bleDataList.get(0);
                                            BlePayload firstPayload = firstData.getBlePayload();
                                            byte[] datas = firstPayload.getDatas();
                                            for (int i = 1; i < bleDataList.size(); i++) {
                                                BleData bleDataTmp = bleDataList.get(i);
                                                BlePayload blePayloadTmp = bleDataTmp.getBlePayload();
                                                datas = ByteTools.addBytes(datas, blePayloadTmp.getDatas());
                                            }
                                            SobLog.d(TAG, "组包完成--" + datas.length);

                                            // The joined bytes replace the first frame's payload,
                                            // and from here on that frame stands for the whole
                                            // message.
                                            firstPayload.setDatas(datas);
                                            firstData.setBlePayload(firstPayload);
                                            if (firstPayload.getCmdType() == 66) {
                                                // Without file info there is no size to compare
                                                // against, so the frames stay in packageMap and
                                                // nothing is delivered.
                                                if(FileManage.getInstance().getBleFileInfo() == null){
                                                    return;
                                                }
                                                if (fileDataList != null) {
                                                    firstPayload.setDatas(ByteTools.addBytes(fileDataList, firstPayload.getDatas()));
                                                    fileDataList = null;
                                                }
                                                SobLog.d(TAG, "--文件-- 组包" + "--已接收--" + firstPayload.getDatas().length + "--总长度--"
                                                        + FileManage.getInstance().getBleFileInfo().getFileSize());
                                                // While the file is incomplete, the entry stays in
                                                // packageMap, so the next frame with this id goes
                                                // through the reset branch above.
                                                if (firstPayload.getDatas().length < FileManage.getInstance().getBleFileInfo().getFileSize()){
                                                    // Part of the file received; answer with the received length so the device continues
                                                    byte[] answerData = ByteTools.addBytes(ByteTools.int2Bytes(3,1),
                                                            ByteTools.little_intToByte(firstPayload.getDatas().length,4));

                                                    BleMsgManager.getInstance().sendAnswerMsgNoEncryption(66
                                                            , header.getMsgId(),answerData);
                                                    isSend4203 = true;
                                                    return;
                                                }
                                            }
                                            if (firstPayload.getCmdType() == 127){
                                                if (StripWidthTestManage.getInstance().getStripWidthTest()!=null){
                                                    if (stripWidthList ==null){
                                                        stripWidthList = firstPayload.getDatas();
                                                    }else {
                                                        stripWidthList = ByteTools.addBytes(stripWidthList,firstPayload.getDatas());
                                                    }
                                                    BizLog.log(new StringBuilder("CMD_CUSTOM_DATA--stripWidthList--"), stripWidthList.length, TAG);
                                                    // Another round is expected only while the total
                                                    // stays below the test's upper length and above the
                                                    // device memory value. Removing the entry makes the
                                                    // next frame start over as a first frame.
                                                    if (stripWidthList.length < StripWidthTestManage.getInstance().getStripWidthTest().getUpLenth()
                                                            && stripWidthList.length >
                                                            BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory()){
                                                        // Not all data received yet; expect another round of packets
                                                        newAckFlack(header.getMsgId(),header.getFrameTotal());
                                                        packageMap.remove(header.getMsgId());
                                                    }else {
                                                        // Once collection ends, all the strip width bytes
                                                        // are delivered as one message and the buffer is
                                                        // reset.
                                                        firstPayload.setDatas(stripWidthList);
                                                        packageOver(firstData);
                                                        stripWidthList = null;
                                                    }
                                                    // While a test exists, command 127 returns here in
                                                    // both cases and never reaches the packageOver call
                                                    // below.
                                                    return;
                                                }
                                            }
                                            packageOver(firstData);
                                        }
                                } else {
                                    SobLog.d(TAG, "distributeBleData--msgId相同，但是cmdType不同--不做处理");
                                    return;
                                }
                            } else {
                                // A first frame creates the list and flags but is neither
                                // acknowledged nor checked for completion. Both happen only when a
                                // later frame with the same id arrives.
                                SobLog.d(TAG, "distributeBleData--第一次收到该msgId的分包");
                                ArrayList<BleData> bDatas = new ArrayList<>();
                                bDatas.add(bleData);
                                packageMap.put(header.getMsgId(), bDatas);
                                newAckFlack(header.getMsgId(), header.getFrameTotal());
                                String[] firstFlag = pkgFlagMap.get(header.getMsgId());
                                // A seq beyond the padded flags is still stored, but no flag is
                                // set for it.
                                if (header.getFrameSeq() < firstFlag.length) {
                                    firstFlag[header.getFrameSeq()] = "1";
                                }

                                // The first command 127 frame with data type 1 gives
                                // StripWidthTestManage the message id that carries the test data.
                                if (blePayload.getCmdType() == 127
                                        && blePayload.getDataType() ==
                                        1){
                                    StripWidthTestManage.getInstance().startReciverData(bleHeader.getMsgId());
                                }
                            }
                            break;
                        default:
                            break;

                    }
                }
            };

            Looper.loop();
        }
    }

    public final void packageOver(BleData bleData) {

        Message message = new Message();
        // The command type becomes the message's what, so the distribute handler dispatches on it.
        // The frame list is then dropped, but the flag array stays in pkgFlagMap.
        message.what = bleData.getBlePayload().getCmdType();
        message.obj = bleData;
        mDistributeHandler.sendMessage(message);
        packageMap.remove(bleData.getHeader().getMsgId());
    }
    /**
     * Builds the ack as a hex string: the command type as one byte, then the literal "0000", then
     * one byte for each group of 8 flags.
     */
    public final void sendAck(int cmdType, String[] ackFlag, int msgId) {
        SobLog.d(TAG, "sendAck--sendAck--" + cmdType + "-ackFlag-" + ackFlag.length + "--id--" + msgId);
        StringBuffer ackLast = new StringBuffer();
        byte[] typeByte = ByteTools.int2Bytes(cmdType, 1);
        String ackType = ByteTools.byteArrToHex(typeByte);
        ackLast.append(ackType);
        ackLast.append("0000");

        StringBuffer sBuffer = new StringBuffer();
        for (int i = 0; i < ackFlag.length; i++) {

            sBuffer.append(ackFlag[i]);
            // A group of 8 is complete at i = 7, 15 and so on. Each group is reversed so its
            // lowest seq comes last, so with frames 0 and 1 received the group reads "00000011".
            // Flags past the last full group would be skipped, which is why newAckFlack pads.
            if (i != 0 && (i + 1) % 8 == 0) {
                sBuffer.reverse();
                SobLog.d(TAG, "distributeBleData--，进行ackFlag赋值--" + sBuffer.toString());
                byte pByte = ByteTools.bitToByte(sBuffer.toString());
                ackLast.append(ByteTools.byteToHex(pByte));
                sBuffer.delete(0, sBuffer.length());
            }

        }
        // The string is queued in AckQueue, which resends it up to four times unless removeAck
        // matches this id first.
        AckQueue.getInstance().addAck(ackLast.toString(), msgId);
    }

    /**
     * Example: a total of 9 gives 10 frames, padded to 16 flags, and pkgSizeMap gets 10. A total
     * of 7 gives exactly 8 flags.
     */
    public final void newAckFlack(int id, int ackCount) {
        int frameCount = ackCount + 1;
        int ackSize;
        if (frameCount % 8 != 0) {
            ackSize = frameCount + (8 - frameCount % 8);
        } else {
            ackSize = frameCount;
        }
        String[] ackFlag = new String[ackSize];
        for (int j = 0; j < ackSize; j++) {
            ackFlag[j] = "0";
        }
        BizIntLogUtils.log("新建ackflag--", ackSize, TAG);
        // Replacing an existing array clears every received flag for that id.
        pkgFlagMap.put(id, ackFlag);
        pkgSizeMap.put(id,frameCount);
    }
}
