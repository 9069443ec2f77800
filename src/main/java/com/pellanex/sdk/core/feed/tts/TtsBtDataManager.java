/*
 * Streams TTS audio to a Bluetooth device. Callers pass PCM chunks to enqueuePcmData, which starts
 * a session if idle and feeds TtsCacheQueue, where the PCM is cut into frames and Opus-encoded
 * into a frame queue. The device pulls audio with window requests. These arrive through handMsg,
 * are dispatched on a dedicated looper thread, and are answered by dequeuing up to the requested
 * number of Opus frames and packing them into MTU-sized data packets. currentStatus, guarded by
 * statusLock, gates both enqueuing and sending; start, stop and device stop messages move it
 * between idle, active and error.
 */
package com.pellanex.sdk.core.feed.tts;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pellanex.sdk.business.BizIntLogUtils;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.utils.SobLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * TTS蓝牙数据管理类（单例实现）
 */
public class TtsBtDataManager {
    public static final String TAG = "TtsBtDataManager";
    /**
     * Read without locking on the fast path of getInstance; volatile makes a fully constructed
     * instance visible to other threads.
     */
    public static volatile TtsBtDataManager instance;

    public static final int ECASE_TTS_START_REQ = 0x30; // 开始播放TTS
    public static final int ECASE_TTS_START_RSP = 0x31; // 开始播放响应
    public static final int ECASE_TTS_DATA_REQ = 0x32; // TTS音频数据
    public static final int ECASE_TTS_DATA_RSP = 0x33; // 应答
    public static final int ECASE_TTS_WINDOW_REQ = 0x34; // 设备请求数据
    public static final int ECASE_TTS_WINDOW_RSP = 0x35; // 数据发送响应
    public static final int ECASE_TTS_STOP_REQ = 0x36; // 设备停止播放
    public static final int ECASE_TTS_STOP_RSP = 0x37; // 停止响应

    // TTS播放状态常量
    public static final int TTS_STATUS_IDLE = 0;   // 空闲（未播放）
    public static final int TTS_STATUS_ACTIVE = 1; // 播放中
    public static final int TTS_STATUS_ERROR = 2;  // 错误状态

    // TTS错误码常量
    public static final int TTS_ERROR_NONE = 0;               // 无错误
    public static final int TTS_ERROR_INVALID_PARAM = 1;      // 无效参数
    public static final int TTS_ERROR_DEVICE_UNSUPPORTED = 2; // 设备不支持
    public static final int TTS_ERROR_CONNECTION_LOST = 3;    // 连接丢失

    // ========== 核心成员变量 ==========
    // 缓存队列实例
    public TtsCacheQueue ttsCacheQueue;

    // PCM帧采样点数量（默认320点/帧）
    public int pcmFrameSampleSize = 320;

    // 消息处理Handler
    public Handler ttsMsgHandler;

    // TTS消息接收线程
    public TtsMsgLooperThread ttsMsgLooperThread;
    /**
     * Set from the caller's flag on every enqueue and reset by startTts and stopTts;
     * handleWindowReqHelper stops waiting for frames once it is true and uses it to decide whether
     * the final packet carries the end flag.
     */
    public boolean isTtsLastPackage = false;

    // 设备MTU大小（默认500）
    public int mtuSize = 500;

    // TTS当前状态
    public int currentStatus = TTS_STATUS_IDLE;

    /**
     * Transitions are IDLE to ACTIVE in startTts, any state to IDLE in stopTts and handleStopReq,
     * and to ERROR in handleStartRsp.
     */
    public final Object statusLock = new Object();// 状态锁（保证播放状态切换原子性）

    /**
     * Guards the calls this class makes on ttsCacheQueue and the flag update in enqueuePcmData;
     * TtsCacheQueue also takes its own cacheLock inside each of those calls.
     */
    public final Object queueLock = new Object();// 队列操作锁（保证线程安全）

    public TtsBtDataManager() {
        // Field initializers run before this body, so the queue is built with 320 samples, i.e.
        // 640-byte PCM frames; changing pcmFrameSampleSize later does not resize this queue.
        ttsCacheQueue = new TtsCacheQueue(pcmFrameSampleSize);
    }

    /**
     * 获取单例实例
     */
    public static TtsBtDataManager getInstance() {
        // Only a thread that finds instance null takes the class lock, and init runs there; a
        // thread that lost the creation race also calls init, but init's null check keeps a second
        // looper thread from starting.
        if (instance == null) {
            synchronized (TtsBtDataManager.class) {
                if (instance == null) {
                    instance = new TtsBtDataManager();
                }
                instance.init();
            }
        }
        return instance;
    }

