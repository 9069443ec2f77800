/*
 * Streams microphone audio to a voice-chat server over one WebSocket, and passes the server's
 * replies to registered IVoiceChatCallback listeners and to a Bluetooth device. Outgoing JSON
 * control messages (start, stop, interrupt, prefetch, heartbeat, speakerList, text requests) all
 * go through send. When the socket is not open, send queues them in pendingMessages and calls
 * connectWs, and onOpen replays that queue. Incoming text frames are queued and handled one at a
 * time on a single-thread executor by handleMessage. Binary frames carry a 16-byte header plus TTS
 * audio and are handled directly in the socket listener. A HandlerThread drives the 20-second
 * heartbeat and the 2-second delayed reconnect, and shared connection state is split across
 * several locks (connectionLock, mLock, handlerLock, wsLock and the instance monitor).
 */
package com.pellanex.sdk.core.voicechat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.api.ISpeakerListCallback;
import com.pellanex.sdk.api.IVoiceChatCallback;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.feed.tts.TtsBtDataManager;
import com.pellanex.sdk.core.model.TtsSampleRate;
import com.pellanex.sdk.core.model.VoiceChatIntent;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.req.TextRequest;
import com.pellanex.sdk.req.VcRequest;
import com.pellanex.sdk.req.VcSpeaker;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.DataUtils;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SobLog;
import com.pellanex.sdk.utils.StarburstConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one voice-chat connection and session. getInstance creates the single
 * instance lazily, and the constructor reads the SDK context, which connectWs and
 * ensureInitialized need to be non-null before they do anything.
 */
public class VoiceChatWs {
    public static final String TAG = "VoiceChatWs";
    public static VoiceChatWs instance;

    /**
     * Sends an audio chunk as a binary frame only while the socket is open and a session is
     * started; otherwise the chunk is dropped without any notice. Every chunk that is sent is also
     * appended to cacheAudio, which stop later writes to a file.
     */
    public void data(byte[] data) {
        if (isOpen && start) {
            SobLog.d(TAG, "data--ws--" + data.length);
            ws.send(ByteString.of(data));
            cacheAudio = ByteTools.concatAll(cacheAudio, data);
        }
    }

    /**
     * While a session is started the request is ignored. Without a successful auth the callback is
     * answered at once with an empty list. Otherwise the callback replaces any earlier one and a
     * speakerList request is sent; the answer arrives later through the speakerList branch of
     * handleMessage.
     */
    public void getSpeakerList(ISpeakerListCallback iSpeakerListCallback) {
        if (start) {
            SobLog.d(TAG, "is starting");
        } else {
            if (!AuthApiImpl.isAuthSuccess()) {
                if (iSpeakerListCallback != null) {
                    iSpeakerListCallback.onResult(new ArrayList<>());
                }
                return;
            }
            // Starts the handler thread and the connection before sending, so that a request
            // queued by send has a socket that will replay it when it opens.
            ensureInitialized();
            this.iSpeakerListCallback = iSpeakerListCallback;
            VcRequest request = new VcRequest();
            request.setType("speakerList");
            String json = new Gson().toJson(request);
            SobLog.d(TAG, "getSpeakerList--" + json);
            send(json);
        }
    }

    /**
     * The MSG_HEART handler calls this every 20 s. It returns early when the socket is not open,
     * so heartbeats never pile up in pendingMessages.
     */
    public void heart() {
        if (!isOpen) {
            SobLog.d(TAG, "is not open");
            return;
        }
        VcRequest request = new VcRequest();
        request.setType("heartbeat");
        String json = new Gson().toJson(request);
        SobLog.d(TAG, "hearbeat--" + json);
        send(json);
    }

