/*
 * Bridges a device's voice chat over Bluetooth with a websocket session run by VoiceChatWs.
 * handMsg posts each incoming BLE frame to a Handler that lives on a dedicated looper thread
 * started by init, using the payload's data type as the message code. That handler starts the
 * socket on a start frame, buffers audio in audioAll and flushes it to the socket once a size
 * threshold is reached, and stops or interrupts the socket on stop frames. Outgoing frames (TTS
 * start/end, text request, stop, dialogId sync) are a command byte, a zero byte and four dialogId
 * bytes, sent unencrypted through BleMsgManager. vcDialogId, isStart and audioAll are shared
 * between the handler thread and the callers of the public methods.
 */
package com.pellanex.sdk.core.voicechat;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.api.OnDeviceRecordStateListener;
import com.pellanex.sdk.business.BizLog;
import com.pellanex.sdk.business.BizIntLogUtils;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.feed.tts.TtsBtDataManager;
import com.pellanex.sdk.utils.SobLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceChatBtDataManager {

    public final String TAG = "VoiceChatBtDataManager";
    /**
     * Created lazily by getInstance on first use.
     */
    public static VoiceChatBtDataManager instance;
    /**
     * Assigned only inside the looper thread's run, so it stays null until that thread has
     * started; until then handMsg drops frames.
     */
    public Handler mVcMsgHandler;
    public VoiceChatLooperThread voiceChatLooperThread;
    /**
     * Collects audio bytes across MSG_SEND_AUDIO frames. It is emptied after each flush to
     * VoiceChatWs and on stop frames.
     */
    public byte[] audioAll = new byte[0];
    /**
     * Set true by a successful MSG_START and false by the stop paths. Threshold flushes in
     * MSG_SEND_AUDIO happen only while it is true.
     */
    public boolean isStart = false;
    /**
     * Multiplies the PCM byte threshold computed in MSG_SEND_AUDIO.
     */
    public int audioChannels = 1;
    public byte[] cacheAudio = new byte[0];
    // 录音数据结束监听
    public OnDeviceRecordStateListener onDeviceRecordStateListener;
    /**
     * Current app dialog id. MSG_START overwrites it from the device payload, setVcDialogId sets
     * it from the app side, and release puts it back to 2.
     */
    public int vcDialogId = 2;
    // key: device ttsDialogId; value: app vcDialogId
    public Map<Integer, Integer> deviceAppDialogIdMap = new HashMap<>();
    // 自定义设备的 productKey 列表，其 dialogId 做特殊处理
    public List<String> customDialogIdPks = new ArrayList<String>() {
        {
            // A single productKey entry. A device whose AuthApiImpl.productKey matches resolves
            // TTS dialog ids through deviceAppDialogIdMap and never receives the dialogId sync.
            add("tscJtFhdMDY");
        }
    };
    // 记录文本请求的dialogId，TTS开始/结束时忽略
    public List<Integer> textRequestDialogIds = new ArrayList<>();

    /**
     * Defaults of 40 and 320 give a PCM-to-opus ratio of 320*2/40 = 16. MSG_START overwrites both
     * with values from the device.
     */
    public int opusInputPackageSize = 40;
    public int opusOutputPackageSize = 320;
    /**
     * Time window for buffering audio. 240 ms at 16000 samples/s and 2 bytes per sample is 7680
     * PCM bytes.
     */
    public int audioSendIntervalMs = 240;

    /**
     * Returns the shared manager, creating it on the first call.
     */
    public static VoiceChatBtDataManager getInstance() {
        if (instance == null) {
            instance = new VoiceChatBtDataManager();
        }
        return instance;
    }

    public int getVcDialogId() {
        return vcDialogId;
    }

    /**
     * The payload's data type becomes msg.what and so selects the switch case in the handler; the
     * whole BleData travels in obj.
     */
    public void handMsg(BleData bleData) {
        if (mVcMsgHandler != null) {
            Message message = mVcMsgHandler.obtainMessage(bleData.getBlePayload().getDataType());
            message.obj = bleData;
            mVcMsgHandler.sendMessage(message);
        }
    }

    /**
     * Starts the looper thread only once. The handler is created asynchronously on that thread, so
     * a handMsg issued right after init can still find it null.
     */
    public void init() {
        if (voiceChatLooperThread == null) {
            voiceChatLooperThread = new VoiceChatLooperThread();
            voiceChatLooperThread.start();
        }
    }

    /**
     * True only when a productKey is set and appears in customDialogIdPks.
     */
    public final boolean isCustomDevice() {
        return !TextUtils.isEmpty(AuthApiImpl.productKey) && customDialogIdPks.contains(AuthApiImpl.productKey);
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * Resets only vcDialogId. The socket, buffer and isStart are left as they are.
     */
    public void release() {
        vcDialogId = 2;
    }

    /**
     * Stores the id and then pushes it to the device; for custom devices syncAppDialogIdToDevice
     * returns without sending anything.
     */
    public void setVcDialogId(int vcDialogId) {
        this.vcDialogId = vcDialogId;
        // 同步 dialogId 给设备
        getInstance().syncAppDialogIdToDevice(this.vcDialogId);
    }

    /**
     * Ids recorded in textRequestDialogIds are skipped. A custom device must have a mapping for
     * ttsDialogId, and it sends the mapped app id. Any other device must have ttsDialogId equal to
     * vcDialogId. The result is a six-byte frame: MSG_TTS_START, a zero byte, then the four
     * dialogId bytes.
     */
    public void startPlayAudio(int ttsDialogId) {
        SobLog.d(TAG, "startPlayAudio ttsDialogId -> " + ttsDialogId);
        SobLog.d(TAG, "MSG_TTS_START--, current dialogId -> " + vcDialogId + ", ttsDialogId -> " + ttsDialogId);
        if (textRequestDialogIds.contains(ttsDialogId)) {
            BizIntLogUtils.logInt("textRequestDialogIds contains dialogId, return ", ttsDialogId, TAG);
            return;
        }
        // Defaults to the app's own id; only the custom-device branch replaces it.
        int dialogId = vcDialogId;
        if (isCustomDevice()) {
            if (deviceAppDialogIdMap.get(ttsDialogId) == null) {
                return;
            }
            // Sends the app id mapped from the device's ttsDialogId, not the device id itself.
            dialogId = deviceAppDialogIdMap.get(ttsDialogId);
            BizIntLogUtils.logInt("custom device, map dialogId -> ", dialogId, TAG);
        } else {
            // 不相同则不插播
            if (vcDialogId != ttsDialogId) {
                return;
            }
        }
        byte[] vcTtsMsg = new byte[]{(byte) VoiceChatLooperThread.MSG_TTS_START, 0x00};
        byte[] dialogByte = ByteTools.little_intToByte(dialogId, 4);
        byte[][] addDatas = new byte[][]{vcTtsMsg, dialogByte};
        byte[] frame = ByteTools.concatAll(addDatas);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, frame);
    }

    /**
     * Same filtering and frame layout as startPlayAudio, using MSG_TTS_END as the command byte.
     */
    public void stopPlayAudio(int ttsDialogId) {
        SobLog.d(TAG, "stopPlayAudio ttsDialogId -> " + ttsDialogId);
        SobLog.d(TAG, "MSG_TTS_END--, current dialogId -> " + vcDialogId + ", ttsDialogId -> " + ttsDialogId);
        if (textRequestDialogIds.contains(ttsDialogId)) {
            BizIntLogUtils.logInt("textRequestDialogIds contains dialogId, return ", ttsDialogId, TAG);
            return;
        }
        int dialogId = vcDialogId;
        if (isCustomDevice()) {
            if (deviceAppDialogIdMap.get(ttsDialogId) == null) {
                return;
            }
            dialogId = deviceAppDialogIdMap.get(ttsDialogId);
            BizIntLogUtils.logInt("custom device, map dialogId -> ", dialogId, TAG);
        } else {
            // 不相同则不插播
            if (vcDialogId != ttsDialogId) {
                return;
            }
        }
        byte[] vcTtsMsg = new byte[]{(byte) VoiceChatLooperThread.MSG_TTS_END, 0x00};
        byte[] dialogByte = ByteTools.little_intToByte(dialogId, 4);
        byte[][] addDatas = new byte[][]{vcTtsMsg, dialogByte};
        byte[] frame = ByteTools.concatAll(addDatas);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, frame);
    }

    /**
     * Sends a MSG_TEXT_REQUEST frame with no dialogId filtering. It does not itself add the id to
     * textRequestDialogIds.
     */
    public void textRequest(int textRequestDialogId) {
        BizIntLogUtils.logInt("textRequest textRequestDialogId -> ", textRequestDialogId, TAG);
        byte[] vcTtsMsg = new byte[]{(byte) VoiceChatLooperThread.MSG_TEXT_REQUEST, 0x00};
        byte[] dialogByte = ByteTools.little_intToByte(textRequestDialogId, 4);
        byte[][] addDatas = new byte[][]{vcTtsMsg, dialogByte};
        byte[] frame = ByteTools.concatAll(addDatas);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, frame);
    }

    /**
     * Sends a MSG_STOP request carrying the given dialogId. It then interrupts the socket and
     * clears isStart without waiting for MSG_STOP_REP.
     */
    public void stopVoiceChat(int dialogId) {
        SobLog.d(TAG, "stopVoiceChat");
        byte[] stopMsg = {(byte) VoiceChatBtDataManager.VoiceChatLooperThread.MSG_STOP, 0x00};
        byte[] dialogByte = ByteTools.little_intToByte(dialogId, 4);
        byte[][] addDatas = new byte[][]{stopMsg, dialogByte};
        byte[] stopByte = ByteTools.concatAll(addDatas);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, stopByte);
        // 不管成功与否，也需关闭wss
        VoiceChatWs.getInstance().interrupt();
        isStart = false;
    }

    /**
     * Builds a seven-byte frame: command byte 14, a zero byte, four dialogId bytes and a trailing
     * zero byte.
     */
    public final void syncAppDialogIdToDevice(int vcDialogId) {
        // 自定义设备不同步dialogId
        if (isCustomDevice()) {
            return;
        }
        byte[] syncAppDialogIdMsg = {14, 0x00};
        byte[][] addDatas = new byte[][]{syncAppDialogIdMsg, ByteTools.little_intToByte(vcDialogId, 4), {0x00}};
        byte[] syncMsgByte = ByteTools.concatAll(addDatas);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, syncMsgByte);
    }

    /**
     * Message codes shared by frames in both directions: from 0 to 11, each request code is even
     * and its reply is the next odd code.
     */
    public class VoiceChatLooperThread extends Thread {
        public static final int MSG_START = 0;
        public static final int MSG_START_REP = 1;
        public static final int MSG_SEND_AUDIO = 2;
        public static final int MSG_SEND_AUDIO_REP = 3;
        public static final int MSG_STOP_SEND_AUDIO = 4;
        public static final int MSG_STOP_SEND_AUDIO_REP = 5;
        public static final int MSG_STOP = 6;
        public static final int MSG_STOP_REP = 7;

        public static final int MSG_TTS_START = 8;
        public static final int MSG_TTS_START_REP = 9;
        public static final int MSG_TTS_END = 10;
        public static final int MSG_TTS_END_REP = 11;
        public static final int MSG_PREFETCH = 13;
        public static final int MSG_TEXT_REQUEST = 16;

        /**
         * Indexed by the audio type byte of a MSG_START payload. Types 1 and 2 map to format "raw"
         * but are sent with packet type "opus".
         */
        public String[] audio_types = {"raw", "raw", "raw", "ogg", "wav", "mp3"};

        private VoiceChatLooperThread() {
        }

        @Override
        public void run() {
            // The looper must be prepared before the no-argument Handler is built, because that
            // Handler binds to the current thread's looper.
            Looper.prepare();
            mVcMsgHandler = new Handler() {
                @SuppressLint("HandlerLeak")
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    BizLog.logAppended(new StringBuilder("handleMessage, msg.what -> "), msg.what, TAG);
                    // obj is a BleData when the message comes from handMsg and an Integer when it
                    // carries a TTS dialog id. In any other case the null and -1 defaults remain.
                    byte[] datas = null;
                    BleData bleData = null;
                    int ttsDialogId = -1;
                    if (msg.obj instanceof BleData) {
                        bleData = (BleData) msg.obj;
                        BlePayload payload = bleData.getBlePayload();
                        if (payload != null) {
                            datas = payload.getDatas();
                        }
                    } else if (msg.obj instanceof Integer) {
                        ttsDialogId = (Integer) msg.obj;
                    }
                    switch (msg.what) {
                        case MSG_START:
                            SobLog.d(TAG, "receiver--data--MSG_START");
                            byte[] start_rep = new byte[3];
                            start_rep[0] = (byte) MSG_START_REP;
                            boolean startSuccess;

                            // A start payload needs at least 10 bytes: byte 1 is a flag that must
                            // equal 1, byte 2 is the audio type, byte 3 is the input package size,
                            // bytes 4-5 are the output package size, and bytes 6-9 are the
                            // dialogId. A shorter payload yields -1 and the start fails.
                            int audioType = (datas != null && datas.length >= 10) ? ByteTools.byte2Int(datas[2]) : -1;
                            if (audioType >= 0 && audioType < audio_types.length && ByteTools.byte2Int(datas[1]) == 1) {
                                startSuccess = true;
                                String audioFormat = audio_types[audioType];
                                isStart = true;
                                String pkType = "raw";
                                // Example: audio type 1 gives format "raw" with pkType "opus",
                                // while type 3 gives "ogg" with pkType "raw".
                                if (audioType == 1 || audioType == 2) {
                                    pkType = "opus";
                                }
                                opusInputPackageSize = ByteTools.byte2Int(datas[3]);
                                byte[] sampleRate = new byte[2];
                                System.arraycopy(datas, 4, sampleRate, 0, 2);
                                // The two bytes are read as an int into opusOutputPackageSize
                                // despite the local variable's name.
                                opusOutputPackageSize = ByteTools.little_bytesToInt(sampleRate);
                                byte[] dialogIdByte = new byte[4];
                                System.arraycopy(datas, 6, dialogIdByte, 0, 4);
                                // The device's dialogId replaces the app's without a sync frame
                                // being sent back.
                                vcDialogId = ByteTools.little_bytesToInt(dialogIdByte);
                                VoiceChatWs.getInstance().start(vcDialogId, audioFormat, pkType, opusInputPackageSize, opusOutputPackageSize);
                            } else {
                                startSuccess = false;
                            }
                            if (startSuccess) {
                                start_rep[1] = 0x00;
                            } else {
                                start_rep[1] = 0x01;
                            }
                            // Success = 0; Failed = 1;
                            start_rep[1] = startSuccess ? (byte) 0x0 : (byte) 0x1;
                            // Reuses the incoming header's msgId so the reply answers that exact
                            // request.
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(74, bleData.getHeader().getMsgId(), start_rep);
                            // When A2DP is supported, the handler returns here and skips
                            // TtsBtDataManager.resetAll; otherwise break reaches it.
                            if (StarBurstSdk.getInstance().isSupportA2dp()) {
                                return;
                            }
                            break;
                        case MSG_START_REP:
                            SobLog.d(TAG, "receiver--data--MSG_START_REP");
                            return;
                        case MSG_SEND_AUDIO:
                            SobLog.d(TAG, "receiver--data--MSG_SEND_AUDIO");
                            // Byte 0 of the payload is dropped and the rest is treated as audio,
                            // so a one-byte payload appends nothing.
                            if (datas == null || datas.length < 1) {
                                return;
                            }
                            byte[] audioData = new byte[datas.length - 1];
                            System.arraycopy(datas, 1, audioData, 0, datas.length - 1);
                            // 录音数据合并
                            audioAll = ByteTools.addBytes(audioAll, audioData);
                            int perPackageFrameCount = opusOutputPackageSize;
                            // 为0时使用默认比例16
                            int pcmToOpusRate;
                            if (opusInputPackageSize != 0) {
                                // Example: 320*2/40 = 16. A zero input size, or a result of zero
                                // or less such as 100*2/400, falls back to 16.
                                pcmToOpusRate = perPackageFrameCount * 2 / opusInputPackageSize;
                            } else {
                                pcmToOpusRate = 16;
                            }
                            if (pcmToOpusRate <= 0) {
                                pcmToOpusRate = 16;
                            }
                            // 发送间隔内的PCM字节数：16000采样率，每个采样2字节
                            int perPackageTemp = audioSendIntervalMs * 16000 / 1000 * 2;
                            int pcmThresholdSize = perPackageTemp * audioChannels;

                            // With ratio 16 and one channel, 7680/16 = 480 bytes of buffered data
                            // triggers a send.
                            int opusThresholdSize = pcmThresholdSize / pcmToOpusRate;

                            SobLog.d(TAG, "audioChannels--" + audioChannels);
                            SobLog.d(TAG, "audioSendIntervalMs--" + audioSendIntervalMs);
                            SobLog.d(TAG, "opusInputPackageSize--" + opusInputPackageSize);
                            SobLog.d(TAG, "opusOutputPackageSize--" + opusOutputPackageSize);

                            SobLog.d(TAG, "pcmToOpusRate--" + pcmToOpusRate);
                            SobLog.d(TAG, "pcmThresholdSize--" + pcmThresholdSize);
                            SobLog.d(TAG, "opusThresholdSize--" + opusThresholdSize);
                            // 收集的音频数据已经达到需要发送的大小了，就先进行发送，并清除缓存
                            if (audioAll.length >= opusThresholdSize && isStart) {
                                VoiceChatWs.getInstance().data(audioAll);
                                audioAll = new byte[0];
                            }
                            return;
                        case MSG_STOP_SEND_AUDIO:
                            SobLog.d(TAG, "receiver--data--MSG_STOP_SEND_AUDIO");
                            // Sends whatever remains before the reply, with no isStart check, so a
                            // partial buffer smaller than the threshold still goes out.
                            if (audioAll.length > 0) {
                                VoiceChatWs.getInstance().data(audioAll);
                                audioAll = new byte[0];
                            }
                            byte[] stop_send = new byte[]{(byte) MSG_STOP_SEND_AUDIO_REP, 0x00};
                            // The reply echoes the current vcDialogId: MSG_STOP_SEND_AUDIO_REP, a
                            // zero byte, then four dialogId bytes.
                            byte[][] addDatas = new byte[][]{stop_send, ByteTools.little_intToByte(vcDialogId, 4)};
                            byte[] stopByte = ByteTools.concatAll(addDatas);
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(74, bleData.getHeader().getMsgId(), stopByte);
                            // VC设备端录完音后关闭ws
                            VoiceChatWs.getInstance().stop();
                            isStart = false;
                            return;
                        // The device cancels the dialog. The app acknowledges it, interrupts the
                        // socket and drops buffered audio without sending it.
                        case MSG_STOP:
                            SobLog.d(TAG, "receiver--data--MSG_STOP");
                            byte[] stop_rep = new byte[]{(byte) MSG_STOP_REP, 0x00};
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(74, bleData.getHeader().getMsgId(), stop_rep);
                            VoiceChatWs.getInstance().interrupt();
                            audioAll = new byte[0];
                            isStart = false;
                            if (StarBurstSdk.getInstance().isSupportA2dp()) {
                                return;
                            }
                            break;
                        // The device has answered stopVoiceChat. The session is torn down again
                        // and no reply is sent.
                        case MSG_STOP_REP:
                            VoiceChatWs.getInstance().interrupt();
                            audioAll = new byte[0];
                            isStart = false;
                            return;
                        case MSG_TTS_START:
                            SobLog.d(TAG, "MSG_TTS_START--, current dialogId -> " + vcDialogId + ", ttsDialogId -> " + ttsDialogId);
                            // Only an Integer obj supplies ttsDialogId. Unlike startPlayAudio,
                            // this path applies no text-request filtering or custom-device
                            // mapping.
                            if (vcDialogId != ttsDialogId) {
                                return;
                            }
                            byte[] ttsStartHead = new byte[]{(byte) MSG_TTS_START, 0x00};
                            byte[] ttsStartDialog = ByteTools.little_intToByte(vcDialogId, 4);
                            byte[][] ttsStartParts = new byte[][]{ttsStartHead, ttsStartDialog};
                            byte[] ttsStartFrame = ByteTools.concatAll(ttsStartParts);
                            BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, ttsStartFrame);
                            return;
                        // Mirrors MSG_TTS_START with the MSG_TTS_END command byte.
                        case MSG_TTS_END:
                            SobLog.d(TAG, "MSG_TTS_END--, current dialogId -> " + vcDialogId + ", ttsDialogId -> " + ttsDialogId);
                            if (vcDialogId != ttsDialogId) {
                                return;
                            }
                            byte[] ttsEndHead = new byte[]{(byte) MSG_TTS_END, 0x00};
                            byte[] ttsEndDialog = ByteTools.little_intToByte(vcDialogId, 4);
                            byte[][] ttsEndParts = new byte[][]{ttsEndHead, ttsEndDialog};
                            byte[] ttsEndFrame = ByteTools.concatAll(ttsEndParts);
                            BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, ttsEndFrame);
                            return;
                        case MSG_PREFETCH:
                            // Passes the current vcDialogId to the socket's prefetch.
                            VoiceChatWs.getInstance().prefetch(vcDialogId);
                            return;
                        // Message types not listed are ignored.
                        default:
                            return;
                    }
                    // Reached only through break in MSG_START or MSG_STOP when A2DP is not
                    // supported.
                    TtsBtDataManager.getInstance().resetAll();
                }
            };
            // Blocks and dispatches queued messages to mVcMsgHandler on this thread.
            Looper.loop();
        }
    }

}