    /**
     * 初始化TTS管理器
     */
    public void init() {
        if (ttsMsgLooperThread == null){
            ttsMsgLooperThread = new TtsMsgLooperThread();
            ttsMsgLooperThread.start();
        }
    }

    /**
     * 入队PCM数据（供外部调用）
     */
    public void enqueuePcmData(byte[] pcmData,boolean isTtsLastPackage) {
        // Null or empty chunks return before any state change, so they neither start a session nor
        // set the last-package flag.
        if (pcmData == null || pcmData.length == 0) {
            SobLog.d(TAG, "");
            return;
        }
        SobLog.d(TAG, "enqueuePcmData: 入队PCM数据，长度=" + pcmData.length + ", isLastPackage=" + isTtsLastPackage);
        // startTts locks statusLock again, which succeeds because Java monitors are reentrant.
        // Only IDLE triggers a start; in ERROR the data is still queued, but no window request
        // sends it while status is not ACTIVE.
        synchronized (statusLock) {
            if (currentStatus == TTS_STATUS_IDLE) {
                startTts();
            }
        }
        // When the flag is true the queue pads and encodes any leftover partial frame. Because
        // startTts clears the queue before this block runs, the chunk that started a session is
        // kept.
        synchronized (queueLock) {
            this.isTtsLastPackage = isTtsLastPackage;
            ttsCacheQueue.enqueuePcm(pcmData,isTtsLastPackage);
        }
    }

    /**
     * 发送Opus帧到设备
     * @param targetFrameSize 目标Opus帧大小
     * @param opusFrames 批量Opus帧数据
     */
    public final void sendOpusFrames(int targetFrameSize, byte[][] opusFrames,boolean isLastPackage) {
        if (opusFrames.length == 0) {
            return;
        }
        // Each packet reserves 26 bytes of the MTU; with the default 500 this leaves 474 bytes of
        // Opus data per packet.
        int maxDataSizePerPacket = mtuSize - 26;
        int singleOpusFrameSize = targetFrameSize;

        if (singleOpusFrameSize <= 0) {
            SobLog.d(TAG, "sendOpusFrames: 无效的Opus帧大小");
            return;
        }

        if (maxDataSizePerPacket <= 0) {
            SobLog.d(TAG, "sendOpusFrames: 最大数据大小PerPacket为0，无法分片");
            return;
        }

        // Example: 474 bytes of room and a 40-byte frame size give 11 frames per packet, and 25
        // frames then need (25 + 10) / 11 = 3 packets holding 11, 11 and 3 frames.
        int maxOpusFrameNum = maxDataSizePerPacket / singleOpusFrameSize;
        if (maxOpusFrameNum <= 0) {
            SobLog.d(TAG, "sendOpusFrames: 最大Opus帧数量为0，无法分片");
            return;
        }

        int totalOpusFrameNum = opusFrames.length;

        int totalMtuSplitNum =(totalOpusFrameNum + maxOpusFrameNum - 1) / maxOpusFrameNum;

        if (totalMtuSplitNum <= 0){
            SobLog.d(TAG, "sendOpusFrames: 总MTU分片数量为0，无法分片");
            return;
        }

        SobLog.d(TAG, "maxOpusFrameNum = "+maxOpusFrameNum);
        SobLog.d(TAG, "totalMtuSplitNum = "+totalMtuSplitNum);
        // Frames are packed in order by repeated concatenation; the packet header declares
        // targetFrameSize per frame, not the actual lengths of the arrays joined here.
        for (int splitId = 0; splitId < totalMtuSplitNum; splitId++) {
            byte[] singleMtuData = new byte[0];
            int opusIdx = splitId * maxOpusFrameNum;

            int actualOpusNum = 0;
            for (; opusIdx < Math.min(totalOpusFrameNum, (splitId + 1) * maxOpusFrameNum); opusIdx++) {
                byte[] opusFrame = opusFrames[opusIdx];
                singleMtuData = concatBytes(singleMtuData, opusFrame);
                actualOpusNum++;
            }

            SobLog.d(TAG, "sendOpusFrames: 第" + (splitId + 1) + "个MTU分片，包含" + actualOpusNum + "");

            // Only the final packet of a batch can carry the end flag, and only when the caller
            // marks the batch as ending the stream.
            boolean isLastSplit = (splitId == totalMtuSplitNum - 1) && isLastPackage;
            sendSingleMtuSplit(isLastSplit, singleOpusFrameSize, actualOpusNum, singleMtuData);
        }
    }

