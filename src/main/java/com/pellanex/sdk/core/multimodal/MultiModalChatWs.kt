/*
 * Keeps one shared WebSocket session to a voice chat service and sends its events to an
 * IVoiceChatCallback. connectWs fetches auth info, initWs opens the socket with signed headers,
 * and the listener parses JSON events and framed binary TTS audio on two single-thread executors.
 * Outgoing text and audio go out directly when the socket is open and nothing is queued; otherwise
 * they wait in a 5 MB bounded queue that the main-looper handler flushes in batches after onOpen.
 * The same handler drives a 20 s heartbeat and delayed reconnects. A session runs start, then
 * fireAudioData or fireData, then stop or interrupt; release shuts everything down.
 */
package com.pellanex.sdk.core.multimodal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.pellanex.sdk.StringBuilderLogger
import com.pellanex.sdk.StringConcatLogger
import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.business.BizIntLogUtils
import com.pellanex.sdk.business.BizLog
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.utils.ByteTools
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.device.bt.BleMsgManager
import com.pellanex.sdk.core.model.TtsSampleRate
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.ntp.NtpTimeSync
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.req.OpusExtraInfo
import com.pellanex.sdk.req.VcRequest
import com.pellanex.sdk.req.VcSpeaker
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.DataUtils
import com.pellanex.sdk.utils.JsonUtils
import com.pellanex.sdk.utils.SobLog
import com.pellanex.sdk.utils.StarburstConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 多模态智能体WebSocket连接
 */
class MultiModalChatWs(private val appContext: Context) {

  private val TAG = MultiModalChatWs::class.java.simpleName

  /**
   * Rebuilt on every initWs from the shared OkHttp client, with a 3 s ping interval added.
   */
  private var client: OkHttpClient? = null

  /**
   * Current socket, or null when none; listener callbacks compare against it to tell whether a
   * close belongs to the live socket.
   */
  private var ws: WebSocket? = null

  /**
   * mLock guards the isOpen/isConnecting/ws transitions; wsLock is taken only by close. sendText
   * holds mLock while enqueue takes pendingLock, so that is the nesting order.
   */
  private val mLock = Any()
  private val wsLock = Any()

  /**
   * Set under mLock before a connect attempt so that connectWs and the reconnect handler never
   * open a second socket; cleared by onOpen, onClosing, onClosed, onFailure or an auth failure.
   */
  @Volatile private var isConnecting = false
  /**
   * True from start until stop, interrupt, onClosed, onFailure or a 6103 code; it gates audio
   * sending and blocks start and getSpeakerList.
   */
  @Volatile private var isStart = false
  /**
   * Set true only in onOpen.
   */
  var isOpen = false
    private set

  /**
   * Auth info from the latest successful getAuthInfo; initWs builds its headers from it.
   */
  private var myAuthInfoRes: AuthInfoRes? = null

  private var mISpeakerListCallback: ISpeakerListCallback? = null

  /**
   * Sent in every start request; within this class it stays ZH_CN.
   */
  private var vcLanguage: LanguageType = LanguageType.ZH_CN

  private var iVoiceChatCallback: IVoiceChatCallback? = null
  /**
   * Dialog id of the last start; binary audio frames for any other id are discarded, and stop and
   * interrupt report state changes with it.
   */
  private var dialogId = 0
  private var format: String? = null
  private var codec: String? = null
  private var inputSize = 0
  private var outSize = 0
  private var contextId: String? = null

