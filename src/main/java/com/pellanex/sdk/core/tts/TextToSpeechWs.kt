/*
 * Streams text-to-speech over one shared WebSocket. A caller's text and callback are stored, auth
 * info is loaded, the socket is opened with signed headers, and a start-session JSON message is
 * sent. Messages sent before the socket opens wait in a queue; onOpen sends a binary
 * start-connection frame and then flushes that queue. When the server reports SESSION_STARTED, the
 * stored text is cut into 200-character task requests followed by a finish-session message. Server
 * text frames become status, error and completion callbacks, and binary frames are passed on as
 * audio chunks.
 */
package com.pellanex.sdk.core.tts

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ITextToSpeechStreamCallback
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.SobLog
import com.pellanex.sdk.utils.StarburstConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.Queue
import java.util.UUID

/**
 * The constructor is private, so the only instance comes from getInstance. Every request therefore
 * shares one socket, one callback, one request id and one pending queue.
 */
class TextToSpeechWs private constructor() {

    /**
     * wsLock guards replacing the socket and the stale-socket checks in the listener, and sendLock
     * guards the open flag and the queue during sends. onOpen takes wsLock and then sendLock,
     * while send takes only sendLock.
     */
    val wsLock = Any()
    val sendLock = Any()

    /**
     * Filled by textToSpeechByWsStream once auth info loads; ensureWsConnected refuses to connect
     * with -1002 while it is null.
     */
    var authInfo : AuthInfoRes? = null

    var ws : WebSocket? = null
    var client: OkHttpClient? = null

    interface InternalConnectCallback{
        fun onSuccess()
        fun onError(code: Int, msg: String?)
    }

    /**
     * Set true only in onOpen for the current socket and cleared by close, onClosing, onClosed and
     * onFailure; while it is false, every send goes to pendingMessages instead.
     */
    var isOpen = false

    /**
     * These three fields describe the latest request only, and a new textToSpeechByWsStream call
     * overwrites them. The listener reads them when each event arrives, so events go to whichever
     * callback is current at that moment.
     */
    var currentReqId: String? = null
    var streamCallback: ITextToSpeechStreamCallback? = null
    var isFinished = false

    /**
     * JSON strings waiting for the socket to open, flushed in FIFO order by onOpen. LinkedList is
     * not thread-safe, so it is only touched while sendLock is held.
     */
    val pendingMessages: Queue<String> = LinkedList()

    /**
     * The full text is held here until SESSION_STARTED arrives, because task requests may only
     * follow a started session.
     */
    var pendingSessionText: String? = null

    companion object {
        const val TAG = "TextToSpeechWs"

        @Volatile
        private var instance: TextToSpeechWs? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads from each creating one.
         */
        fun getInstance(): TextToSpeechWs {
            return instance ?: synchronized(this) {
                instance ?: TextToSpeechWs().apply {
                    instance = this
                }
            }
        }

    }

    /**
     * Status 1000 is a normal closure. ws is cleared in finally even if close throws, so the next
     * ensureWsConnected builds a fresh socket; later callbacks from the closed socket then fail
     * their identity checks and change nothing.
     */
    fun close() {
        synchronized(wsLock) {
            if (ws != null) {
                try {
                    SobLog.d(TAG, "TTS WebSocket close()")
                    ws?.close(1000, "normal close")
                } catch (e: Exception) {
                    Log.e(TAG, "TTS WebSocket close error: ${e.message}")
                } finally {
                    ws = null
                    isOpen = false
                }
            }
        }
    }

