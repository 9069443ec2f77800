/*
 * Streams speech-recognition audio over a WebSocket and hands text results back through a
 * callback. start builds a "start" JSON request, data wraps audio chunks as Base64 "data"
 * requests, and stop sends "stop"; all three go through send, which writes directly when the
 * socket is open and otherwise queues the message and loads auth info, whose callback opens the
 * socket via initWs. The socket listener flushes the queue on open, decodes results on a
 * single-thread executor, and uses the main-thread handler to reconnect after an unexpected close
 * and to force a close when no end arrives after stop. The start and stop flags mark the session
 * phase: start is true while running, stop is true while waiting for the server to finish.
 */
package com.pellanex.sdk.core.asr;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.Base64Tools;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.NetworkUtils;
import com.pellanex.sdk.utils.SobLog;
import com.pellanex.sdk.utils.StarburstConfig;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class AsrWsRequest {


    public static final String TAG = "AsrWsRequest";

    /**
     * Static, so every instance shares these settings; the instance setters at the bottom also
     * write them, and they are read at the next start call.
     */
    public static int ttsSampleRate = 16000;
    public static boolean enableSpeakerSeparate = false;
    public static boolean llmTranslate = false;

    /**
     * Clamped in start to the range 0.8 to 2.0 before it is sent; for example 2.5 goes out as 2.0
     * and 0.5 as 0.8.
     */
    public static float ttsSpeed = 1.0f;



    /**
     * Shorter overload that passes no Opus extra info, speaker type or speaker id.
     */
    public void start(boolean translate,String language,String targetLanguage,boolean tts,String ttsType,String ttsAudioFormat, String ttsSpeaker,String format,String codec,IWsAsrCallback callback) {
        start(translate,language,targetLanguage,tts,ttsType,ttsAudioFormat,ttsSpeaker,format,codec,null,callback);
    }

    /**
     * Does nothing unless a session is running. It sends "stop", switches to the stop phase so the
     * socket listener ends the session when the server closes, and arms a 10-second timeout that
     * closes the socket itself if the server never does.
     */
    public void stop() {
        if (!start) {
            return;
        }
        // Cancels a pending reconnect so a retry does not resend the start request after stop was
        // asked for.
        handler.removeMessages(MSG_RECONNECT);
        WsAsrReq socketReq = new WsAsrReq();
        socketReq.setType("stop");
        String body = mGson.toJson(socketReq);
        SobLog.d(TAG,"send--stop--"+body);
        send(body);
        stop = true;
        start = false;
        handler.removeMessages(MSG_END_TIMEOUT);
        // Each text message received during the stop phase re-arms this timer at 5 seconds, so the
        // close is forced only once the server has gone quiet.
        handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 10 * 1000);
    }


    public OkHttpClient client;
    public WebSocket ws;

    public final Gson mGson = new Gson();
    public boolean isOpen = false;
    /**
     * Holds messages sent while the socket is not open; guarded by mLock and flushed in order by
     * onOpen.
     */
    public final Queue<String> pendingMessages = new LinkedList<>();
    /**
     * One thread keeps results in arrival order and lets the close and end callbacks run after the
     * results already queued.
     */
    public final ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();
    public void start(boolean translate,String language,String targetLanguage,boolean tts,String ttsType,String ttsAudioFormat,String ttsSpeaker, String format,String codec,OpusExtraInfo opusExtraInfo,IWsAsrCallback callback) {

        start(translate, language,targetLanguage, tts,ttsType,ttsAudioFormat,ttsSpeaker,format,codec,opusExtraInfo, null, null,callback);
    }

    /**
     * A second call while running is ignored. If a socket is left over, for example while a stop
     * is still waiting for the server, the old callback gets onEnd and the socket is closed before
     * the new callback replaces it.
     */
    public void start(boolean translate,String language,String targetLanguage,boolean tts,String ttsType,String ttsAudioFormat,String ttsSpeaker, String format,String codec,OpusExtraInfo opusExtraInfo, String ttsSpeakerType, String ttsSpeakerId,IWsAsrCallback mCallback){
        if(start){
            SobLog.d(TAG,"is starting");
            return;
        }
        if (ws != null) {
            try {
                stop =false;
                if(this.mCallback!=null) {
                    this.mCallback.onEnd();
                }
                ws.close(1000, "close");
                SobLog.d("close socket.");
                // Clearing ws first makes the old socket's onClosed return early, because it no
                // longer matches the current socket.
                ws = null;
                this.mCallback = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Resets the once-only guard so the new session can deliver one code-1099 result again.
        rev1099 = false;
        // The previous session's stop timeout must not close the new session's socket.
        handler.removeMessages(MSG_END_TIMEOUT);
        this.mCallback = mCallback;
        stop =false;
        start = true;
        SobLog.d(TAG,"send start...");
        WsAsrReq socketReq = new WsAsrReq();
        socketReq.setType("start");
        socketReq.setTranslate(translate);
        socketReq.setTargetLanguage(targetLanguage);
        socketReq.setTtsSpeaker(ttsSpeaker);
        if(!TextUtils.isEmpty(ttsSpeakerType)){
            socketReq.setTtsSpeakerType(ttsSpeakerType);
        }
        if(!TextUtils.isEmpty(ttsSpeakerId)){
            socketReq.setTtsSpeakerId(ttsSpeakerId);
        }
        socketReq.setTtsAudioFormat(ttsAudioFormat);
        // With the auto language no language field is sent, and ITN is turned off below for the
        // same case.
        if(!LanguageType.AUTO.getLanguage().equals(language)){
            socketReq.setLanguage(language);
        }
        socketReq.setTtsType(ttsType);
        //不开启tts时，开启translateImprove
        if(!tts){
            socketReq.setEnableTranslateImprove(true);
        }
        socketReq.setTts(tts);
        socketReq.setCodec(codec);
        socketReq.setFormat(format);
        if(ttsSpeed> 2.0f){
            socketReq.setTtsSpeed(2.0f);
        }else{
            socketReq.setTtsSpeed(Math.max(ttsSpeed,0.8f));
        }
        socketReq.setEnableItn(!LanguageType.AUTO.getLanguage().equals(language));
        socketReq.setSpeakerSeparate(enableSpeakerSeparate);
        socketReq.setLlmTranslate(llmTranslate);
        SobLog.d(TAG,"ttsSampleRate = "+ttsSampleRate);
        socketReq.setTtsSampleRate(ttsSampleRate);
        // Only without speaker separation is the end window set to 900; otherwise the field stays
        // unset.
        if (!enableSpeakerSeparate) {
            socketReq.setEndWindowSize(900);
        }
        if(opusExtraInfo!=null){
            socketReq.setExtraInfo(opusExtraInfo);
        }

        // Kept so MSG_RECONNECT can resend the same request on a fresh socket.
        startJson = mGson.toJson(socketReq);
        SobLog.i(TAG,"start ==> "+startJson);
        send(startJson);
    }

    public final int MSG_END_TIMEOUT = 101;
    public final int MSG_RECONNECT = 102;
    public String startJson;
    public int errorCode = -1;

    /**
     * Set under a lock on this object by the first result with code 1099; later results with that
     * code are dropped until the next start resets it.
     */
    public boolean rev1099 = false;
    /**
     * Runs on the main looper. MSG_END_TIMEOUT ends the session and closes the socket;
     * MSG_RECONNECT drops the socket reference and resends startJson, which through send loads
     * auth info and opens a new socket.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        switch (msg.what) {
            case MSG_END_TIMEOUT: {
                try {
                    //stop后超时未收到结束消息，主动关闭连接
                    if (ws != null) {
                        if (this.mCallback != null) {
                            this.mCallback.onEnd();
                        }
                        this.stop = false;
                        this.start = false;
                        ws.close(1000, "close");
                        SobLog.d("MSG_END_TIMEOUT close socket.");
                        ws = null;
                        this.mCallback = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case MSG_RECONNECT: {
                SobLog.d(TAG,"MSG_RECONNECT--"+startJson);
                // With ws null, send takes the auth path and opens a new socket, and later
                // callbacks from the old socket no longer match ws.
                ws = null;
                if (!TextUtils.isEmpty(startJson)) {
                    send(startJson);
                }

            }
            break;
            default:
                return false;
        }
        return true;
    });

    public AsrWsRequest() {
        init();
    }


    public void init() {
    }

    /**
     * Returns without connecting until auth info has been loaded. It derives a client from the
     * shared OkHttp client with connection retry on, sends the auth fields and signature as
     * headers plus any debug headers, and opens the socket; ws is set at once, but messages stay
     * queued until onOpen marks it open.
     */
    public final void initWs() {
        SobLog.d(TAG,"initWs  "+myAuthInfoRes);
        if(myAuthInfoRes==null){
            return;
        }
        OkHttpClient.Builder instance = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();
        instance.retryOnConnectionFailure(true);
        client = instance.build();
        String asrDomain = "wss://ainf.tis.cn-beijing.volces.com/tis/ai/ws/audio/device/asr";
        // A custom domain replaces only the scheme and host, keeping the path.
        if(!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)){
            asrDomain = asrDomain.replace("wss://ainf.tis.cn-beijing.volces.com",NetworkConstants.CUSTOM_DOMAIN);
        }
        SobLog.d(TAG,"targetUrl ==> " + asrDomain);
        Request.Builder requestBuilder = new Request.Builder().url(asrDomain);
        requestBuilder.addHeader("appId", myAuthInfoRes.getAppId())
                .addHeader("token", myAuthInfoRes.getToken())
                .addHeader("productKey", myAuthInfoRes.getProductKey())
                .addHeader("deviceName", myAuthInfoRes.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", myAuthInfoRes.getBusinessSign())
                .addHeader("signMethod", "hmacsha256");
        // Each debug config entry becomes an extra request header.
        if (StarburstConfig.debugConfig != null) {
            SobLog.d(TAG,"addHeader ==> "+new Gson().toJson(StarburstConfig.debugConfig));
            for (String key : StarburstConfig.debugConfig.keySet()) {
                String value = StarburstConfig.debugConfig.get(key);
                requestBuilder.addHeader(key, value);
                SobLog.d(TAG,"addHeader ==> " + key + "==>" + value);
            }
        }
        Request request = requestBuilder.build();
        ws = client.newWebSocket(request, new WebSocketListener() {
            // Outside a session nothing happens. In the stop phase the session ends and onClose
            // then onEnd are queued on the receive executor; while running, a reconnect is
            // scheduled 3 seconds later.
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // 连接关闭
                SobLog.d(TAG,"Connection closed: " + reason);
                // A close of a socket that is no longer the current one is ignored.
                if (webSocket != ws) {
                    return;
                }
                isOpen = false;
                // Clearing the code lets the next outage report its network error again.
                errorCode = -1;
                if(!start && !stop){
                    return;
                }
                if(stop){
                    stop = false;
                    start = false;
                    handler.removeMessages(MSG_END_TIMEOUT);
                    ws = null;
                    // Captured now so a later start that swaps mCallback does not receive this
                    // session's end.
                    final IWsAsrCallback callback = mCallback;
                    // Behind the results still being parsed, so they reach the callback first.
                    receiveExecutor.execute(() -> {
                        if(callback != null){
                            callback.onClose();
                            callback.onEnd();
                        }
                    });
                }else{
                    handler.removeMessages(MSG_RECONNECT);
                    handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3 * 1000);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // 连接即将关闭
                SobLog.d(TAG,"onClosing..");
                isOpen = false;
            }

            // Acts only during a session. In the stop phase the session ends at once on this
            // thread. Otherwise a missed pong reports 30004 without scheduling a reconnect here,
            // and any other failure schedules one in 3 seconds, reporting 30005 when the device
            // has no network unless errorCode already holds 30005.
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if(t != null){
                    SobLog.d(TAG,"Error connecting to the server: " + t);
                    // A failure message containing "401" hands the auth info used for this socket
                    // to AuthInfoManager.tokenError.
                    if (!TextUtils.isEmpty(t.getMessage()) && t.getMessage().contains("401")) {
                        AuthInfoManager.tokenError(StarBurstSdk.getInstance().getSdkContext(),myAuthInfoRes);
                    }

                }else{
                    SobLog.d(TAG,"Error connecting to the server: t = null");
                }
                isOpen = false;
                if (!start) {
                    return;
                }
                if (stop) {
                    if (mCallback != null) {
                        mCallback.onClose();
                    }
                    start = false;
                    if (mCallback != null) {
                        mCallback.onEnd();
                    }
                } else {
                    SobLog.d(TAG,"errorCode: " + errorCode);
                    if(t.toString().contains("sent ping but didn't receive pong")){
                        if(mCallback != null ){
                            mCallback.onError(30004,"sent ping but didn't receive pong");
                        }
                        errorCode = 30004;
                    }else{
                        if (!NetworkUtils.isNetworkConnected(StarBurstSdk.getInstance().getSdkContext())) {
                            if(mCallback != null && errorCode != 30005){
                                mCallback.onError(30005,"network is unAvailable");
                            }
                            errorCode = 30005;

                            handler.removeMessages(MSG_RECONNECT);
                            handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3 * 1000);
                        } else {
                            handler.removeMessages(MSG_RECONNECT);
                            handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3 * 1000);
                        }
                    }
                }
            }

            // Any message cancels the stop timeout and, in the stop phase, re-arms it. The raw
            // text, not the parsed object, goes to onAsrResult; text that parses to null or throws
            // is only logged.
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // 收到文本消息
                SobLog.d(TAG,"Received message: " +rev1099+"  " + text);
                if (handler != null) {
                    handler.removeMessages(MSG_END_TIMEOUT);
                    if(stop) {
                        handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 5 * 1000);
                    }
                }
                receiveExecutor.execute(() -> {
                    try {
                        AsrRes asrWsRes = JsonUtils.stringToObject(text, AsrRes.class);
                        if(asrWsRes!= null){
                            if(asrWsRes.getCode().intValue() == 1099){
                                synchronized (AsrWsRequest.this) {
                                    if(rev1099){
                                        return;
                                    }
                                    rev1099 = true;
                                }
                            }
                            // Read once so the field cannot change between the null check and the
                            // call.
                            IWsAsrCallback callback = mCallback;
                            if (callback != null) {
                                callback.onAsrResult(text);
                            }
                        }

                    } catch (Exception e) {
                        SobLog.d(TAG,"onMessage handle error: " + e);
                    }
                });
            }

            // Cancels any pending reconnect. Because send checks isOpen under the same lock, no
            // new message can be written between setting the flag and flushing the queue, so the
            // queued start still goes first.
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // 连接成功建立
                SobLog.d(TAG,"Connected to the server ");
                handler.removeMessages(MSG_RECONNECT);
                synchronized (mLock) {
                    isOpen = true;
                    while (!pendingMessages.isEmpty()) {
                        String message = pendingMessages.poll();
                        SobLog.d(TAG,"Send cached message: "+message+" | " + webSocket.send(message));
                    }
                }
            }
        });
    }


    public boolean isStart() {
        return start;
    }

    public IWsAsrCallback mCallback;
    public boolean stop = false;
    public boolean start = false;
    public boolean reconnect = false;
    public final Object mLock = new Object();
    /**
     * Keeps a second send from starting another auth load while one is running; cleared when the
     * load finishes either way.
     */
    private volatile boolean authLoading = false;
    public AuthInfoRes myAuthInfoRes;

    /**
     * Tears down without calling back: drops the callback, cancels every handler message, closes
     * the socket and empties the queue.
     */
    public void release() {
        stop = false;
        start = false;
        mCallback = null;
        handler.removeCallbacksAndMessages(null);
        if (ws != null) {
            ws.close(1000, "close");
            ws = null;
        }
        isOpen = false;
        pendingMessages.clear();
    }


    /**
     * While the socket is not open, a chunk is queued only behind a queued start; otherwise it is
     * discarded.
     */
    public void data(byte[] b) {
        WsAsrReq socketReq = new WsAsrReq();
        socketReq.setType("data");
        String data = Base64Tools.encodeToString(b);
        socketReq.setData(data);
        send(mGson.toJson(socketReq));
        SobLog.i(TAG,"send--data--"+b.length);
    }

    /**
     * Under mLock, writes straight to an open socket. Otherwise a start clears the queue and goes
     * first, and any other message is queued only if something is already queued. For example
     * data, start, data sent while closed leave the queue as start, data.
     */
    public final void send(String message) {
        synchronized (mLock) {
            SobLog.d(TAG,"websocket = " + ws + ", is open =" + isOpen);
            if (ws != null && isOpen) {
                boolean send = ws.send(message);
                SobLog.d(TAG,"send state--" + send);
            } else {
                //缓存未发送的数据
                String messageType = extractMessageType(message);
                if ("start".equals(messageType)) {
                    // 如果是 start 类型，清空缓存并添加新的 start 数据
                    pendingMessages.clear();
                    pendingMessages.offer(message);
                } else if (!pendingMessages.isEmpty()) {
                    // 如果不是 start 类型，且缓存不为空，缓存数据
                    pendingMessages.offer(message);
                }
                // A null socket with no load running triggers an auth load; its callback stores
                // the result and calls initWs, whose onOpen flushes the queue.
                if(this.ws == null && !authLoading){
                    authLoading = true;
                    AuthInfoManager.getAuthInfo(StarBurstSdk.getInstance().getSdkContext(), new IAuthInfoGetCallback() {
                        @Override
                        public void onAuthInfoLoad(AuthInfoRes res) {
                            SobLog.d(TAG,"AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                            myAuthInfoRes = res;
                            // A connection is being opened now, so a pending reconnect would send
                            // start a second time.
                            handler.removeMessages(MSG_RECONNECT);
                            initWs();
                            authLoading = false;
                        }

                        @Override
                        public void onLoadFailed() {
                            // The next send loads auth info again.
                            authLoading = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the "type" field, or an empty string when the text does not parse or has no type,
     * which send treats as a non-start message.
     */
    public final String extractMessageType(String jsonMessage) {
        try {
            JsonObject jsonObject = JsonUtils.stringToObject(jsonMessage, JsonObject.class);
            SobLog.d(TAG, "extractMessageType--"+jsonObject.get("type").getAsString());
            return jsonObject.get("type").getAsString();
        } catch (Exception e) {
        }
        return "";
    }

    public static AsrWsRequest defaultInstance;

    /**
     * Lazily creates one shared instance; createNewInstance gives separate sockets and state,
     * though the static settings stay shared.
     */
    public static AsrWsRequest getInstance() {
        if (defaultInstance == null) {
            defaultInstance = new AsrWsRequest();
        }
        return defaultInstance;
    }
    public static AsrWsRequest createNewInstance() {
        return new AsrWsRequest();
    }

    public void setEnableSpeakerSeparate(boolean enableSpeakerSeparate) {
        AsrWsRequest.enableSpeakerSeparate = enableSpeakerSeparate;
    }

    public void setTtsSpeed(float ttsSpeed) {
        AsrWsRequest.ttsSpeed = ttsSpeed;
    }

    public void setTtsSampleRate(int ttsSampleRate) {
        AsrWsRequest.ttsSampleRate = ttsSampleRate;
    }


}
