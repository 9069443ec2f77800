/*
 * Runs a voice clone session over one WebSocket, reached through a shared instance. The call order
 * is getCloneText, then start, then data for each audio chunk, then finishSend. The server's code
 * 200 reply to finish schedules query, which then repeats every 2 s while the status is 1, until a
 * final status reports a speaker or an error through IVoiceCloneCallback. A text send made while
 * no socket is open triggers connectWs, which loads auth info, and initWs then opens the socket
 * with auth headers. Text messages wait in pendingMessages until onOpen flushes them under mLock.
 * The flags start, isOpen and isfinish, and the sample text cloneT, are shared by the socket
 * callbacks, the caller and the handler thread.
 */
package com.pellanex.sdk.core.clone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.StringConcatLogger;
import com.pellanex.sdk.api.IVoiceCloneCallback;
import com.pellanex.sdk.business.BizLog;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.PathJoiner;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.req.VcSpeaker;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.AudioPlayer;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SdkSpUtils;
import com.pellanex.sdk.utils.SobLog;
import com.pellanex.sdk.utils.StarburstConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 声音复刻长连接
 */
public class VoiceCloneWs {

    public static final String TAG = "VoiceCloneWs";

    /**
     * Set on the first getInstance call; the constructor is public too, so further instances can
     * still be built directly.
     */
    public static VoiceCloneWs instance = null;

    /**
     * Sample sentences to read aloud; getCloneText copies one of the five into cloneT, which query
     * later sends as sampleText.
     */
    public String[] cloneText = {"我最喜欢的事情就是学习啦，我每天都会看书，学各种知识，希望变得更聪明", "我居然才知道！景山公园的门票居然只要两块钱，也太便宜了吧！而且爬到顶就能看到故宫", "对我来说，这道菜最好吃，因为放了很多醋，比较符合我的胃口，而且经济实惠", "你说的没错呀，我周末也去看了，这部电影可以称得上是5年内最好的动作片了", "哇。你今天的穿搭和平时很不一样，特别像一个明星！很适合你，以后要多走这种风格呀。"};
    /**
     * Handler message that runs query() on the looper thread; it is posted 1 s after the finish
     * acknowledgement and 2 s after each "still processing" status.
     */
    public final int MSG_QUERY = 101;
    /**
     * Handler message that runs initWs(); connectWs and onOpen remove any queued copy before a
     * socket is built or once one is open.
     */
    public final int MSG_RECONNECT = 102;

    /**
     * Text the user must read; start() refuses to run while it is empty, and every final result or
     * error clears it, so getCloneText must be called again before the next session.
     */
    public String cloneT;

    /**
     * Current socket; onClosed and onFailure set it to null, and send() takes null as the cue to
     * reconnect.
     */
    public WebSocket ws;

    /**
     * Text messages held until the socket opens; send() lets a start message reset it and only
     * queues other messages behind one, so a non-empty queue always begins with a start.
     */
    public final Queue<String> pendingMessages = new LinkedList<>();
    public final Object mLock = new Object();
    /**
     * Becomes true only after onOpen has flushed the queue, so data() cannot send audio ahead of
     * the cached start message.
     */
    public boolean isOpen = false;

    /**
     * True while connectWs is loading auth info and the socket has not been created yet.
     */
    private volatile boolean connecting = false;

    /**
     * Marks that finish was sent, so the next code 200 reply is read as its acknowledgement rather
     * than as a clone status.
     */
    public boolean isfinish = false;

    /**
     * True from start() until finishSend(); data() drops audio while it is false, and start()
     * ignores repeated calls while it is true.
     */
    public boolean start = false;

    public boolean interrupt = false;

    public OkHttpClient client;

    /**
     * Every chunk sent since start(), joined in order; finishSend writes it out and saveFile
     * empties it only when the write succeeds.
     */
    public byte[] cacheAudio;

    public Context mContext; // 应用程序上下文
    public AuthInfoRes myAuthInfoRes;

