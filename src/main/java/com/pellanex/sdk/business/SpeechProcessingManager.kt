/*
 * Records speech in numbered sessions, streams the audio over a websocket request for recognition,
 * translation and speech synthesis, and passes each parsed result to the app's callback. Each
 * session owns one websocket request and one recorder. The many start overloads fill in defaults
 * and all end in one private method, which checks authentication, ignores a start on a running
 * session, sizes the recorder's send chunks and ties the recording callback to the websocket.
 * Stopping a session removes it, so its speaker settings and bound recorder must be set again
 * before it starts again. Device audio, text splitting requests and one-shot text-to-speech are
 * handed to other singletons or sent over HTTP.
 */
package com.pellanex.sdk.business

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pellanex.sdk.StarBurstClientApiImpl
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.api.ISpeechProcessingManager
import com.pellanex.sdk.api.ISplitRequestCallback
import com.pellanex.sdk.api.ITextToSpeechCallback
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.asr.AsrBtDataManager
import com.pellanex.sdk.core.asr.AsrRes
import com.pellanex.sdk.core.asr.AsrWsRequest
import com.pellanex.sdk.core.asr.AudioRecorder
import com.pellanex.sdk.core.asr.HttpRequestManager
import com.pellanex.sdk.core.asr.TtsPlayProtocol600001
import com.pellanex.sdk.core.asr.TtsUtils
import com.pellanex.sdk.core.asr.callback.IVoiceRecordCallback
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.model.TextToSpeechRequestBean
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.opus.BaseOpusDecoder
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.req.OpusExtraInfo
import com.pellanex.sdk.req.TTsFormat
import com.pellanex.sdk.req.TTsType
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.JsonUtils
import com.pellanex.sdk.utils.SobLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response

/**
 * The constructor is private, so the only instance comes from getInstance, which passes in the
 * application context.
 */
class SpeechProcessingManager private constructor(private val mContext: Context) : ISpeechProcessingManager {
    /**
     * Maps a caller-chosen session id to its live state. Entries are added on first use by
     * getOrCreateSession and removed only by stopRecoder.
     */
    private val sessions = ConcurrentHashMap<Int, AsrSession>()

    /**
     * Per-session state. The websocket request and the recorder are fixed when the session is
     * created; the bound recorder and the speaker fields can be changed while the session exists
     * and are read when a start call opens the websocket.
     */
    private data class AsrSession(
        val ws: AsrWsRequest,
        val audioRecorder: AudioRecorder,
        var baseRecorder: BaseAudioRecorder? = null,
        // 当前 session 使用的说话人音色类型，默认 null
        var ttsSpeakerType: String? = null,
        // 当前 session 使用的说话人音色 id，默认 null
        var ttsSpeakerId: String? = null
    )

    /**
     * Returns the existing session, or creates one with a new websocket request and a new recorder
     * and stores it. Setting a speaker or binding a recorder before starting therefore creates the
     * session early, and the later start reuses it.
     */
    private fun getOrCreateSession(sessionId: Int): AsrSession {
        return sessions[sessionId] ?: AsrSession(
            ws = AsrWsRequest.createNewInstance(),
            audioRecorder = AudioRecorder()
        ).also { sessions[sessionId] = it }
    }

    /**
     * Takes effect only on the next start of this session, because ws.start reads these fields
     * once when it is called.
     */
    override fun setTtsSpeakerForSession(sessionId: Int, ttsSpeakerType: String?, ttsSpeakerId: String?) {
        SobLog.d(
            TAG,
            "setTtsSpeakerForSession sessionId = $sessionId, type = $ttsSpeakerType, id = $ttsSpeakerId"
        )
        val session = getOrCreateSession(sessionId)
        session.ttsSpeakerType = ttsSpeakerType
        session.ttsSpeakerId = ttsSpeakerId
    }

    /**
     * Shared by all sessions rather than kept per session, and cleared on every start. It collects
     * recognized sentences that arrived marked as definite.
     */
    private val ttsTextList: MutableList<String> = CopyOnWriteArrayList()
    /**
     * Collects definite translation texts in the same way, and is also shared and cleared on every
     * start.
     */
    private val translateList: MutableList<String> = CopyOnWriteArrayList()
    /**
     * A single de-duplication history shared by every session, used to drop speaker results that
     * were already passed to the app.
     */
    private val historyManager = IndexedHistoryManager()

