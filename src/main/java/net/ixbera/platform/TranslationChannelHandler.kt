/*
 * Bridges a Flutter method channel and event channel to the native speech stack: each method call
 * runs in a coroutine on the main dispatcher, and translation manager callbacks become `{type,
 * data}` maps posted to the current event sink. Besides live translation, it runs two assistant
 * speech paths, and neither can start while a translation session is active. One path records BLE
 * audio to a raw Opus cache file, wraps it as Ogg and sends the file for recognition. The other
 * starts streaming ASR through reflection on the SDK speech manager, with a delayed fallback that
 * starts the BLE recorder itself. Text requests, text translation and image recognition first
 * ensure a connection, then wait on SDK callbacks inside timeouts, while TTS audio is played
 * blocking through AudioTrack or MediaPlayer, and the active player is kept in volatile fields so
 * stopCurrentTtsPlayback can interrupt it.
 */
package net.ixbera.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.business.SpeechProcessingManager
import com.pellanex.sdk.req.TTsFormat
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import net.ixbera.platform.audio.BleAudioRecorder
import net.ixbera.platform.audio.PlaybackRouteManager
import net.ixbera.platform.translation.StarBurstSdkBridge
import net.ixbera.platform.translation.StarBurstTtsManager
import net.ixbera.platform.translation.TranslationLanguageStore
import net.ixbera.platform.translation.TranslationManager
import net.ixbera.platform.util.IxberaLogger
import net.ixbera.platform.util.CredentialsManager

/**
 * 实时翻译 Channel Handler
 * Android 端处理翻译相关的方法调用
 */