    /**
     * Connect WebSocket if needed with required headers. onSuccess is invoked once the socket
     * exists; messages sent before it opens are queued and flushed in onOpen.
     */
    fun ensureWsConnected(companyId: String, callback: InternalConnectCallback) {
        synchronized(wsLock) {
            // Reuse requires the socket to be open, not just present; a socket still connecting is
            // cancelled below and replaced.
            if (ws != null && isOpen) {
                SobLog.d(TAG, "ensureWsConnected: already connected")
                callback.onSuccess()
                return
            }

            // With no auth info the call reports -1002 and returns before any existing socket is
            // touched.
            val authInfo = this.authInfo
                ?: run {
                    callback.onError(-1002, "AuthInfo is null")
                    return
                }

            // Release a socket that is still connecting before it is replaced.
            ws?.cancel()

            // Build client and request with headers
            client = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                .build()
            var wsUrl = "wss://ainf.tis.cn-beijing.volces.com/starburst/ai/tts/bidirection"
            // When a custom domain is set, the part of the URL equal to WEBSOCK_BASE_URL is
            // swapped for it; if that base does not occur in the URL, replace leaves it unchanged.
            if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) wsUrl = wsUrl.replace(NetworkConstants.WEBSOCK_BASE_URL, NetworkConstants.CUSTOM_DOMAIN)
            SobLog.d(TAG, "ensureWsConnected wsUrl => $wsUrl")
            // The timestamp header comes from AliAgentImpl and the sign from businessSign, so both
            // must have been produced before connecting.
            val builder = Request.Builder()
                .url(wsUrl)
                .addHeader("companyId", companyId)
                .addHeader("appId", authInfo.appId)
                .addHeader("token", authInfo.token)
                .addHeader("productKey", authInfo.productKey)
                .addHeader("deviceName", authInfo.deviceName)
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", authInfo.businessSign)
                .addHeader("signMethod", "hmacsha256")
            SobLog.d(
                TAG,
                "ensureWsConnected headers => companyId=$companyId, appId=${authInfo.appId}, productKey=${authInfo.productKey}, deviceName=${authInfo.deviceName}, timestamp=${AliAgentImpl.sGetSignTimestamp}, sign=***"
            )

            // Each debug entry is added with addHeader, which adds another value rather than
            // replacing a header already set above.
            StarburstConfig.debugConfig?.let {
                SobLog.d(TAG, "addHeader debug ==> ${Gson().toJson(it)}")
                it.forEach { (k, v) ->
                    builder.addHeader(k, v)

                    SobLog.d(TAG, "addHeader ==> ${k} ==> ${v}")
                }
            }

            val request = builder.build()

            // newWebSocket returns at once and connects in the background, so the socket exists
            // but is not yet open when callback.onSuccess runs below.
            ws = client?.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(
                    webSocket: WebSocket,
                    response: Response
                ) {
                    synchronized(wsLock) {
                        // An onOpen from a socket that has since been cancelled or replaced is
                        // ignored.
                        if (this@TextToSpeechWs.ws !== webSocket) return
                        // Holding sendLock while setting isOpen and flushing makes a concurrent
                        // send wait. The wire order is therefore: the start-connection frame, then
                        // the queued messages, then anything sent later.
                        synchronized(sendLock) {
                            isOpen = true

                            sendStartConnection()

                            // flush pending messages
                            var msg = pendingMessages.poll()
                            while (msg != null) {
                                // sendLock is reentrant, so this nested call does not deadlock;
                                // queued messages are framed as full-client requests.
                                sendJsonAsFullClientRequest(msg)
                                msg = pendingMessages.poll()
                            }
                        }
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    SobLog.d(TAG, "TTS WebSocket onMessage text: $text")
                    // Text frames are dropped when no callback is registered.
                    val cb = streamCallback
                    if (cb != null) {
                        try {
                            val resp = Gson().fromJson(text, TtsTextResp::class.java)
                            // The request id falls back from the response's req_id, to
                            // currentReqId, to an empty string.
                            val reqIdLocal = resp.req_id ?: currentReqId ?: ""
                            val codeVal = resp.code ?: 0
                            val eventVal = resp.event ?: ""
                            // A missing code counts as 0. A nonzero code reports the error and
                            // then completes the request unless it has already completed.
                            if (codeVal != 0) {
                                cb.onError(codeVal, resp.message ?: "tts error")
                                if (!isFinished) {
                                    isFinished = true
                                    cb.onCompleted(reqIdLocal)
                                }
                                return
                            }
                            // 事件：TASK_RESULT / SESSION_STARTED / SESSION_FINISHED
                            when (eventVal) {
                                "SESSION_STARTED" -> {
                                    // This runs on the socket's listener thread, so the task
                                    // requests below are sent from that thread.
                                    cb.onStatus(reqIdLocal, "SESSION_STARTED", text)
                                    // 会话已启动，拆分文本后依次发送 TASK_REQUEST
                                    sendTaskRequestsAfterSessionStarted()
                                }
                                "TASK_RESULT" -> {
                                    cb.onStatus(reqIdLocal, "TASK_RESULT", text)
                                }
                                "SESSION_FINISHED" -> {
                                    cb.onStatus(reqIdLocal, "SESSION_FINISHED", text)
                                    // Each completion path checks isFinished and sets it before
                                    // calling onCompleted, which keeps repeat completions from
                                    // error, failure, close and SESSION_FINISHED from stacking up.
                                    if (!isFinished) {
                                        isFinished = true
                                        cb.onCompleted(reqIdLocal)
                                    }
                                }
                                else -> {
                                    // 透传其它事件为 onStatus
                                    cb.onStatus(reqIdLocal, if (eventVal.isEmpty()) "UNKNOWN" else eventVal, text)
                                }
                            }
                        } catch (e: Exception) {
                            // A frame that fails to parse reports -1005 but does not complete the
                            // request.
                            SobLog.d(TAG, "TTS WebSocket parse text message error: ${e.message}")
                            cb.onError(-1005, "parse text message error: ${e.message}")
                        }
                    }
                }

                // Binary frames are forwarded whole, without parsing, and always with the last
                // flag false; the end of audio is signalled only through onCompleted.
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    SobLog.d(TAG, "TTS WebSocket onMessage binary, size=${bytes.size}")
                    SobLog.d(TAG, "TTS WebSocket binary base64 => ${Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)}")

                    val cb = streamCallback
                    if (cb != null) {
                        val reqIdLocal = currentReqId ?: ""
                        try {
                            val audioBytes = bytes.toByteArray()
                            // 将原始音频字节返回给调用方
                            cb.onAudioChunk(reqIdLocal, audioBytes, false)
                        } catch (e: Exception) {
                            SobLog.d(TAG, "TTS WebSocket binary message error: ${e.message}")
                            cb.onError(-1006, "binary message error: ${e.message}")
                        }
                    }
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    t: Throwable,
                    response: Response?
                ) {
                    val logBuilder = StringBuilder("TTS WebSocket onFailure: t=${t.javaClass.simpleName}, msg=${t.message}, respCode=${response?.code}, respMsg=")
                    logBuilder.append(response?.message)
                    SobLog.d(TAG, logBuilder.toString())
                    if (response != null) {
                        SobLog.d(TAG, "TTS WebSocket onFailure respHeaders=${response.headers}")
                        // peekBody reads a copy of the body; if reading fails, the log shows an
                        // empty body instead of throwing.
                        val body = try { response.peekBody(Long.MAX_VALUE).string() } catch (_: Exception) { "" }
                        SobLog.d(TAG, "TTS WebSocket onFailure respBody=${body}")
                    }
                    // Only a failure of the current socket clears the shared state and reports an
                    // error; failures from replaced sockets are just logged.
                    synchronized(wsLock) {
                        // Callbacks from a socket that is no longer the current one leave the
                        // current state alone.
                        if (ws !== webSocket) return
                        isOpen = false
                        ws = null
                    }
                    var authInfo = this@TextToSpeechWs.authInfo

                    // A failure message containing "401" is passed to AuthInfoManager.tokenError
                    // together with the auth info in use.
                    if(!TextUtils.isEmpty(t.message) && t.message!!.contains("401") && authInfo != null){
                        AuthInfoManager.tokenError(StarBurstSdk.getInstance().sdkContext,authInfo)
                    }

                    val cb = streamCallback
                    val reqIdLocal = currentReqId ?: ""
                    // A failure is reported as -1001, followed by completion if the request has
                    // not finished yet.
                    cb?.onError(-1001, t.message ?: "ws failure")
                    if (cb != null && !isFinished) {
                        isFinished = true
                        cb.onCompleted(reqIdLocal)
                    }
                }

                override fun onClosing(
                    webSocket: WebSocket,
                    code: Int,
                    reason: String
                ) {
                    SobLog.d(TAG, "TTS WebSocket onClosing code=${code}, reason=${reason}")
                    synchronized(wsLock) {
                        // Closing only clears isOpen; ws is kept until onClosed, and sends made in
                        // between are queued.
                        if (ws === webSocket) isOpen = false
                    }
                }

                override fun onClosed(
                    webSocket: WebSocket,
                    code: Int,
                    reason: String
                ) {
                    SobLog.d(TAG, "TTS WebSocket onClosed code=${code}, reason=${reason}")
                    synchronized(wsLock) {
                        // Completion is reported only for the current socket, so after close() has
                        // nulled ws, its onClosed does nothing.
                        if (ws !== webSocket) return
                        isOpen = false
                        ws = null
                    }
                    val cb = streamCallback
                    val reqIdLocal = currentReqId ?: ""
                    if (cb != null && !isFinished) {
                        isFinished = true
                        cb.onCompleted(reqIdLocal)
                    }
                }
            })
            // This runs synchronously, still inside wsLock, as soon as the socket object exists,
            // not when it opens.
            callback.onSuccess()
        }
    }

    /**
     * Public API: Send a JSON message framed as a TTS request; queues it while the socket is not open.
     */
    fun send(msg: String) {
        // Queued while not open, so a start-session sent right after ensureWsConnected waits for
        // onOpen.
        synchronized(sendLock) {
            SobLog.d(TAG, "TTS WebSocket try send msg => " + msg)
            val cur = ws
            if (cur == null || !isOpen) {
                SobLog.d(TAG, "TTS WebSocket not open, enqueue msg")
                pendingMessages.offer(msg)
                return@synchronized
            }
            // When the socket is already open, messages are framed with VolcTtsWsFrame, not with
            // the full-client-request encoder that the flush uses. OkHttp's send returns false
            // when the socket is closing or its outgoing buffer is full.
            val frame = VolcTtsWsFrame.encodeJsonRequest(msg)
            val ok = cur.send(frame)
            if (!ok) {
                SobLog.d(TAG, "TTS WebSocket send failed")
                streamCallback?.onError(-1004, "ws send failed")
            } else {
                SobLog.d(TAG, "TTS WebSocket send success")
            }
        }
    }

    /**
     * Same rule as send: if the socket is closed or not yet open, the message is queued instead.
     */
    fun sendJsonAsFullClientRequest(json: String) {
        synchronized(sendLock) {
            val cur = ws
            if (cur == null || !isOpen) {
                pendingMessages.offer(json)
                return@synchronized
            }
            val frame = VolcSpeechV1Protocol.encodeJsonFullClientRequest(json)
            val ok = cur.send(frame)
            if (!ok) {
                streamCallback?.onError(-1004, "ws send failed")
            }
        }
    }

    /**
     * Sends a 12-byte StartConnection frame: 4 header bytes followed by two zero ints.
     */
    fun sendStartConnection() {
        // Four header bytes plus two 4-byte ints fill exactly 12 bytes, so array() is the whole
        // frame. It goes straight to ws with no open check, because it is only called from onOpen
        // while both locks are held.
        val header = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
        header.put(0x13.toByte())
        header.put(0x20.toByte())
        header.put(0x00.toByte())
        header.put(0x00.toByte())
        header.putInt(0)
        header.putInt(0)
        ws?.send(header.array().toByteString())
    }

    /**
     * Every field is nullable, so a response missing a key parses to null and onMessage
     * substitutes its defaults.
     */
    data class TtsTextResp(
        val event: String? = null,
        val code: Int? = null,
        val message: String? = null,
        val req_id: String? = null
    )

    /**
     * Public API: start TTS streaming over WS for the given text; results are delivered to the callback.
     */
    fun textToSpeechByWsStream(
        companyId: String,
        text: String,
        reqId: String,
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        callback: ITextToSpeechStreamCallback
    ) {
        /**
         * Both checks fail before any shared state changes, so a rejected call leaves the previous
         * request's callback in place.
         */
        if (!StarBurstSdk.getInstance().clientApi.hasAuthentication()) {
            callback.onError(-1002, "Not Authentication")
            return
        }

        if (text.isEmpty()) {
            callback.onError(-1003, "text is empty")
            return
        }

        /**
         * isFinished is reset here, which re-arms completion for this request.
         */
        this.streamCallback = callback
        this.currentReqId = reqId
        this.isFinished = false
        this.pendingSessionText = text

        AuthInfoManager.getAuthInfo(
            StarBurstSdk.getInstance().sdkContext,
            object : IAuthInfoGetCallback{
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes?) {
                    if (authInfoRes == null) {
                        callback.onError(-1002, "authentication error")
                        return
                    }

                    // Stored before connecting, because ensureWsConnected reads the headers from
                    // this field.
                    authInfo = authInfoRes

                    SobLog.d(
                        TAG,
                        "textToSpeechByWsStream params => companyId=${companyId}, reqId=${reqId}, textLen=${text.length}, speedRatio=${speedRatio}, voiceType=${voiceType}, encoding=${encoding}"
                    )
                    ensureWsConnected(companyId, object : InternalConnectCallback {
                        override fun onSuccess() {
                            // Start-session is sent only after the socket exists; if the socket
                            // has not opened yet, send queues it.
                            sendStartSession(reqId, speedRatio, voiceType, encoding)
                        }

                        override fun onError(code: Int, msg: String?) {
                            callback.onError(code, msg ?: "ensureWsConnected error")
                        }
                    })
                }

                override fun onLoadFailed() {
                    callback.onError(-1002, "authentication error")
                }
            }
        )
    }


    /**
     * uid falls back to a new random UUID on each call when deviceName is null.
     */
    fun sendStartSession(reqId: String, speedRatio: Float, voiceType: String, encoding: String?) {
        // 构造 bidirectional StartSession 请求 JSON：
        // {
        //   "user": {"uid": "..."},
        //   "namespace": "BidirectionalTTS",
        //   "event": "START_SESSION",
        //   "req_params": {
        //      "speaker": "hefei_female",
        //      "audio_params": {"format": "mp3", "sample_rate": 24000, "enable_timestamp": true},
        //      "additions": "{\"disable_markdown_filter\": false}",
        //      "speed_ratio": 1,
        //      "req_id": "xxxx"
        //   }
        // }
        val uid = AuthApiImpl.deviceName ?: java.util.UUID.randomUUID().toString()
        // additions is a JSON string nested as a string value, so Gson escapes it: the field
        // becomes the text {"disable_markdown_filter":false}.
        val additions = Gson().toJson(mapOf("disable_markdown_filter" to false))
        // Format defaults to mp3 when encoding is null; the sample rate is fixed at 24000 and
        // timestamps are always requested.
        val audioParams = mapOf(
            "format" to (encoding ?: "mp3"),
            "sample_rate" to 24000,
            "enable_timestamp" to true
        )
        val reqParams = mutableMapOf(
            "speaker" to voiceType,
            "audio_params" to audioParams,
            "additions" to additions,
            "speed_ratio" to speedRatio,
            "req_id" to reqId
        )
        val message = mapOf(
            "user" to mapOf("uid" to uid),
            "namespace" to "BidirectionalTTS",
            "event" to "START_SESSION",
            "req_params" to reqParams
        )
        val json = Gson().toJson(message)
        SobLog.d(TAG, "sendStartSession json => $json")
        send(json)
    }

    fun sendTaskRequestsAfterSessionStarted() {
        // Without stored text, neither task requests nor finish-session are sent.
        val finalText = pendingSessionText ?: return
        val uid = AuthApiImpl.deviceName ?: java.util.UUID.randomUUID().toString()
        val baseReqId = this.currentReqId ?: java.util.UUID.randomUUID().toString()

        // 按固定长度（200 字符）分块处理。
        val chunks = mutableListOf<String>()
        var start = 0
        val maxLen = 200
        // Text of 450 chars gives chunks [0,200), [200,400) and [400,450), so three task requests.
        // Lengths count UTF-16 units, so a boundary can fall between the two halves of a surrogate
        // pair.
        while (start < finalText.length) {
            val end = (start + maxLen).coerceAtMost(finalText.length)
            chunks.add(finalText.substring(start, end))
            start = end
        }

        SobLog.d(TAG, "sendTaskRequestsAfterSessionStarted, chunkCount=${chunks.size}")

        chunks.forEachIndexed { index, chunk ->
            // 构造 TASK_REQUEST JSON：
            // {
            //   "event": "TASK_REQUEST",
            //   "namespace": "BidirectionalTTS",
            //   "user": { "uid": "..." },
            //   "req_params": {
            //       "text": "第一部分内容",
            //       "task_id": "<reqId>-0"
            //   }
            // }
            val additionalParams = mapOf(
                "text" to chunk,
                "task_id" to "${baseReqId}-${index}"
            )
            // Task ids append the chunk index: for reqId "abc" they are "abc-0", "abc-1", "abc-2".
            val taskId = "${baseReqId}-${index}"
            val messageMap = mapOf(
                "user" to mapOf("uid" to uid),
                "namespace" to "BidirectionalTTS",
                "event" to "TASK_REQUEST",
                "req_params" to additionalParams
            )

            val json = Gson().toJson(messageMap)
            SobLog.d(TAG, "sendTaskRequest index=$index, taskId=$taskId, json=$json")
            // Chunks go through send in index order, so they are queued or sent in the same order
            // as the text.
            send(json)
        }

        // Finish-session follows the last chunk; a later SESSION_FINISHED event is what reports
        // onCompleted.
        sendFinishSession()
    }

    fun sendFinishSession() {
        val uid = AuthApiImpl.deviceName ?: UUID.randomUUID().toString()
        // The empty req_params map serializes to {}.
        val message = mapOf(
            "user" to mapOf("uid" to uid),
            "namespace" to "BidirectionalTTS",
            "event" to "FINISH_SESSION",
            "req_params" to emptyMap<String, Any>()
        )
        val json = Gson().toJson(message)
        SobLog.d(TAG, "sendFinishSession json => $json")
        send(json)
    }
}