    /**
     * Used as the command id for every message this class sends; the TTS message type travels as
     * the first payload byte.
     */
    private static final int ECASE_AICARD_OTA_CMD_REQ = 0x4B;
    /**
     * 发送单个MTU分片数据
     * @param isLastSplit 是否是最后一个分片
     * @param oneOpusFrameBytes 单个Opus帧大小
     * @param opusFrameNum 该分片包含的Opus帧数量
     * @param mtuSplitData MTU分片数据
     */
    public final void sendSingleMtuSplit(boolean isLastSplit, int oneOpusFrameBytes,
                                    int opusFrameNum, byte[] mtuSplitData) {
        int dataSize = mtuSplitData.length;
        // Little-endian layout: 1 byte type, 1 byte end flag, 4-byte frame size, 4-byte frame
        // count, then the data. The 10 header bytes plus dataSize fill the buffer exactly, so
        // array() has no unused bytes; 3 frames of 40 bytes give a 130-byte array.
        ByteBuffer buffer = ByteBuffer.allocate(dataSize + 10).order(ByteOrder.LITTLE_ENDIAN);

        buffer.put((byte) ECASE_TTS_DATA_REQ);
        buffer.put((byte) (isLastSplit?1:0));
        buffer.putInt(oneOpusFrameBytes);
        buffer.putInt(opusFrameNum);
        buffer.put(mtuSplitData);

        BleMsgManager.getInstance().sendRequestMsgNoEncryption(ECASE_AICARD_OTA_CMD_REQ, buffer.array());
    }

    /**
     * 开始TTS播报
     */
    public void startTts() {
        // 1.状态检查与更新
        synchronized (statusLock) {
            // Only ACTIVE blocks a restart, so a session in ERROR can be restarted by calling this
            // directly.
            if (currentStatus == TTS_STATUS_ACTIVE) {
                SobLog.d(TAG, "startTts: 已在播报中，无需重复启动");
                return;
            }
            // 切换为播放中
            currentStatus = TTS_STATUS_ACTIVE;
        }

        // The start request goes out before the queue is cleared; the device's reply arrives later
        // as ECASE_TTS_START_RSP and is checked in handleStartRsp.
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(ECASE_AICARD_OTA_CMD_REQ, new byte[]{ECASE_TTS_START_REQ});
        // 2.重置缓存与队列
        clearAllData();
        // 3.重置发送状态变量
        isTtsLastPackage = false;
        SobLog.d(TAG, "");

    }

    /**
     * 停止TTS播报
     */
    public void stopTts() {
        // 1.状态检查与更新
        synchronized (statusLock) {
            // A session in ACTIVE or ERROR gets a stop request sent to the device; an already idle
            // one sends nothing.
            if (currentStatus == TTS_STATUS_IDLE) {
                SobLog.d(TAG, "");
                return;
            }
            // 切换为空闲状态
            currentStatus = TTS_STATUS_IDLE;
        }

        BleMsgManager.getInstance().sendRequestMsgNoEncryption(ECASE_AICARD_OTA_CMD_REQ, new byte[]{ECASE_TTS_STOP_REQ});

        // 2.清空所有缓存数据
        clearAllData();
        // 3.重置发送状态变量
        isTtsLastPackage = false;

        SobLog.d(TAG, "");

    }


    /**
     * Read on each sendOpusFrames call, so a new value applies from the next window request;
     * values of 26 or less make sendOpusFrames send nothing.
     */
    public void setMtuSize(int mtuSize) {
        this.mtuSize = mtuSize;
    }

    public void resetAll() {
        stopTts();
    }

    /**
     * TTS处理线程
     */
    public class TtsMsgLooperThread extends Thread {

        private TtsMsgLooperThread() {
        }

