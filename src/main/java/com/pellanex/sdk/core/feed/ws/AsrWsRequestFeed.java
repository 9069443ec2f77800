/*
 * Streams audio to a speech-recognition service over one OkHttp WebSocket and reports results,
 * errors and session end to an IWsAsrCallback. start builds a JSON start request and keeps it in
 * startJson. send fetches auth info when there is no socket, then opens one that sends the pending
 * text once connected; data sends base64 audio frames, and stop sends a stop frame and closes. A
 * private looper thread owns the Handler that reconnects after 3 seconds by resending startJson,
 * and that forces onEnd if no reply arrives after stopping. The flags start, stop and isOpen and
 * the fields ws and mCallback are shared by caller threads, OkHttp listener threads and that
 * looper thread, and init must run before any call that touches handler.
 */
package com.pellanex.sdk.core.feed.ws;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.asr.AsrRes;
import com.pellanex.sdk.core.asr.WsAsrReq;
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

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.WebSocketReader;

import okio.Buffer;
import okio.ByteString;

/**
 * One recognition session at a time: start and stop toggle the session flags, while the socket
 * itself may be dropped and reopened underneath by the reconnect logic.
 */
public class AsrWsRequestFeed {
    /**
     * Created on the first getInstance call; the constructor is public, so other instances can
     * also be made.
     */
    public static AsrWsRequestFeed instance;
    public static final String TAG = "AsrWsRequestFeed";
    /**
     * Handler message that ends a stopped session by calling onEnd, clearing the flags and closing
     * the socket.
     */
    public final int MSG_END_TIMEOUT = 101;
    /**
     * Handler message that abandons the current socket and reconnects by resending startJson.
     */
    public final int MSG_RECONNECT = 102;
    public WebSocket ws = null;
    public final Gson mGson = new Gson();
    /**
     * True from onOpen until onClosing, onClosed or onFailure; send drops texts while it is false.
     */
    public boolean isOpen = false;
    /**
     * Set by stop and cleared by start and MSG_END_TIMEOUT; while true, close and failure events
     * end the session instead of reconnecting.
     */
    public boolean stop = false;
    public boolean start = false;
    public boolean reconnect = false;

    public AsrMsgLooperThread asrMsgLooperThread;
    public OkHttpClient client;
    public Context mContext;
    public AuthInfoRes myAuthInfoRes;
    public IWsAsrCallback mCallback;
    /**
     * Last error reported by onFailure; holding 30005 suppresses repeated offline errors until
     * onClosed resets it to -1.
     */
    public int errorCode = -1;
    /**
     * Kept so every reconnect replays the same start request and the server resumes the same kind
     * of session.
     */
    public String startJson;
    public boolean rev1099 = false;//是否已收到1099结果，重复的1099结果不再回调
    /**
     * Read only when start builds its request, so a change applies from the next session.
     */
    public boolean enableSpeakerSeparate = false;

    public static AsrWsRequestFeed getInstance() {
        if (instance == null) {
            instance = new AsrWsRequestFeed();
        }
        return instance;
    }

    public AsrWsRequestFeed() {
    }

    /**
     * Spins until the new thread has run Looper.prepare and assigned handler, so callers can use
     * handler as soon as init returns. A second call only replaces the context.
     */
    public void init(Context context) {
        mContext = context;
        if (asrMsgLooperThread == null) {
            asrMsgLooperThread = new AsrMsgLooperThread();
            asrMsgLooperThread.start();
            while (handler == null) {
                Thread.yield();
            }
        }
    }

    /**
     * If no socket exists, this chunk becomes the text sent on open; if the socket exists but is
     * not open, the chunk is dropped.
     */
    public void data(byte[] data) {
        WsAsrReq req = new WsAsrReq();
        req.setType("data");
        req.setData(Base64Tools.encodeToString(data));
        send(mGson.toJson(req));
        SobLog.d(TAG, "send--data--" + data.length);
    }

    public void start(boolean translate, String source, String target, boolean tts, String ttsType, String ttsVoice, String ttsSpeaker, String format, String codec, IWsAsrCallback callback) {
        // Same as the full overload with no Opus extra info.
        start(translate, source, target, tts, ttsType, ttsVoice, ttsSpeaker, format, codec, null, callback);
    }

