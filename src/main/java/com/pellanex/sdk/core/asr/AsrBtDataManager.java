package com.pellanex.sdk.core.asr;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.api.ISpeechProcessingCallback;
import com.pellanex.sdk.api.OnDeviceRecordStateListener;
import com.pellanex.sdk.business.SpeechProcessingManager;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.deviceconfig.DeviceConfig;
import com.pellanex.sdk.core.opus.BaseOpusDecoder;
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.req.TTsFormat;
import com.pellanex.sdk.req.TTsType;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SobLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Earbud-mic recognition and translation over BLE cmd 72, the sibling of VoiceChatBtDataManager
 * (cmd 74). The first payload byte is the message type. Phone: [MSG_START, type] asks the device to
 * record, [MSG_STOP, type] to stop. Device: MSG_START / MSG_STOP from its own buttons, audio as
 * [MSG_SEND_AUDIO, data...], MSG_STOP_SEND_AUDIO when its audio ends. The audio format is the
 * device's record config. Mono audio goes to one AsrWsRequest as received; a two-channel call
 * recording is decoded by the app's opus decoder and each channel gets its own request and
 * languages, its results coming back through the onStereo* callbacks.
 */
public class AsrBtDataManager {
    public static final String TAG = "AsrBtDataManager";
    public static final int CMD_AI_ASR = 72;

    public static final int MSG_START = 0;
    public static final int MSG_START_REP = 1;
    public static final int MSG_SEND_AUDIO = 2;
    public static final int MSG_STOP_SEND_AUDIO = 4;
    public static final int MSG_STOP_SEND_AUDIO_REP = 5;
    public static final int MSG_STOP = 6;
    public static final int MSG_STOP_REP = 7;

    public static AsrBtDataManager instance;
    public Handler mAsrMsgHandler;
    public ISpeechProcessingCallback asrCallBack;
    public BaseOpusDecoder opusDecoder;

    public LanguageType fromLan = LanguageType.ZH_CN;
    public LanguageType toLan = LanguageType.EN_US;
    public LanguageType[] channelLans = {LanguageType.ZH_CN, LanguageType.EN_US, LanguageType.EN_US, LanguageType.ZH_CN};
    public int callChannelCount = 2;
    public boolean isTranslate = false;
    public boolean isTts = false;
    public TTsFormat ttsFormat = TTsFormat.PCM;
    public TTsType ttsType = TTsType.STREAM;
    public String savePath;

    // Current session; recordType is -1 while idle.
    public int recordType = -1;
    public int requestId = 0;
    public boolean isOpus;
    public final List<Channel> channels = new CopyOnWriteArrayList<>();
    public final BaseOpusDecoder.DecoderConfig decoderConfig = new BaseOpusDecoder.DecoderConfig();
    public FileOutputStream saveStream;

    public static AsrBtDataManager getInstance() {
        if (instance == null) {
            instance = new AsrBtDataManager();
        }
        return instance;
    }

    public void init() {
        if (mAsrMsgHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            mAsrMsgHandler = new Handler(thread.getLooper(), this::handleMessage);
        }
    }

    /**
     * message.what is the payload data type, as in VoiceChatBtDataManager.
     */
    public void handMsg(BleData bleData) {
        if (mAsrMsgHandler != null) {
            mAsrMsgHandler.obtainMessage(bleData.getBlePayload().getDataType(), bleData).sendToTarget();
        }
    }

    public void setAsrCallBack(ISpeechProcessingCallback callback) {
        asrCallBack = callback;
    }

    public void setOpusDecoder(BaseOpusDecoder decoder) {
        opusDecoder = decoder;
    }

    public void setTranslateLan(LanguageType from, LanguageType to) {
        fromLan = from != null ? from : fromLan;
        toLan = to != null ? to : toLan;
    }

    public void setTranslateLanForChannels(LanguageType leftFrom, LanguageType leftTo, LanguageType rightFrom, LanguageType rightTo) {
        LanguageType[] lans = {leftFrom, leftTo, rightFrom, rightTo};
        for (int i = 0; i < lans.length; i++) {
            if (lans[i] != null) {
                channelLans[i] = lans[i];
            }
        }
    }

    public void setCallChannelCount(int channelCount) {
        callChannelCount = channelCount;
    }

    public void startDeviceRecord(int type, String savePath) {
        startDeviceRecord(type, false, fromLan, toLan, false, TTsFormat.PCM, TTsType.STREAM, AsrWsRequest.ttsSpeed, savePath);
    }