        @SuppressLint("HandlerLeak")
        @Override
        public void run() {
            // The handler is created on this thread after Looper.prepare, so messages are handled
            // here one at a time in arrival order; until this runs ttsMsgHandler is null and
            // handMsg drops messages.
            Looper.prepare();
            ttsMsgHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    // Dispatch uses the payload's data type rather than msg.what, though handMsg
                    // sets both to the same value.
                    BleData bleData = (BleData) msg.obj;
                    BlePayload blePayload = bleData.getBlePayload();
                    if (blePayload == null) {
                        return;
                    }
                    byte[] tmpBytes = blePayload.getDatas();
                    int datatype = blePayload.getDataType();
                    BizIntLogUtils.logIntValue("handleTtsMessage: 收到消息类型=",datatype,TAG);
                    // 根据消息类型分发处理
                    switch (datatype) {
                        case ECASE_TTS_WINDOW_REQ: // 设备请求数据（核心：按需发送Opus数据）
                            // Runs handleWindowReqHelper on this thread, which may wait for
                            // encoded frames; messages queued behind it, including a device stop
                            // request, are handled only after it returns.
                            handleWindowReq(tmpBytes);
                            break;
                        case ECASE_TTS_START_RSP: // 设备启动播放响应
                            handleStartRsp(tmpBytes);
                            break;
                        case ECASE_TTS_DATA_RSP: // 设备数据接收响应
                            handleDataRsp(tmpBytes);
                            break;
                        case ECASE_TTS_STOP_REQ: // 设备停止播放请求
                            handleStopReq(tmpBytes, bleData);
                            break;
                        case ECASE_TTS_STOP_RSP: // 设备停止播放响应
                            handleStopRsp(tmpBytes);
                            break;
                        default:
                            BizIntLogUtils.logIntValue("",datatype,TAG);
                    }
                }
            };
            Looper.loop();
        }
        /**
         * 处理设备请求数据的逻辑
         * 根据设备提供的Opus帧大小和请求帧数，发送对应数量的Opus数据
         */
        public final void handleWindowReq(byte[] tmpBytes) {
            if (tmpBytes == null || tmpBytes.length < 9) { // 最小长度：1(MsgId)+4(opusFrameSize)+4(requestedFrames)=9
                SobLog.d(TAG, "handleWindowReq: 无效的请求数据");
                return;
            }

            // 小端序解析
            int opusFrameSizeProvided = (tmpBytes[1] & 0xFF) + ((tmpBytes[2] & 0xFF) << 8) +
                    ((tmpBytes[3] & 0xFF) << 16) + ((tmpBytes[4] & 0xFF) << 24);
            // Both fields are parsed the same way from four little-endian bytes; bytes 28 00 00 00
            // give 40. A top byte of 0x80 or more yields a negative int, which sendOpusFrames and
            // handleWindowReqHelper reject.
            int requestedFrames = (tmpBytes[5] & 0xFF) + ((tmpBytes[6] & 0xFF) << 8) +
                    ((tmpBytes[7] & 0xFF) << 16) + ((tmpBytes[8] & 0xFF) << 24);

            SobLog.d(TAG, "handleWindowReq: 收到窗口请求，opusFrameSize=" + opusFrameSizeProvided + ", requestedFrames=" + requestedFrames);

            handleWindowReqHelper(opusFrameSizeProvided, requestedFrames);
        }

        /**
         * 处理设备启动播放响应
         */
        public final void handleStartRsp(byte[] tmpBytes) {
            if (tmpBytes == null || tmpBytes.length < 2){
                SobLog.d(TAG, "无效的响应数据");
                return;
            }
            // Byte 1 is the device's error code. Any nonzero value moves the session to ERROR;
            // window requests then send nothing and enqueuePcmData no longer calls startTts until
            // stopTts or a device stop request returns status to IDLE.
            int errorCode = tmpBytes[1] & 0xFF;
            if (errorCode != TTS_ERROR_NONE) {
                BizIntLogUtils.logIntValue("启动失败，错误码=",errorCode,TAG);
                synchronized (statusLock) {
                    currentStatus = TTS_STATUS_ERROR; // 切换为错误状态
                }
                return;
            }
            SobLog.d(TAG, "");
        }

        /**
         * 处理设备数据接收响应
         */
        public final void handleDataRsp(byte[] tmpBytes) {
            if (tmpBytes == null || tmpBytes.length < 2){
                SobLog.d(TAG, "handleDataRsp: 无效的响应数据");
                return;
            }
            // Errors here are only logged; status and queue are left as they are.
            int errorCode = tmpBytes[1] & 0xFF;
            if (errorCode != TTS_ERROR_NONE) {
                BizIntLogUtils.logIntValue("",errorCode,TAG);
            }else {
                SobLog.d(TAG, "handleDataRsp: 数据接收成功");
            }
        }

        /**
         * 处理设备停止播放请求
         */
        public final void handleStopReq(byte[] tmpBytes, BleData bleData){
            SobLog.d(TAG, "handleStopReq: 收到设备停止请求");
            // The queue is cleared before status goes IDLE. The reply echoes the request's message
            // id, and unlike stopTts no stop request is sent to the device.
            clearAllData();

            synchronized (statusLock) {
                currentStatus = TTS_STATUS_IDLE;
            }

            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ECASE_AICARD_OTA_CMD_REQ, bleData.getHeader().getMsgId(), new byte[]{ECASE_TTS_STOP_RSP, TTS_ERROR_NONE});
        }

        /**
         * 处理设备停止播放响应
         */
        public final void handleStopRsp(byte[] tmpBytes) {
            SobLog.d(TAG, "handleStopRsp: 收到停止响应");
            // 无需额外处理，已在handleStopReq中处理状态
        }
    }

    /**
     * 将蓝牙消息投递到TTS消息线程处理
     */
    public void handMsg(BleData bleData) {
        // Messages are dropped silently if the looper thread has not yet created its handler or
        // the data has no payload.
        if (ttsMsgHandler == null || bleData == null || bleData.getBlePayload() == null) {
            return;
        }
        Message msg = ttsMsgHandler.obtainMessage(bleData.getBlePayload().getDataType());
        msg.obj = bleData;
        ttsMsgHandler.sendMessage(msg);
        SobLog.d(TAG, "handMsg--" + bleData.getBlePayload().getDataType());
    }

    /**
     * 响应设备请求，按请求帧数发送Opus数据给设备
     */
    public final void handleWindowReqHelper(int providedOpusFrameSize, int expectedOpusFrameNum){
        if (expectedOpusFrameNum <= 0) {
            SobLog.d(TAG, "handleWindowReqHelper: 无效的请求帧数");
            return;
        }

        // Polls every millisecond until the queue holds the requested number of frames, the
        // session leaves ACTIVE, or the last package has been enqueued; currentStatus and
        // isTtsLastPackage are read here without locks. An interrupt is printed and polling
        // continues.
        while (currentStatus == TTS_STATUS_ACTIVE && (expectedOpusFrameNum > ttsCacheQueue.getOpusQueueSize()) && !isTtsLastPackage) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Status is checked again because a stop during the wait clears the queue. After the last
        // package fewer frames than requested may go out: with 7 frames left and 10 requested, 7
        // are sent and flagged as final if the queue is then empty.
        if (currentStatus == TTS_STATUS_ACTIVE) {
            byte[][] opusFrames = dequeueOpusFrames(expectedOpusFrameNum);
            if (opusFrames.length != 0) {
                sendOpusFrames(providedOpusFrameSize, opusFrames,isTtsLastPackage && ttsCacheQueue.getOpusQueueSize()==0);
            } else {
                SobLog.d(TAG, "handleWindowReqHelper: 没有可发送的Opus帧");
            }
        }else {
            SobLog.d(TAG, "handleWindowReqHelper: TTS已停止，无法发送Opus帧");
        }
    }

    /**
     * 出队一批Opus帧
     * @param frameCount 期望出队帧数
     * @return 出队的Opus帧数组（可能为空数组）
     */
    public byte[][] dequeueOpusFrames(int frameCount) {
        if (frameCount <= 0) {
            SobLog.d(TAG, "dequeueOpusFrames: 期望出队帧数为0，返回空数组");
            return new byte[0][];
        }

        // The result may be shorter than frameCount when fewer frames are queued.
        synchronized (queueLock) {
            return ttsCacheQueue.dequeueOpusBatch(frameCount);
        }
    }

    /**
     * Returns a new array of dest followed by src without modifying either; sendOpusFrames starts
     * from an empty array and grows it one frame at a time.
     */
    public final byte[] concatBytes(byte[] dest, byte[] src) {
        byte[] result = new byte[dest.length + src.length];
        System.arraycopy(dest, 0, result, 0, dest.length);
        System.arraycopy(src, 0, result, dest.length, src.length);
        return result;
    }

    /**
     * 清空所有缓存数据（PCM缓存 + Opus队列）
     */
    public void clearAllData() {
        // Called by startTts, stopTts and handleStopReq; both the partial PCM and the encoded
        // frames are discarded, so audio not yet sent is lost.
        synchronized (queueLock) {
            ttsCacheQueue.clear();
            SobLog.d(TAG, "clearAllData: 所有缓存已清空");
        }
    }
}