    public void stop() {
        // Ignored unless a session is active, so repeated stops send one stop frame.
        if (!start) {
            return;
        }
        // Cancels a pending reconnect so a failure before the close cannot reopen the session.
        handler.removeMessages(MSG_RECONNECT);
        WsAsrReq req = new WsAsrReq();
        req.setType("stop");
        String json = mGson.toJson(req);
        SobLog.d(TAG, "send--stop--" + json);
        send(json);
        // start is cleared here, so onClosed and onFailure see no active session and neither ends
        // it nor reconnects.
        stop = true;
        start = false;
        if (ws != null) {
            // ws stays referenced so MSG_END_TIMEOUT can deliver onEnd for this session.
            ws.close(1000, "close");
        }
        //十秒钟如果没有走到ws关闭回调，手动回调onEnd结束
        handler.removeMessages(MSG_END_TIMEOUT);
        // onMessage pushes this deadline to 5 seconds after each later result; for example, a last
        // result 2 seconds after stop gives onEnd at about 7 seconds.
        handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 10000);
    }

    public void start(boolean translate, String source, String target, boolean tts, String ttsType, String ttsVoice, String ttsSpeaker, String format, String codec, OpusExtraInfo opusExtraInfo, IWsAsrCallback callback) {
        // A second start while active is ignored, and its callback is never stored.
        if (start) {
            SobLog.d(TAG, "is starting");
            return;
        }
        // A socket left by a stopped session is still pending its end timeout: its callback gets
        // onEnd now and the socket is closed before the new session begins.
        if (ws != null) {
            try {
                stop = false;
                if (mCallback != null)
                    mCallback.onEnd();
                ws.close(1000, "close");
                SobLog.d("close socket.");
                ws = null;
                mCallback = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        rev1099 = false;
        // Without this, the old session's timeout could fire and close the new session's socket.
        handler.removeMessages(MSG_END_TIMEOUT);
        mCallback = callback;
        stop = false;
        start = true;
        SobLog.d(TAG, "send start...");
        WsAsrReq req = new WsAsrReq();
        req.setType("start");
        req.setTranslate(translate);
        req.setTargetLanguage(target);
        req.setTtsSpeaker(ttsSpeaker);
        req.setTtsAudioFormat(ttsVoice);
        req.setLanguage(source);
        req.setTtsType(ttsType);
        if (!tts) {
            // Translation improvement is requested only when TTS is off.
            req.setEnableTranslateImprove(true);
        }
        req.setTts(tts);
        req.setCodec(codec);
        req.setFormat(format);
        // Inverse text normalization is turned off only when the source is the automatic language.
        req.setEnableItn(!LanguageType.AUTO.getLanguage().equals(source));
        req.setSpeakerSeparate(enableSpeakerSeparate);
        if (!enableSpeakerSeparate) {
            // A 900 end-window size is sent only without speaker separation.
            req.setEndWindowSize(900);
        }
        if (opusExtraInfo != null) {
            req.setExtraInfo(opusExtraInfo);
        }
        // Stored before sending so a reconnect can replay it; with no socket, this send triggers
        // auth and the socket opens with this text as its first message.
        startJson = mGson.toJson(req);
        SobLog.d(TAG, "start ==> " + startJson);
        send(startJson);
    }

    /**
     * Serializes send so only one caller at a time can see ws as null and start an auth fetch.
     */
    public final Object mLock = new Object();

    /**
     * Needs auth info from send's callback and silently does nothing without it. The text is not
     * sent now but in onOpen, once the handshake has succeeded.
     */
    public final void initWs(String needSendMsg) {
        SobLog.d(TAG, "initWs  " + myAuthInfoRes);
        if (myAuthInfoRes == null) return;
        //上层公用一个
        OkHttpClient.Builder builder = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();
        builder.retryOnConnectionFailure(true);
        client = builder.build();//单独设置属性
        String url = "wss://ainf.tis.cn-beijing.volces.com/tis/ai/ws/audio/device/asr";
        if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
            // Only the scheme-and-host prefix is swapped, keeping the path, so CUSTOM_DOMAIN must
            // carry its own scheme.
            url = url.replace("wss://ainf.tis.cn-beijing.volces.com", NetworkConstants.CUSTOM_DOMAIN);
        }
        SobLog.d(TAG, "targetUrl ==> " + url);
        Request.Builder request = new Request.Builder()
                .url(url);
        // Auth headers come from the fetched AuthInfoRes, except the timestamp, which is read from
        // a static field of AliAgentImpl.
        request.addHeader("appId", myAuthInfoRes.getAppId())
                .addHeader("token", myAuthInfoRes.getToken())
                .addHeader("productKey", myAuthInfoRes.getProductKey())
                .addHeader("deviceName", myAuthInfoRes.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", myAuthInfoRes.getBusinessSign())
                .addHeader("signMethod", "hmacsha256");

        // Debug key/value pairs from StarburstConfig are added as extra headers after the auth
        // ones.
        if (StarburstConfig.debugConfig != null) {
            SobLog.d(TAG, "addHeader ==> " + new Gson().toJson(StarburstConfig.debugConfig));
            for (String key : StarburstConfig.debugConfig.keySet()) {
                String value = StarburstConfig.debugConfig.get(key);
                request.addHeader(key, value);
                SobLog.d(TAG, "addHeader ==> " + key + "==>" + value);
            }
        }
        // Listener callbacks run on OkHttp's threads and touch the same fields as caller threads
        // and the handler thread.
        ws = client.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                SobLog.d(TAG, "Connection closed: " + reason);
                isOpen = false;
                // Resetting lets the next offline failure report 30005 again.
                errorCode = -1;
                // A close without a requested stop is treated as a drop, and the session is
                // reopened after 3 seconds.
                if (start) {
                    if (stop) {
                        if (mCallback != null) mCallback.onClose();
                        start = false;
                        if (mCallback != null) mCallback.onEnd();
                    } else {
                        handler.removeMessages(MSG_RECONNECT);
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                SobLog.d(TAG, "Connected to the server " + needSendMsg);
                isOpen = true;
                // A pending reconnect is cancelled because this socket already replaced the
                // dropped one.
                handler.removeMessages(MSG_RECONNECT);
                // isOpen is set first so send does not drop this deferred text.
                if (!TextUtils.isEmpty(needSendMsg)) {
                    send(needSendMsg);
                }
            }

            @Override
            public void onMessage(@NonNull WebSocket webSocket, String text) {
                // Any reply cancels the end deadline; after a stop, each reply re-arms it for 5
                // seconds, so onEnd waits for the server's last results.
                handler.removeMessages(MSG_END_TIMEOUT);
                if (stop) {
                    handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 5000);
                }
                AsrRes res = JsonUtils.stringToObject(text, AsrRes.class);
                SobLog.d(TAG, "Received message: " + rev1099 + "  " + text);
                // Text that does not parse into AsrRes is not forwarded; parsed text is passed on
                // raw, not as the object.
                if (res != null) {
                    if (res.getCode() == 1099) {
                        // Only the first 1099 result since start reaches the callback.
                        if (rev1099) return;
                        rev1099 = true;
                    }
                    if (mCallback != null)
                        mCallback.onAsrResult(text);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                SobLog.d(TAG, "onClosing..");
                // Marks the socket closed as soon as closing begins, so sends made during the
                // close handshake are dropped.
                isOpen = false;
            }

            @Override
            public void onFailure(@NonNull WebSocket webSocket, Throwable t, Response response) {

                if (t != null) {
                    SobLog.d(TAG, "Error connecting to the server: " + t);
                    // A message containing 401 is treated as a rejected token and passed to
                    // AuthInfoManager.tokenError.
                    if (!TextUtils.isEmpty(t.getMessage()) && t.getMessage().contains("401")) {
                        AuthInfoManager.tokenError(mContext, myAuthInfoRes);
                    }
                } else {
                    SobLog.d(TAG, "Error connecting to the server: t = null");
                }
                isOpen = false;
                if (start) {
                    if (stop) {
                        if (mCallback != null) mCallback.onClose();
                        start = false;
                        if (mCallback != null) mCallback.onEnd();
                    } else {
                        SobLog.d(TAG, "errorCode: " + errorCode);
                        // A ping timeout reports 30004 and, unlike the other branches, schedules
                        // no reconnect.
                        if (t.toString().contains("sent ping but didn't receive pong")) {
                            if (mCallback != null) {
                                mCallback.onError(30004, "sent ping but didn't receive pong");
                            }
                            errorCode = 30004;
                        } else if (!NetworkUtils.isNetworkConnected(mContext)) {
                            // Offline: 30005 is reported once per outage, and a reconnect is tried
                            // every 3 seconds until one succeeds.
                            if (mCallback != null && errorCode != 30005) {
                                mCallback.onError(30005, "network is unAvailable");
                            }
                            errorCode = 30005;
                            handler.removeMessages(MSG_RECONNECT);
                            handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                        } else {
                            handler.removeMessages(MSG_RECONNECT);
                            handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                        }
                    }
                }
            }
        });
    }

    /**
     * True while an auth fetch started by send is in progress; it is volatile because the auth
     * callback clears it on another thread.
     */
    private volatile boolean authLoading = false;

    /**
     * With a socket that is not yet open or is closing, the text is dropped. For example, data
     * sent just after start while auth loads is lost, and the start request goes first once the
     * socket opens.
     */
    public final void send(String text) {
        synchronized (mLock) {
            if (ws == null) {
                // While auth info loads, later texts open no further socket.
                if (authLoading) {
                    return;
                }
                // Only the text of the call that starts the fetch is sent later; texts from calls
                // during loading are dropped.
                authLoading = true;
                AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
                    @Override
                    public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                        SobLog.d(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                        myAuthInfoRes = authInfoRes;
                        Objects.toString(handler);
                        // Cancels a queued reconnect because this load is about to open a socket
                        // itself.
                        handler.removeMessages(MSG_RECONNECT);
                        initWs(text);
                        authLoading = false;
                    }

                    @Override
                    public void onLoadFailed() {
                        authLoading = false;
                        // While the session is active, retry like a dropped socket.
                        if (start && !stop) {
                            handler.removeMessages(MSG_RECONNECT);
                            handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                        }
                    }
                });
            } else {
                SobLog.d(TAG, "ws--" + isOpen);
                if (!isOpen) {
                    return;
                }
                SobLog.d(TAG, "send state--" + ws.send(text));
            }
        }
    }

    /**
     * Same path as send but without mLock or the authLoading guard, so each call with no socket
     * starts its own auth fetch, and a failed fetch is ignored.
     */
    public final void sendNoLock(String text) {
        if (ws == null) {
            AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
                @Override
                public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                    SobLog.d(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                    myAuthInfoRes = authInfoRes;
                    Objects.toString(handler);
                    handler.removeMessages(MSG_RECONNECT);
                    initWs(text);
                }

                @Override
                public void onLoadFailed() {
                    //暂时不处理
                }
            });
        } else {
            SobLog.d(TAG, "nolock ws--" + isOpen);
            if (!isOpen) {
                return;
            }
            SobLog.d(TAG, "nolock send state--" + ws.send(text));
        }
    }

    /**
     * Used by startHeartbeat as a delay in milliseconds.
     */
    public static final long PING_INTERVAL = 10L;

    public void sendPing() {
    }

    /**
     * Written once by the looper thread; volatile so init's spin loop sees the assignment.
     */
    public volatile Handler handler;

    /**
     * The no-argument Handler constructor binds handler to this thread's Looper, so reconnect and
     * timeout messages run one at a time on this thread.
     */
    public class AsrMsgLooperThread extends Thread {

        private AsrMsgLooperThread() {
        }

        @Override
        public void run() {
            Looper.prepare(); // 初始化Looper

            // 创建Handler
            handler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_RECONNECT:
                            //重连socket，不需要断开等待回调
                            SobLog.d(TAG, "MSG_RECONNECT--" + startJson);
                            // The old socket is dropped without closing, so send sees null and
                            // fetches auth to open a fresh socket with startJson first.
                            if (ws != null) {
                                ws = null;
                            }
                            if (!TextUtils.isEmpty(startJson)) send(startJson);
                            break;
                        case MSG_END_TIMEOUT:
                            try {
                                // Acts only while a socket reference remains, so a timeout after
                                // start has replaced the session does nothing.
                                if (ws != null) {
                                    if (mCallback != null) mCallback.onEnd();
                                    stop = false;
                                    start = false;
                                    ws.close(1000, "close");
                                    SobLog.d("MSG_END_TIMEOUT close socket.");
                                    ws = null;
                                    // Clearing the callback keeps late events from the closed
                                    // socket from reaching the caller.
                                    mCallback = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            };

            Looper.loop(); // 开启消息循环
        }
    }

    public boolean isStart() {
        // Reports the session flag, not whether the socket is open; it stays true across
        // reconnects.
        return start;
    }

    public static final int MSG_PING = 1001;


    /**
     * Posts MSG_PING to the looper thread after PING_INTERVAL.
     */
    public void startHeartbeat() {
        handler.sendMessageDelayed(handler.obtainMessage(MSG_PING), PING_INTERVAL);
    }

    /**
     * Uses reflection on OkHttp internals to wrap the reader's frame callback in a proxy that
     * reads each pong payload, then forwards every call to the original callback. Any reflection
     * failure is logged, and the socket is left unchanged.
     */
    public static class PongInterceptor {
        public static final String TAG = "PongDebug";

        public static void hookRealWebSocketPong(WebSocket webSocket) {
            try {
                // 获取 RealWebSocket（处理代理对象）
                Object realWebSocket = getRealWebSocket(webSocket);

                // 创建动态代理拦截 FrameCallback
                Field readerField = Class.forName("okhttp3.internal.ws.RealWebSocket")
                        .getDeclaredField("reader");
                readerField.setAccessible(true);
                Object reader = readerField.get(realWebSocket);

                Field frameCallbackField = reader.getClass().getDeclaredField("frameCallback");
                frameCallbackField.setAccessible(true);
                Object originalCallback = frameCallbackField.get(reader);

                Object proxyCallback = Proxy.newProxyInstance(
                        WebSocketReader.FrameCallback.class.getClassLoader(),
                        new Class[]{WebSocketReader.FrameCallback.class},
                        (proxy, method, args) -> {
                            if ("onReadPong".equals(method.getName())) {
                                // 读取 Pong 数据
                                ((Buffer) args[0]).readUtf8();
                            }
                            return method.invoke(originalCallback, args);
                        }
                );

                frameCallbackField.set(reader, proxyCallback);
            } catch (Exception e) {
                Log.e(TAG, "Hook failed", e);
            }
        }

        /**
         * A socket whose class name contains "Proxy" is unwrapped through its delegate field; any
         * other socket is returned as is.
         */
        public static Object getRealWebSocket(WebSocket webSocket) throws IllegalAccessException, NoSuchFieldException {
            if (webSocket.getClass().getSimpleName().contains("Proxy")) {
                Field delegateField = webSocket.getClass().getDeclaredField("delegate");
                delegateField.setAccessible(true);
                return delegateField.get(webSocket);
            }
            return webSocket;
        }
    }

    /**
     * Takes effect on the next start call.
     */
    public void setEnableSpeakerSeparate(boolean enableSpeakerSeparate) {
        this.enableSpeakerSeparate = enableSpeakerSeparate;
    }

    /**
     * Replaces the socket's messageStreams field with a proxy over the same interfaces, which
     * inspects each message returned by readMessage and forwards all other calls unchanged.
     */
    public static class WebSocketInterceptor {
        public static final String TAG = "WebSocketDebug";

        public static void intercept(WebSocket webSocket) {
            try {
                // 获取 RealWebSocket 类
                Class<?> realWebSocketClass = webSocket.getClass();

                // 获取 messageStreams 字段（包含输入流的关键逻辑）
                Field messageStreamsField = realWebSocketClass.getDeclaredField("messageStreams");
                messageStreamsField.setAccessible(true);
                Object messageStreams = messageStreamsField.get(webSocket);

                // 创建动态代理拦截 readMessage 方法
                Object proxyStreams = Proxy.newProxyInstance(
                        messageStreams.getClass().getClassLoader(),
                        messageStreams.getClass().getInterfaces(),
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
                                if (method.getName().equals("readMessage")) {
                                    Object result = method.invoke(messageStreams, args);
                                    if (result != null) {
                                        ByteString message = (ByteString) result;
                                        // The low four bits of the first byte are taken as the
                                        // frame opcode; 9 and 10 are ping and pong, as the
                                        // branches note.
                                        int opcode = message.getByte(0) & 0x0F;

                                        // 检测 Ping/Pong 帧
                                        if (opcode == 9) { // Ping
                                            message.utf8();
                                        } else if (opcode == 10) { // Pong
                                            message.utf8();
                                        }
                                    }
                                    return result;
                                }
                                return method.invoke(messageStreams, args);
                            }
                        }
                );

                // 将代理对象替换回原字段
                messageStreamsField.set(webSocket, proxyStreams);
            } catch (Exception e) {
                Log.e(TAG, "反射失败", e);
            }
        }
    }
}