    public void startDeviceRecord(int type, boolean isTranslate, LanguageType from, LanguageType to, boolean isTts,
                                  TTsFormat ttsFormat, TTsType ttsType, float speed, String savePath) {
        mAsrMsgHandler.post(() -> {
            if (recordType != -1) {
                SobLog.d(TAG, "device record is running, type = " + recordType);
                return;
            }
            setTranslateLan(from, to);
            this.isTranslate = isTranslate;
            this.isTts = isTts;
            this.ttsFormat = ttsFormat != null ? ttsFormat : TTsFormat.PCM;
            this.ttsType = ttsType != null ? ttsType : TTsType.STREAM;
            this.savePath = savePath;
            AsrWsRequest.ttsSpeed = speed;
            if (beginSession(type)) {
                BleMsgManager.getInstance().sendRequestMsgNoEncryption(CMD_AI_ASR, new byte[]{MSG_START, (byte) type});
            }
        });
    }

    public void stopDeviceRecord(int type) {
        mAsrMsgHandler.post(() -> {
            BleMsgManager.getInstance().sendRequestMsgNoEncryption(CMD_AI_ASR, new byte[]{MSG_STOP, (byte) type});
            endSession();
        });
    }

    public void startA2DPTranslate() {
        startDeviceRecord(OnDeviceRecordStateListener.TYPE_A2DP_TRANSLATE, true, fromLan, toLan, false, TTsFormat.PCM, TTsType.STREAM, AsrWsRequest.ttsSpeed, null);
    }

    public void stopA2DPTranslate() {
        stopDeviceRecord(OnDeviceRecordStateListener.TYPE_A2DP_TRANSLATE);
    }

    /**
     * Drops the running session without waiting for its results.
     */
    public void release() {
        mAsrMsgHandler.post(() -> {
            for (Channel channel : channels) {
                channel.ws.release();
            }
            channels.clear();
            closeSaveFile();
            recordType = -1;
        });
    }