    public IVoiceCloneCallback iVoiceCloneCallback;

    public AsrMsgLooperThread asrMsgLooperThread;

    /**
     * Created by the looper thread once it runs, so it can still be null just after init; most
     * users check for that.
     */
    public Handler handler;

    public AudioPlayer player;

    public VoiceCloneWs() {
        // Starts the handler thread and takes the SDK context before any connection is attempted.
        init();
    }

    public static VoiceCloneWs getInstance() {
        if (instance == null) {
            instance = new VoiceCloneWs();
        }
        return instance;
    }

    /**
     * Returns at once when there is no context. Otherwise it raises connecting, so send() does not
     * start a second auth load while this one is pending. The flag drops again on load failure or
     * after initWs has run.
     */
    public final void connectWs(){
        if(null == mContext){
            return;
        }
        SobLog.d(TAG, "connectWs");
        connecting = true;
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onLoadFailed() {
                connecting = false;
            }

            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                SobLog.d(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                myAuthInfoRes = authInfoRes;

                if (handler != null) {
                    // A socket is about to be built directly, so any queued reconnect would only
                    // open a second one.
                    handler.removeMessages(MSG_RECONNECT);
                }
                initWs();
                connecting = false;
            }
        });
    }

    /**
     * Returns the "type" string, or "" when the text is not JSON or has no string type, which
     * send() then treats as a non-start message.
     */
    public final String extractMessageType(String jsonString) {
        try {
            JsonObject jsonObject = JsonUtils.stringToObject(jsonString, JsonObject.class);

            SobLog.d(TAG, "extractMessageType--" + jsonObject.get("type").getAsString());
            return jsonObject.get("type").getAsString();
        } catch (Exception e) {
            return "";
        }
    }


    public String getCloneText() {
        Random random = new Random();
        // The draw is uniform over the five sentences and can repeat; for example, two calls can
        // both return index 3.
        int num = random.nextInt(cloneText.length);
        cloneT = cloneText[num];
        return cloneT;
    }

    /**
     * Audio that arrives before onOpen or outside start/finish is dropped, not queued; only text
     * messages wait in pendingMessages.
     */
    public void data(byte[] data) {
        if (!isOpen || !start) {
            return;
        }
        BizLog.log(new StringBuilder("data--ws--"), data.length, TAG);
        ws.send(ByteString.of(data));

        // The cache keeps exactly what was sent on the socket, so the saved file matches the audio
        // the server received.
        cacheAudio = ByteTools.concatAll(cacheAudio, data);

    }

    /**
     * Sends finish, then sets isfinish so the next 200 reply schedules a query. It clears start so
     * later chunks are dropped, then writes the cached audio; the path returned by saveFile is not
     * used here.
     */
    public void finishSend() {
        HashMap<String,Object> jsonData = new HashMap<>();
        jsonData.put("type","finish");
        String jsonString = new Gson().toJson(jsonData);

        StringConcatLogger.concatAndLog("finishSendJson--",jsonString,TAG);
        send(jsonString);
        isfinish = true;

        start = false;

        saveFile(cacheAudio);

    }

    /**
     * Asks for the clone status of the current sample text; it runs on the handler thread, after
     * the finish acknowledgement and again on each status 1 reply.
     */
    public void query() {
        HashMap<String,Object> jsonData = new HashMap<>();
        jsonData.put("type","query");
        jsonData.put("sampleText", cloneT);
        String jsonString = new Gson().toJson(jsonData);
        StringConcatLogger.concatAndLog("queryJson--",jsonString,TAG);
        send(jsonString);

    }

    /**
     * Writes the audio under the SDK path in device/vc/, named from the NTP-adjusted time to the
     * second plus .mp3. It returns the file path on success but the exception message on failure,
     * so both outcomes come back as a plain string. Two saves within the same second target the
     * same name, and the second overwrites the first.
     */
    public String saveFile(byte[] arrays) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Date date = new Date(NtpTimeSync.getAdjustedTime());
        String timestamp = sdf.format(date);
        String asrFileName = PathJoiner.join(timestamp, ".mp3");
        String asrFilePath = SdkSpUtils.getInstance().getSdkPath();
        String filePath = asrFilePath + "device/vc/" + asrFileName;

        //创建保存语音临时文件夹
        File file = new File(filePath);
        if (!file.exists()) {
            // The path always has parent folders, so getParentFile is not null, and mkdirs builds
            // the whole chain.
            file.getParentFile().mkdirs();
        }
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            try (OutputStream os = new FileOutputStream(filePath)) {
                os.write(arrays, 0, arrays.length);
                os.flush();
            }
            cacheAudio = new byte[]{};
            return filePath;
        } catch (Exception e) {
            SobLog.d(TAG, "saveLog--" + e.getMessage());
            return e.getMessage();
        }

    }


    /**
     * Ignored while a session is running. With no sample text it reports -1 and stops. Otherwise
     * it empties the cache, marks the session started and sends start, declaring 16 kHz PCM input
     * to be converted to mp3. If the socket is closed, send() queues start and opens a connection,
     * and data() waits for isOpen.
     */
    public void start() {
        if (start) {
            SobLog.d(TAG, "is starting");
            return;
        }

        if (TextUtils.isEmpty(cloneT)) {
            if (null != iVoiceCloneCallback) {
                iVoiceCloneCallback.onError(-1, "未获取复刻文字内容");
            }
            return;
        }
        cacheAudio = new byte[]{};

        start = true;

        HashMap<String,Object> jsonData = new HashMap<>();
        jsonData.put("type","start");
        jsonData.put("format","pcm");
        jsonData.put("convertToFormat","mp3");
        jsonData.put("sampleRate",16000);
        String jsonString = new Gson().toJson(jsonData);
        StringConcatLogger.concatAndLog("startJson--",jsonString,TAG);
        send(jsonString);

    }


    public boolean isStart() {
        return start;
    }

    /**
     * Hosts the Looper that runs queued queries and reconnects, so this work happens off the
     * OkHttp socket thread and can be delayed with sendEmptyMessageDelayed.
     */
    public class AsrMsgLooperThread extends Thread {

        private AsrMsgLooperThread() {
        }

        @Override
        public void run() {
            Looper.prepare();
            // The no-argument Handler binds to this thread's Looper, so it must be built after
            // Looper.prepare and before loop, which then blocks for the life of the thread.
            handler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_RECONNECT:
                            SobLog.d(TAG, "MSG_RECONNECT--");
                            initWs();
                            break;
                        case MSG_QUERY:
                            SobLog.d(TAG, "MSG_QUERY--");
                            query();
                            break;
                        default:
                    }


                }
            };
            Looper.loop();
        }
    }


    public void init() {
        mContext = StarBurstSdk.getInstance().getSdkContext();
        // Guards against a second looper thread if init runs again; the player, by contrast, is
        // replaced on every call.
        if (null == asrMsgLooperThread) {
            asrMsgLooperThread = new AsrMsgLooperThread();
            asrMsgLooperThread.start();
        }

        player = new AudioPlayer();
    }

    /**
     * Does nothing until auth info has been loaded. Otherwise it derives a client from the shared
     * OkHttp client with 3 s pings and resolves the URL. It then adds the auth headers and any
     * debug headers, and opens the socket; the listener below holds all session state changes.
     */
    public final void initWs() {
        // 构建请求
// create a client


        SobLog.d(TAG, "initWs  "  + myAuthInfoRes);
        if (null == myAuthInfoRes) {
            return;
        }
        // Create an OkHttpClient object
        OkHttpClient.Builder builder = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();
        // OkHttp pings every 3 s and fails the socket if a pong is late, which surfaces in
        // onFailure and clears ws.
        builder.pingInterval(3, TimeUnit.SECONDS);
        client = builder.build();

        String targetUrl = myAuthInfoRes.getHost();

        targetUrl = "wss://ainf.tis.cn-beijing.volces.com/tis/ai/ws/audio/device/voiceclone";
        // With a custom domain set, the base part of the URL is swapped for it; if the URL does
        // not contain that base, replace leaves it as it is.
        if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) targetUrl = targetUrl.replace(NetworkConstants.WEBSOCK_BASE_URL, NetworkConstants.CUSTOM_DOMAIN);

        SobLog.d(TAG, "targetUrl ==> "+ targetUrl);

        Request.Builder requesBuilder = new Request.Builder()
                .url(targetUrl);

        requesBuilder.addHeader("appId", myAuthInfoRes.getAppId());
        requesBuilder.addHeader("token", myAuthInfoRes.getToken());
        requesBuilder.addHeader("productKey", myAuthInfoRes.getProductKey());
        requesBuilder.addHeader("deviceName", myAuthInfoRes.getDeviceName());
        // The timestamp comes from a shared static on AliAgentImpl and is sent beside the business
        // sign from the auth info.
        requesBuilder.addHeader("timestamp", AliAgentImpl.sGetSignTimestamp);
        requesBuilder.addHeader("sign", myAuthInfoRes.getBusinessSign());
        requesBuilder.addHeader("signMethod", "hmacsha256");

        //增加debug的配置 增加header
        if(null != StarburstConfig.debugConfig){
            SobLog.d(TAG, "addHeader ==> " + new Gson().toJson(StarburstConfig.debugConfig));
            // Debug headers are added after the auth headers; addHeader appends, so a name
            // repeated here is sent with both values.
            for(String key: StarburstConfig.debugConfig.keySet()){
                String value = StarburstConfig.debugConfig.get(key);
                requesBuilder.addHeader(key, value);
                SobLog.d(TAG, "addHeader ==> " + key + "==>" + value);
            }
        }




        Request request = requesBuilder.build();