  /**
   * Request id of the last sample-rate message; a different id clears the cache.
   */
  private var currentRequestId: String = ""
  /**
   * Keeps at most two dialog ids in insertion order: with dialogs 1 and 2 cached, adding 3 makes
   * removeEldestEntry evict 1.
   */
  private val sampleRateCache = object : LinkedHashMap<Int, Int>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Int>) = size > 2
  }

  /**
   * Set by interrupt and cleared by start; while true, every incoming audio frame is dropped.
   */
  private var interrupt = false

  private var speaker: VcSpeaker? = null
  /**
   * Last start request; interrupt does nothing until it is non-empty, and nothing here clears it.
   */
  private var startJson: String? = null
  private var stop = false
  /**
   * Sent with start only when it lies within 0.8..2.0 inclusive.
   */
  private var ttsSpeed = 1.0f

  /**
   * One thread each, so text events are handled in arrival order and audio frames in arrival
   * order, independently of each other; release shuts them down and the getOrCreate methods
   * replace them afterwards.
   */
  @Volatile private var messageExecutor: ExecutorService? = Executors.newSingleThreadExecutor()
  @Volatile private var ttsExecutor: ExecutorService? = Executors.newSingleThreadExecutor()

  companion object {
    private const val MSG_RECONNECT = 102

    private const val MSG_HEART = 103
    @Volatile
    private var instance: MultiModalChatWs? = null
    // Double-checked locking around the volatile instance; only the application context is kept,
    // so the singleton never holds an Activity.
    fun getInstance(context: Context): MultiModalChatWs {
      return instance ?: synchronized(this) {
        instance ?: MultiModalChatWs(context.applicationContext).also { instance = it }
      }
    }
  }

  /**
   * Runs on the main looper, so reconnects, heartbeats and queue flushes are all serialized on the
   * main thread.
   */
  private val mHandler: Handler by lazy {
    Handler(Looper.getMainLooper()) {
      when (it.what) {
        MSG_RECONNECT -> {
          SobLog.d(TAG, "MSG_RECONNECT--" + startJson)
          // Checks and claims isConnecting in one step; this reconnect calls initWs directly
          // instead of connectWs.
          val canConnect = synchronized(mLock) {
            if (isOpen || isConnecting) false else { isConnecting = true; true }
          }
          if (canConnect) initWs()
        }
        MSG_HEART -> {
          heart()
          // Reschedules itself every 20 s even when heart returns early; only the
          // removeMessages(MSG_HEART) calls in the listener stop the loop.
          mHandler.sendEmptyMessageDelayed(MSG_HEART, 20000)
        }
      }
      true
    }
  }

  private val pendingLock = Any()

  /**
   * FIFO of messages waiting for an open socket, guarded by pendingLock; pendingBytes is the sum
   * of sizeOf over its entries.
   */
  private val pendingQueue = ArrayDeque<PendingMsg>()

  private var pendingBytes: Long = 0L

  // 溢出上限与批处理参数（靠近节拍优先 → 小批量、小延迟）
  private val MAX_PENDING_BYTES = 5 * 1024 * 1024L
  /**
   * A flush sends at most five messages, then waits 100 ms: 12 queued messages go out as 5, 5 and
   * 2 over about 200 ms.
   */
  private val BATCH_SIZE = 5
  private val BATCH_DELAY_MS = 100L

  // 批处理标志，避免重复调度
  @Volatile private var flushScheduled = false

  /**
   * Text is measured in UTF-8 bytes, so a CJK character counts as three.
   */
  private fun sizeOf(m: PendingMsg): Int = when (m) {
    is PendingMsg.Text -> m.s.toByteArray(Charsets.UTF_8).size
    is PendingMsg.Binary -> m.b.size
  }

  private fun clearPending() {
    synchronized(pendingLock) {
      SobLog.d(TAG, "before size=${pendingQueue.size}, bytes=$pendingBytes")
      pendingQueue.clear()
      pendingBytes = 0
    }
  }

  /** 断开连接
   */
  fun close() {
    // close(1000) asks for a normal close. ws and isOpen are reset in finally even if close
    // throws, and because ws is already null when onClosed arrives, isCurrent is false and no
    // reconnect is scheduled. isStart is left as it is.
    synchronized(wsLock) {
      ws?.run {
        try {
          SobLog.d(TAG, "close WebSocket, isOpen = ${this@MultiModalChatWs.isOpen}")
          close(1000, "normal close")
        } catch (e: Exception) {
          SobLog.d(TAG, "close WebSocket failed: ${e.message}")
        } finally {
          ws = null
          isOpen = false
        }
      } ?: SobLog.d(TAG, "close: ws already null or closed")
    }
  }

  /**
   * 多模接口,说话人列表查询
   */
  fun getSpeakerList(iSpeakerListCallback: ISpeakerListCallback?) {
    // Not sent during a started session. Otherwise it goes through sendText, which may queue it
    // and start a connect; the result arrives through the speakerList branch of onMessage.
    if (isStart) {
      SobLog.d(TAG, "is starting")
      return
    }
    mISpeakerListCallback = iSpeakerListCallback
    val lRequest = VcRequest().apply {
      setType("speakerList")
    }
    val speakerStr = Gson().toJson(lRequest)
    StringConcatLogger.concatAndLog("getSpeakerList--", speakerStr, TAG)
    sendText(speakerStr)
  }

  /**
   * 传入说话人信息
   */
  fun setVcSpeaker(vcSpeaker: VcSpeaker?) {
    SobLog.d(TAG, "setVcSpeaker--" + Gson().toJson(vcSpeaker))
    this.speaker = vcSpeaker
    // A new speaker starts a new context: the NTP-adjusted time becomes the contextId, which start
    // reuses because it only fills an empty one.
    this.contextId = "" + NtpTimeSync.getAdjustedTime()
    StringBuilderLogger.appendAndLog(StringBuilder("contextId reset to ==> "), this.contextId, TAG)
  }

  /**
   * 心跳包
   */
  private fun heart() {
    // Called from the heartbeat loop; does nothing until the socket is open.
    if (!isOpen) {
      SobLog.d(TAG, "is not open")
      return
    }
    val starJson = VcRequest().run {
      setType("heartbeat")
      Gson().toJson(this)
    }
    StringConcatLogger.concatAndLog("heartbeat--", starJson, TAG)
    sendText(starJson)
  }

  private fun initWs() {
    SobLog.d(TAG, "initWs")
    val clientBuilder: OkHttpClient.Builder = OkHttpUtils.getInstance().okHttpClient
      .newBuilder()
    mHandler.removeMessages(MSG_RECONNECT)
    // 设置ping帧发送间隔
    clientBuilder.pingInterval(3, TimeUnit.SECONDS)
    client = clientBuilder.build()
    var targetUrl = "wss://ainf.tis.cn-beijing.volces.com/tis/ai/ws/audio/device/chat"
    // CUSTOM_DOMAIN replaces the default scheme and host prefix, so it must include its own
    // scheme.
    if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
      targetUrl = targetUrl.replace("wss://ainf.tis.cn-beijing.volces.com", NetworkConstants.CUSTOM_DOMAIN)
    }
    StringConcatLogger.concatAndLog("targetUrl ==> ", targetUrl, TAG)

    // The token and sign values are masked as *** in the log.
    SobLog.d(
      TAG, "appId==>" + myAuthInfoRes?.appId
        + ", token=>" + myAuthInfoRes?.token?.let { "***" }
        + ", productKey = " + myAuthInfoRes?.productKey
        + ", deviceName==>" + myAuthInfoRes?.deviceName
        + ", timestamp==>" + AliAgentImpl.sGetSignTimestamp
        + "sign==>" + myAuthInfoRes?.businessSign?.let { "***" }
    )
    //创建一个 WebSocketRequest
    val request: Request = Request.Builder()
      .run {
        url(targetUrl).apply {
          // Auth headers are added only when auth info is present; the timestamp comes from
          // AliAgentImpl, not from the auth response.
          myAuthInfoRes?.run {
            addHeader("appId", appId)
              .addHeader("token", token)
              .addHeader("productKey", productKey)
              .addHeader("deviceName", deviceName)
              .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
              .addHeader("sign", businessSign)
              .addHeader("signMethod", "hmacsha256")
          }
          // Each non-null debugConfig entry becomes an extra header after the auth headers.
          if (StarburstConfig.debugConfig != null) {
            SobLog.d(TAG, "addHeader ==> " + Gson().toJson(StarburstConfig.debugConfig))
            for (key in StarburstConfig.debugConfig.keys) {
              val value = StarburstConfig.debugConfig[key]
              value?.let {
                addHeader(key, it)
              }
              SobLog.d(TAG, "addHeader ==> $key==>$value")
            }
          }
        }.build()
      }


    //创建一个WebSocket
    ws = client!!.newWebSocket(request, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        // Listener callbacks run on OkHttp threads, hence the locking and the posting to mHandler
        // and the executors.
        SobLog.d(TAG, "Connected to the server, cache message = ${pendingQueue.size}")
        synchronized(mLock) {
          isOpen = true
          isConnecting = false
        }

        mHandler.removeMessages(MSG_RECONNECT)
        // Starts draining messages queued while disconnected; the flush runs on the main thread.
        scheduleFlush()

        iVoiceChatCallback?.onOpen()

        mHandler.removeMessages(MSG_HEART)
        mHandler.sendEmptyMessageDelayed(MSG_HEART, 20000)
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        StringConcatLogger.concatAndLog("onMessage text: ", text, TAG)
        // Parsing happens on the message executor, so the socket reader thread is never blocked by
        // callback work.
        getOrCreateMessageExecutor().execute {
          try {
            val json = JSONObject(text)
            SobLog.d(TAG, "parse JSON start ")
            // A message without an integer code throws JSONException and is reported as -1002.
            val code = json.getInt("code")
            when (code) {
              // 重连
              6103 -> {
                SobLog.d(TAG, "restart $format")
                // With a format from a previous start, isStart is cleared so a new start can be
                // sent; without one the message is ignored.
                if (!TextUtils.isEmpty(format)) {
                  isStart = false
                } else {
                  SobLog.d(TAG, "format is null , return")
                  return@execute
                }
              }
              7999 -> SobLog.d(TAG, "7999，屏蔽")

              // 识别错误
              6400 -> {
                SobLog.d(TAG, "识别错误：" + json.getString("msg"))
                iVoiceChatCallback?.onError(code, json.getString("msg"))
              }

              //成功输出标签
              200 -> {
                if (json.has("textResult")) {
                  val textResult = json.getString("textResult")
                  if (!TextUtils.isEmpty(textResult) && textResult != "null") {
                    val definite = json.getBoolean("definite")
                    val dialogId = json.getInt("dialogId")
                    iVoiceChatCallback?.onAsr(dialogId, definite, textResult)
                  }
                  // Runs whenever definite is true, even if textResult was empty. It sends BLE
                  // message 74 with bytes 0C 00 followed by the dialog id as four little-endian
                  // bytes: dialog 5 gives 0C 00 05 00 00 00.
                  if (json.getBoolean("definite") == true) {
                    //发送复合请求
                    val byteData = arrayOf(
                      byteArrayOf(0x0C.toByte(), 0x00.toByte()),
                      ByteTools.little_intToByte(json.getInt("dialogId"), 4)
                    )
                    BleMsgManager.getInstance().sendRequestMsgNoEncryption(
                      74,
                      ByteTools.concatAll(byteData)
                    )
                  }
                }

                if (json.has("responseText")) {
                  val textResult = json.getString("responseText")
                  if (!TextUtils.isEmpty(textResult) && textResult != "null") {
                    val conversationFinish = json.getBoolean("conversationFinish")
                    val dialogId = json.getInt("dialogId")
                    iVoiceChatCallback?.onResponse(dialogId, conversationFinish, textResult)
                  }

                }
                if (json.has("speakerList")) {
                  val data = JsonUtils.stringToList(json.getJSONArray("speakerList").toString(),
                    VcSpeaker::class.java)
                  // Speakers whose type is clone are left out of the callback result.
                  val filteredList = data.filter { it.type != "clone" }
                  mISpeakerListCallback?.onResult(filteredList)
                }

                if (json.has("tagType") && json.has("tagContent")) {
                  val tagContent = json.optString("tagContent")
                  val tagType = json.getString("tagType")
                  SobLog.d(TAG, "sourceText = $text , tagContent = $tagContent, tagType = $tagType")
                  // The intent callback gets the dialogId field set by start, not the id in this
                  // message, plus the raw message text.
                  if ("intent" == tagType && !TextUtils.isEmpty(tagContent) && tagContent != "null") {
                    SobLog.d(TAG, "begin fromJson = $tagContent")
                    val voiceChatIntent = Gson().fromJson(tagContent, VoiceChatIntent::class.java)
                    SobLog.d(
                      TAG, "iVoiceChatCallback.onIntent, voiceChatIntent = " + voiceChatIntent
                        + " + , iVoiceChatCallback = " + iVoiceChatCallback.toString()
                        + " + , dialogId =  +" + dialogId
                    )
                    iVoiceChatCallback?.onIntent(voiceChatIntent,dialogId, text)
                  }
                }
              }

              20000 -> {}

              //接收服务器的采样率信息
              600001 -> {
                // The whole message is parsed as TtsSampleRate; non-positive rates are ignored.
                val ttsSampleRate = Gson().fromJson(text, TtsSampleRate::class.java)
                if (ttsSampleRate != null && ttsSampleRate.playAudioSampleRate > 0) {
                  val dialogId = ttsSampleRate.dialogId
                  val sampleRate = ttsSampleRate.playAudioSampleRate
                  // Locks the listener object, the same lock the binary handler uses to read the
                  // cache.
                  synchronized(this) {
                    if (!TextUtils.equals(currentRequestId, ttsSampleRate.requestId)) {
                      currentRequestId = ttsSampleRate.requestId
                      sampleRateCache.clear()
                    }
                    sampleRateCache[dialogId] = sampleRate
                  }
                  iVoiceChatCallback?.onTtsSampleRate(dialogId, sampleRate)
                }
              }

              else -> {
                // Any other code is reported with its msg; a missing msg throws and becomes a
                // -1002 error instead.
                iVoiceChatCallback?.onError(code, json.getString("msg"))
              }
            }
            SobLog.d(TAG, "Received JSON over ")
          } catch (e: JSONException) {
            e.printStackTrace()
            iVoiceChatCallback?.onError(-1002, "Received JSONException")
            SobLog.d(TAG, "Received JSONException " + e.message)
          }
        }
      }

      override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        getOrCreateTtsExecutor().execute {
          val message: ByteArray = bytes.toByteArray()
          if (interrupt || iVoiceChatCallback == null) {
            return@execute
          }
          // The 16-byte header must be present; a frame of exactly 16 bytes gives empty audio.
          if (message.size < 16) {
            SobLog.d(TAG, "Received message: audio frame too short, length = " + message.size)
            return@execute
          }
          // 前16字节为帧头：dialogId(4)、index(4)、其余8字节，之后为音频数据
          val dialogIdB: ByteArray = ByteArray(4)
          val indexB: ByteArray = ByteArray(4)
          val eventBytes: ByteArray = ByteArray(8)
          val bytesCount: Int = message.size - 16
          val bytesB: ByteArray = ByteArray(bytesCount)
          System.arraycopy(message, 0, dialogIdB, 0, 4)
          System.arraycopy(message, 4, indexB, 0, 4)
          SobLog.d(TAG, "Received message: audio--dialogIdB--" + ByteTools.byteArrToHex(dialogIdB)
            + "-indexB-" + ByteTools.byteArrToHex(indexB)
            + "--" + message.size + "--" + bytesCount)
          System.arraycopy(message, 8, eventBytes, 0, 8)
          System.arraycopy(message, 16, bytesB, 0, bytesCount)
          // Little-endian: header bytes 05 00 00 00 give dialog id 5.
          val dialogId: Int = ByteTools.little_bytesToInt(dialogIdB)
          val index: Int = ByteTools.little_bytesToInt(indexB)
          val isLast: Boolean = DataUtils.isTtsLastPackage(bytesB) // 是否是tts的尾包
          if (isLast) {
            BizIntLogUtils.logWithInt("检测到语音传输结束标志 | dialogId = ", dialogId, TAG)
          }
          SobLog.d(TAG, "onMessage tts: dialogId = $dialogId, index = $index, tts length = $bytesCount, isTtsLastPackage = $isLast")
          // Only frames for the current dialog reach onSpeech; with no cached rate for it, 16000
          // is passed.
          if (dialogId == this@MultiModalChatWs.dialogId) {
            val sampleRate = synchronized(this) { sampleRateCache[dialogId] ?: 16000 }
            iVoiceChatCallback?.onSpeech(index, dialogId, sampleRate, bytesB)
          }
        }
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        SobLog.d(TAG, "Connection closed: " + code + ", reason--" + reason)
        // Compared before ws is nulled, so only a close of the live socket can trigger the
        // reconnect below.
        val isCurrent = ws === webSocket
        synchronized(mLock) {
          isOpen = false
          isStart = false
          isConnecting = false
          ws = null
        }
        isOpen = false
        isStart = false
        ws = null
        mHandler.removeMessages(MSG_HEART)
        // A close of the current socket with any code except 1001 schedules a reconnect 2 s later.
        // That reconnect reuses the stored auth info instead of fetching new auth info.
        if (code != 1001 && isCurrent) {
          mHandler.removeMessages(MSG_RECONNECT)
          mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 2000)
        }
      }

      // The peer started closing: sending stops and the heartbeat ends, but ws and isStart are
      // left for onClosed to reset.
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        SobLog.d(TAG, "onClosing.." + code + ", reason = " + reason)
        synchronized(mLock) {
          isOpen = false
          isConnecting = false
        }
        isOpen = false
        mHandler.removeMessages(MSG_HEART)
      }

      // No reconnect is scheduled here; the next sendText or sendBinary call goes through
      // connectWs, which fetches fresh auth info.
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        SobLog.d(TAG, "Error connecting to the server: $t")
        synchronized(mLock) {
          isOpen = false
          isStart = false
          isConnecting = false
          ws = null
        }
        isOpen = false
        isStart = false
        mHandler.removeMessages(MSG_HEART)
        iVoiceChatCallback?.onError(-1001, t.toString())
        ws = null
      }
    })
  }

  /**
   * 发送启动json
   */
  fun start(dialogId: Int, format: String?, codec: String, inputSize: Int, outSize: Int) {
    // Ignored while a session is started; contextId is created only when empty, so it persists
    // across dialogs until setVcSpeaker resets it.
    if (isStart) {
      SobLog.d(TAG, "is starting")
      return
    }
    iVoiceChatCallback?.onStateChange(dialogId, "start")
    if (TextUtils.isEmpty(contextId)) {
      contextId = "" + NtpTimeSync.getAdjustedTime()
    }
    this.dialogId = dialogId
    this.format = format
    this.codec = codec
    this.inputSize = inputSize
    this.outSize = outSize
    interrupt = false
    isStart = true
    val startVcRequest = VcRequest().apply {
      setContextId(this@MultiModalChatWs.contextId)
      setDialogId(dialogId)
      setType("multi_start")
      setTts(true)
      setDebugEnable(true)
      setFormat(format)
      setCodec(codec)
      setLanguage(this@MultiModalChatWs.vcLanguage.language)
      // Opus packet sizes are sent only for codec opus with format raw.
      if (codec == "opus" && format == "raw") {
        val extraInfo = OpusExtraInfo().apply {
          setDecodeOpus(true)
          setOpusInputPackageSize(inputSize)
          setOpusOutputPackageSize(outSize)
        }
        setExtraInfo(extraInfo)
      }

      if (!TextUtils.isEmpty(this@MultiModalChatWs.speaker?.role)) {
        setRole(this@MultiModalChatWs.speaker?.role)
      }

      if (!TextUtils.isEmpty(this@MultiModalChatWs.speaker?.id)) {
        setTtsSpeakerId(this@MultiModalChatWs.speaker?.id)
      }

      if (!TextUtils.isEmpty(StarburstConfig.customPrompt)) {
        setCustomPrompt(StarburstConfig.customPrompt)
      }

      val speed = this@MultiModalChatWs.ttsSpeed
      if (0.8 <= speed && speed <= 2.0) {
        setTtsSpeed(speed)
      }
    }
    val gson = Gson()

    startJson = gson.toJson(startVcRequest)
    StringBuilderLogger.appendAndLog(StringBuilder("startJson--"), startJson, TAG)
    // clearPendingBeforeSend drops whatever is queued and puts the start request first, so older
    // audio never goes ahead of it.
    sendText(startJson, true)
  }

  /**
   * 正常结束
   */
  fun stop() {
    // Only a started session sends stop; isStart is cleared first, so fireAudioData drops any
    // further audio.
    if (!isStart) {
      SobLog.d(TAG, "is not starting")
      return
    }
    isStart = false
    iVoiceChatCallback?.onStateChange(dialogId, "stop")
    val startVcRequest = VcRequest().apply {
      setType("stop")
    }
    val gson = Gson()
    startVcRequest.setDialogId(dialogId)
    val startJson = gson.toJson(startVcRequest)
    BizLog.appendAndLog(StringBuilder("stop--").append(startJson).append(" dialogid--"), dialogId, TAG)
    sendText(startJson)
  }

  fun connectWs() {
    SobLog.d(TAG, "connectWs isOpen = $isOpen , isconnecting = $isConnecting")
    synchronized(mLock) {
      // Returns early if a socket is open or a connect is in progress; otherwise isConnecting
      // stays set until the auth callback or the socket callbacks clear it.
      if (isOpen) return
      if (isConnecting) return
      isConnecting = true
    }
    SobLog.d(TAG, "getAuthInfo!!!")
    AuthInfoManager
      .getAuthInfo(appContext, object : IAuthInfoGetCallback {
        override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
          SobLog.d(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ")
          myAuthInfoRes = authInfoRes
          mHandler.removeMessages(MSG_RECONNECT)
          initWs()
        }

        override fun onLoadFailed() {
          synchronized(mLock) {
            isConnecting = false
          }
          // On auth failure no socket is created; the queue keeps its messages until a later
          // connect succeeds or it is cleared.
          iVoiceChatCallback?.onError(-1002, "get token error!")
        }
      })
  }

  /**
   * Messages over 5 MB are dropped. Otherwise the oldest messages are removed until the new one
   * fits: with 4.9 MB queued, a 0.3 MB message evicts from the head until the total plus 0.3 MB is
   * at most 5 MB. The asFirst entry added by start can itself be evicted this way.
   */
  private fun enqueue(
    msg: PendingMsg,
    asFirst: Boolean = false,
    clearBeforeEnqueue: Boolean = false
  ) {
    synchronized(pendingLock) {
      if (clearBeforeEnqueue) {
        pendingQueue.clear()
        pendingBytes = 0
      }
      val size = sizeOf(msg)
      if (size > MAX_PENDING_BYTES) {
        SobLog.d(TAG, "enqueue drop: single msg too large, size=$size")
        return
      }
      while (pendingBytes + size > MAX_PENDING_BYTES && pendingQueue.isNotEmpty()) {
        val dropped = pendingQueue.removeFirst() // FIFO丢老的
        pendingBytes -= sizeOf(dropped)
      }
      if (asFirst) pendingQueue.addFirst(msg) else pendingQueue.addLast(msg)
      pendingBytes += size
    }
    scheduleFlush()
  }

  /**
   * Same path as fireAudioData apart from logging: bytes are sent only during a started session.
   */
  fun fireData(bytes: ByteArray) {
    SobLog.d(TAG, "(fireData) isOpen = $isOpen isStart = $isStart")
    if (!isStart) return
    sendBinary(bytes)
  }

  fun fireAudioData(bytes: ByteArray) {
    BizLog.appendAndLog(
      StringBuilder("(fireAudioData) isOpen = ").append(isOpen).append(", isStart = ").append(isStart)
        .append(", length = "), bytes.size, TAG
    )
    if (!isStart) return
    sendBinary(bytes)
  }

  /**
   * 发送二进制数据，未连接时排队并触发连接
   */
  private fun sendBinary(bytes: ByteArray?) {
    if (bytes == null || bytes.isEmpty()) return
    // The copy lets the caller reuse its buffer once the bytes are queued.
    val safe = bytes.copyOf()
    val local = synchronized(mLock) {
      val current = ws
      // While disconnected, or while queued messages still wait for the flush, binary data is
      // queued only during a started session. Otherwise it is dropped and no connection is attempted.
      if (!isOpen || current == null || pendingQueue.isNotEmpty()) {
        if (!isStart) {
          SobLog.d(TAG, "isStart is false, return")
          return
        }
        enqueue(PendingMsg.Binary(safe))
        // connectWs returns at once if a socket is open or being opened, so calling it for every
        // queued chunk is harmless.
        connectWs()
        return
      }
      // The send itself happens outside mLock, using the socket captured here.
      current
    }
    local.send(ByteString.of(*safe))
  }

  /**
   * 发送文本消息
   * sendText默认会加到队尾，所以上层需要确保startJson是最队前的消息
   */
  private fun sendText(msg: String?, clearPendingBeforeSend: Boolean = false) {
    if (msg.isNullOrEmpty()) return
    synchronized(mLock) {
      val local = ws
      // 如果连接未打开，则排队并触发连接，并直接返回，避免继续走“直发”路径
      if (local == null || !isOpen || pendingQueue.isNotEmpty()) {
        enqueue(PendingMsg.Text(msg), asFirst = clearPendingBeforeSend, clearBeforeEnqueue = clearPendingBeforeSend)
        connectWs()
        return
      }

      // 已连接：按需清空队列，然后直接发送
      if (clearPendingBeforeSend) {
        SobLog.d(TAG, "enqueue startJson, afterClear size=${pendingQueue.size}")
        clearPending()
      }
      // An open socket sends immediately while mLock is still held.
      ws?.send(msg)
    }
  }

  // 触发批处理调度（避免风暴）
  private fun scheduleFlush() {
    // flushScheduled keeps only one flush chain alive; later calls return until that chain ends.
    synchronized(pendingLock) {
      if (flushScheduled) return
      flushScheduled = true
    }
    mHandler.post { flushPendingBatched() }
  }

  // 批量发送（靠近节拍优先）
  private fun flushPendingBatched() {
    val (local, canSend) = synchronized(mLock) {
      val canSendLocal = isOpen && ws != null
      ws to canSendLocal
    }
    // While the socket is closed, the queue is kept and the flag is released, so the next onOpen
    // can schedule a new flush.
    if (!canSend) {
      synchronized(pendingLock) { flushScheduled = false }
      return
    }

    for (round in 0 until BATCH_SIZE) {
      val item = synchronized(pendingLock) {
        if (pendingQueue.isEmpty()) null else {
          val m = pendingQueue.removeFirst()
          pendingBytes -= sizeOf(m)
          m
        }
      }
      when (item) {
        // An empty queue ends the round early.
        null -> break // 提前结束本轮
        is PendingMsg.Text -> local?.send(item.s)
        is PendingMsg.Binary -> local?.send(ByteString.of(*item.b))
      }
    }

    val more = synchronized(pendingLock) { pendingQueue.isNotEmpty() }
    if (more) {
      // Remaining messages go out in the next batch after BATCH_DELAY_MS.
      mHandler.postDelayed({ flushPendingBatched() }, BATCH_DELAY_MS)
    } else {
      synchronized(pendingLock) { flushScheduled = false }
    }
  }

  @Synchronized
  private fun getOrCreateMessageExecutor(): ExecutorService {
    var e = messageExecutor
    // Replaces an executor that release shut down, so messages arriving after release are still
    // processed.
    if (e == null || e.isShutdown || e.isTerminated) {
      e = Executors.newSingleThreadExecutor()
      messageExecutor = e
    }
    return e
  }

  /**
   * 如果ttsExecutor已经关闭或者未被创建，就重新创建一个
   */
  @Synchronized
  private fun getOrCreateTtsExecutor(): ExecutorService {
    var e = ttsExecutor
    if (e == null || e.isShutdown || e.isTerminated) {
      e = Executors.newSingleThreadExecutor()
      ttsExecutor = e
    }
    return e
  }

  /**
   * 打断播报
   */
  fun interrupt() {
    // Requires some earlier start; startJson is never cleared, so any previous session is enough.
    if (TextUtils.isEmpty(startJson)) {
      //没有建立连接，不打断
      return
    }
    isStart = false

    iVoiceChatCallback?.onStateChange(dialogId, "interrupt")
    // From here until the next start, incoming audio frames are discarded.
    interrupt = true
    val startVcRequest = VcRequest().apply {
      setType("interrupt")
    }
    val gson = Gson()
    val interruptJson = gson.toJson(startVcRequest)
    SobLog.d(TAG, "interrupt--" + stop)
    sendText(interruptJson)
  }

  fun release() {
    // shutdown lets queued tasks finish. With the callback already null, pending audio tasks
    // return early and text tasks skip their callbacks. The singleton instance itself is kept.
    messageExecutor?.shutdown()
    ttsExecutor?.shutdown()
    iVoiceChatCallback = null
    clearPending()
    close()
  }

  /**
   * 给多模聊天页使用的vc
   */
  fun setVoiceChatCallback(voiceChatCallback: IVoiceChatCallback?) {
    this.iVoiceChatCallback = voiceChatCallback
  }

  fun setTtsSpeed(ttsSpeed: Float) {
    // Applied at the next start, not to a session already running.
    this.ttsSpeed = ttsSpeed
  }

  /**
   * Queue entries keep text and binary messages in one ordered stream, so both are sent in the
   * order they were queued.
   */
  private sealed class PendingMsg {
    data class Text(val s: String) : PendingMsg()
    data class Binary(val b: ByteArray) : PendingMsg()
  }
}