class TranslationChannelHandler(
    private val context: Context,
    internal val translationManager: TranslationManager,
    internal val starBurstSdkBridge: StarBurstSdkBridge,
    private val playbackRouteManager: PlaybackRouteManager,
    private val bleAudioRecorder: BleAudioRecorder,
    internal val backgroundBlePolicySetter: ((Boolean) -> Unit)? = null
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * SupervisorJob keeps one failing launched call from cancelling the others. The Main
     * dispatcher means handleMethodCall and the recorder fallback job start on the main thread.
     * dispose cancels this scope, and nothing can be launched on it afterwards.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Event sink calls are posted here because sendEvent is also reached from SDK callback
     * threads, and Flutter event sinks must be used on the platform (main) thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by onListen or setEventSink and cleared by onCancel or dispose; while it is null, every
     * posted event is silently dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Created on first access, so the TTS manager is never built if no TTS call is made.
     */
    internal val ttsManager by lazy { StarBurstTtsManager(context, starBurstSdkBridge) }

    // 助手语音录制状态
    @Volatile
    internal var assistantVoiceCaptureActive = false

    /**
     * Nonzero only between startAssistantVoiceCapture and cleanupAssistantVoiceCapture, which
     * resets it to 0.
     */
    @Volatile
    internal var assistantVoiceCaptureSessionId = 0

    /**
     * Normalized source code stored at capture start and read at stop to choose the recognition
     * language; cleanup does not reset it.
     */
    @Volatile
    private var assistantVoiceCaptureSourceLanguageCode = "zh-CN"

    /**
     * Written by the recorder's capture sink on its own thread and closed by cleanup, so every
     * access goes through assistantVoiceCaptureLock.
     */
    private var assistantVoiceCaptureOutput: FileOutputStream? = null

    private var assistantVoiceCaptureFile: File? = null

    private val assistantVoiceCaptureLock = Any()

    // 助手 ASR 状态
    @Volatile
    internal var assistantAsrActive = false

    /**
     * 0 means no ASR session. stopAssistantAsr proceeds if either this is nonzero or
     * assistantAsrActive is true.
     */
    @Volatile
    internal var assistantAsrSessionId = 0

    /**
     * elapsedRealtime at start; stopAssistantAsr uses it to measure how long the session ran.
     */
    @Volatile
    internal var assistantAsrStartedAtMs = 0L

    /**
     * Reset to false at start and at stop; if it is still false at stop after a long enough
     * session, stop triggers SDK recovery.
     */
    @Volatile
    internal var assistantAsrReceivedText = false

    /**
     * Only one fallback job exists at a time; scheduling or cancelling always cancels the previous
     * one first.
     */
    private var assistantAsrRecorderFallbackJob: Job? = null

    // 请求结束后替换掉业务回调，避免旧回调继续收到数据
    internal val noOpVoiceChatCallback = NoOpVoiceChatCallback()

    /**
     * Example: a session stopped 1200 ms after start with no text triggers recovery; one stopped
     * after 800 ms does not.
     */
    internal val assistantAsrNoResultRecoveryMinMs = 1_000L
    /**
     * Grace period before the fallback checks whether the SDK has started the BLE recorder.
     */
    private val assistantAsrRecorderFallbackDelayMs = 250L
    /**
     * 204,800 bytes; images at or below this size are sent unchanged.
     */
    private val imageRecognitionTargetBytes = 200 * 1024
    /**
     * Width and height bounds for downscaling; the image is scaled to fit both while keeping its
     * aspect ratio.
     */
    private val imageRecognitionMaxWidth = 1024
    private val imageRecognitionMaxHeight = 768
    /**
     * Applies to each requestByText attempt separately, so three attempts can take up to about
     * nine minutes plus the retry delays.
     */
    private val requestByTextTimeoutMs = 180_000L
    private val imageRecognitionTimeoutMs = 90_000L

    /**
     * Replaces any listener already set on the translation manager; dispose sets it back to null.
     */
    init {
        // 设置翻译监听器
        translationManager.listener = (object : TranslationManager.Listener {
            override fun onSessionStarted() {
                sendEvent("session_started", mapOf())
            }

            override fun onAudioInputStarted(sessionId: Int, reason: String, evidence: Map<String, Any?>) {
                sendEvent("translation_audio_input_started", mapOf(
                    "sessionId" to sessionId,
                    "state" to "recording",
                    "reason" to reason,
                    "ready" to true
                ) + evidence)
            }

            // stopKeepAliveService runs first and clears currentSessionContext, so this event
            // carries no session context. The token is cleared only after the event is built, so
            // the event still carries the token.
            override fun onSessionStartFailed(errorCode: String, userMessage: String) {
                stopKeepAliveService(reason = "session_start_failed")
                sendEvent("session_start_failed", mapOf(
                    "errorCode" to errorCode,
                    "reason" to userMessage,
                    "message" to userMessage
                ))
                currentSessionToken = null
            }

            // Only the original text goes to Flutter; the translated argument is not forwarded.
            override fun onRecognizing(original: String, translated: String) {
                sendEvent("recognizing", mapOf(
                    "original" to original
                ))
            }

            override fun onTranslation(text: String, isFinal: Boolean) {
                sendEvent("translation", mapOf(
                    "text" to text,
                    "isFinal" to isFinal
                ))
            }

            override fun onAsrResult(text: String, isFinal: Boolean) {
                sendEvent("asr", mapOf(
                    "text" to text,
                    "isFinal" to isFinal,
                ))
            }

            override fun onFinalResult(result: TranslationManager.TranslationResult) {
                sendEvent("final_result", result.toMap())
            }

            override fun onError(errorCode: String, userMessage: String) {
                // The foreground service is stopped, but currentSessionToken is left as it is,
                // unlike the failed-start and closed cases.
                stopKeepAliveService(reason = "session_error")
                sendEvent("error", mapOf(
                    "code" to errorCode,
                    "message" to userMessage
                ))
            }

            // Same ordering as a failed start: the context is gone before the event is built,
            // while the token is still included and cleared afterwards.
            override fun onSessionClosed() {
                stopKeepAliveService(reason = "session_closed")
                sendEvent("session_closed", mapOf())
                currentSessionToken = null
            }

            override fun onAudioPlaybackStart(audioId: String) {
                sendEvent("audio_playback_start", mapOf("record_id" to audioId))
            }

            override fun onAudioPlaybackComplete(audioId: String) {
                sendEvent("audio_playback_complete", mapOf("record_id" to audioId))
            }

            override fun onAudioPlaybackError(audioId: String, error: String) {
                sendEvent("audio_playback_error", mapOf("record_id" to audioId, "error" to error))
            }

            /**
             * 音频数据就绪回调
             * @param recordId 翻译记录ID
             * @param audioData 音频数据（字节数组）
             * @param audioPath 音频文件路径（可能为 null）
             * @param sampleRate 采样率（可能为 null）
             */
            override fun onAudioDataReady(recordId: String, audioData: ByteArray, audioPath: String?, sampleRate: Int?) {
                // The byte array passes through Flutter's standard codec and arrives in Dart as a
                // Uint8List; the path and sample rate may be null.
                sendEvent("audio_data_ready", mapOf(
                    "record_id" to recordId,
                    "audio_data" to audioData,  // 字节数组
                    "audio_path" to audioPath,  // 文件路径
                    "sample_rate" to sampleRate // 采样率
                ))
            }

            /**
             * 说话人分析结果回调
             * @param results 说话人分析结果列表
             */
            override fun onSpeakerResult(results: List<Map<String, Any>>) {
                // Sends both the raw per-speaker list and a newline-joined text built from the
                // same list.
                sendEvent("speaker_result", mapOf(
                    "speaker_results" to results,
                    "speaker_transcript" to buildSpeakerTranscript(results)
                ))
            }
        })
    }
    /**
     * Launching per call lets handleMethodCall suspend on SDK work without blocking the channel.
     * Calls are not serialized: a second call can start while the first one is still suspended.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        scope.launch {
            handleMethodCall(call, result)
        }
    }

    /**
     * The two notification strings depend only on whether the current context is "note_capture";
     * any other or null context gets the general wording.
     */
    internal fun startKeepAliveService() {
        val srcLangName = if (currentSessionContext == "note_capture") {
            "实时拾音进行中"
        } else {
            "实时识别进行中"
        }
        val dstLangName = if (currentSessionContext == "note_capture") {
            "锁屏后继续保持拾音与识别"
        } else {
            "锁屏后继续保持连接"
        }

        TranslationForegroundService.start(context, srcLangName, dstLangName)
    }

    /**
     * 停止翻译保活服务
     */
    internal fun stopKeepAliveService(reason: String, clearLockScreenFlag: Boolean = true) {
        // Passing false stops the service but keeps continueWhenLocked and currentSessionContext.
        // The reason argument is not used here.
        TranslationForegroundService.stop(context)
        if (clearLockScreenFlag) {
            continueWhenLocked = false
            currentSessionContext = null
        }
    }

    /**
     * Flutter's stream subscription hands over the sink; a later subscription replaces it.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Attached to every sendEvent payload while it is non-blank; cleared when a session closes or
     * fails to start.
     */
    @Volatile
    internal var currentSessionToken: String? = null

    // 当前会话上下文（用于区分实时笔记会话）
    @Volatile
    internal var currentSessionContext: String? = null

    // 锁屏后持续保持拾音标识
    @Volatile
    internal var continueWhenLocked = false

    @Volatile
    private var currentTtsTrack: AudioTrack? = null

    @Volatile
    private var currentTtsMediaPlayer: MediaPlayer? = null

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * Copies data so the caller's map is untouched, then adds the context and token under both
     * snake_case and camelCase keys, skipping blank values. Both are read at call time, not when
     * the post runs. Example: context "note_capture" and token "t1" add four keys to the payload.
     */
    fun sendEvent(type: String, data: Map<String, Any?>) {
        val payload = data.toMutableMap()
        currentSessionContext
            ?.takeIf { it.isNotBlank() }
            ?.let {
                payload["session_context"] = it
                payload["sessionContext"] = it
            }
        currentSessionToken?.takeIf { it.isNotBlank() }
            ?.let {
                payload["session_token"] = it
                payload["sessionToken"] = it
            }
        val event = mapOf(
            "type" to type,
            "data" to payload
        )
        // The sink is read only when the posted block runs, so an event posted just before
        // onCancel is dropped.
        mainHandler.post {
            eventSink?.success(event)
        }
    }

    /**
     * Unlike sendEvent, this adds no session context or token, so assistant events stay separate
     * from any translation session.
     */
    internal fun sendAssistantAsrEvent(type: String, data: Map<String, Any?>) {
        val event = mapOf(
            "type" to type,
            "data" to data
        )
        mainHandler.post {
            eventSink?.success(event)
        }
    }

    /**
     * Checks run in a fixed order: an active translation session rejects the call, a running ASR
     * session is stopped, a previous capture is cancelled, and only then are BLE readiness and the
     * language checked. A rejection on readiness or language therefore comes after any earlier
     * capture has already been discarded.
     */
    internal suspend fun startAssistantVoiceCapture(languageCode: String) {
        if (translationManager.hasActiveSession()) {
            throw IllegalStateException("实时翻译/跟读进行中，不能启动助手语音录制")
        }
        if (assistantAsrActive) {
            stopAssistantAsr()
        }
        if (assistantVoiceCaptureActive) {
            cancelAssistantVoiceCapture()
        }
        if (!bleAudioRecorder.isReady()) {
            throw IllegalStateException("BLE 未就绪，无法启动语音录制")
        }
        // The code is normalized before the lookup, so only supported normalized codes get
        // through.
        val sourceCode = TranslationLanguageStore.normalizeSourceCode(languageCode)
        if (TranslationLanguageStore.findByCode(sourceCode) == null) {
            throw IllegalArgumentException("Unsupported ASR language: $languageCode")
        }

        // Masking to 31 bits gives a non-negative Int. Example: elapsedRealtime 5,000,000,000
        // becomes 705,032,704.
        val sessionId = (SystemClock.elapsedRealtime() and 0x7fffffffL).toInt()
        val captureDir = File(context.cacheDir, "assistant_asr")
        captureDir.mkdirs()
        val captureFile = File(captureDir, "assistant_$sessionId.raw_opus")
        // The file is opened before the lock is taken, and all five fields are then published
        // together, so the capture sink never sees an output without its matching session.
        val output = FileOutputStream(captureFile)
        synchronized(assistantVoiceCaptureLock) {
            assistantVoiceCaptureActive = true
            assistantVoiceCaptureSessionId = sessionId
            assistantVoiceCaptureSourceLanguageCode = sourceCode
            assistantVoiceCaptureFile = captureFile
            assistantVoiceCaptureOutput = output
        }

        // Each BLE audio chunk is appended to the capture file under the lock. A failed write is
        // logged and that chunk is lost, but recording continues.
        bleAudioRecorder.isRecoderFromEarphone = false
        bleAudioRecorder.audioCaptureSink = { audioData ->
            runCatching {
                synchronized(assistantVoiceCaptureLock) {
                    assistantVoiceCaptureOutput?.write(audioData)
                }
            }.onFailure { error ->
                Log.w("TranslationChannel", "Assistant voice capture write failed: ${error.message}")
            }
        }
        // Recording starts only after the sink is in place, so no early audio chunk bypasses the
        // file.
        bleAudioRecorder.startRecording(AssistantVoiceCaptureListener(this, sessionId))
        sendAssistantAsrEvent("assistant_voice_state", mapOf(
            "state" to "starting",
            "sessionId" to sessionId
        ))
    }

    /**
     * Returns "" when no capture is active. Otherwise the order is: stop the recorder on the IO
     * dispatcher, detach and close the file while keeping it, check that it holds data, wrap it as
     * Ogg, then recognize. Each failed check deletes its file and throws.
     */
    internal suspend fun stopAssistantVoiceCaptureAndRecognize(): String {
        if (!assistantVoiceCaptureActive) {
            return ""
        }
        val sessionId = assistantVoiceCaptureSessionId
        val languageCode = assistantVoiceCaptureSourceLanguageCode
        sendAssistantAsrEvent("assistant_voice_state", mapOf(
            "state" to "stopping",
            "sessionId" to sessionId
        ))
        // The recorder is stopped before cleanup closes the output, so late chunks are not written
        // to a closed stream.
        withContext(Dispatchers.IO) {
            bleAudioRecorder.stopRecording()
        }

        // Passing deleteFile = false keeps the raw file for conversion; cleanup has already reset
        // the session fields by this point.
        val rawFile = cleanupAssistantVoiceCapture(deleteFile = false)
            ?: throw IllegalStateException("语音文件不存在")
        if (!rawFile.exists() || rawFile.length() == 0L) {
            rawFile.delete()
            throw IllegalStateException("未收到有效语音数据")
        }

        // 将录到的原始 Opus 包封装为 Ogg 文件
        val oggFile = File(rawFile.parentFile, "assistant_$sessionId.ogg")
        // The Opus packet count, together with the Ogg file's existence and size, decides whether
        // there is usable audio; the conversion runs on the IO dispatcher.
        val opusPacketCount = withContext(Dispatchers.IO) {
            OpusPacketCounter(rawFile, oggFile, sessionId).count()
        }
        rawFile.delete()
        if (opusPacketCount == 0 || !oggFile.exists() || oggFile.length() == 0L) {
            oggFile.delete()
            throw IllegalStateException("未生成有效语音文件")
        }

        sendAssistantAsrEvent("assistant_voice_state", mapOf(
            "state" to "recognizing",
            "sessionId" to sessionId
        ))
        // recognizeAssistantVoiceFile deletes the Ogg file itself. The idle event below is sent
        // only when recognition returns normally.
        val text = recognizeAssistantVoiceFile(oggFile, languageCode, sessionId, "ogg", "opus")
        sendAssistantAsrEvent("assistant_voice_state", mapOf(
            "state" to "idle",
            "sessionId" to sessionId
        ))
        return text
    }

    /**
     * The session id is read before cleanup resets it to 0, so the idle event still names the
     * cancelled session.
     */
    internal suspend fun cancelAssistantVoiceCapture() {
        val sessionId = assistantVoiceCaptureSessionId
        if (assistantVoiceCaptureActive) {
            // Recorder stop errors are ignored here so cleanup and the idle event always follow.
            withContext(Dispatchers.IO) {
                runCatching { bleAudioRecorder.stopRecording() }
            }
        }
        cleanupAssistantVoiceCapture(deleteFile = true)
        sendAssistantAsrEvent("assistant_voice_state", mapOf(
            "state" to "idle",
            "sessionId" to sessionId
        ))
    }

    /**
     * Detaches the sink before closing the output so no new chunks arrive. Flush and close errors
     * are ignored, and every capture field is reset under the lock. The file is returned so the
     * caller can choose to keep it.
     */
    internal fun cleanupAssistantVoiceCapture(deleteFile: Boolean): File? {
        bleAudioRecorder.audioCaptureSink = null
        val captureFile = synchronized(assistantVoiceCaptureLock) {
            runCatching { assistantVoiceCaptureOutput?.flush() }
            runCatching { assistantVoiceCaptureOutput?.close() }
            val file = assistantVoiceCaptureFile
            assistantVoiceCaptureOutput = null
            assistantVoiceCaptureFile = null
            assistantVoiceCaptureActive = false
            assistantVoiceCaptureSessionId = 0
            file
        }
        if (deleteFile && captureFile != null) {
            captureFile.delete()
        }
        return captureFile
    }

    private suspend fun recognizeAssistantVoiceFile(
        audioFile: File,
        languageCode: String,
        sessionId: Int,
        format: String,
        codec: String
    ): String {
        // The language is looked up again from the stored code, so an unknown code fails before
        // any SDK call.
        val option = TranslationLanguageStore.findByCode(languageCode)
            ?: throw IllegalArgumentException("Unsupported ASR language: $languageCode")
        val fileProcessingManager = StarBurstSdk.getInstance().clientApi.fileProcessingManager
        try {
            // Recognition is limited to 60 s; a timeout surfaces as TimeoutCancellationException.
            return withTimeout(60_000L) {
                recognizeVoiceFileWithManager(this@TranslationChannelHandler, fileProcessingManager, audioFile, option, format, codec, sessionId)
            }
        } finally {
            // The audio file is deleted on success, failure and timeout alike.
            audioFile.delete()
        }
    }

    /**
     * Same preconditions as voice capture, but this is not suspending and only stops an earlier
     * ASR session; it does not cancel a voice capture.
     */
    internal fun startAssistantAsr(languageCode: String) {
        if (translationManager.hasActiveSession()) {
            throw IllegalStateException("实时翻译/跟读进行中，不能启动助手 ASR")
        }
        if (assistantAsrActive) {
            stopAssistantAsr()
        }
        if (!bleAudioRecorder.isReady()) {
            throw IllegalStateException("BLE 未就绪，无法启动助手 ASR")
        }
        // Drops a fallback job left over from an earlier session before the new session id is set.
        cancelAssistantAsrRecorderFallback()
        val option = TranslationLanguageStore.findByCode(TranslationLanguageStore.normalizeSourceCode(languageCode))
            ?: throw IllegalArgumentException("Unsupported ASR language: $languageCode")

        val sessionId = (SystemClock.elapsedRealtime() and 0x7fffffffL).toInt()
        // The session id and start time are set before the SDK call. If the start throws,
        // assistantAsrActive stays false but the id is nonzero, so stopAssistantAsr can still
        // clean up.
        assistantAsrSessionId = sessionId
        assistantAsrStartedAtMs = SystemClock.elapsedRealtime()
        assistantAsrReceivedText = false
        // The SDK is pointed at the BLE recorder with earphone mode off and no start gate, so the
        // SDK itself is expected to drive recording.
        StarBurstSdk.getInstance().setAudioRecorder(bleAudioRecorder)
        bleAudioRecorder.isRecoderFromEarphone = false
        bleAudioRecorder.startGate = null
        val speechProcessingManager = StarBurstSdk.getInstance().clientApi.speechProcessingManager
        // The `!!` throws when the SDK exposes no speech processing manager; the callback is bound
        // to this session id.
        startAssistantAsrByAudio(speechProcessingManager!!, option.starburstType, createAssistantAsrCallback(sessionId))
        assistantAsrActive = true
        sendAssistantAsrEvent("assistant_asr_state", mapOf(
            "state" to "listening",
            "sessionId" to sessionId
        ))
        // The fallback is scheduled only after the state is marked active, because the fallback
        // job checks that flag when it wakes.
        scheduleAssistantAsrRecorderFallback(sessionId)
    }

    internal fun stopAssistantAsr() {
        // Nothing to stop when neither flag shows a session; this makes repeated stops and the
        // calls from dispose and cleanup harmless.
        if (!assistantAsrActive && assistantAsrSessionId == 0) {
            return
        }
        cancelAssistantAsrRecorderFallback()
        val sessionId = assistantAsrSessionId
        val startedAtMs = assistantAsrStartedAtMs
        val receivedText = assistantAsrReceivedText
        // Example: started at 10,000 ms and stopped at 11,500 ms gives 1500 ms; with no text
        // received, shouldRecover is true.
        val durationMs = if (startedAtMs > 0L) SystemClock.elapsedRealtime() - startedAtMs else 0L
        val shouldRecover = !receivedText && durationMs >= assistantAsrNoResultRecoveryMinMs
        // State is cleared before the SDK calls, so a fallback job that wakes up now sees the
        // session as over.
        assistantAsrActive = false
        assistantAsrSessionId = 0
        assistantAsrStartedAtMs = 0L
        assistantAsrReceivedText = false

        runCatching {
            val speechProcessingManager = StarBurstSdk.getInstance().clientApi.speechProcessingManager
            // 优先使用带会话 ID 的 stopRecoder(int)，否则退回无参版本
            val stopWithSession = speechProcessingManager.javaClass.methods.firstOrNull { method ->
                method.name == "stopRecoder" &&
                    method.parameterTypes.size == 1 &&
                    method.parameterTypes[0] == Int::class.javaPrimitiveType
            }
            if (stopWithSession != null) {
                stopWithSession.invoke(speechProcessingManager, sessionId)
            } else {
                SpeechProcessingManager::class.java.getMethod("stopRecoder").invoke(speechProcessingManager)
            }
        }.onFailure { error ->
            Log.w("TranslationChannel", "Assistant ASR stop failed: ${error.message}")
        }
        // The BLE recorder is stopped directly as well, which also covers a recorder started by
        // the fallback job.
        stopAssistantAsrBleRecorder("stopAssistantAsr")
        if (shouldRecover) {
            recoverAfterAssistantAsrNoResult("assistant_asr_no_result_on_stop", sessionId, durationMs)
        }
        sendAssistantAsrEvent("assistant_asr_state", mapOf(
            "state" to "idle",
            "sessionId" to sessionId
        ))
    }

    /**
     * Example: 250 ms after start, if the session id still matches, the session is active and the
     * recorder is not capturing, the recorder is started with a fallback listener; otherwise the
     * job does nothing.
     */
    private fun scheduleAssistantAsrRecorderFallback(sessionId: Int) {
        cancelAssistantAsrRecorderFallback()
        assistantAsrRecorderFallbackJob = scope.launch {
            delay(assistantAsrRecorderFallbackDelayMs)
            if (sessionId != assistantAsrSessionId || !assistantAsrActive) {
                return@launch
            }
            if (bleAudioRecorder.isCapturing()) {
                return@launch
            }
            Log.w(
                "TranslationChannel",
                "Assistant ASR SDK did not start BLE recorder; starting fallback recorder: session=$sessionId"
            )
            bleAudioRecorder.startRecording(AssistantAsrRecorderFallbackListener(sessionId, this@TranslationChannelHandler))
        }
    }

    internal fun cancelAssistantAsrRecorderFallback() {
        assistantAsrRecorderFallbackJob?.cancel()
        assistantAsrRecorderFallbackJob = null
    }

    private fun createAssistantAsrCallback(sessionId: Int) = AssistantAsrCallback(sessionId, this)

    /**
     * Stop errors are logged with the caller's reason and not thrown, so the stop paths continue.
     */
    internal fun stopAssistantAsrBleRecorder(reason: String) {
        runCatching {
            bleAudioRecorder.stopRecording()
        }.onFailure { error ->
            Log.w("TranslationChannel", "Assistant ASR BLE recorder stop failed ($reason): ${error.message}")
        }
    }

    /**
     * Asks the SDK bridge to recover with a fixed error code; a failure there is logged and
     * ignored.
     */
    internal fun recoverAfterAssistantAsrNoResult(reason: String, sessionId: Int, durationMs: Long) {
        Log.w(
            "TranslationChannel",
            "Assistant ASR produced no text; recovering StarBurst session: reason=$reason, session=$sessionId, duration=${durationMs}ms"
        )
        runCatching {
            starBurstSdkBridge.recoverAfterSessionError(reason, errorCode = "assistant_asr_no_recognition_text")
        }.onFailure { error ->
            Log.w("TranslationChannel", "Assistant ASR no-result recovery failed: ${error.message}")
        }
    }

    // SDK 不同版本的 startAsrByAudio 签名不同，通过反射依次匹配
    private fun startAssistantAsrByAudio(
        speechProcessingManager: Any,
        languageType: Any,
        callback: ISpeechProcessingCallback
    ) {
        // Tries three startAsrByAudio shapes in order: eight parameters including the language,
        // seven without it, then the callback alone. The first two receive the same fixed format
        // arguments. NoSuchMethodException is thrown when none match.
        val methods = speechProcessingManager.javaClass.methods.filter { it.name == "startAsrByAudio" }
        val intType = Int::class.javaPrimitiveType
        val booleanType = Boolean::class.javaPrimitiveType

        val withLanguageMethod = methods.firstOrNull { method ->
            val types = method.parameterTypes
            // isInstance checks the language value's runtime type, and isAssignableFrom accepts a
            // parameter declared as the callback's class or any of its supertypes.
            types.size == 8 &&
                types[0] == booleanType &&
                types[1].isInstance(languageType) &&
                types[2] == TTsFormat::class.java &&
                types[3] == String::class.java &&
                types[4] == String::class.java &&
                types[5] == intType &&
                types[6] == intType &&
                types[7].isAssignableFrom(callback.javaClass)
        }
        if (withLanguageMethod != null) {
            withLanguageMethod.invoke(speechProcessingManager, true, languageType, TTsFormat.PCM, "raw", "opus", 40, 320, callback)
            return
        }

        val withoutLanguageMethod = methods.firstOrNull { method ->
            val types = method.parameterTypes
            types.size == 7 &&
                types[0] == booleanType &&
                types[1] == TTsFormat::class.java &&
                types[2] == String::class.java &&
                types[3] == String::class.java &&
                types[4] == intType &&
                types[5] == intType &&
                types[6].isAssignableFrom(callback.javaClass)
        }
        if (withoutLanguageMethod != null) {
            withoutLanguageMethod.invoke(speechProcessingManager, true, TTsFormat.PCM, "raw", "opus", 40, 320, callback)
            return
        }

        // Last resort: this shape passes no language or format, so the SDK's own defaults apply.
        val callbackOnlyMethod = methods.firstOrNull { method ->
            val types = method.parameterTypes
            types.size == 1 && types[0].isAssignableFrom(callback.javaClass)
        } ?: throw NoSuchMethodException("startAsrByAudio(callback/raw+opus)")
        callbackOnlyMethod.invoke(speechProcessingManager, callback)
    }

    /**
     * Ensures a connection, validates the pair, normalizes both codes and resolves the language
     * options, in that order. Any failure throws before the SDK is asked to translate.
     */
    internal suspend fun translateTextViaStarBurst(text: String, from: String, to: String): String {
        ensureConnectedOrThrow()
        
        // 验证语言对
        val validationError = TranslationLanguageStore.validatePair(from, to)
        if (validationError != null) {
            throw IllegalArgumentException(validationError)
        }
        
        val sourceCode = TranslationLanguageStore.normalizeSourceCode(from)
        val targetCode = TranslationLanguageStore.normalizeTargetCode(to)
        
        // 获取源语言和目标语言选项
        val sourceOption = TranslationLanguageStore.findByCode(sourceCode)
            ?: throw IllegalArgumentException("unsupported source language: $from")
        val targetOption = TranslationLanguageStore.findByCode(targetCode)
            ?: throw IllegalArgumentException("unsupported target language: $to")
        
        // 调用 SDK 的文本翻译功能
        val speechProcessingManager = StarBurstSdk.getInstance().clientApi.speechProcessingManager
        // The whole SDK round trip, including waiting for its callbacks, is limited to 45 s.
        return withTimeout(45_000) {
            TranslateTextViaStarBurstTask(this@TranslationChannelHandler, speechProcessingManager, text, sourceOption, targetOption).translate(this)
        }
    }

    /**
     * Up to three attempts. A non-retryable error, or an error on the third attempt, is rethrown
     * at once. Retries wait 900 ms and then 1800 ms. Each attempt also checks the connection
     * again.
     */
    internal suspend fun requestByTextViaStarBurst(text: String, enableAutoReply: Boolean): String {
        var lastError: Throwable? = null
        val maxAttempts = 3

        repeat(maxAttempts) { index ->
            try {
                // The connection check is inside the try, so a connection failure whose message
                // matches a retryable pattern is retried too.
                ensureConnectedOrThrow()
                return requestByTextOnce(text, enableAutoReply)
            } catch (error: Throwable) {
                lastError = error
                val retryable = isRetryableRequestByTextError(error)
                Log.w("TranslationChannelHandler", "requestByText attempt=${index + 1} failed, retryable=$retryable, message=${error.message}", error)
                if (!retryable || index == maxAttempts - 1) {
                    throw error
                }
                delay(900L * (index + 1))
            }
        }

        throw IllegalStateException(lastError?.message ?: "requestByText failed")
    }

    /**
     * Images are compressed before the request, and there is a single attempt with no retry loop.
     */
    internal suspend fun recognizeImageViaStarBurst(prompt: String, imageBytes: ByteArray): String {
        ensureConnectedOrThrow()
        val compressedImageData = compressImageForRecognition(imageBytes)
        return recognizeImageOnce(prompt, compressedImageData)
    }

    /**
     * Ref boxes give the callback and failure-cleanup objects shared mutable state: the streamed
     * text and a flag marking whether the continuation has completed. Setup errors are passed to
     * the cleanup object instead of being thrown, and a cancellation action is registered for the
     * timeout. A blank prompt is replaced with a fixed default prompt.
     */
    private suspend fun recognizeImageOnce(prompt: String, imageBytes: ByteArray): String {
        val multiModalChatManager = StarBurstSdk.getInstance().clientApi.multiModalChatManager
        return withTimeout(imageRecognitionTimeoutMs) {
            suspendCancellableCoroutine { cont ->
                val aggregated = Ref.ObjectRef<String>().apply { element = "" }
                // 只允许完成一次，防止回调与异常重复恢复协程
                val completed = Ref.BooleanRef()
                val callback = RecognizeImageVoiceChatCallback(aggregated, this@TranslationChannelHandler, cont, multiModalChatManager, completed)

                runCatching {
                    multiModalChatManager.setVoiceChatCallback(callback)
                    val trimmedPrompt = prompt.trim()
                    multiModalChatManager.recognizeImageByText(
                        trimmedPrompt.ifEmpty { "请识别这张图片中的主要内容，提取可见文字和适合英语学习的关键词。" },
                        imageBytes
                    )
                }.onFailure { error ->
                    completeOnce(completed, RecognizeImageOnceCleanup(this@TranslationChannelHandler, scope, cont, error, multiModalChatManager))
                }

                cont.invokeOnCancellation(RecognizeImageCancelAction(scope, multiModalChatManager, this@TranslationChannelHandler))
            }
        }
    }

    /**
     * Timeout is checked first. Otherwise a message containing "quota exceed" or "error(4001)", in
     * any case, maps to the quota code, and everything else to the generic image error.
     */
    internal fun imageRecognitionErrorCode(error: Throwable): String {
        val message = error.message.orEmpty()
        return when {
            error is TimeoutCancellationException -> "IMAGE_RECOGNITION_TIMEOUT"
            message.contains("quota exceed", ignoreCase = true) ||
                message.contains("error(4001)", ignoreCase = true) ->
                "STARBURST_QUOTA_EXCEEDED"
            else -> "IMAGE_RECOGNITION_ERROR"
        }
    }

    /**
     * Bytes at or under the target size, and bytes that cannot be decoded, are returned unchanged.
     * Example: 4000x3000 scales by 0.256 to 1024x768, and 3000x4000 scales by 0.192 to 576x768.
     * Images are never enlarged.
     */
    private fun compressImageForRecognition(imageData: ByteArray): ByteArray {
        if (imageData.size <= imageRecognitionTargetBytes) {
            return imageData
        }

        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
            ?: return imageData
        val widthScale = imageRecognitionMaxWidth.toFloat() / bitmap.width.toFloat()
        val heightScale = imageRecognitionMaxHeight.toFloat() / bitmap.height.toFloat()
        val scale = minOf(1f, widthScale, heightScale)

        val scaledBitmap = if (scale < 1f) {
            val targetWidth = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
            val targetHeight = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
        } else {
            bitmap
        }

        try {
            // JPEG quality starts at 88 and drops by 10 per pass: 88, 78 and so on down to 28, at
            // most seven encodes. The last encode is returned even if it is still over the target,
            // and an empty result falls back to the original bytes.
            var quality = 88
            while (true) {
                val output = ByteArrayOutputStream()
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                if (output.size() <= imageRecognitionTargetBytes || quality <= 28) {
                    val compressed = output.toByteArray()
                    return if (compressed.isEmpty()) imageData else compressed
                }
                quality -= 10
            }
        } finally {
            // The identity check keeps a single bitmap from being recycled twice when no scaling
            // happened.
            if (scaledBitmap !== bitmap) {
                scaledBitmap.recycle()
            }
            bitmap.recycle()
        }
    }

    /**
     * Same pattern as image recognition. The callback collects streamed text into the shared box,
     * setup failures go to the failure-resume object, and cancellation, including this timeout,
     * runs the cancel cleanup.
     */
    private suspend fun requestByTextOnce(text: String, enableAutoReply: Boolean): String {
        val voiceChatManager = StarBurstSdk.getInstance().clientApi.voiceChatManager
        return withTimeout(requestByTextTimeoutMs) {
            suspendCancellableCoroutine { cont ->
                val aggregated = Ref.ObjectRef<String>().apply { element = "" }
                // 只允许完成一次，防止回调与异常重复恢复协程
                val completed = Ref.BooleanRef()
                val callback = RequestByTextVoiceChatCallback(aggregated, this@TranslationChannelHandler, cont, voiceChatManager, completed)

                runCatching {
                    voiceChatManager.setVoiceChatCallback(callback)
                    voiceChatManager.requestByText(text, enableAutoReply)
                }.onFailure { error ->
                    completeOnce(completed, RequestByTextFailureResume(scope, cont, error, voiceChatManager, this@TranslationChannelHandler))
                }

                cont.invokeOnCancellation(RequestByTextCancelCleanup(scope, voiceChatManager, this@TranslationChannelHandler))
            }
        }
    }

    /**
     * Joins streamed chunks. Blank chunks are ignored, a chunk that extends the current text
     * replaces it, and a chunk the text already ends with is dropped. Otherwise the longest
     * suffix/prefix overlap is joined once. Example: "hello wor" + "world" overlaps on "wor" and
     * gives "hello world"; with no overlap the two strings are concatenated.
     */
    internal fun mergeStreamingText(current: String, incoming: String): String {
        if (incoming.isBlank()) return current
        if (current.isEmpty()) return incoming
        if (incoming.startsWith(current)) return incoming
        if (current.endsWith(incoming)) return current

        val maxOverlap = minOf(current.length, incoming.length)
        for (overlap in maxOverlap downTo 1) {
            if (current.endsWith(incoming.substring(0, overlap))) {
                return current + incoming.substring(overlap)
            }
        }
        return current + incoming
    }

    private fun isRetryableRequestByTextError(error: Throwable): Boolean {
        // Matches case-insensitively on the error message and its cause's message together, so a
        // match in either one makes the error retryable.
        val text = ((error.message ?: "") + " " + (error.cause?.message ?: "")).lowercase()
        return text.contains("websocket.send")
            || text.contains("null object reference")
            || text.contains("voicechat")
            || text.contains("not authentication")
            || text.contains("requestbytext error")
    }
    /**
     * Every failure path returns an empty list: not connected, the 4 s timeout (a
     * TimeoutCancellationException is an Exception) and any SDK error.
     */
    internal suspend fun loadSpeakerList(): List<Map<String, Any?>> {
        return try {
            val (ready, _) = ensureConnectedWithResult()
            if (!ready) return emptyList()
            withTimeout(4_000) {
                loadSpeakerListFromSdk()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Skips entries with blank text and labels each remaining line by speaker. Example:
     * [{speaker_id: 2, text: " hi "}] gives "说话人2：hi"; a missing or blank id gives the bare "说话人"
     * label.
     */
    private fun buildSpeakerTranscript(results: List<Map<String, Any?>>): String {
        return results.mapNotNull { item ->
            val text = item["text"]?.toString()?.trim().orEmpty()
            if (text.isEmpty()) return@mapNotNull null

            val speakerLabel = when (val speakerId = item["speaker_id"]?.toString()?.trim().orEmpty()) {
                "", "0" -> {
                    if (speakerId.isBlank()) "说话人" else "说话人$speakerId"
                }
                else -> "说话人$speakerId"
            }

            "$speakerLabel：$text"
        }.joinToString(separator = "\n")
    }

    /**
     * Full teardown. ASR and its fallback stop, an active capture's recorder stops, the capture
     * file is deleted and TTS stops. The sink and the translation listener are then detached, and
     * the scope is cancelled last. After this no events are delivered, and onMethodCall cannot
     * launch work.
     */
    fun dispose() {
        cancelAssistantAsrRecorderFallback()
        stopAssistantAsr()
        if (assistantVoiceCaptureActive) {
            runCatching { bleAudioRecorder.stopRecording() }
        }
        cleanupAssistantVoiceCapture(deleteFile = true)
        stopCurrentTtsPlayback()
        eventSink = null
        translationManager.listener = null
        scope.cancel()
    }

    /**
     * Stops the assistant paths and releases the translation manager, but keeps the scope, sink
     * and listener, and leaves TTS playback running, so the handler can still take calls.
     */
    fun cleanup() {
        cancelAssistantAsrRecorderFallback()
        stopAssistantAsr()
        if (assistantVoiceCaptureActive) {
            runCatching { bleAudioRecorder.stopRecording() }
        }
        cleanupAssistantVoiceCapture(deleteFile = true)
        translationManager.release()
    }

    /**
     * Blocks the calling thread until playback ends, is stopped, or times out. It must not run on
     * the main thread. The buffer is sized to at least the whole clip.
     */
    internal fun playPcmBlocking(pcmData: ByteArray, sampleRate: Int, speed: Float) {
        val preparedPcm = preparePcmForPlayback(pcmData)
        val clampedSpeed = speed.coerceIn(0.7f, 2.0f)
        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(preparedPcm.size)

        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(minBufferSize)
            .build()

        // Publishing the track lets stopCurrentTtsPlayback stop it from another thread. The wait
        // loop then sees that the field no longer points to this track and exits.
        currentTtsTrack = track
        try {
            track.setVolume(1.0f)
            playbackRouteManager.applyPreferredDevice(track)
            applyPlaybackSpeed(track, sampleRate, clampedSpeed)
            track.play()
            var offset = 0
            // WRITE_BLOCKING may write only part of the data, so the loop resumes from the offset.
            // A zero or negative count, meaning an error or a stopped track, ends writing early.
            while (offset < preparedPcm.size) {
                val writeCount = track.write(preparedPcm, offset, preparedPcm.size - offset, AudioTrack.WRITE_BLOCKING)
                if (writeCount <= 0) break
                offset += writeCount
                playbackRouteManager.captureActualPlaybackDevice(track)
            }
            // Mono 16-bit means 2 bytes per frame. Example: 32,000 bytes at 16,000 Hz and speed
            // 1.0 give 16,000 frames, 1000 ms expected and a 3500 ms timeout; at speed 2.0, 500 ms
            // and 3000 ms.
            val totalFrames = preparedPcm.size / 2
            val expectedDurationMs = (totalFrames * 1000.0 / sampleRate / clampedSpeed).toLong().coerceAtLeast(200L)
            val timeoutMs = expectedDurationMs + 2500L
            val startTime = android.os.SystemClock.elapsedRealtime()
            // The loop polls every 20 ms. It stops when the play head reaches the last frame, the
            // track is stopped or replaced, or the timeout passes.
            while (currentTtsTrack === track && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                val playedFrames = track.playbackHeadPosition.coerceAtLeast(0)
                if (playedFrames >= totalFrames) {
                    break
                }
                if (android.os.SystemClock.elapsedRealtime() - startTime > timeoutMs) {
                    IxberaLogger.w("TranslationChannelHandler", "等待PCM播放完成超时: played=$playedFrames/$totalFrames, sampleRate=$sampleRate")
                    break
                }
                Thread.sleep(20)
            }
        } finally {
            // Stop and release are wrapped because stopCurrentTtsPlayback may already have
            // released this track.
            runCatching { track.stop() }
            runCatching { track.release() }
            if (currentTtsTrack === track) {
                currentTtsTrack = null
            }
        }
    }

    /**
     * Blocking like PCM playback. The bytes go to a temporary cache file that MediaPlayer reads
     * from, and the file is deleted in the finally block. A playback error seen while waiting is
     * thrown only after the wait loop ends.
     */
    internal fun playCompressedBlocking(audioData: ByteArray, speed: Float) {
        val clampedSpeed = speed.coerceIn(0.7f, 2.0f)
        val tempFile = File.createTempFile("tts_word_", ".mp3", context.cacheDir)
        tempFile.outputStream().use { it.write(audioData) }
        val player = MediaPlayer()
        currentTtsMediaPlayer = player
        var playbackError: String? = null
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setDataSource(tempFile.absolutePath)
            // Returning true marks the error as handled; the message is kept and thrown once
            // waiting ends.
            player.setOnErrorListener { _, what, extra ->
                playbackError = "MediaPlayer 播放失败: what=$what, extra=$extra"
                true
            }
            player.prepare()
            applyMediaPlaybackSpeed(player, clampedSpeed)
            playbackRouteManager.applyPreferredDevice(player, "MediaPlayer")
            player.start()
            playbackRouteManager.captureActualPlaybackDevice(player, "MediaPlayer")
            // getDuration can be -1 when unknown; the floor of 200 ms keeps the timeout positive.
            // Example: 3000 ms at speed 1.5 becomes 2000 ms, so the wait times out after 4500 ms.
            val expectedDurationMs = player.duration.coerceAtLeast(200)
            val actualDurationMs = (expectedDurationMs / clampedSpeed).roundToInt().coerceAtLeast(200)
            val timeoutMs = actualDurationMs + 2500L
            val startTime = android.os.SystemClock.elapsedRealtime()
            // isPlaying can throw once the player has been released by stopCurrentTtsPlayback;
            // that case counts as finished.
            while (currentTtsMediaPlayer === player && runCatching { player.isPlaying }.getOrDefault(false)) {
                if (android.os.SystemClock.elapsedRealtime() - startTime > timeoutMs) {
                    IxberaLogger.w("TranslationChannelHandler", "等待MP3播放完成超时: duration=${player.duration}, speed=$clampedSpeed")
                    break
                }
                Thread.sleep(20)
            }
            playbackError?.let { throw IllegalStateException(it) }
        } finally {
            runCatching { player.stop() }
            runCatching { player.release() }
            if (currentTtsMediaPlayer === player) currentTtsMediaPlayer = null
            runCatching { tempFile.delete() }
        }
    }

    private fun applyMediaPlaybackSpeed(player: MediaPlayer, speed: Float) {
        val clampedSpeed = speed.coerceIn(0.7f, 2.0f)
        runCatching {
            // Speed is applied after prepare. If setting it fails, only a warning is logged and
            // playback goes on at the player's current speed.
            val params = (player.playbackParams ?: PlaybackParams())
                .setSpeed(clampedSpeed)
            player.playbackParams = params
        }.onFailure { error ->
            IxberaLogger.w("TranslationChannelHandler", "设置 TTS MP3 本地播放语速失败: ${clampedSpeed}x, error=${error.message}")
        }
    }

    /**
     * Keys are tried in order "audioData", "audio_data", then "data". A list of numbers is
     * converted with truncation to a byte, so 200 becomes -56. Any non-number element makes the
     * whole result null.
     */
    internal fun extractAudioPayload(event: Map<String, Any?>?): ByteArray? {
        val raw = event?.get("audioData") ?: event?.get("audio_data") ?: event?.get("data")
        return when (raw) {
            is ByteArray -> raw
            is List<*> -> {
                val bytes = ByteArray(raw.size)
                for (index in raw.indices) {
                    val value = raw[index] as? Number ?: return null
                    bytes[index] = value.toInt().toByte()
                }
                bytes
            }
            else -> null
        }
    }

    private fun applyPlaybackSpeed(track: AudioTrack, sampleRate: Int, speed: Float) {
        val clampedSpeed = speed.coerceIn(0.7f, 2.0f)
        runCatching {
            // Same approach for AudioTrack: start from the existing params or new ones, and only
            // log when the speed cannot be set.
            val params = (track.playbackParams ?: PlaybackParams())
                .setSpeed(clampedSpeed)
            track.playbackParams = params
        }.onFailure { error ->
            IxberaLogger.w("TranslationChannelHandler", "设置 TTS 本地播放语速失败: ${clampedSpeed}x, sampleRate=$sampleRate, error=${error.message}")
        }
    }
    /**
     * Returns a new array in every case except input under 2 bytes, so the caller's data is never
     * changed. An odd final byte is dropped, and no gain is applied.
     */
    private fun preparePcmForPlayback(pcmData: ByteArray): ByteArray {
        if (pcmData.size < 2) {
            return pcmData
        }

        val evenSize = pcmData.size and 1.inv()
        if (evenSize != pcmData.size) {
            IxberaLogger.w("TranslationChannelHandler", "PCM 数据长度为奇数，裁剪最后1字节: ${pcmData.size}")
        }

        // 大端峰值明显高于小端峰值时，判定数据为大端字节序
        val littleEndianPeak = measurePeak(pcmData, littleEndian = true, evenSize = evenSize)
        val bigEndianPeak = measurePeak(pcmData, littleEndian = false, evenSize = evenSize)

        // Example: a little-endian peak of 300 and a big-endian peak of 20,000 lead to a swap,
        // because 20,000 > 1,200 and > 512. Quiet data under 512 is never swapped.
        val shouldSwapEndian = bigEndianPeak > littleEndianPeak * 4 && bigEndianPeak > 512
        val baseData = if (shouldSwapEndian) {
            swapEndian(pcmData, evenSize)
        } else {
            pcmData.copyOf(evenSize)
        }

        val basePeak = measurePeak(baseData, littleEndian = true, evenSize = baseData.size)
        // A zero peak means every sample is zero; the data is still returned for playback.
        if (basePeak <= 0) {
            IxberaLogger.w("TranslationChannelHandler", "PCM 峰值为0，可能为静音数据")
            return baseData
        }

        IxberaLogger.d(
            "TranslationChannelHandler",
            "PCM 分析: endian=${if (shouldSwapEndian) "BE->LE" else "LE"}, peak=$basePeak, gain=disabled"
        )
        return baseData
    }

    /**
     * Reads signed 16-bit samples in the chosen byte order. The Short conversion sign-extends, so
     * bytes 0x00, 0x80 read little-endian give -32768 and an amplitude of 32768.
     */
    private fun measurePeak(pcmData: ByteArray, littleEndian: Boolean, evenSize: Int): Int {
        var peak = 0
        var index = 0
        while (index + 1 < evenSize) {
            val sample = if (littleEndian) {
                (pcmData[index].toInt() and 0xFF) or (pcmData[index + 1].toInt() shl 8)
            } else {
                (pcmData[index + 1].toInt() and 0xFF) or (pcmData[index].toInt() shl 8)
            }.toShort().toInt()
            val amplitude = abs(sample)
            if (amplitude > peak) {
                peak = amplitude
            }
            index += 2
        }
        return peak
    }

    /**
     * Swaps each byte pair into a new array of evenSize length; any trailing odd byte is left out.
     */
    private fun swapEndian(pcmData: ByteArray, evenSize: Int): ByteArray {
        val swapped = ByteArray(evenSize)
        var index = 0
        while (index + 1 < evenSize) {
            swapped[index] = pcmData[index + 1]
            swapped[index + 1] = pcmData[index]
            index += 2
        }
        return swapped
    }

    /**
     * Can run on any thread while a blocking play method waits. Each player is released even if
     * stopping fails, and a field is cleared only if it still points to the same object. The
     * blocking method's own finally then repeats stop and release inside runCatching.
     */
    internal fun stopCurrentTtsPlayback() {
        currentTtsTrack?.let { track ->
            try {
                track.pause()
                track.flush()
                track.stop()
            } catch (_: Exception) {
                // 停止失败时仍然释放
            } finally {
                track.release()
                if (currentTtsTrack === track) {
                    currentTtsTrack = null
                }
            }
        }
        currentTtsMediaPlayer?.let { player ->
            runCatching { player.stop() }
            runCatching { player.reset() }
            runCatching { player.release() }
            if (currentTtsMediaPlayer === player) {
                currentTtsMediaPlayer = null
            }
        }
    }

    internal suspend fun ensureConnectedOrThrow() {
        // Waits up to 30 s for the bridge to report a connection; a timeout surfaces as
        // TimeoutCancellationException to callers.
        withTimeout(30_000) {
            suspendCancellableCoroutine<Unit> { cont ->
                starBurstSdkBridge.ensureConnected(EnsureConnectedOrThrowCallback(cont))
            }
        }
    }

    /**
     * Same wait, but returns a ready flag with an optional message; callers such as
     * loadSpeakerList check the flag.
     */
    internal suspend fun ensureConnectedWithResult(): Pair<Boolean, String?> {
        return withTimeout(30_000) {
            suspendCancellableCoroutine<Pair<Boolean, String?>> { cont ->
                starBurstSdkBridge.ensureConnected(EnsureConnectedWithResultCallback(cont))
            }
        }
    }

    /**
     * Returns false when no credentials are stored or initialization throws; otherwise returns the
     * bridge's own result.
     */
    internal fun initializeSdkIfPossible(): Boolean {
        return try {
            val credentials = CredentialsManager.getInstance(context).getCredentials()
            if (credentials == null) {
                Log.e("TranslationChannelHandler", "初始化 SDK 失败：未找到 StarBurst 配置")
                return false
            }

            starBurstSdkBridge.initializeSdk(credentials)
        } catch (e: Exception) {
            Log.e("TranslationChannelHandler", "初始化 SDK 失败", e)
            false
        }
    }

}