// Create a WebSocket listener

        ws = client.newWebSocket(request,  new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Connection was successful
                SobLog.d(TAG, "Connected to the server");
                handler.removeMessages(MSG_RECONNECT);

                // The queue is flushed under mLock so send() cannot slip a new message ahead of
                // the cached ones, and data() sends nothing before it is flushed.
                synchronized (mLock) {
                    // Sends each cached message in queue order; the first one is always the start
                    // message.
                    while (!pendingMessages.isEmpty()) {
                        String message = pendingMessages.poll();
                        SobLog.d(TAG, "Send cached message: " + message + " | " + webSocket.send(message));
                    }
                    isOpen = true;

                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Received a byte array message
                byte[] voiceBytes = bytes.toByteArray();
                // Binary frames from the server are audio and go straight to the player.
                player.play(voiceBytes);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Received a text message
                StringConcatLogger.concatAndLog("Received message: ",text,TAG);
                try {

                    JSONObject jsonObj = new JSONObject(text);
                    int code = jsonObj.getInt("code");
                    // A 200 reply is either the finish acknowledgement or a status. Status 2 or 4
                    // is success, 1 means poll again in 2 s, 3 means the clone failed and 5 means
                    // no clone attempts remain. A missing or other status is ignored. Any non-200
                    // code is reported with the server's msg.
                    if (code == 200) {

                        if (isfinish) {
                            isfinish = false;
                            if (handler != null) {
                                handler.sendEmptyMessageDelayed(MSG_QUERY, 1000);
                            }
                        } else {
                            if (jsonObj.has("statusCode")) {
                                int statusCode = jsonObj.getInt("statusCode");
                                if (statusCode == 2 || statusCode == 4) {
                                    if (null != iVoiceCloneCallback) {
                                        VcSpeaker vcSpeaker = new VcSpeaker();
                                        vcSpeaker.setName("我的复刻音");
                                        // A missing speakerId throws JSONException. The catch
                                        // below only logs it, so no callback fires and cloneT is
                                        // kept.
                                        vcSpeaker.setId(jsonObj.getString("speakerId"));
                                        vcSpeaker.setType("clone");
                                        // The speaker is stored only when a callback is
                                        // registered. With none, success still clears cloneT but
                                        // nothing is saved.
                                        SdkSpUtils.getInstance().setVcSpeaker(vcSpeaker);
                                        iVoiceCloneCallback.onSuccess(vcSpeaker);
                                    }
                                    cloneT = "";
                                } else if (statusCode == 1) {
                                    handler.sendEmptyMessageDelayed(MSG_QUERY, 2000);
                                } else if (statusCode == 3) {
                                    if (null != iVoiceCloneCallback) {
                                        iVoiceCloneCallback.onError(0, "声音复刻失败");
                                    }
                                    cloneT = "";
                                } else if (statusCode == 5) {
                                    if (null != iVoiceCloneCallback) {
                                        iVoiceCloneCallback.onError(0, "复刻次数已满");
                                    }
                                    cloneT = "";

                                }
                            }

                        }


                    } else {
                        if (null != iVoiceCloneCallback) {
                            iVoiceCloneCallback.onError(code, jsonObj.getString("msg"));
                        }
                        cloneT = "";
                    }


                    // Cleared after every parsed reply, so a finish flag never carries over to a
                    // later status reply.
                    isfinish = false;

                } catch (JSONException e) {
                    e.printStackTrace();
                    SobLog.d(TAG, "Received JSONException " + e.getMessage());
                }


            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {

                SobLog.d(TAG, "onClosing..");
                // From now on send() queues messages instead of writing to a closing socket.
                isOpen = false;
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Connection was closed
                StringConcatLogger.concatAndLog("Connection closed: ",reason,TAG);
                isOpen = false;
                // With ws null, the next send() calls connectWs to open a new socket.
                ws = null;
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Error connecting to the server
                if (t != null) {
                    SobLog.d(TAG, "Error connecting to the server: " + t);
                    // A 401 in the error text is passed to AuthInfoManager.tokenError with the
                    // auth info used; this method does not reconnect itself.
                    if(!TextUtils.isEmpty(t.getMessage()) && t.getMessage().contains("401")){
                        AuthInfoManager.tokenError(mContext, myAuthInfoRes);
                    }
                } else {
                    SobLog.d(TAG, "Error connecting to the server: t = null");
                }
                isOpen = false;
                ws = null;
            }
        });

    }

    /**
     * Holds mLock so queueing here and the flush in onOpen cannot interleave. An open socket sends
     * at once. Otherwise start replaces the queue, and other messages are kept only behind a
     * start. For example, a query with the socket closed and an empty queue is dropped. A
     * reconnect starts only when there is no socket and no auth load is pending.
     */
    public final void send(String message) {
        synchronized (mLock) {
            SobLog.d(TAG, "websocket = " + ws + ", is open =" + isOpen);

            if (ws != null && isOpen) {
                // Send the message
                boolean result = ws.send(message);
                SobLog.d(TAG, "send state--" + result);
            } else {
                if ("start".equals(extractMessageType(message))) {
                    // Clear previously cached messages and add a new message
                    pendingMessages.clear();
                    pendingMessages.offer(message);

                } else {
                    // Queue the message only behind an already cached start message
                    if (!pendingMessages.isEmpty()) {
                        // Add the message to the cache
                        pendingMessages.offer(message);
                    }

                }

                // A socket that exists but is not yet open is left alone; its onOpen will flush
                // the queue.
                if (ws == null && !connecting) {
                    connectWs();
                }

            }
        }

    }

    /**
     * Replaces the single listener for errors and success; passing null stops all reports, and a
     * successful result is then neither reported nor saved.
     */
    public void setiVoiceCloneCallback(IVoiceCloneCallback iVoiceCloneCallback) {
        this.iVoiceCloneCallback = iVoiceCloneCallback;
    }
}