    public void prefetch(int dialogId) {
        // startJson is only set by start, so a prefetch before the first start does nothing: no
        // listener is notified and nothing is sent.
        if (TextUtils.isEmpty(startJson)) {
            // 还没有start直接返回
            return;
        }
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(dialogId, "prefetch");
            }
        }
        VcRequest request = new VcRequest();
        request.setType("prefetch");
        request.setDialogId(dialogId);
        String json = new Gson().toJson(request);
        SobLog.d(TAG, "prefetch--" + json);
        send(json);
    }

    /**
     * Writes the bytes to a file named after the NTP-adjusted time, to the second, under the SDK
     * path plus "device/vc/". Two saves in the same second share a name and the later one
     * overwrites the earlier. On success it returns the path; on failure it returns the exception
     * message instead and notifies no listener.
     */
    public final String saveFile(byte[] data) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String date = dateFormat.format(new Date(NtpTimeSync.getAdjustedTime()));
        String name = date + ".opus";
        String pathTmp = AiAgentSdk.getInstance().getSdkPath() + "device/vc/" + name;
        File file = new File(pathTmp);
        // Creates the parent directories first, because createNewFile throws if the directory is
        // missing.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            try (OutputStream os = new FileOutputStream(pathTmp)) {
                os.write(data, 0, data.length);
                os.flush();
            }
            // Listeners hear about the file only after the write and flush have both succeeded.
            for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                if (null != iVoiceChatCallback) {
                    iVoiceChatCallback.onAudioFileSave(pathTmp);
                }
            }
            return pathTmp;
        } catch (Exception e) {
            SobLog.d(TAG, "saveLog--" + e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Ignored without a successful auth. A new speaker also resets contextId to the current
     * adjusted time, so the next start or requestByText opens a fresh server context.
     */
    public void setVcSpeaker(VcSpeaker speaker) {
        SobLog.d(TAG, "setVcSpeaker--" + new Gson().toJson(speaker));
        if (!AuthApiImpl.isAuthSuccess()) {
            return;
        }
        this.speaker = speaker;
        contextId = "" + NtpTimeSync.getAdjustedTime();
        SobLog.d(TAG, "contextId reset to ==> " + contextId);
    }

    /**
     * Does nothing while a session is already started. Otherwise it ensures the thread and
     * connection, notifies listeners, resets the audio cache, picks the dialog id, stores the
     * codec settings and sends the start request. If the socket is not open yet, send queues the
     * request.
     */
    public void start(int dialogId, String format, String codec, int opusInputSize, int opusOutSize) {
        if (start) {
            SobLog.d(TAG, "is starting");
        } else {
            ensureInitialized();
            // A listener that throws from onStateChange is removed. The CopyOnWriteArrayList
            // allows this removal while the loop is still iterating over its snapshot.
            for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                if (null != iVoiceChatCallback) {
                    try {
                        iVoiceChatCallback.onStateChange(dialogId, "start");
                    } catch (Exception e) {
                        SobLog.d(TAG, "Callback onStateChange error" + e.getMessage());
                        removeVoiceChatCallback(iVoiceChatCallback);
                    }
                }
            }
            // contextId is made lazily here if setVcSpeaker has not set it yet.
            if (TextUtils.isEmpty(contextId)) {
                contextId = "" + NtpTimeSync.getAdjustedTime();
            }
            cacheAudio = new byte[0];
            SobLog.d(TAG, "start11111--newestDialogId--" + newestDialogId + "--dialogId--" + dialogId);
            // newestDialogId never moves backward. With newest 5 and a caller id of 3, it becomes
            // 6 and is pushed to VoiceChatBtDataManager. With a caller id of 9, it simply becomes
            // 9.
            if (newestDialogId >= dialogId) {
                newestDialogId++;
                VoiceChatBtDataManager.getInstance().setVcDialogId(newestDialogId);
            } else {
                // newestDialogId < dialogId
                newestDialogId = dialogId;
            }
            // Maps the id used with the server back to the id the caller supplied, e.g. 6→3 or 9→9
            // in the cases above.
            VoiceChatBtDataManager.getInstance().deviceAppDialogIdMap.put(newestDialogId, dialogId);

            this.format = format;
            this.codec = codec;
            this.inputSize = opusInputSize;
            this.outSize = opusOutSize;

            // Clearing interrupt lets binary TTS frames through again. start is set before
            // sending, so data() begins streaming as soon as isOpen is also true.
            interrupt = false;
            start = true;

            VcRequest request = new VcRequest();
            request.setContextId(contextId);
            request.setDialogId(newestDialogId);
            request.setType("start");
            request.setTts(true);
            request.setDebugEnable(true);
            request.setFormat(format);
            request.setCodec(codec);
            // The emotion flag is sent only when emotion sync is enabled in the SDK.
            if (StarBurstSdk.getInstance().getEnableEmotionSync()) {
                request.setEmotion(true);
            }
            request.setLanguage(vcLanguage.getLanguage());
            // Opus package sizes are attached only for codec "opus" with format "raw", together
            // with a request for the server to decode the Opus data.
            if ("opus".equals(codec) && "raw".equals(format)) {
                OpusExtraInfo extraInfo = new OpusExtraInfo();
                extraInfo.setDecodeOpus(true);
                extraInfo.setOpusInputPackageSize(opusInputSize);
                extraInfo.setOpusOutputPackageSize(opusOutSize);
                request.setExtraInfo(extraInfo);
            }
            if (this.speaker != null && !TextUtils.isEmpty(this.speaker.getRole())) {
                request.setRole(this.speaker.getRole());
            }
            if (this.speaker != null && !TextUtils.isEmpty(this.speaker.getId())) {
                request.setTtsSpeakerId(this.speaker.getId());
            }
            if (this.speaker != null && "clone".equals(this.speaker.getType())) {
                request.setTtsSpeakerType("clone");
            }
            // Clamps the TTS speed into [0.8, 2.0]: 2.5 is sent as 2.0, 0.5 as 0.8, and 1.2
            // unchanged.
            if (this.ttsSpeed > 2.0f) {
                request.setTtsSpeed(2.0f);
            } else {
                request.setTtsSpeed(Math.max(this.ttsSpeed, 0.8f));
            }
            if (!TextUtils.isEmpty(StarburstConfig.customPrompt)) {
                request.setCustomPrompt(StarburstConfig.customPrompt);
            }
            // startJson is kept after sending. Its being non-empty is what lets prefetch and
            // interrupt run, and the reconnect handler logs it.
            startJson = new Gson().toJson(request);
            SobLog.d(TAG, "startJson--" + startJson);
            send(startJson);
        }
    }

    /**
     * Only acts while started. It notifies listeners and sends stop for newestDialogId, then
     * clears start so data() stops streaming, and finally saves the audio gathered since start, if
     * there is any. cacheAudio itself is reset by the next start, not here.
     */
    public void stop() {
        if (!start) {
            SobLog.d(TAG, "is not starting");
            return;
        }
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(newestDialogId, "stop");
            }
        }
        VcRequest request = new VcRequest();
        request.setType("stop");
        request.setDialogId(newestDialogId);
        String json = new Gson().toJson(request);
        SobLog.d(TAG, "stop--" + json);
        send(json);
        start = false;
        if (null != cacheAudio && cacheAudio.length > 0) {
            SobLog.d(TAG, "saveFile--" + cacheAudio.length);
            saveFile(cacheAudio);
        } else {
            SobLog.d(TAG, "cacheAudio is empty");
        }
    }

    public final int MSG_END_TIMEOUT = 101;
    /**
     * Message codes the handler thread handles: MSG_RECONNECT calls connectWs and MSG_HEART sends
     * a heartbeat and reposts itself.
     */
    public final int MSG_RECONNECT = 102;
    public final int MSG_HEART = 103;
    /**
     * Created by initHandlerThread and nulled by release. Socket callbacks read it through
     * getHandler under handlerLock.
     */
    public volatile Handler handler;

    // 用于保护handler的线程安全
    public final Object handlerLock = new Object();
    public Context mContext;
    public WebSocket ws;
    public OkHttpClient client;
    /**
     * asrCache holds the latest non-final ASR text. responsCache holds the full response text seen
     * so far and is used to work out increments for the device. Both are reset by initWs and
     * onClosed.
     */
    public String asrCache, responsCache;
    public boolean stop, interrupt;
    /**
     * Id of the current dialog. Binary audio frames for any other id are dropped.
     */
    public int newestDialogId;
    public String contextId;
    /**
     * Volatile because data() reads it on the caller's thread while socket callbacks and interrupt
     * write it.
     */
    public volatile boolean start;
    public boolean isOpen;
    public byte[] cacheAudio;
    public String format, codec;
    public int inputSize, outSize;
    /**
     * Filled by initEmotion. Maps emotion tag names to the one-byte codes that are sent to the
     * device.
     */
    public HashMap<String, Integer> emotionMap = new HashMap<>();

    public HandlerThread handlerThread;

    public VoiceChatWs() {
        mContext = StarBurstSdk.getInstance().getSdkContext();
    }

    /**
     * Creation is not synchronized, so the single instance is only guaranteed if the first call
     * happens on one thread.
     */
    public static VoiceChatWs getInstance() {
        if (instance == null) {
            instance = new VoiceChatWs();
        }
        return instance;
    }

    {
        stop = false;
        start = false;
        ws = null;
    }

    /**
     * One slot only: each getSpeakerList call replaces the previous callback.
     */
    public ISpeakerListCallback iSpeakerListCallback;
    /**
     * Copy-on-write, so socket and executor threads can iterate while listeners are added or
     * removed.
     */
    public final List<IVoiceChatCallback> iVoiceChatCallbacks = new CopyOnWriteArrayList<>();

    /**
     * null is ignored. Duplicates are allowed, so a listener added twice receives every event
     * twice.
     */
    public void addVoiceChatCallback(IVoiceChatCallback iVoiceChatCallback) {
        if (iVoiceChatCallback != null) {
            iVoiceChatCallbacks.add(iVoiceChatCallback);
        }
    }

    public void removeVoiceChatCallback(IVoiceChatCallback iVoiceChatCallback) {
        if (iVoiceChatCallback != null) {
            iVoiceChatCallbacks.remove(iVoiceChatCallback);
        }
    }


    /**
     * Under wsLock it sends close code 1000 and always clears ws and isOpen in finally, even if
     * close throws. isConnecting is left as is. When onClosed later fires with 1000, it schedules
     * a reconnect if a handler still exists.
     */
    public final void close() {
        synchronized (wsLock) {
            if (ws != null) {
                try {
                    SobLog.d(TAG, "close WebSocket, isOpen = " + isOpen);
                    ws.close(1000, "normal close");
                } catch (Exception e) {
                    SobLog.d(TAG, "close WebSocket failed: " + e.getMessage());
                } finally {
                    ws = null;
                    isOpen = false;
                }
            } else {
                SobLog.d(TAG, "close: ws already null or closed");
            }
        }
    }

    // 连接状态管理变量
    public final Object wsLock = new Object();
    public String startJson;
    /**
     * Guards the isOpen/isConnecting transitions and the whole of initWs, so only one socket is
     * built per connect attempt.
     */
    public final Object connectionLock = new Object();
    /**
     * Latest auth info. initWs reads it for headers and onFailure passes it to tokenError; initWs
     * needs it non-null.
     */
    public AuthInfoRes myAuthInfoRes;
    /**
     * Read by start; setLanguage only affects sessions started afterwards.
     */
    public LanguageType vcLanguage = LanguageType.ZH_CN;


    public void setLanguage(LanguageType language) {
        this.vcLanguage = language;
    }

    /**
     * Returns without a context, when already open, or while a connect is in flight. Otherwise it
     * marks the connect as in flight and loads auth info asynchronously. On success it stores the
     * auth info, cancels any pending reconnect and calls initWs. On failure it only clears
     * isConnecting, so no retry is scheduled here and a later send or ensureInitialized must try
     * again.
     */
    public final synchronized void connectWs() {
        if (mContext == null) {
            return;
        }
        // 检查是否已经在连接中或已连接
        synchronized (connectionLock) {
            if (isOpen) {
                SobLog.d(TAG, "[连接复用] 检测到活跃连接");
                return;
            }
            if (isConnecting) {
                SobLog.d(TAG, "[重复拦截] 已在连接中，拒绝重复请求");
                return;
            }
            // Set inside the lock, so a second caller arriving now sees true and backs off.
            isConnecting = true; // 标记开始连接
        }

        // 异步获取认证信息
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                SobLog.d(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                Objects.toString(handler);
                myAuthInfoRes = authInfoRes;

                synchronized (connectionLock) {
                    myAuthInfoRes = authInfoRes;
                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_RECONNECT);
                    }
                    initWs();
                }
            }

            @Override
            public void onLoadFailed() {
                SobLog.d(TAG, "AuthInfoManager.getAuthInfo onLoadFailed... ");
                synchronized (connectionLock) {
                    isConnecting = false;
                }
            }
        });
    }

    /**
     * 确保WS连接成功和事件线程启动。
     * 若未初始化，则主动拉起线程与连接。
     */
    public synchronized void ensureInitialized() {
        if (handlerThread == null || handler == null) {
            SobLog.d("VoiceChatWs", "ensureInitialized: start handler thread");
            initHandlerThread();
        }
        if (!isOpen && mContext != null) {
            SobLog.d("VoiceChatWs", "ensureInitialized: connect ws");
            connectWs();
        }
    }


    /**
     * 连接状态变量
     */
    public volatile boolean isConnecting = false;

    /**
     * Builds a client from the shared OkHttp client, picks the URL, adds the signed auth headers
     * plus optional debug headers, and opens the socket with the listener below. It returns at
     * once if a connection is already open, and it needs myAuthInfoRes to be loaded first.
     */
    public final void initWs() {
        SobLog.d(TAG, "initWs  ");
        // 重置状态时加锁
        synchronized (connectionLock) {

            if (isOpen) {
                SobLog.d(TAG, "Already connected, reuse existing connection");
                return;
            }

            OkHttpClient.Builder builder = OkHttpUtils.getInstance()
                    .getOkHttpClient().newBuilder();
            if (getHandler() != null) {
                getHandler().removeMessages(MSG_RECONNECT);
            }

            // Reset so that response increments on the new connection do not compare against text
            // from an old one.
            asrCache = "";
            responsCache = "";

            client = builder.build();
            String targetUrl = "wss://ainf.tis.cn-beijing.volces.com/tis/ai/ws/audio/device/chat";
            if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
                targetUrl = "wss://ainf.tis.cn-beijing.volces.com/tis/ai/ws/audio/device/chat"
                        .replace("wss://ainf.tis.cn-beijing.volces.com", NetworkConstants.CUSTOM_DOMAIN);
            }

            SobLog.d(TAG, "targetUrl ==> " + targetUrl);

            SobLog.d(TAG, "appId==>" + myAuthInfoRes.getAppId()
                    + ", productKey = " + myAuthInfoRes.getProductKey()
                    + ", deviceName==>"
                    + myAuthInfoRes.getDeviceName() + ", timestamp==>" + AliAgentImpl.sGetSignTimestamp);

            Request.Builder requestBuilder = new Request.Builder().url(targetUrl);
            requestBuilder.addHeader("appId", myAuthInfoRes.getAppId())
                    .addHeader("token", myAuthInfoRes.getToken())
                    .addHeader("productKey", myAuthInfoRes.getProductKey())
                    .addHeader("deviceName", myAuthInfoRes.getDeviceName())
                    .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                    .addHeader("sign", myAuthInfoRes.getBusinessSign())
                    .addHeader("signMethod", "hmacsha256");
            // Debug headers are added after the auth headers. addHeader appends, so a debug key
            // with the same name as an auth header is sent twice rather than replacing it.
            if (StarburstConfig.debugConfig != null) {
                SobLog.d(TAG, "addHeader ==> " + new Gson().toJson(StarburstConfig.debugConfig));
                for (String key : StarburstConfig.debugConfig.keySet()) {
                    String value = StarburstConfig.debugConfig.get(key);
                    requestBuilder.addHeader(key, value);
                    SobLog.d(TAG, "addHeader ==> " + key + "==>" + value);
                }
            }
            Request request = requestBuilder.build();
            ws = client.newWebSocket(request, new WebSocketListener() {

                @Override
                public void onMessage(WebSocket webSocket, String text) { // 接收服务器返回的文本消息
                    SobLog.d(TAG, "onMessage text: " + text);
                    messageQueue.offer(text);
                    processNextMessage();
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString data) {
                    // 接收服务器返回的二进制消息
                    byte[] bytes = data.toByteArray();  // 将ByteString转换为byte数组

                    SobLog.d(TAG, "onMessage interrupt--" + interrupt);
                    // While interrupt is set, all TTS audio is dropped. interrupt() sets it; start
                    // and requestByText clear it.
                    if (interrupt || bytes == null) {
                        return;  // 如果中断或没有数据，直接返回
                    }
                    // Frame layout: bytes 0–3 are the little-endian dialog id, 4–7 the
                    // little-endian index, 8–15 an 8-byte event field, and the rest is audio. A
                    // 336-byte frame therefore gives 320 audio bytes. Shorter frames are rejected
                    // so that the copies below stay in range.
                    if (bytes.length < 16) {
                        SobLog.d(TAG, "onMessage binary too short--" + bytes.length);
                        return;
                    }

                    byte[] int32DialogIdBytes = new byte[4];
                    byte[] int32IndexBytes = new byte[4];
                    byte[] int64EventBytes = new byte[8];
                    byte[] audioDataBytes = new byte[bytes.length - 16];

                    SobLog.d(TAG, "Received message: audio" +
                            "--dialogId--" + ByteTools.byteArrToHex(int32DialogIdBytes) +
                            "-index-" + ByteTools.byteArrToHex(int32IndexBytes) +
                            "--" + bytes.length + "--" + audioDataBytes.length);

                    // 拷贝数据
                    System.arraycopy(bytes, 0, int32DialogIdBytes, 0, int32DialogIdBytes.length);
                    System.arraycopy(bytes, 4, int32IndexBytes, 0, int32IndexBytes.length);
                    System.arraycopy(bytes, 8, int64EventBytes, 0, int64EventBytes.length);
                    System.arraycopy(bytes, 16, audioDataBytes, 0, audioDataBytes.length);

                    // 转换字节数组为 int
                    int dialogId = ByteTools.little_bytesToInt(int32DialogIdBytes);
                    int index = ByteTools.little_bytesToInt(int32IndexBytes);

                    boolean isTtsLastPackage = false;
                    // The end marker is detected from the audio payload itself, and the flag is
                    // passed on to the Bluetooth queue.
                    if (DataUtils.isTtsLastPackage(audioDataBytes)) {
                        SobLog.d(TAG, "检测到语音传输结束标志 | dialogId = " + dialogId);
                        isTtsLastPackage = true;
                    }

                    SobLog.d(TAG, "onMessage tts data: dialogId = " + dialogId
                            + ", newestDialogId = " + newestDialogId
                            + ", index = " + index + ", audio length = " + audioDataBytes.length
                            + ", isTtsLastPackage = " + isTtsLastPackage
                            + ",iVoiceChatCallbacks.size = " + iVoiceChatCallbacks.size());
                    // Only the newest dialog's audio reaches listeners; late audio from older
                    // dialogs is discarded.
                    if (dialogId != newestDialogId) {
                        return;
                    }
                    // The rate comes from the 600001 messages stored in sampleRateCache and falls
                    // back to 16000 Hz. The lock is the instance monitor, because handleMessage
                    // changes the map on the executor thread.
                    int sampleRate = 16000;
                    synchronized (VoiceChatWs.this) {
                        Integer cachedRate = sampleRateCache.get(dialogId);
                        sampleRate = cachedRate != null ? cachedRate : 16000;
                    }
                    for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                        if (null != iVoiceChatCallback) {
                            iVoiceChatCallback.onSpeech(index, dialogId, sampleRate, audioDataBytes);
                        } else {
                            SobLog.d(TAG, "iVoiceChatCallback is null");
                        }
                    }

                    // 不支持A2DP时入队到蓝牙播放器
                    if (!StarBurstSdk.getInstance().isSupportA2dp()) {
                        TtsBtDataManager.getInstance().enqueuePcmData(audioDataBytes, isTtsLastPackage);
                    }

                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) { // 当 WebSocket 连接关闭时调用
                    SobLog.d(TAG, "Connection closed: " + code + ", reason--" + reason);
                    synchronized (connectionLock) {
                        isOpen = false;
                        isConnecting = false;
                        ws = null;
                    }
                    start = false;
                    asrCache = "";
                    responsCache = "";
                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_HEART);
                    }
                    if (1001 == code) {
                        return;
                    }
                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_RECONNECT);
                        getHandler().sendEmptyMessageDelayed(MSG_RECONNECT, 2000);
                    }
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    SobLog.d(TAG, "onClosing.." + code
                            + ", reason = " + reason);
                    isOpen = false;
                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_HEART);
                    }
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {  // 当 WebSocket 连接失败时调用
                    SobLog.d(TAG, "Error connecting to the server: " + t.toString());

                    synchronized (connectionLock) {
                        isOpen = false;
                        isConnecting = false;
                        ws = null; // 手动置空确保资源释放
                    }
                    if (!TextUtils.isEmpty(t.getMessage()) && t.getMessage().contains("401")) {
                        AuthInfoManager.tokenError(mContext, myAuthInfoRes);
                    }
                    isOpen = false;
                    start = false;
                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_HEART);
                    }
                    // 通知所有回调
                    for (IVoiceChatCallback callback : iVoiceChatCallbacks) {
                        callback.onError(-1001, t.toString());
                    }
                    ws = null;
                }

                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    SobLog.d(TAG, "Connected to the server ");
                    // 原子化更新连接状态
                    synchronized (connectionLock) {
                        isOpen = true;
                        isConnecting = false; // 标记连接完成
                    }

                    synchronized (mLock) {
                        // 重放缓存的消息
                        while (!pendingMessages.isEmpty()) {
                            webSocket.send(pendingMessages.poll());
                        }
                    }

                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_RECONNECT);
                    }
                    SobLog.d(TAG, "onOpen--");

                    for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                        if (null != iVoiceChatCallback) {
                            iVoiceChatCallback.onOpen();
                        }
                    }
                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_HEART);
                        getHandler().sendEmptyMessageDelayed(MSG_HEART, 20000);
                    }
                }
            });
        }
    }

    /**
     * Makes a new single-thread executor when there is none or it has been shut down, for example
     * by release, so later messages are still handled.
     */
    public final synchronized ExecutorService getOrCreateMessageProcessor() {
        if (messageProcessor == null || messageProcessor.isShutdown() || messageProcessor.isTerminated()) {
            messageProcessor = Executors.newSingleThreadExecutor();
        }
        return messageProcessor;
    }

    /**
     * isProcessing keeps at most one drain task alive; the instance monitor makes the check and
     * the set atomic. The task empties the queue, then in finally clears the flag and calls itself
     * again, which picks up messages that arrived after the loop ended but before the flag was
     * cleared.
     */
    public final synchronized void processNextMessage() {
        if (isProcessing || messageQueue.isEmpty()) {
            return;
        }
        isProcessing = true;
        getOrCreateMessageProcessor().execute(() -> {
            try {
                while (!messageQueue.isEmpty()) {
                    String text = messageQueue.poll();
                    handleMessage(text);
                }
            } finally {
                isProcessing = false;
                processNextMessage();
            }
        });
    }

    /**
     * Dispatches on "code": 200 continues to the content fields, 7999 and 20000 are dropped,
     * 600001 records a sample rate, and any other code goes to listeners via onError with "msg".
     * Malformed JSON, or a missing required field such as code, definite or dialogId, ends as
     * onError -1002.
     */
    public final void handleMessage(String text) {
        try {
            JSONObject jsonObject = new JSONObject(text);
            SobLog.d(TAG, "Received JSON start ");
            int code = jsonObject.getInt("code");
            switch (code) {
                case 200:
                    break;
                case 7999:
                    SobLog.d(TAG, "7999，屏蔽");
                    SobLog.d(TAG, "Received JSON over ");
                    return;
                case 20000:
                    SobLog.d(TAG, "20000 old version data");
                    SobLog.d(TAG, "Received JSON over ");
                    return;
                case 600001:
                    // A new requestId clears the cache before the rate is stored, and the cache
                    // keeps only the two newest dialog ids. With request A for dialogs 4 and 5 it
                    // holds {4,5}; dialog 6 in request A evicts 4; request B for dialog 7 leaves
                    // only {7}.
                    TtsSampleRate audioSampleRate = new Gson().fromJson(text, TtsSampleRate.class);
                    if (null != audioSampleRate) {
                        if (audioSampleRate.getPlayAudioSampleRate() > 0) {
                            int dialogId = audioSampleRate.getDialogId();
                            int playSampleRate = audioSampleRate.getPlayAudioSampleRate();
                            synchronized (this) {
                                if (!TextUtils.equals(currentRequestId, audioSampleRate.getRequestId())) {
                                    currentRequestId = audioSampleRate.getRequestId();
                                    sampleRateCache.clear();
                                }
                                sampleRateCache.put(dialogId, playSampleRate);
                            }
                            for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                                iVoiceChatCallback.onTtsSampleRate(dialogId, playSampleRate);
                            }
                        }
                    }
                    SobLog.d(TAG, "Received JSON over ");
                    return;
                default:
                    for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                        if (null != iVoiceChatCallback) {
                            iVoiceChatCallback.onError(code,
                                    jsonObject.getString("msg"));
                        }
                    }
                    SobLog.d(TAG, "Received JSON over ");
                    return;
            }
            // ASR text is handled only when it is non-empty and not the literal "null". A missing
            // "definite" field throws and ends as error -1002.
            if (jsonObject.has("textResult")) {
                String textResult = jsonObject.getString("textResult");
                if (!TextUtils.isEmpty(textResult) && !textResult.equals("null")) {
                    boolean definite = jsonObject.getBoolean("definite");
                    if (jsonObject.has("isAsrFinish")) {
                        jsonObject.getBoolean("isAsrFinish");
                    }
                    int dialogId = jsonObject.getInt("dialogId");

                    for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                        iVoiceChatCallback.onAsr(dialogId, definite, textResult);
                    }

                    // A final ASR result is synced to the device, with definiteIndex defaulting to
                    // 0 when the server omits it.
                    if (definite) {
                        int definiteIndex = 0;
                        if (jsonObject.has("definiteIndex")) {
                            definiteIndex = jsonObject.getInt("definiteIndex");
                        }
                        BleMsgManager.getInstance().synchronizedMsgToDevice2(
                                0, dialogId, definiteIndex, definite, 0, 1, textResult);
                    }

                    if (definite) {
                        asrCache = "";
                    } else {
                        asrCache = textResult;
                    }
                }

                // This check sits outside the non-empty test, so any final ASR message, even one
                // with empty text, sends message 74 to the device: two fixed bytes followed by the
                // dialog id as 4 little-endian bytes.
                if (jsonObject.getBoolean("definite")) {
                    byte[] devices = ByteTools.concatAll(
                            new byte[]{0x0c, 0x00},
                            ByteTools.little_intToByte(jsonObject
                                    .getInt("dialogId"), 4)
                    );

                    BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, devices);
                    asrCache = "";
                }
            }
            if (jsonObject.has("responseText")) {
                String responseText = jsonObject.getString("responseText");
                if (!TextUtils.isEmpty(responseText) && !responseText.equals("null")) {
                    boolean isEnd = jsonObject.getBoolean("conversationFinish");

                    int dialogId = jsonObject.getInt("dialogId");
                    for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                        if (null != iVoiceChatCallback) {
                            iVoiceChatCallback.onResponse(dialogId, isEnd, responseText);
                        }
                    }
                    // 返回文本的增量数据
                    String newMsg = "";
                    if (!TextUtils.isEmpty(responsCache) && responseText.startsWith(responsCache)) {
                        newMsg = responseText.substring(responsCache.length());
                    } else {
                        newMsg = responseText;
                    }
                    responsCache = responseText;

                    int definiteIndex = 0;
                    if (jsonObject.has("definiteIndex")) {
                        definiteIndex = jsonObject.getInt("definiteIndex");
                    }
                    BleMsgManager.getInstance().synchronizedMsgToDevice2(
                            1, dialogId, definiteIndex, isEnd, 0, 1, newMsg);

                    if (isEnd) {
                        responsCache = "";
                    }
                }
            }
            if (jsonObject.has("tagType") && jsonObject.has("tagContent")) {
                String tagType = jsonObject.getString("tagType");
                String tagContent = jsonObject.getString("tagContent");
                // Only tags present in emotionMap are forwarded, as message 75: two fixed bytes,
                // the dialog id in 2 little-endian bytes, 0x01, and the emotion code masked to one
                // byte ("Sad" gives 1).
                if (tagType.equals("emotion")) {
                    if (!TextUtils.isEmpty(tagContent)
                            && emotionMap.containsKey(tagContent)) {
                        SobLog.d(TAG, "emotion--" + tagContent);
                        byte[] emotionByte = ByteTools.concatAll(new byte[]{0x02, 0x00},
                                ByteTools.little_intToByte(jsonObject.getInt("dialogId"), 2),
                                new byte[]{0x01, (byte) (((int) emotionMap.get(tagContent)) & 0xFF)});
                        BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, emotionByte);
                    }
                } else if (tagType.equals("intent")) {
                    SobLog.d(TAG, "text = " + text + "tagContent = " + tagContent);
                    if (!TextUtils.isEmpty(tagContent) && !tagContent.equals("null")) {
                        // Parse errors are only printed, so a malformed intent reaches no listener
                        // and raises no onError. The intent is reported with newestDialogId rather
                        // than the message's own dialog id.
                        try {
                            VoiceChatIntent voiceChatIntent = new Gson().fromJson(tagContent, VoiceChatIntent.class);
                            for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                                iVoiceChatCallback.onIntent(voiceChatIntent, newestDialogId, text);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            if (jsonObject.has("speakerList")) {
                JSONArray jsonArray = jsonObject.getJSONArray("speakerList");
                // A null parse result is turned into an empty list before it reaches the stored
                // callback.
                List<VcSpeaker> speakerList = (List<VcSpeaker>) JsonUtils.stringToList(jsonArray.toString(),
                        VcSpeaker.class);
                if (null != iSpeakerListCallback) {
                    iSpeakerListCallback.onResult(speakerList == null ? new ArrayList<>() : speakerList);
                }
            }
            SobLog.d(TAG, "Received JSON over ");
        } catch (JSONException e) {
            e.printStackTrace();
            for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                if (null != iVoiceChatCallback) {
                    iVoiceChatCallback.onError(-1002, "Received JSONException");
                }
            }
            SobLog.d(TAG, "Received JSONException " + e.getMessage());
        }
    }

    /**
     * Tag names map to codes 0–19, plus 252–255 for the default faces and "Unknow". put overwrites
     * existing keys, so calling this on every initHandlerThread leaves the map the same.
     */
    public final void initEmotion() {
        emotionMap.put("Happy", 0);
        emotionMap.put("Sad", 1);
        emotionMap.put("Caring", 2);
        emotionMap.put("Surprised", 3);
        emotionMap.put("Afraid", 4);
        emotionMap.put("Disgusted", 5);
        emotionMap.put("Confused", 6);
        emotionMap.put("Bored", 7);
        emotionMap.put("Tired", 8);
        emotionMap.put("Curious", 9);
        emotionMap.put("Relaxed", 10);
        emotionMap.put("Smiling", 11);
        emotionMap.put("Frowning", 12);
        emotionMap.put("Grimacing", 13);
        emotionMap.put("Winking", 14);
        emotionMap.put("Neutral", 15);
        emotionMap.put("Pensive", 16);
        emotionMap.put("Amused", 17);
        emotionMap.put("Doubtful", 18);
        emotionMap.put("Angry", 19);
        emotionMap.put("Unknow", 255);
        // 默认表情
        emotionMap.put("Default smiling", 254);
        emotionMap.put("Default content Face", 253);
        emotionMap.put("Default thinking Face", 252);
    }

    /**
     * Fills the emotion map, then, under handlerLock and only once, starts the thread and waits up
     * to 20 × 100 ms for its looper. If the looper is still missing, no handler is created. The
     * heartbeat reposts itself every 20 s until onClosing, onClosed, onFailure or release removes
     * it. A reconnect only calls connectWs, which does nothing when a socket is open or a connect
     * is in flight.
     */
    public final void initHandlerThread() {
        initEmotion();

        synchronized (handlerLock) {
            if (handlerThread != null) {
                // 已经初始化过，不需要再初始化
                return;
            }
            handlerThread = new HandlerThread("VoiceChatWs-Handler");
            handlerThread.start();

            // 增强 getLooper() 非空判断
            Looper looper = handlerThread.getLooper();
            if (looper == null) {
                int retry = 0;
                while (looper == null && retry < 20) { // 最多等2秒
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {

                    }
                    looper = handlerThread.getLooper();
                    retry++;
                }
            }
            if (looper == null) {
                // 如果还是null，直接return，防止 NPE
                SobLog.d(TAG, "Looper still null, initHandlerThread failed!");
                return;
            }
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    switch (msg.what) {
                        case MSG_HEART:
                            heart();
                            this.sendEmptyMessageDelayed(MSG_HEART, 20000);
                            break;
                        case MSG_RECONNECT: {
                            SobLog.d(TAG, "MSG_RECONNECT--" + startJson);
                            connectWs();
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
        }
    }


    /**
     * 安全获取handler引用
     */
    public final Handler getHandler() {
        synchronized (handlerLock) {
            return handler;
        }
    }

    /**
     * Sends a text query as a new dialog. A negative id becomes 2, otherwise the id increases by
     * one (0 → 1). It registers the id with the Bluetooth manager as a text request and clears
     * interrupt so the TTS reply plays. start is not set, so data() does not stream audio for this
     * dialog.
     */
    public void requestByText(String text, boolean tts) {
        ensureInitialized();
        if (newestDialogId < 0) {
            newestDialogId = 2;
        } else {
            newestDialogId += 1;
        }
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(newestDialogId, "start");
            }
        }
        VoiceChatBtDataManager.getInstance().setVcDialogId(newestDialogId);
        VoiceChatBtDataManager.getInstance().textRequest(newestDialogId);
        VoiceChatBtDataManager.getInstance().textRequestDialogIds.add(newestDialogId);
        TextRequest request = new TextRequest();
        request.setDialogId(newestDialogId);
        if (TextUtils.isEmpty(contextId)) {
            contextId = "" + NtpTimeSync.getAdjustedTime();
        }
        request.setContextId(contextId);
        request.setText(text);
        request.setTts(tts);
        if (speaker != null && !TextUtils.isEmpty(this.speaker.getRole())) {
            request.setRole(this.speaker.getRole());
        }
        if (speaker != null && !TextUtils.isEmpty(this.speaker.getId())) {
            request.setTtsSpeakerId(this.speaker.getId());
        }
        interrupt = false;
        SobLog.d(TAG, "start send text:" + text + ", data = " + new Gson().toJson(request));
        send(new Gson().toJson(request));
        SobLog.d(TAG, "send text:" + text + " end");
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isStart() {
        return start;
    }

    /**
     * Requires that start has built startJson at least once. It notifies listeners, sets interrupt
     * so incoming audio is dropped until the next start or requestByText, sends interrupt for
     * newestDialogId and clears start. Unlike stop, it does not save the cached audio.
     */
    public void interrupt() {
        if (TextUtils.isEmpty(startJson)) {
            // 还没有start直接返回
            return;
        }
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(newestDialogId, "interrupt");
            }
        }
        interrupt = true;
        VcRequest request = new VcRequest();
        request.setDialogId(newestDialogId);
        request.setType("interrupt");
        String json = new Gson().toJson(request);
        SobLog.d(TAG, "interrupt--" + stop);
        send(json);
        start = false;
    }

    /**
     * Stored as given; start clamps it to [0.8, 2.0] when building the request.
     */
    public void setTtsSpeed(float rate) {
        this.ttsSpeed = rate;
    }

    /**
     * Set by setVcSpeaker. start and requestByText copy its role and id into their requests.
     */
    public VcSpeaker speaker;

    public float ttsSpeed = 1.0f;

    /**
     * Replaced by getOrCreateMessageProcessor after release has shut it down.
     */
    public ExecutorService messageProcessor = Executors.newSingleThreadExecutor();
    public final LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile flag marking that a drain task is running, so processNextMessage does not submit a
     * second one.
     */
    public volatile boolean isProcessing = false;

    /**
     * Shuts down the executor, drops all listeners and queued messages, resets the dialog id to 0,
     * closes the socket, removes every handler message and quits the thread. startJson, contextId
     * and speaker are kept, and a later ensureInitialized rebuilds the thread and the connection.
     */
    public void release() {
        messageProcessor.shutdownNow();
        iVoiceChatCallbacks.clear();
        iSpeakerListCallback = null;
        pendingMessages.clear(); // 清空缓存
        newestDialogId = 0;
        synchronized (connectionLock) {
            isConnecting = false;
            close();
        }
        synchronized (handlerLock) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }

    /**
     * Request id whose sample rates are currently in sampleRateCache; a different id clears the
     * cache.
     */
    public String currentRequestId = "";
    /**
     * Insertion-ordered, and removeEldestEntry caps it at the two most recently added dialog ids.
     */
    public final LinkedHashMap<Integer, Integer> sampleRateCache = new LinkedHashMap<Integer, Integer>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<Integer, Integer> eldest) {
            return size() > 2;  // 只保留最新的2个会话配置
        }
    };

    /**
     * Messages waiting for the socket to open. Guarded by mLock and replayed by onOpen.
     */
    public final Queue<String> pendingMessages = new LinkedList<>();
    public final Object mLock = new Object();

    /**
     * Under mLock, writes directly when the socket is open; otherwise it queues the message and
     * starts a connect. A queued start drops everything except speakerList requests, and a queued
     * speakerList replaces older ones. For example, pending [stop, speakerList] followed by a
     * start becomes [speakerList, start].
     */
    public final void send(String msg) {
        synchronized (mLock) {
            WebSocket currentWs = ws;
            // 先安全地检查连接状态
            if (currentWs == null || !isOpen) {
                String messageType = extractMessageType(msg);
                if ("start".equals(messageType)) {
                    // 只保留缓存中的speakerList消息
                    pendingMessages.removeIf(m -> !"speakerList".equals(extractMessageType(m)));
                } else if ("speakerList".equals(messageType)) {
                    // 清除旧的speakerList消息
                    pendingMessages.removeIf(m -> "speakerList".equals(extractMessageType(m)));
                }
                pendingMessages.offer(msg);
                connectWs();
            } else {
                currentWs.send(msg);
            }
        }
    }

    /**
     * Returns the "type" field, or "" for unparsable JSON or a missing type. When a start is
     * queued, such "" messages are removed along with the other non-speakerList ones.
     */
    public final String extractMessageType(String json) {
        try {
            JsonObject jsonObject = JsonUtils.stringToObject(json, JsonObject.class);
            SobLog.d(TAG, "extractMessageType--" + jsonObject.get("type").getAsString());
            return jsonObject.get("type").getAsString();
        } catch (Exception e) {
            return "";
        }
    }
}