    /**
     * Device-side controller whose methods all delegate to the AsrBtDataManager singleton. Its
     * results go to the callback set by setSpeechProcessingCallback, not to the callbacks passed
     * to the start methods.
     */
    private val bluetoothDeviceController = object : ISpeechProcessingManager.IBluetoothDeviceController {
        override fun setOpusDecoder(opusDecoder: BaseOpusDecoder) {
            SobLog.d(TAG, "setDecordOpus ==> $opusDecoder")
            AsrBtDataManager.getInstance().setOpusDecoder(opusDecoder)
        }

        override fun startDeviceRecord(
            type: Int,
            isTranslate: Boolean,
            fromLanguage: LanguageType?,
            toLanguage: LanguageType?,
            isTTs: Boolean,
            tTsFormat: TTsFormat?,
            tTsType: TTsType?,
            ttsSpeed: Float,
            savePath: String?
        ) {
            AsrBtDataManager.getInstance()
                .startDeviceRecord(
                    type,
                    isTranslate,
                    fromLanguage,
                    toLanguage,
                    isTTs,
                    tTsFormat,
                    tTsType,
                    ttsSpeed,
                    savePath
                )
        }

        override fun startDeviceRecorder(type: Int) {
            // Starts device recording of the given type without a save path.
            AsrBtDataManager.getInstance().startDeviceRecord(type, null)
        }

        override fun startDeviceRecorder(type: Int, savePath: String) {
            AsrBtDataManager.getInstance().startDeviceRecord(type, savePath)
        }

        override fun setTranslateLanForChannels(
            leftFrom: LanguageType?,
            leftTo: LanguageType?,
            rightFrom: LanguageType?,
            rightTo: LanguageType?
        ) {
            AsrBtDataManager.getInstance()
                .setTranslateLanForChannels(leftFrom, leftTo, rightFrom, rightTo)
        }

        override fun stopDeviceRecorder(type: Int) {
            AsrBtDataManager.getInstance().stopDeviceRecord(type)
        }

        override fun setCallChannelCount(channelCount: Int) {
            AsrBtDataManager.getInstance().setCallChannelCount(channelCount)
        }

        // Sets the language pair before starting, so the translation begins with these languages
        // rather than with ones left over from an earlier call.
        override fun startA2DPTranslate(fromLanguage: LanguageType?, toLanguage: LanguageType?) {
            setDeviceTranslateLanguage(fromLanguage, toLanguage)
            AsrBtDataManager.getInstance().startA2DPTranslate()
        }

        override fun stopA2DPTranslate() {
            AsrBtDataManager.getInstance().stopA2DPTranslate()
        }

        override fun setDeviceTranslateLanguage(fromLanguage: LanguageType?, toLanguage: LanguageType?) {
            AsrBtDataManager.getInstance().setTranslateLan(fromLanguage, toLanguage)
        }
    }

    /**
     * These setters change values on AsrWsRequest itself, not on any one session's instance, so
     * they act across sessions.
     */
    override fun setLlmTranslate(llmTranslate: Boolean) {
        AsrWsRequest.llmTranslate = llmTranslate
    }

    override fun setTtsSpeed(ttsSpeed: Float) {
        AsrWsRequest.ttsSpeed = ttsSpeed
    }

    override fun setTtsSampleRate(ttsSampleRate: Int) {
        AsrWsRequest.ttsSampleRate = ttsSampleRate
    }

    override fun enableSpeakerSeparate(enableSpeakerSeparate: Boolean) {
        // 启用说话人分离
        AsrWsRequest.enableSpeakerSeparate = enableSpeakerSeparate
    }