    private boolean handleMessage(Message msg) {
        BleData bleData = (BleData) msg.obj;
        byte[] datas = bleData.getBlePayload().getDatas();
        int msgId = bleData.getHeader().getMsgId();
        switch (msg.what) {
            case MSG_START:
                // Started from the device: the last settings made on the phone apply.
                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(CMD_AI_ASR, msgId, new byte[]{MSG_START_REP, 0x00});
                beginSession(datas.length > 1 ? datas[1] & 0xFF : OnDeviceRecordStateListener.TYPE_RECORD);
                break;
            case MSG_START_REP:
                // A refused start ends the session the phone began.
                if (datas.length > 1 && datas[1] != 0 && recordType != -1) {
                    OnDeviceRecordStateListener listener = VoiceChatBtDataManager.getInstance().onDeviceRecordStateListener;
                    if (listener != null) {
                        listener.onError(recordType, datas[1]);
                    }
                    endSession();
                }
                break;
            case MSG_SEND_AUDIO:
                onDeviceAudio(Arrays.copyOfRange(datas, 1, datas.length));
                break;
            case MSG_STOP_SEND_AUDIO:
                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(CMD_AI_ASR, msgId, new byte[]{MSG_STOP_SEND_AUDIO_REP, 0x00});
                endSession();
                break;
            case MSG_STOP:
                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(CMD_AI_ASR, msgId, new byte[]{MSG_STOP_REP, 0x00});
                endSession();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Opens the recognition requests for a new session; false (nothing started) while another
     * session runs or without authentication.
     */
    public final boolean beginSession(int type) {
        if (recordType != -1) {
            SobLog.d(TAG, "device record is running, type = " + recordType);
            return false;
        }
        if (!StarBurstSdk.getInstance().getClientApi().hasAuthentication()) {
            if (asrCallBack != null) {
                asrCallBack.onError(-1002, "Not Authentication");
            }
            return false;
        }
        DeviceConfig.RecordConfig record = BluetoothConfigManager.getInstance().getConfig().audioRecord;
        isOpus = record.encoding == DeviceConfig.AudioEncoding.OPUS;
        int channelCount = type == OnDeviceRecordStateListener.TYPE_CALL_RECORD ? callChannelCount : 1;
        decoderConfig.numChannels = channelCount;
        decoderConfig.sampleRate = record.sampleRate;
        decoderConfig.encodedFrameLength = record.opusFrameSize;
        decoderConfig.originalSamplesPerFrame = record.pcmFrameSize;
        recordType = type;
        requestId++;
        if (channelCount == 2) {
            // Each channel is sent as 16 kHz PCM, so opus has to be decoded here first.
            if (isOpus && opusDecoder == null && asrCallBack != null) {
                asrCallBack.onError(-1, "opus decoder not set");
            }
            channels.add(new Channel(1, channelLans[0], channelLans[1], false, 7680));
            channels.add(new Channel(2, channelLans[2], channelLans[3], false, 7680));
        } else {
            channels.add(new Channel(0, fromLan, isTranslate ? toLan : fromLan, isOpus,
                    isOpus ? 7680 * record.opusFrameSize / (record.pcmFrameSize * 2) : 7680));
        }
        if (opusDecoder != null) {
            opusDecoder.setPCMDataListener(new BaseOpusDecoder.PcmDataListener() {
                @Override
                public void onStereoData(int seq, int type, byte[] pcm) {
                    pushStereoPcm(pcm);
                }

                @Override
                public void onIntensityData(int channel, float[][] audioFloats) {
                    if (asrCallBack != null) {
                        asrCallBack.onIntensityData(channel, audioFloats);
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(savePath)) {
            try {
                saveStream = new FileOutputStream(savePath);
            } catch (IOException e) {
                SobLog.d(TAG, "open save file failed: " + e.getMessage());
            }
        }
        notifyState(OnDeviceRecordStateListener.STATE_START);
        return true;
    }

    public final void onDeviceAudio(byte[] audio) {
        if (recordType == -1) {
            return;
        }
        if (asrCallBack != null) {
            asrCallBack.onVoiceRecord(audio);
        }
        if (saveStream != null) {
            try {
                saveStream.write(audio);
            } catch (IOException e) {
                SobLog.d(TAG, "write save file failed: " + e.getMessage());
            }
        }
        if (isOpus && opusDecoder != null) {
            opusDecoder.decode(decoderConfig, requestId, recordType, audio);
        }
        if (channels.size() == 1) {
            channels.get(0).push(audio);
        } else if (!isOpus) {
            pushStereoPcm(audio);
        }
    }

    /**
     * Splits interleaved 16-bit stereo PCM into the two channel requests.
     */
    public final void pushStereoPcm(byte[] pcm) {
        Channel[] current = channels.toArray(new Channel[0]);
        if (current.length != 2) {
            return;
        }
        byte[] left = new byte[pcm.length / 2];
        byte[] right = new byte[pcm.length / 2];
        for (int i = 0; i + 3 < pcm.length; i += 4) {
            left[i / 2] = pcm[i];
            left[i / 2 + 1] = pcm[i + 1];
            right[i / 2] = pcm[i + 2];
            right[i / 2 + 1] = pcm[i + 3];
        }
        current[0].push(left);
        current[1].push(right);
    }

    public final void endSession() {
        if (recordType == -1) {
            return;
        }
        for (Channel channel : channels) {
            channel.finish();
        }
        channels.clear();
        boolean saved = saveStream != null;
        closeSaveFile();
        if (saved && !TextUtils.isEmpty(savePath) && asrCallBack != null) {
            asrCallBack.onFileSaved(savePath);
        }
        if (asrCallBack != null) {
            asrCallBack.onStop("");
        }
        notifyState(OnDeviceRecordStateListener.STATE_END);
        recordType = -1;
    }

    public final void closeSaveFile() {
        if (saveStream != null) {
            try {
                saveStream.close();
            } catch (IOException e) {
                SobLog.d(TAG, "close save file failed: " + e.getMessage());
            }
            saveStream = null;
        }
    }

    /**
     * The record-state listener set through DeviceManager lives on VoiceChatBtDataManager.
     */
    public final void notifyState(int state) {
        OnDeviceRecordStateListener listener = VoiceChatBtDataManager.getInstance().onDeviceRecordStateListener;
        if (listener != null) {
            listener.onStateChange(state, recordType);
        }
    }

    /**
     * Delivers one result the way SpeechProcessingManager does; channel 0 uses the mono
     * callbacks, channels 1 and 2 the stereo ones.
     */
    public final void onAsrResult(Channel channel, String json) {
        ISpeechProcessingCallback callback = asrCallBack;
        AsrRes res = JsonUtils.stringToObject(json, AsrRes.class);
        if (res == null || callback == null) {
            return;
        }
        int index = channel.index;
        if (res.getCode() != null && res.getCode() == 600001) {
            TtsPlayProtocol600001 playInfo = JsonUtils.stringToObject(json, TtsPlayProtocol600001.class);
            if (playInfo != null && !TextUtils.isEmpty(playInfo.getRequestId())) {
                TtsUtils.putTtsPlayParam(playInfo.getRequestId(), playInfo);
            }
            return;
        }
        if (res.getCode() == null || res.getCode() != 200) {
            callback.onError(res.getCode() != null ? res.getCode() : -1, res.getMsg());
            return;
        }
        if (!TextUtils.isEmpty(res.getTextResult())) {
            if (index == 0) callback.onRecognizeText(res); else callback.onStereoRecognizeText(index, res);
        }
        if (res.getSpeakerResult() != null && !res.getSpeakerResult().isEmpty()) {
            List<AsrRes.SpeakerResultDTO> fresh = channel.history.filterNewResults(res.getSpeakerResult());
            if (!fresh.isEmpty()) {
                res.setSpeakerResult(fresh);
                if (index == 0) callback.onSpeakerResult(res); else callback.onStereoSpeakerResult(index, res);
            }
        }
        if (res.getTranslateResult() != null && !TextUtils.isEmpty(res.getTranslateResult().getText())) {
            if (index == 0) callback.onTranslateText(res); else callback.onStereoTranslateText(index, res);
        }
        if (res.getTtsResult() != null && isTts) {
            byte[] pcm = Base64.decode(res.getTtsResult().getStreamPiece(), Base64.DEFAULT);
            int seq = res.getTtsResult().getTranslateIndex() != null ? res.getTtsResult().getTranslateIndex() : -1;
            if (index == 0) {
                TtsPlayProtocol600001 play = TtsUtils.getTtsPlayParam(res.getRequestId());
                try {
                    callback.onTtsResult(seq, pcm, TtsUtils.normalizeSampleRate(play != null ? play.getPlayAudioSampleRate() : null),
                            TtsUtils.normalizePlayBit(play != null ? play.getPlayAudioBit() : null));
                } catch (IOException e) {
                    SobLog.d(TAG, "onTtsResult failed: " + e.getMessage());
                }
            } else {
                callback.onStereoTtsResult(index, seq, pcm);
            }
        }
        if (res.isLastPackage()) {
            callback.onLastPackage();
        }
    }

    /**
     * One recognition request; audio is gathered to sendSize bytes before it is sent.
     */
    public class Channel {
        public final int index;
        public final AsrWsRequest ws = AsrWsRequest.createNewInstance();
        public final SpeechProcessingManager.IndexedHistoryManager history = new SpeechProcessingManager.IndexedHistoryManager();
        public final int sendSize;
        public byte[] cache = new byte[0];

        public Channel(int index, LanguageType from, LanguageType to, boolean opus, int sendSize) {
            this.index = index;
            this.sendSize = sendSize;
            OpusExtraInfo extraInfo = null;
            if (opus) {
                DeviceConfig.RecordConfig record = BluetoothConfigManager.getInstance().getConfig().audioRecord;
                extraInfo = new OpusExtraInfo();
                extraInfo.setDecodeOpus(true);
                extraInfo.setOpusInputPackageSize(record.opusFrameSize);
                extraInfo.setOpusOutputPackageSize(record.pcmFrameSize);
            }
            ws.start(isTranslate, from.getLanguage(), to.getLanguage(), isTts, ttsType.getValue(), ttsFormat.getType(), null,
                    "raw", opus ? "opus" : "raw", extraInfo, new IWsAsrCallback() {
                        @Override
                        public void onAsrResult(String json) {
                            AsrBtDataManager.this.onAsrResult(Channel.this, json);
                        }

                        @Override
                        public void onEnd() {
                            if (asrCallBack != null) {
                                asrCallBack.onClose();
                            }
                        }

                        @Override
                        public void onClose() {
                            SobLog.d(TAG, "onClose channel " + index);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            if (asrCallBack != null) {
                                asrCallBack.onError(code, msg);
                            }
                        }
                    });
        }

        public synchronized void push(byte[] audio) {
            cache = ByteTools.addBytes(cache, audio);
            if (cache.length >= sendSize) {
                ws.data(cache);
                cache = new byte[0];
            }
        }

        public synchronized void finish() {
            if (cache.length > 0) {
                ws.data(cache);
                cache = new byte[0];
            }
            ws.stop();
        }
    }
}