    /**
     * Holds the singleton and the session id that every overload without a sessionId uses.
     */
    companion object {
        private const val TAG = "TranslateManager"
        private const val DEFAULT_SESSION_ID = 0

        @Volatile
        private var instance: SpeechProcessingManager? = null

        /**
         * Double-checked locking. The volatile field lets the first check skip the lock once the
         * instance is set, and the second check inside the lock stops two threads that both saw
         * null from building two instances.
         */
        @JvmStatic
        fun getInstance(context: Context): SpeechProcessingManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // 避免内存泄漏
                        val appContext = context.applicationContext
                        instance = SpeechProcessingManager(appContext)
                    }
                }
            }
            // Cannot be null here, because the block above assigned it either on this call or on
            // an earlier one.
            return instance!!
        }
    }

    override fun getBluetoothDeviceHandler(): ISpeechProcessingManager.IBluetoothDeviceController {
        return bluetoothDeviceController
    }

    override fun startAsrByAudio(speechProcessingCallback: ISpeechProcessingCallback) {
        // Plain recognition with speech synthesis off. MP3 format and a null speaker are passed
        // only to fill the signature.
        startAsrByAudio(false, TTsFormat.MP3, null, speechProcessingCallback)
    }

    override fun startAsrByAudio(
        isNeedTts: Boolean,
        language: LanguageType,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // Defaults to the raw codec with both opus package sizes 0, which makes the opus sizing
        // branch unreachable.
        startAsrByAudio(
            isNeedTts,
            language,
            tTsFormat,
            ttsSpeaker,
            codec = "raw",
            opusInputPackageSize = 0,
            opusOutputPackageSize = 0,
            speechProcessingCallback
        )
    }

    override fun startAsrByAudio(
        isNeedTts: Boolean,
        language: LanguageType,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // Recognition only: isTranslate is false and the same language is passed as both source
        // and target. The stream type is fixed to STREAM.
        asrTransByAudioRealRequest(
            DEFAULT_SESSION_ID, false,
            language, language, isNeedTts,
            tTsFormat, TTsType.STREAM, ttsSpeaker,
            format = "raw", codec,
            opusInputPackageSize, opusOutputPackageSize,
            speechProcessingCallback
        )
    }

    override fun startAsrByAudio(
        isNeedTts: Boolean,
        language: LanguageType,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        format: String,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        asrTransByAudioRealRequest(
            DEFAULT_SESSION_ID, false,
            language, language, isNeedTts,
            tTsFormat, TTsType.STREAM, ttsSpeaker,
            format, codec,
            opusInputPackageSize, opusOutputPackageSize,
            speechProcessingCallback
        )
    }

    override fun startAsrByAudio(
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        startAsrByAudio(isNeedTts, tTsFormat, ttsSpeaker, codec = "raw", 0, 0, speechProcessingCallback)
    }

    override fun startAsrByAudio(
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // With no language given, recognition uses ZH_CN.
        startAsrByAudio(
            isNeedTts, LanguageType.ZH_CN, tTsFormat, ttsSpeaker,
            codec, opusInputPackageSize, opusOutputPackageSize, speechProcessingCallback
        )
    }

    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // Translation without speech synthesis. The format and speaker are placeholders, as in the
        // recognition overload.
        startTranslateByAudio(fromLanguage, toLanguage, isNeedTts = false, TTsFormat.MP3, null, speechProcessingCallback)
    }

    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        startTranslateByAudio(
            fromLanguage, toLanguage, isNeedTts,
            tTsFormat, ttsSpeaker,
            codec = "raw",
            opusInputPackageSize = 0, opusOutputPackageSize = 0,
            speechProcessingCallback
        )
    }

    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // Translation on the default session with format "raw", which turns on opus decoding when
        // codec is "opus".
        asrTransByAudioRealRequest(
            DEFAULT_SESSION_ID, true,
            fromLanguage, toLanguage, isNeedTts,
            tTsFormat, TTsType.STREAM, ttsSpeaker,
            format = "raw", codec,
            opusInputPackageSize, opusOutputPackageSize,
            speechProcessingCallback
        )
    }

    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        format: String,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        asrTransByAudioRealRequest(
            DEFAULT_SESSION_ID, true,
            fromLanguage, toLanguage, isNeedTts,
            tTsFormat, TTsType.STREAM, ttsSpeaker,
            format, codec,
            opusInputPackageSize, opusOutputPackageSize,
            speechProcessingCallback
        )
    }

    override fun startTranslateByAudio(
        sessionId: Int,
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // The only overloads that take a sessionId, so only translation can run on more than one
        // session at a time. Audio here is always raw with no opus sizes.
        asrTransByAudioRealRequest(
            sessionId, true,
            fromLanguage, toLanguage, isNeedTts,
            tTsFormat, TTsType.STREAM, ttsSpeaker,
            format = "raw", codec = "raw",
            opusInputPackageSize = 0, opusOutputPackageSize = 0,
            speechProcessingCallback
        )
    }

    override fun startTranslateByAudio(
        sessionId: Int,
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        format: String,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        asrTransByAudioRealRequest(
            sessionId, true,
            fromLanguage, toLanguage, isNeedTts,
            tTsFormat, TTsType.STREAM, ttsSpeaker,
            format, codec,
            opusInputPackageSize, opusOutputPackageSize,
            speechProcessingCallback
        )
    }

    /**
     * Sets the callback for the device-recording path only. Audio started through the start
     * methods reports to the callback passed to those methods.
     */
    override fun setSpeechProcessingCallback(speechProcessingCallback: ISpeechProcessingCallback) {
        AsrBtDataManager.getInstance().setAsrCallBack(speechProcessingCallback)
    }

    override fun extracTraveInfoByText(text: String?, callback: ISplitRequestCallback?) {
        // Without authentication the callback gets code 1002 and no request is sent. The audio and
        // text-to-speech paths use -1002 for the same case.
        if(!StarBurstClientApiImpl.getInstance(mContext).hasAuthentication()) {
            SobLog.d(TAG, "extracTraveInfoByText-not Authentication-")
            if (callback != null) {
                callback.onError(1002, "Not Authentication")
            }
            return
        }

        // Null text is sent as an empty string, while the summary and translate requests below
        // pass null through unchanged.
        val safeText: String = text ?: ""
        HttpRequestManager.getInstance().travelInfoExtractionByTextWithSplit(safeText, callback)
    }

    override fun summaryByTextWithSplit(text: String?, callback: ISplitRequestCallback?) {
        if(!StarBurstClientApiImpl.getInstance(mContext).hasAuthentication()) {
            SobLog.d(TAG, "summaryBytextWithSplit-not Authentication-")
            if (callback != null) {
                callback.onError(1002, "Not Authentication")
            }
            return
        }

        HttpRequestManager.getInstance().summerBytextWithSplit(text, callback)
    }

    override fun translateByTextWithSplit(
        text: String?,
        language: LanguageType?,
        targetLanguage: LanguageType?,
        callback: ISplitRequestCallback?
    ) {
        if(!StarBurstClientApiImpl.getInstance(mContext).hasAuthentication()) {
            SobLog.d(TAG, "translateBytextWithSplit-not Authentication-")
            if (callback != null) {
                callback.onError(1002, "Not Authentication")
            }
            return
        }

        HttpRequestManager.getInstance().translateBytextWithSplit(text, language, targetLanguage, callback)
    }

    override fun cancelSplitRequest() {
        // Cancels the split request held by the HttpRequestManager singleton.
        HttpRequestManager.getInstance().cancelRequest()
    }

    /**
     * 开始录音并发起转写请求
     */
    private fun asrTransByAudioRealRequest(
        sessionId: Int,
        isTranslate: Boolean,
        fromLanguage: LanguageType,
        targetLanguage: LanguageType,
        isNeedTTs: Boolean,
        ttSFormat: TTsFormat,
        ttSType: TTsType,
        speaker: String?,
        format: String,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback?
    ) {
        // 优先判断鉴权是否成功
        SobLog.d(TAG, "start client record asr... sessionId = $sessionId")
        // Checked before any session exists, so a failed check creates no session and records
        // nothing.
        if (!StarBurstSdk.getInstance().clientApi.hasAuthentication()) {
            SobLog.d(TAG, "not Authentication-")
            
            // 如果未登录，以文字形式将提示字段进行回调
            speechProcessingCallback?.onError(-1002, "Not Authentication")
            return
        }

        // Reuses the session's websocket and recorder if setTtsSpeakerForSession or
        // bindAudioRecorder already created it.
        val session = getOrCreateSession(sessionId)
        val ws = session.ws
        val audioRecorder = session.audioRecorder
        // A second start on a running session returns silently, without calling back, so the first
        // run keeps its callback.
        if (ws.isStart) {
            SobLog.d(TAG, "asr is starting... sessionId = $sessionId")
            return
        }
        
        // Cleared here, before the new run begins, so texts from an earlier run of any session are
        // not mixed into this one.
        ttsTextList.clear()
        translateList.clear()

        // 判断发送的是否是opus格式的数据
        // 如果是opus 格式，下面的参数才有效
        var extraInfo: OpusExtraInfo? = null
        // The opus settings below apply only when codec is "opus". Any other codec uses the PCM
        // branch.
        val isOpus = "opus" == codec
        // With format "raw" the opus packets are flagged for decoding and their sizes go into
        // extraInfo. With any other format, extraInfo stays null even for opus.
        val isDecodeOpus = "raw" == format
        if (isOpus) {
            if (isDecodeOpus) {
                extraInfo = OpusExtraInfo()
                extraInfo.setOpusInputPackageSize(opusInputPackageSize)
                extraInfo.setOpusOutputPackageSize(opusOutputPackageSize)
                extraInfo.setDecodeOpus(true)
            }
            // 重新设置每次读取的时候每次可读取的字节大小
            // 初始值是每次可以读取的字节的大小
            val bytesSize = opusOutputPackageSize * 2
            // The divisor is the ratio of output bytes to input bytes per packet, or 16 when the
            // input size is 0. For example, input 40 and output 320 give bytesSize 640 and a ratio
            // of 16, so sendSize is 7680 / 16 = 480. An input size of 0 falls back to the same
            // 480.
            audioRecorder.sendSize = 7680 / (if (opusInputPackageSize != 0) bytesSize / opusInputPackageSize else 16)
            SobLog.d(TAG, "opus audioRecorder = $audioRecorder, sendSize = " + audioRecorder.sendSize)
        } else {
            // PCM and any codec other than opus send 7680 bytes per chunk.
            audioRecorder.sendSize = 7680
            SobLog.d(TAG, "pcm audioRecorder = $audioRecorder, sendSize = " + audioRecorder.sendSize)
        }

        // 将服务端 websocket 线程回调的数据回传给应用层
        ws.start(
            isTranslate,
            fromLanguage.language,
            targetLanguage.language,
            isNeedTTs,
            ttSType.value,
            ttSFormat.type,
            speaker,
            format,
            codec,
            extraInfo,
            session.ttsSpeakerType,
            session.ttsSpeakerId,
            object : IWsAsrCallback {
            // Runs on the websocket thread. Each message is either a playback-parameter notice
            // (code 600001), which is cached and not passed on, or a result that can carry text,
            // speaker, translation and synthesis parts at once.
            override fun onAsrResult(json: String) {
                SobLog.d("json ==> $json")
                var code: Int? = null
                // A first, loose parse reads only "code", so the 600001 notice can be told apart
                // before the message is mapped to AsrRes. Malformed JSON or a non-numeric code
                // leaves code null, and the message is then handled as a normal result.
                try {
                    val gson = Gson()
                    val jsonObject = gson.fromJson(json, JsonObject::class.java)
                    if (jsonObject != null) {
                        val codeElement = jsonObject["code"]
                        if (codeElement != null) {
                            code = codeElement.asInt
                        }
                    }
                } catch (e: Throwable) {
                    // 无法解析 code 时按普通结果处理
                    code = null
                }
                if (code != null && code == 600001) {
                    // 收到600001：缓存播放参数，等待后续
                    try {
                        val playInfo = JsonUtils.stringToObject(json, TtsPlayProtocol600001::class.java)
                        val rid = playInfo?.requestId
                        val msg: String
                        // Parameters are cached only under a non-empty request id, because the TTS
                        // branch below looks them up by the requestId of later results.
                        if (!rid.isNullOrEmpty()) {
                            // The normalized sample rate and bit depth are used only in the log
                            // message. The raw playInfo object is what gets cached.
                            val sr = TtsUtils.normalizeSampleRate(playInfo.playAudioSampleRate)
                            val bit = TtsUtils.normalizePlayBit(playInfo.playAudioBit)
                            TtsUtils.putTtsPlayParam(rid, playInfo)
                            msg = "600001 cached: rid=$rid, sr=$sr, bit=$bit"
                        } else {
                            msg = "600001 ignored: requestId empty"
                        }
                        SobLog.d(TAG, msg)
                    } catch (e: Throwable) {
                        SobLog.d(TAG, "600001 parse error: " + e.message)
                    }
                    // The notice is never passed to the app, whether it was cached, ignored or
                    // failed to parse.
                    return
                }

                // A message that does not map to AsrRes is dropped without any callback.
                val res = JsonUtils.stringToObject(json, AsrRes::class.java) ?: return
                // Any code other than 200, including a missing code, is reported through onError,
                // and the rest of the message is skipped.
                if (res.code == null || res.code != 200) {
                    speechProcessingCallback?.onError(res.code, res.msg)
                    return
                }

                // 实时文字转写结果
                if (!TextUtils.isEmpty(res.textResult)) {
                    val definite: Boolean = res.isDefinite
                    textResultTogether(ttsTextList)
                    // 如果上一句传递的是完整的一句话，存储数据
                    if (definite) {
                        // Only sentences marked definite are kept. Interim partial text is still
                        // passed to the app but is not stored.
                        ttsTextList.add(res.textResult)
                    }
                    speechProcessingCallback?.onRecognizeText(res)
                }

                if (res.speakerResult != null && !res.speakerResult.isEmpty()) {
                    // Keeps only speaker entries whose fingerprint has not been seen yet at their
                    // definiteIndex. When no entry is new, onSpeakerResult is not called at all.
                    val reSpeakerResult = this@SpeechProcessingManager.historyManager.filterNewResults(res.speakerResult)
                    if (!reSpeakerResult.isEmpty()) {
                        // Replaces the list in place, so the app sees only the new entries.
                        res.setSpeakerResult(reSpeakerResult)
                        speechProcessingCallback?.onSpeakerResult(res)
                    }
                }

                // 翻译结果
                val translateResult: AsrRes.TranslateResultDTO? = res.translateResult
                SobLog.d(TAG, "translateResult--$translateResult")
                if (translateResult != null) {
                    val isDefinite: Boolean? = translateResult.isDefinite
                    val text: String? = translateResult.text
                    SobLog.d(TAG, "translateResultText--$text")
                    // An empty translation text skips the callback, even if the result is marked
                    // definite.
                    if (!TextUtils.isEmpty(text)) {
                        translateResultTogether(translateList)
                        if (isDefinite!!) {
                            translateList.add(text!!)
                        }
                        speechProcessingCallback?.onTranslateText(res)
                    }
                }

                // tts 结果
                val ttsResult: AsrRes.TtsResultDTO? = res.ttsResult
                SobLog.d(TAG, "ttsResult--$ttsResult")
                // Audio parts are ignored unless this run asked for synthesis, even if the server
                // sends them.
                if (ttsResult != null && isNeedTTs) {
                    // The stream piece arrives base64 encoded and is decoded to raw bytes before
                    // it is handed to the app.
                    val bytes: ByteArray = Base64.decode(ttsResult.streamPiece, Base64.DEFAULT)
                    val rid = res.requestId
                    // Looks up the parameters cached by the 600001 notice with the same request
                    // id. If none were cached, null is passed to the normalizers.
                    val play = TtsUtils.getTtsPlayParam(rid)
                    val sr = TtsUtils.normalizeSampleRate(play?.playAudioSampleRate)
                    val bit = TtsUtils.normalizePlayBit(play?.playAudioBit)
                    // A missing translateIndex is passed as -1.
                    speechProcessingCallback?.onTtsResult(
                        ttsResult.translateIndex ?: -1,
                        bytes,
                        sr,
                        bit
                    )
                }

                SobLog.d(
                    "TranslateManager",
                    "onAsrResult: isLastPackage = " + res.isLastPackage
                )
                // 语音转写结束
                if (res.isLastPackage) {
                    // Signals that the server has finished its results. The session stays in the
                    // map until stopRecoder is called.
                    speechProcessingCallback?.onLastPackage()
                }
            }

            override fun onEnd() {
                SobLog.d(TAG, "onEnd")
                // The websocket end is reported to the app as onClose, while the websocket's own
                // onClose below only logs.
                speechProcessingCallback?.onClose()
            }

            override fun onClose() {
                SobLog.d(TAG, "onClose")
            }

            override fun onError(code: Int, msg: String?) {
                SobLog.d(TAG, "onError ==> $code msg==> $msg")
                speechProcessingCallback?.onError(code, msg)
            }
        })

        // 将客户端录音线程回调的数据回传给应用层
        val voiceRecordCallback: IVoiceRecordCallback = object : IVoiceRecordCallback {
            // Runs on the recording thread. Each chunk goes first to the app and then to the
            // websocket, so the app sees the audio even if sending fails.
            override fun onVoiceRecord(recordBytes: ByteArray) {
                // 将客户端录音线程音频数据回传给上层
                speechProcessingCallback?.onVoiceRecord(recordBytes)
                // 获取录音音频数据发送给服务端
                SobLog.d("send data..." + recordBytes.size)
                ws.data(recordBytes)
            }

            // The websocket is stopped only when the recorder reports that it stopped. stopRecoder
            // stops the recorder, and this callback then closes the stream.
            override fun onStop() {
                ws.stop()
                speechProcessingCallback?.onStop("")
            }

            override fun onRecordError(code: Int, msg: String) {
                SobLog.d("onRecordError ==> $code msg==> $msg")
                speechProcessingCallback?.onError(code, msg)
            }

            override fun onFileSaved(path: String) {
                SobLog.d("onFileSaved ==> $path")
                speechProcessingCallback?.onFileSaved(path)
            }
        }
        // A recorder bound through bindAudioRecorder takes priority. Otherwise the recorder
        // records from the device through the application context.
        val recorder = session.baseRecorder
        if (recorder != null) {
            audioRecorder.startRecording(recorder, voiceRecordCallback)
        } else {
            audioRecorder.startRecording(mContext, voiceRecordCallback)
        }
    }

    /**
     * Joins the texts in list order with no separator. An empty list gives an empty string.
     */
    fun translateResultTogether(translateResult: List<String>): String {
        val builder = StringBuilder()
        // 拼接字符串
        for (item in translateResult) {
            builder.append(item)
        }
        return builder.toString()
    }

    /**
     * Same joining as translateResultTogether, applied to recognized sentences.
     */
    fun textResultTogether(ttsTextList: List<String>): String {
        val builder = StringBuilder()
        // 拼接字符串
        for (item in ttsTextList) {
            builder.append(item)
        }
        return builder.toString()
    }

    /**
     * 停止录音并关闭 ws 串
     */
    override fun stopRecoder() {
        SobLog.d(TAG, "stop record asr... all sessions")
        // Copies the keys first, because each stopRecoder call removes its entry from the map
        // during the loop.
        for (sessionId in sessions.keys.toList()) {
            stopRecoder(sessionId)
        }
    }

    override fun bindAudioRecorder(sessionId: Int, recorder: BaseAudioRecorder) {
        SobLog.d(TAG, "bindAudioRecorder sessionId = $sessionId, recorder = $recorder")
        // Creates the session if needed. The binding is used at the next start and is lost when
        // the session is stopped.
        getOrCreateSession(sessionId).baseRecorder = recorder
    }

    override fun stopRecoder(sessionId: Int) {
        SobLog.d(TAG, "stop record asr... sessionId = $sessionId")
        // The session is removed before its recorder is stopped, so a start right after this
        // creates a new session with a new websocket request. An unknown id does nothing.
        val session = sessions.remove(sessionId)
        session?.audioRecorder?.stopRecording()
    }

    override fun textToSpeech(
        companyId: String,
        text: String,
        reqId: String,
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        textToSpeechCallback: ITextToSpeechCallback?
    ) {
        // Without authentication the callback gets -1002 and no auth info is loaded.
        if(!StarBurstSdk.getInstance().clientApi.hasAuthentication()) {
            SobLog.d(TAG, "textToSpeech-not Authentication-")
            if (textToSpeechCallback != null) {
                textToSpeechCallback.onError(-1002, "Not Authentication")
            }
            return
        }

        // Loads auth info asynchronously. The request is built and sent only inside
        // onAuthInfoLoad, and its common headers come from that result.
        AuthInfoManager.getAuthInfo(StarBurstSdk.getInstance().sdkContext, object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes?) {
                val user = TextToSpeechRequestBean.User(AuthApiImpl.deviceName)
                // Encoding defaults to "pcm" when null, and the sample rate is fixed at 16000 for
                // every request.
                val audio = TextToSpeechRequestBean.Audio(
                    voiceType,
                    encoding ?: "pcm",
                    speedRatio,
                    16000
                )
                val request = TextToSpeechRequestBean.Request(
                    reqId,
                    text,
                    "query"
                )

                val requestBean = TextToSpeechRequestBean(
                    user,
                    audio,
                    request
                )
                val gson = Gson()
                val cloudUrl = "https://tts-gateway.example/sdk/ai/tts"
                // 配置了自定义域名时替换 URL
                val url = if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
                    // When a custom domain is configured, it replaces the host prefix while
                    // keeping the path.
                    cloudUrl.replace("https://tts-gateway.example", NetworkConstants.CUSTOM_DOMAIN)
                } else {
                    cloudUrl
                }

                // The bean is serialized to a string and then sent as the value of "RequestJson"
                // in an outer JSON object, so the body holds the request as escaped JSON text.
                val requestJson = gson.toJson(requestBean)

                OkHttpUtils
                    .postString()
                    .url(url)
                    .addCommonHeaders(authInfoRes)
                    .addPpeHeadersIfNeeded()
                    .addHeader("companyId", companyId)
                    .content(gson.toJson(mapOf("RequestJson" to requestJson)))
                    .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                    .build()
                    .execute(object : Callback<Any>() {
                        // Returns the body text, or null when the response or its body is missing
                        // or the body is empty. onResponse then turns that null into error -1003.
                        override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                            return response?.body?.string()?.let { body ->
                                if (!TextUtils.isEmpty(body)) body else null
                            }
                        }

                        override fun onError(
                            call: Call?,
                            e: Exception?,
                            id: Int
                        ) {
                            // Transport or HTTP failures are reported as -1001 with the exception
                            // message.
                            textToSpeechCallback?.onError(-1001, e?.message)
                        }

                        override fun onResponse(
                            response: Any?,
                            id: Int
                        ) {
                            if (response != null) {
                                // The raw response body is passed to the app as a string. It is
                                // not parsed here.
                                textToSpeechCallback?.onResult(response.toString())
                            } else {
                                textToSpeechCallback?.onError(-1003, "response is null")
                            }
                        }

                    })
            }

            override fun onLoadFailed() {
                // If auth info cannot be loaded, -1002 is reported, the same code as a failed
                // authentication check.
                textToSpeechCallback?.onError(-1002, "authentication error")
            }

        })
    }

    /**
     * 按 definiteIndex 分组记录已回调的说话人结果，过滤掉重复的数据
     */
    class IndexedHistoryManager {
        /**
         * Starts at -1, so the first real definiteIndex always counts as a phase change.
         */
        private val currentDefiniteIndex = AtomicInteger(-1)
        /**
         * One set of fingerprints per definiteIndex. Each set is locked when it is written,
         * because the map protects only its own entries, not their contents.
         */
        private val historyGroups = ConcurrentHashMap<Int, LinkedHashSet<String>>()

        // definiteIndex 变化时丢弃上一阶段的记录
        fun checkPhaseTransition(newIndex: Int) {
            // Only the set for the index that was current is removed, so sets for older indexes
            // that reappear out of order are kept.
            val current = currentDefiniteIndex.get()
            // compareAndSet lets only one thread win a change from a given index, so the old set
            // is removed once.
            if (newIndex != current && currentDefiniteIndex.compareAndSet(current, newIndex)) {
                historyGroups.remove(current)
            }
        }

        /**
         * For example, at index 3 a call with fingerprints A and B keeps both, and a later call at
         * index 3 with A, B and C keeps only C. A call at index 4 with A removes set 3, starts set
         * 4 and keeps A.
         */
        fun filterNewResults(results: List<AsrRes.SpeakerResultDTO>): List<AsrRes.SpeakerResultDTO> {
            return results.filter { dto ->
                checkPhaseTransition(dto.definiteIndex)
                SobLog.d(TAG, "dto.featureFingerprint = " + dto.featureFingerprint)
                // Creates the set the first time an index is seen.
                val group = historyGroups.getOrPut(dto.definiteIndex) { LinkedHashSet() }
                // add returns true only for a fingerprint not yet in the set, and that result
                // decides whether the entry is kept.
                synchronized(group) {
                    group.add(dto.featureFingerprint)
                }
            }
        }
    }

}
