/*
 * Runs one speech session at a time, either translation or recognition only, on top of the
 * StarBurst SDK, with audio taken from a BLE recorder. start and startAsr run their prerequisite
 * checks on an IO coroutine: HFP headset, SDK credentials and init, BLE readiness with reconnect,
 * then authentication. The internal start then stores the session settings, takes a new session
 * id, clears all per-session state and asks the SDK's speech processing manager to begin, reaching
 * many of its methods by reflection with fallbacks. activeSessionId is the shared guard: later
 * steps compare their own id with it, and stop sets it to 0, so work from a replaced or stopped
 * session drops out. Synthesized audio waits in audioBuffers, keyed by definiteIndex, until its
 * pending record is finalized, either by a flush job once chunks go quiet or by stop. A finalized
 * record is faded out, optionally saved, queued for playback and reported to the listener.
 */
package net.ixbera.platform.translation

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.core.asr.AsrRes
import com.pellanex.sdk.req.TTsFormat
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import net.ixbera.platform.api.AudioPlaybackEvent
import net.ixbera.platform.audio.AudioQueueManager
import net.ixbera.platform.audio.BleAudioRecorder
import net.ixbera.platform.error.TranslationErrorConfig
import net.ixbera.platform.util.CredentialsManager

/**
 * Collaborators come in through the constructor. bleReadyChecker defaults to asking the recorder
 * whether it is ready. bleReconnectRequester defaults to a lambda that reports no request was
 * sent, so without a custom one triggerBleReconnect only polls readiness.
 */
class TranslationManager(
    private val context: Context,
    internal val starBurstSdkBridge: StarBurstSdkBridge,
    internal val audioQueueManager: AudioQueueManager,
    internal val bleAudioRecorder: BleAudioRecorder,
    private val bleReadyChecker: () -> Boolean = { bleAudioRecorder.isReady() },
    private val bleReconnectRequester: suspend () -> Boolean = { false }
) {
    companion object {
        private const val TAG = "TranslationManager"
        /**
         * Upper bound on how long the recorder's start gate waits for the recognition socket to
         * open; with the 50 ms poll below that is about 16 checks.
         */
        private const val ASR_SOCKET_READY_TIMEOUT_MS = 800L
        private const val ASR_SOCKET_READY_POLL_MS = 50L
        private const val NON_AUTO_INITIAL_FLUSH_DELAY_MS = 80L
        /**
         * A pending record counts as complete once 240 ms have passed since its last TTS chunk.
         */
        private const val NON_AUTO_TTS_IDLE_WINDOW_MS = 240L
        /**
         * schedulePendingAudioFlush checks at most 40 times, 80 ms apart, so a record whose chunks
         * never go quiet is finalized about 3.2 s after the initial delay.
         */
        private const val NON_AUTO_FLUSH_POLL_MS = 80L
        private const val NON_AUTO_FLUSH_MAX_CHECKS = 40
    }

    // Result for one finished utterance; because audioData is a ByteArray, the generated equals
    // and hashCode compare it by reference, not by content.
    data class TranslationResult(
        val recordId: String,
        val originalText: String,
        val translatedText: String,
        val sourceLanguageCode: String,
        val targetLanguageCode: String,
        val audioFilePath: String?,
        val audioData: ByteArray?,
        val sampleRate: Int?,
        val timestamp: Long
    ) {
        /**
         * Flattens the result into snake_case keys; null audio fields stay in the map as null
         * values rather than being dropped.
         */
        fun toMap(): Map<String, Any?> {
            return mapOf(
                "record_id" to recordId,
                "original_text" to originalText,
                "translated_text" to translatedText,
                "source_language" to sourceLanguageCode,
                "target_language" to targetLanguageCode,
                "audio_file_path" to audioFilePath,
                "audio_data" to audioData,
                "sample_rate" to sampleRate,
                "timestamp" to timestamp
            )
        }
    }

    // Callbacks for session state, recognition text, finished audio and playback. Members with
    // bodies default to doing nothing, so implementers override only what they need. Start results
    // and failures are delivered from the IO coroutine that runs the start.
    interface Listener {
        fun onSessionStarted()
        fun onSessionStartFailed(errorCode: String, errorMessage: String)
        fun onSessionClosed()
        fun onRecognizing(originalText: String, translatedText: String)
        fun onFinalResult(result: TranslationResult)
        fun onTranslation(text: String, isFinal: Boolean = false) {}
        fun onError(errorCode: String, errorMessage: String)
        fun onAudioPlaybackStart(audioId: String) {}
        fun onAudioPlaybackComplete(audioId: String) {}
        fun onAudioPlaybackError(audioId: String, error: String) {}
        fun onAudioInputStarted(sessionId: Int, reason: String, evidence: Map<String, Any?>) {}
        fun onAudioDataReady(recordId: String, audioData: ByteArray, filePath: String?, sampleRate: Int?) {}
        fun onAsrResult(text: String, isFinal: Boolean) {}
        fun onSpeakerResult(results: List<Map<String, Any>>) {} // 说话人分离结果
    }

    // Read at the moment of each callback; release sets it to null, after which no further events
    // are delivered.
    var listener: Listener? = null

    // Main-thread scope under a SupervisorJob, so one failed child such as a flush job does not
    // cancel the others. Start work switches to Dispatchers.IO explicitly, and release cancels the
    // whole scope.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Created on first use, which happens only when a record is finalized while
    // shouldSaveAudioFiles is on.
    internal val audioStore by lazy { TranslationAudioStore(context) }
    // Set to true only after the SDK start call returns for the current session, and back to false
    // by stop. start and startAsr use it to decide whether an old session must be stopped first.
    internal val isActive = AtomicBoolean(false)
    // TTS PCM bytes per definiteIndex. finalizePendingAudioRecord and extractAudioBuffer remove an
    // entry when they take its audio, and each new session clears the map.
    internal val audioBuffers = ConcurrentHashMap<Int, ByteArrayOutputStream>()
    // Created with no replay and no extra buffer. With no collectors an emit returns at once and
    // the event is lost; with collectors it suspends until they take it.
    private val _audioPlaybackEvents = MutableSharedFlow<AudioPlaybackEvent>()
    val audioPlaybackEvents: SharedFlow<AudioPlaybackEvent> = _audioPlaybackEvents.asSharedFlow()
    /** 识别完成的原文队列 */
    internal val finalOriginalTextQueue = ConcurrentLinkedQueue<String>()
    /** 当前识别中的原文（实时更新）*/
    @Volatile
    internal var currentRecognizingOriginal = ""
    /** 当前识别中的译文（实时更新）*/
    @Volatile
    internal var currentRecognizingTranslated = ""
    /** recordId -> 待收口的录音信息 */
    internal val pendingAudioRecords = ConcurrentHashMap<Long, PendingAudioRecordMeta>()
    /** recordId -> 延迟收口任务 */
    private val pendingAudioFlushJobs = ConcurrentHashMap<Long, Job>()
    /** definiteIndex -> 上次收到 TTS 音频碎片的时间戳 */
    internal val ttsChunkLastAt = ConcurrentHashMap<Int, Long>()
    /** 最近一次收到 TTS 碎片的 definiteIndex，缺少 definiteIndex 时作为兜底 */
    @Volatile
    internal var lastTtsDefiniteIndex = -1
    // Source of session ids; incrementAndGet makes the first id 1, so ids are positive and 0 in
    // activeSessionId stands for no session.
    private val sessionCounter = AtomicInteger(0)
    // Id of the session being started or running. It is written before the SDK start call, so a
    // concurrent stop can clear it and make the pending start undo itself.
    @Volatile
    internal var activeSessionId = 0

    // Normalized codes from the last start or updateLanguages. autoRestartTranslation looks them
    // up again, and in ASR mode the target is set equal to the source.
    @Volatile
    internal var currentSourceCode: String = "zh-CN"

    @Volatile
    internal var currentTargetCode: String = "en-US"
    @Volatile
    private var currentSpeakerId: String? = null
    @Volatile
    private var currentSpeakerType: String? = null
    // startInternal stores this unclamped. Every place that applies it to playback clamps it to
    // 0.7..2.0 first.
    @Volatile
    private var currentSpeechSpeed: Float = 1.0f
    // Set from the start argument by startInternal and forced off by startAsrInternal; this class
    // only writes it.
    @Volatile
    internal var enableStreamAudio: Boolean = true

    @Volatile
    internal var shouldSaveAudioFiles: Boolean = false
    // Decides whether the first-packet recording event reaches the listener; only TRANSLATION mode
    // forwards it.
    @Volatile
    private var currentSessionMode: SessionMode = SessionMode.TRANSLATION

    // traceSessionId and traceStartedAtMs mark which session traceSession accepts nodes for, and
    // when that trace began on the elapsedRealtime clock.
    @Volatile
    private var traceSessionId: Int = 0

    @Volatile
    private var traceStartedAtMs: Long = 0L

    // One-shot trace flags, all reset by resetSessionTrace at each session start.
    @Volatile
    internal var firstNonEmptyAsrTraced: Boolean = false

    @Volatile
    internal var asrDefiniteTrueTraced: Boolean = false

    @Volatile
    internal var firstTranslateTextTraced: Boolean = false

    @Volatile
    internal var firstTtsStreamPieceTraced: Boolean = false

    @Volatile
    private var firstPlaybackStartTraced: Boolean = false

    init {
        // The sink reacts only to the first BLE packet of a recording, and only while a
        // translation session id is set. Other events, ASR sessions and the idle state are
        // ignored. The event's data map is passed on unchanged as evidence.
        bleAudioRecorder.recordingEventSink = setRecordingEventSink@{ event, data ->
            if (event != "first_ble_audio_packet") return@setRecordingEventSink
            // Read once into a local, so the checks and the callback see the same id even if a
            // stop changes activeSessionId meanwhile.
            val sessionId = activeSessionId
            if (sessionId <= 0) return@setRecordingEventSink
            if (currentSessionMode != SessionMode.TRANSLATION) return@setRecordingEventSink
            val reason = event.toString()
            traceSession(sessionId, "audio_input_started", "reason=$reason")
            listener?.onAudioInputStarted(sessionId, reason, data)
        }
    }

    // Reports the isActive flag, which stays false during the prerequisite checks and the SDK
    // start call.
    fun hasActiveSession(): Boolean = isActive.get()

    data class PrerequisiteCheckResult(
        val success: Boolean,
        val errorCode: String? = null,
        val errorMessage: String? = null
    )

    enum class SessionMode {
        TRANSLATION,
        ASR
    }

    // Per-record data for audio that is still being collected. The whole value acts as a token:
    // finalizePendingAudioRecord removes the entry only while the stored value still equals this
    // one.
    data class PendingAudioRecordMeta(
        val definiteIndex: Int,
        val sampleRate: Int,
        val enqueuePlayback: Boolean
    )

    // Points the trace at a new session and clears every first-event flag. traceSessionId is
    // assigned first so that the closing traceSession call passes its id check.
    private fun resetSessionTrace(sessionId: Int, mode: SessionMode) {
        traceSessionId = sessionId
        traceStartedAtMs = SystemClock.elapsedRealtime()
        firstNonEmptyAsrTraced = false
        asrDefiniteTrueTraced = false
        firstTranslateTextTraced = false
        firstTtsStreamPieceTraced = false
        firstPlaybackStartTraced = false
        traceSession(
            sessionId = sessionId,
            node = "session_trace_start",
            detail = "mode=$mode source=$currentSourceCode target=$currentTargetCode"
        )
    }

    // Drops nodes for id 0, or for any session other than the one last passed to
    // resetSessionTrace. Elapsed time is measured from that reset, or is -1 when no start time is
    // set.
    internal fun traceSession(sessionId: Int, node: String, detail: String = "") {
        if (sessionId <= 0) return
        if (sessionId != traceSessionId) return
        val startMs = traceStartedAtMs
        val nowMs = SystemClock.elapsedRealtime()
        val elapsedMs = if (startMs > 0L) nowMs - startMs else -1L
        val extra = if (detail.isBlank()) "" else " $detail"
    }

    // Validates the pair before normalizing, then requires both normalized codes to exist in the
    // language store. On any failure it throws IllegalArgumentException and leaves the current
    // codes unchanged. A running session keeps its SDK languages; autoRestartTranslation and
    // tracing read the new codes.
    fun updateLanguages(sourceLanguageCode: String, targetLanguageCode: String) {
        val languageError = TranslationLanguageStore.validatePair(sourceLanguageCode, targetLanguageCode)
        if (languageError != null) {
            throw IllegalArgumentException(languageError)
        }

        val normalizedSource = TranslationLanguageStore.normalizeSourceCode(sourceLanguageCode)
        val normalizedTarget = TranslationLanguageStore.normalizeTargetCode(targetLanguageCode)
        val sourceConfig = TranslationLanguageStore.findByCode(normalizedSource)
        val targetConfig = TranslationLanguageStore.findByCode(normalizedTarget)

        if (sourceConfig == null) {
            throw IllegalArgumentException("unsupported source language: $sourceLanguageCode")
        }
        if (targetConfig == null) {
            throw IllegalArgumentException("unsupported target language: $targetLanguageCode")
        }

        currentSourceCode = normalizedSource
        currentTargetCode = normalizedTarget
    }

    /**
     * 更新语速：
     * - 更新 currentSpeechSpeed（供下次 start 使用）
     * - 实时作用于当前播放队列
     */
    fun updateSpeechSpeed(speechSpeed: Float) {
        // Clamps to 0.7..2.0, so 2.5 becomes 2.0 and 0.5 becomes 0.7, and applies the speed to the
        // playback queue at once. The stored value is also what autoRestartTranslation reapplies.
        val clamped = speechSpeed.coerceIn(0.7f, 2.0f)
        currentSpeechSpeed = clamped
        audioQueueManager.setPlaybackSpeed(clamped)
        if (isActive.get()) {
            // 活跃会话：只更新播放队列速度，SDK 参数下次 start 才生效
        }
    }

    /**
     * 更新说话人：
     * - 更新当前 speaker 状态（下次 start 使用）
     * - 若当前有活跃会话，立即应用到 SDK session
     */
    fun updateSpeaker(speakerId: String?, speakerType: String? = null) {
        // Blank ids become null. A blank or null type keeps the previous type, or "default" if
        // there was none, so passing only an id does not reset a custom type.
        currentSpeakerId = speakerId?.takeIf { it.isNotBlank() }
        currentSpeakerType = speakerType?.takeIf { it.isNotBlank() } ?: currentSpeakerType ?: "default"
        // Applied live only once a session has fully started. While a start is still in progress
        // nothing is applied, and startInternal then overwrites these fields with its own
        // arguments.
        if (isActive.get() && activeSessionId > 0) {
            // 活跃会话立即应用新音色
            try {
                // Any failure, including a missing SDK instance, is only logged;
                // autoRestartTranslation reuses the stored values.
                val processingManager = StarBurstSdk.getInstance().clientApi.speechProcessingManager
                applySessionSpeakerIfNeeded(
                    processingManager = processingManager,
                    sessionId = activeSessionId,
                    speakerType = currentSpeakerType,
                    speakerId = currentSpeakerId
                )
            } catch (e: Throwable) {
                Log.w(TAG, "⚠️ 活动会话应用音色失败，将于下次启动生效: ${e.message}")
            }
        }
    }

    fun enableAudioFileSaving(enabled: Boolean) {
        shouldSaveAudioFiles = enabled
    }

    /**
     * 检查蓝牙耳机连接状态。
     */
    @SuppressLint("MissingPermission")
    private fun isBluetoothHeadsetConnected(): Boolean {
        // Returns true only when the adapter is enabled and the HEADSET profile reports
        // STATE_CONNECTED; any exception yields false.
        return try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null || !adapter.isEnabled) {
                Log.w(TAG, "蓝牙适配器不可用或未启用")
                return false
            }

            // 查询 Headset Profile 连接状态：BluetoothProfile.HEADSET = 1
            val headsetState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
            val isHeadsetConnected = (headsetState == BluetoothProfile.STATE_CONNECTED)

            if (!isHeadsetConnected) {
                Log.w(TAG, "❌ 没有已连接的蓝牙设备 (Headset Profile 状态: $headsetState)")
                return false
            }

            // 读取带有 Headset/Handsfree UUID 的已配对设备详情
            try {
                // This bonded-device scan does not change the result; a failure inside it is
                // logged and the headset state is still returned.
                val bondedDevices = adapter.bondedDevices
                val connectedDevices = bondedDevices.filter { device ->
                    device.uuids?.any { uuid ->
                        val uuidStr = uuid.toString().lowercase()
                        uuidStr.contains("111e") || uuidStr.contains("1108")
                    } ?: false
                }

                connectedDevices.forEach { device ->
                    device.name
                    device.address
                }
            } catch (e: Exception) {
                Log.w(TAG, "获取设备详情失败: ${e.message}")
            }

            isHeadsetConnected
        } catch (e: Exception) {
            Log.e(TAG, "检查蓝牙连接状态失败", e)
            false
        }
    }

    // If a session is active, it is stopped synchronously and the caller's thread sleeps 100 ms.
    // The checks and the actual start then run on an IO coroutine, so this returns before the
    // session is up. The outcome arrives through onSessionStarted or onSessionStartFailed.
    fun start(
        sourceLanguageCode: String,
        targetLanguageCode: String,
        speechSpeed: Float = 1.0f,
        speakerId: String? = null,
        speakerType: String? = null,
        enableStreamAudio: Boolean = true,
        enableSpeakerSeparation: Boolean = false
    ) {
        // 防止重复启动：如果已经有活动会话，先停止
        if (isActive.get()) {
            Log.w(TAG, "已有活动的翻译会话 #$activeSessionId,自动停止后重新启动")
            stop()
            // 等待 100ms 让清理完成
            Thread.sleep(100)
        }

        scope.launch(Dispatchers.IO) {
            val prerequisiteCheck = ensurePrerequisites()
            // A failed check reports its own code and message; 3002 and a generic message are used
            // only when the result carries none.
            if (!prerequisiteCheck.success) {
                Log.e(TAG, "❌ 前置条件检查失败: ${prerequisiteCheck.errorMessage}")
                listener?.onSessionStartFailed(
                    prerequisiteCheck.errorCode ?: "3002",
                    prerequisiteCheck.errorMessage ?: "启动条件不满足"
                )
                return@launch
            }

            startInternal(sourceLanguageCode, targetLanguageCode, speechSpeed, speakerId, speakerType, enableStreamAudio, enableSpeakerSeparation)
        }
    }

    // Same flow as start, for a recognition-only session: prerequisites first, then
    // startAsrInternal on the IO coroutine.
    fun startAsr(sourceLanguageCode: String, enableSpeakerSeparation: Boolean = false) {
        if (isActive.get()) {
            Log.w(TAG, "已有活动的语音会话 #$activeSessionId,自动停止后重新启动")
            stop()
            Thread.sleep(100)
        }

        scope.launch(Dispatchers.IO) {
            val prerequisiteCheck = ensurePrerequisites()
            if (!prerequisiteCheck.success) {
                Log.e(TAG, "❌ 前置条件检查失败: ${prerequisiteCheck.errorMessage}")
                listener?.onSessionStartFailed(
                    prerequisiteCheck.errorCode ?: "3002",
                    prerequisiteCheck.errorMessage ?: "启动条件不满足"
                )
                return@launch
            }

            startAsrInternal(sourceLanguageCode, enableSpeakerSeparation)
        }
    }

    // Checks run in a fixed order and stop at the first failure: HFP headset, SDK init, BLE
    // readiness with reconnect, SDK init again, then authentication. The second SDK check
    // re-initializes only if the SDK still reports uninitialized after the BLE step. The !! on
    // each error lookup requires TranslationErrorConfig to define every code used here.
    private suspend fun ensurePrerequisites(): PrerequisiteCheckResult {
        if (!isBluetoothHeadsetConnected()) {
            Log.e(TAG, "   ❌ HFP蓝牙未连接")
            val errorInfo = TranslationErrorConfig.getErrorInfo("1001")!!
            return PrerequisiteCheckResult(
                success = false,
                errorCode = errorInfo.code,
                errorMessage = errorInfo.userMessage
            )
        }

        if (!checkSdkInitialization()) {
            Log.w(TAG, "   ⚠️ SDK未初始化,在BLE检查前先初始化...")
            if (!initializeSdk()) {
                Log.e(TAG, "   ❌ SDK初始化失败")
                val errorInfo = TranslationErrorConfig.getErrorInfo("2003")!!
                return PrerequisiteCheckResult(
                    success = false,
                    errorCode = errorInfo.code,
                    errorMessage = errorInfo.userMessage
                )
            }
        }

        if (!checkBleConnection()) {
            Log.w(TAG, "   ⚠️ BLE未连接,尝试触发自动重连...")
            if (!triggerBleReconnect()) {
                Log.e(TAG, "   ❌ BLE重连失败")
                val errorInfo = TranslationErrorConfig.getErrorInfo("1001")!!
                // The BLE failure reuses code 1001 but with its own message instead of the
                // configured user message.
                return PrerequisiteCheckResult(
                    success = false,
                    errorCode = errorInfo.code,
                    errorMessage = "BLE设备未连接,请检查蓝牙连接"
                )
            }
        }

        if (!checkSdkInitialization()) {
            Log.w(TAG, "   ⚠️ SDK未初始化,尝试初始化...")
            if (!initializeSdk()) {
                Log.e(TAG, "   ❌ SDK初始化失败")
                val errorInfo = TranslationErrorConfig.getErrorInfo("2003")!!
                return PrerequisiteCheckResult(
                    success = false,
                    errorCode = errorInfo.code,
                    errorMessage = errorInfo.userMessage
                )
            }
        }

        if (!ensureAuthentication()) {
            Log.e(TAG, "   ❌ StarBurst鉴权失败或超时")
            val errorInfo = TranslationErrorConfig.getErrorInfo("1004")!!
            return PrerequisiteCheckResult(
                success = false,
                errorCode = errorInfo.code,
                errorMessage = errorInfo.userMessage
            )
        }

        return PrerequisiteCheckResult(success = true)
    }

    // Wraps the injected checker so that an exception counts as not ready.
    private fun checkBleConnection(): Boolean {
        return try {
            bleReadyChecker()
        } catch (e: Exception) {
            Log.e(TAG, "❌ 检查BLE连接状态失败", e)
            false
        }
    }

    // Makes up to 4 rounds, each one reconnect request, 6 readiness checks 350 ms apart and a 500
    // ms pause, then 8 more checks 400 ms apart. Worst case is 4 × (2100 + 500) + 3200 = 13600 ms
    // of delay plus the requester's own time. Because repeat is inline, return true inside it
    // leaves the whole function as soon as BLE is ready.
    private suspend fun triggerBleReconnect(): Boolean {
        return try {
            // 多轮请求重连，每轮后轮询等待 BLE 就绪
            repeat(4) { round ->
                val requested = bleReconnectRequester()
                // A request that was not sent is only logged and polling still runs, which is all
                // that happens with the default requester.
                if (!requested) {
                    Log.w(TAG, "⚠️ BLE 重连请求未发出（round=${round + 1}）")
                }
                repeat(6) {
                    if (checkBleConnection()) return true
                    delay(350)
                }
                delay(500)
            }
            repeat(8) {
                if (checkBleConnection()) return true
                delay(400)
            }
            false
        } catch (e: Exception) {
            Log.e(TAG, "触发BLE重连失败", e)
            false
        }
    }

    // Counts as initialized only when stored credentials exist and the bridge says it is
    // initialized; an exception counts as not initialized.
    private fun checkSdkInitialization(): Boolean {
        return try {
            CredentialsManager.getInstance(context).getCredentials() != null &&
                    starBurstSdkBridge.isInitialized()
        } catch (e: Exception) {
            Log.e(TAG, "检查SDK初始化状态失败", e)
            false
        }
    }

    // Returns false without calling the bridge when no credentials are stored; otherwise the
    // result is whatever the bridge's initializeSdk returns.
    private fun initializeSdk(): Boolean {
        return try {
            val credentials = CredentialsManager.getInstance(context).getCredentials()
            if (credentials == null) {
                Log.e(TAG, "未找到 StarBurst 配置")
                return false
            }
            starBurstSdkBridge.initializeSdk(credentials)
        } catch (e: Exception) {
            Log.e(TAG, "初始化SDK失败", e)
            false
        }
    }

    // Turns the bridge's connect callback into a suspend result with a 10 s ceiling. The callback
    // and the timeout coroutine both lock on resumed, and only the first to arrive resumes,
    // because resuming a continuation twice throws. The timeout coroutine is not cancelled when
    // the callback wins; after 10 s it finds resumed set and does nothing.
    private suspend fun ensureAuthentication(): Boolean = suspendCancellableCoroutine { continuation ->
        val resumed = Ref.BooleanRef()

        starBurstSdkBridge.ensureConnected { connected ->
            synchronized(resumed) {
                if (!resumed.element) {
                    resumed.element = true
                    continuation.resume(connected)
                }
            }
        }
        // 鉴权超时兜底
        scope.launch {
            delay(10_000L)
            synchronized(resumed) {
                if (!resumed.element) {
                    resumed.element = true
                    continuation.resume(false)
                }
            }
        }
    }

    // Repeats the language validation done on the public path, but reports 3001 through
    // onSessionStartFailed instead of throwing, then records the session settings.
    private fun startInternal(
        sourceLanguageCode: String,
        targetLanguageCode: String,
        speechSpeed: Float,
        speakerId: String?,
        speakerType: String?,
        enableStreamAudio: Boolean,
        enableSpeakerSeparation: Boolean
    ) {
        val compatibilityError = TranslationLanguageStore.validatePair(sourceLanguageCode, targetLanguageCode)
        if (compatibilityError != null) {
            val errorInfo = TranslationErrorConfig.getErrorInfo("3001")!!
            Log.e(TAG, "[${errorInfo.code}] $compatibilityError: source=$sourceLanguageCode, target=$targetLanguageCode")
            listener?.onSessionStartFailed(errorInfo.code, compatibilityError)
            return
        }

        val normalizedSourceCode = TranslationLanguageStore.normalizeSourceCode(sourceLanguageCode)
        val normalizedTargetCode = TranslationLanguageStore.normalizeTargetCode(targetLanguageCode)
        val sourceConfig = TranslationLanguageStore.findByCode(normalizedSourceCode)
        val targetConfig = TranslationLanguageStore.findByCode(normalizedTargetCode)
        if (sourceConfig == null || targetConfig == null) {
            val errorInfo = TranslationErrorConfig.getErrorInfo("3001")!!
            Log.e(TAG, "[${errorInfo.code}] 不支持的语言: source=$sourceLanguageCode, target=$targetLanguageCode")
            listener?.onSessionStartFailed(errorInfo.code, errorInfo.userMessage)
            return
        }

        currentSourceCode = normalizedSourceCode
        currentTargetCode = normalizedTargetCode
        // Kept as given; it is clamped only where it is applied to playback.
        currentSpeechSpeed = speechSpeed
        currentSpeakerId = speakerId?.takeIf { it.isNotBlank() }
        currentSpeakerType = speakerType?.takeIf { it.isNotBlank() } ?: "default"
        this.enableStreamAudio = enableStreamAudio

        val sdkSourceLangType = sourceConfig.starburstType
        val sdkTargetLangType = targetConfig.starburstType

        currentSessionMode = SessionMode.TRANSLATION
        // A fresh id is taken and published before any SDK call. All buffers, pending records,
        // flush jobs and text state are cleared so nothing from the previous session carries into
        // this one.
        val sessionId = sessionCounter.incrementAndGet()
        activeSessionId = sessionId
        resetSessionTrace(sessionId, currentSessionMode)
        audioBuffers.clear()
        pendingAudioRecords.clear()
        cancelAllPendingFlushJobs()
        ttsChunkLastAt.clear()
        lastTtsDefiniteIndex = -1
        finalOriginalTextQueue.clear()
        currentRecognizingOriginal = ""
        currentRecognizingTranslated = ""
        // 动态变速：直接通过 audioQueueManager 设置播放速度
        val speed = speechSpeed.coerceIn(0.7f, 2.0f)
        audioQueueManager.setPlaybackSpeed(speed)
        try {
            // Installs the BLE recorder globally, then tries to bind it to this session id as
            // well; if the per-session bind is unavailable, the global recorder stays in use.
            StarBurstSdk.getInstance().setAudioRecorder(bleAudioRecorder)
            bleAudioRecorder.isRecoderFromEarphone = false

            val processingManager = StarBurstSdk.getInstance().clientApi.speechProcessingManager
            val callback = createSpeechCallback(sessionId, currentSessionMode)

            bindAudioRecorderForSession(processingManager, sessionId)
            applySessionSpeakerIfNeeded(
                processingManager = processingManager,
                sessionId = sessionId,
                speakerType = currentSpeakerType,
                speakerId = currentSpeakerId
            )
            configureSpeakerSeparation(processingManager, enableSpeakerSeparation)
            traceSession(
                sessionId = sessionId,
                node = "start_translate_by_audio_call",
                detail = "source=$sdkSourceLangType target=$sdkTargetLangType codec=opus"
            )
            // The gate is installed before the SDK start. When invoked, it polls this session's
            // recognition socket for up to 800 ms and reports whether recording may begin.
            bleAudioRecorder.startGate = {
                awaitAsrSocketReadyForRecording(processingManager, sessionId)
            }

            // autoAiVoice=true, ttsFormat=PCM, codec=opus, frameMs=40, prcattr=raw
            processingManager.startTranslateByAudio(
                sessionId,
                sdkSourceLangType,
                sdkTargetLangType,
                true,                          // autoAiVoice - 开启自动AI音色
                TTsFormat.PCM,                 // ttsFormat - PCM 格式
                null,                          // params
                "raw",                         // prcattr - 原始音频接收
                "opus",                        // codec - Opus 编码
                40,                            // frameMs - 帧长度40ms
                320,
                callback
            )
            traceSession(sessionId, "start_translate_by_audio_return")

            // isActive becomes true only after startTranslateByAudio returns, and only if no stop
            // or newer start has replaced this sessionId in the meantime. Otherwise this session's
            // recorder is stopped.
            if (sessionId == activeSessionId) {
                isActive.set(true)
                listener?.onSessionStarted()
            } else {
                stopRecorderForSession(processingManager, sessionId)
            }
        } catch (e: Exception) {
            // The gate is removed so the recorder does not wait on a session that never started.
            // The listener is told, and activeSessionId is cleared, only if no stop or newer start
            // has already taken over.
            bleAudioRecorder.startGate = null
            val errorInfo = TranslationErrorConfig.getErrorInfo("3002")!!
            Log.e(TAG, "[${errorInfo.code}] 启动翻译会话失败", e)
            if (sessionId == activeSessionId) {
                listener?.onSessionStartFailed(errorInfo.code, errorInfo.userMessage)
                activeSessionId = 0
            }
        }
    }

    // Unlike startInternal, there is no pair validation; only the source code must resolve in the
    // language store. The target is set equal to the source, streaming audio is turned off and the
    // speaker settings go back to their defaults.
    private fun startAsrInternal(sourceLanguageCode: String, enableSpeakerSeparation: Boolean) {
        val normalizedSourceCode = TranslationLanguageStore.normalizeSourceCode(sourceLanguageCode)
        val sourceConfig = TranslationLanguageStore.findByCode(normalizedSourceCode)
        if (sourceConfig == null) {
            val errorInfo = TranslationErrorConfig.getErrorInfo("3001")!!
            Log.e(TAG, "[${errorInfo.code}] 不支持的 ASR 语言: source=$sourceLanguageCode")
            listener?.onSessionStartFailed(errorInfo.code, errorInfo.userMessage)
            return
        }

        val sdkSourceLangType = sourceConfig.starburstType
        currentSourceCode = normalizedSourceCode
        currentTargetCode = normalizedSourceCode
        currentSpeechSpeed = 1.0f
        currentSpeakerId = null
        currentSpeakerType = "default"
        this.enableStreamAudio = false

        currentSessionMode = SessionMode.ASR
        val sessionId = sessionCounter.incrementAndGet()
        activeSessionId = sessionId
        resetSessionTrace(sessionId, currentSessionMode)
        audioBuffers.clear()
        pendingAudioRecords.clear()
        cancelAllPendingFlushJobs()
        ttsChunkLastAt.clear()
        lastTtsDefiniteIndex = -1
        finalOriginalTextQueue.clear()
        currentRecognizingOriginal = ""
        currentRecognizingTranslated = ""

        try {
            StarBurstSdk.getInstance().setAudioRecorder(bleAudioRecorder)
            bleAudioRecorder.isRecoderFromEarphone = false

            val processingManager = StarBurstSdk.getInstance().clientApi.speechProcessingManager
            val callback = createSpeechCallback(sessionId, currentSessionMode)

            configureSpeakerSeparation(processingManager, enableSpeakerSeparation)
            traceSession(sessionId, "start_asr_by_audio_call", "source=$sdkSourceLangType")

            // No socket gate in ASR mode, so the recorder is not held back waiting for the socket.
            bleAudioRecorder.startGate = null
            // Throws NoSuchMethodException when no known overload exists, which lands in the catch
            // below as a 3002 start failure.
            startAsrByAudio(
                processingManager = processingManager,
                language = sdkSourceLangType,
                callback = callback
            )
            traceSession(sessionId, "start_asr_by_audio_return")

            // Same stale-session rule as the translation start: only the current id becomes
            // active, and a superseded one has its recorder stopped.
            if (sessionId == activeSessionId) {
                isActive.set(true)
                listener?.onSessionStarted()
            } else {
                stopRecorderForSession(processingManager, sessionId)
            }
        } catch (e: Exception) {
            val errorInfo = TranslationErrorConfig.getErrorInfo("3002")!!
            Log.e(TAG, "[${errorInfo.code}] 启动 ASR 会话失败", e)
            if (sessionId == activeSessionId) {
                listener?.onSessionStartFailed(errorInfo.code, errorInfo.userMessage)
                activeSessionId = 0
            }
        }
    }

    // With nothing active, stop still zeroes activeSessionId, so a start still inside its SDK call
    // stops its recorder instead of becoming active. When a session is active, the flags and gate
    // are cleared first so gate polls see it as gone. The playback queue is then emptied and the
    // SDK recorder is stopped on a NonCancellable IO coroutine.
    fun stop() {
        if (!isActive.get()) {
            Log.w(TAG, "没有活动的翻译会话")
            activeSessionId = 0
            return
        }

        val stoppingSessionId = activeSessionId
        isActive.set(false)
        activeSessionId = 0
        bleAudioRecorder.startGate = null

        try {
            audioQueueManager.clearQueue()
        } catch (e: Throwable) {
            Log.e(TAG, "清空音频队列失败", e)
        }

        scope.launch(Dispatchers.IO + NonCancellable) {
            try {
                val processingManager = StarBurstSdk.getInstance().clientApi.speechProcessingManager
                stopRecorderForSession(processingManager, stoppingSessionId)
            } catch (e: Exception) {
                Log.e(TAG, "停止会话录音器失败: session=$stoppingSessionId", e)
            }
        }

        // Pending records are finalized from a snapshot with playback forced off. Their audio is
        // still faded, optionally saved and passed to onAudioDataReady, but it is not queued.
        if (pendingAudioRecords.isNotEmpty()) {
            val pendingSnapshot = pendingAudioRecords.toMap()
            cancelPendingFlushJobs(pendingSnapshot.keys)
            pendingSnapshot.forEach { (recordId, meta) ->
                finalizePendingAudioRecord(
                    recordId = recordId,
                    meta = meta,
                    caller = "[stop]",
                    enqueueOverride = false
                )
            }
        }
        audioBuffers.clear()
        pendingAudioRecords.clear()
        cancelAllPendingFlushJobs()
        ttsChunkLastAt.clear()
        finalOriginalTextQueue.clear()
        currentRecognizingOriginal = ""
        currentRecognizingTranslated = ""
    }

    /**
     * 自动重启翻译
     */
    internal fun autoRestartTranslation(sessionId: Int) {
        // After a 200 ms delay, restarts the SDK translation under the same session id, but only
        // if that session is still active. It uses the stored codes, speed and speaker. Unlike the
        // first start, it passes 80 as the frame length and installs the recorder after the SDK
        // call. Failures are only logged and isActive stays true.
        scope.launch(Dispatchers.IO) {
            delay(200)

            if (!isActive.get() || sessionId != activeSessionId) {
                return@launch
            }

            try {
                val sourceConfig = TranslationLanguageStore.findByCode(currentSourceCode)
                val targetConfig = TranslationLanguageStore.findByCode(currentTargetCode)
                if (sourceConfig == null || targetConfig == null) {
                    Log.e(TAG, "❌ 语言配置丢失，无法重启")
                    return@launch
                }

                val processingManager = StarBurstSdk.getInstance().clientApi.speechProcessingManager
                // 重启时使用保存的语速
                val speed = currentSpeechSpeed.coerceIn(0.7f, 2.0f)
                audioQueueManager.setPlaybackSpeed(speed)
                bindAudioRecorderForSession(processingManager, sessionId)
                applySessionSpeakerIfNeeded(
                    processingManager = processingManager,
                    sessionId = sessionId,
                    speakerType = currentSpeakerType,
                    speakerId = currentSpeakerId
                )

                processingManager.startTranslateByAudio(
                    sessionId,
                    sourceConfig.starburstType,
                    targetConfig.starburstType,
                    true,
                    TTsFormat.PCM,
                    null,
                    "raw",
                    "opus",
                    80,
                    320,
                    createSpeechCallback(sessionId, SessionMode.TRANSLATION)
                )
                // 重启后重新设置录音器
                StarBurstSdk.getInstance().setAudioRecorder(bleAudioRecorder)
                bleAudioRecorder.isRecoderFromEarphone = false
            } catch (e: Exception) {
                Log.e(TAG, "❌ 自动重启失败", e)
            }
        }
    }

    // Does nothing when there is no non-blank speaker id; a blank type becomes "default". The SDK
    // method is looked up by name and the exact signature (int, String, String), and any failure
    // leaves the SDK default voice in place.
    private fun applySessionSpeakerIfNeeded(
        processingManager: Any,
        sessionId: Int,
        speakerType: String?,
        speakerId: String?
    ) {
        val speakerValue = speakerId?.takeIf { it.isNotBlank() } ?: return
        val speakerTypeValue = speakerType?.takeIf { it.isNotBlank() } ?: "default"
        try {
            val method = processingManager.javaClass.getMethod(
                "setTtsSpeakerForSession",
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java
            )
            method.invoke(processingManager, sessionId, speakerTypeValue, speakerValue)
            Log.d(TAG, "✅ 已应用会话音色: session=$sessionId, sdkSpeakerType=$speakerTypeValue, sdkSpeakerId=$speakerValue")
        } catch (e: Throwable) {
            Log.w(TAG, "⚠️ setTtsSpeakerForSession 调用失败（SDK可能不支持该接口），回退默认音色: ${e.message}")
        }
    }

    // Looks for a bindAudioRecorder(int, X) whose second parameter type accepts the BLE recorder's
    // class, so an interface or superclass parameter also matches. Without one, it throws into its
    // own catch and the globally set recorder stays in use.
    private fun bindAudioRecorderForSession(processingManager: Any, sessionId: Int) {
        try {
            val method = processingManager.javaClass.methods.firstOrNull { m ->
                m.name == "bindAudioRecorder" &&
                    m.parameterTypes.size == 2 &&
                    m.parameterTypes[0] == Int::class.javaPrimitiveType &&
                    m.parameterTypes[1].isAssignableFrom(bleAudioRecorder.javaClass)
            } ?: throw NoSuchMethodException("bindAudioRecorder(sessionId, recorder)")

            method.invoke(processingManager, sessionId, bleAudioRecorder)
            Log.d(TAG, "✅ 已绑定会话录音器: session=$sessionId, recorder=${bleAudioRecorder.javaClass.simpleName}")
        } catch (e: Throwable) {
            Log.w(TAG, "⚠️ bindAudioRecorder 调用失败，继续使用全局 audioRecorder: ${e.message}")
        }
    }

    // Prefers the session-aware stopRecoder(int) and returns right after it. The direct
    // bleAudioRecorder.stopRecording below therefore runs only when the no-argument stop was used
    // or the reflective stop failed.
    internal fun stopRecorderForSession(processingManager: Any, sessionId: Int) {
        try {
            val stopWithSession = processingManager.javaClass.methods.firstOrNull { m ->
                m.name == "stopRecoder" &&
                    m.parameterTypes.size == 1 &&
                    m.parameterTypes[0] == Int::class.javaPrimitiveType
            }
            if (stopWithSession != null) {
                stopWithSession.invoke(processingManager, sessionId)
                return
            }

            val stopWithoutSession = processingManager.javaClass.getMethod("stopRecoder")
            stopWithoutSession.invoke(processingManager)
            Log.d(TAG, "✅ 已停止录音器（旧接口兜底）")
        } catch (e: Throwable) {
            Log.e(TAG, "停止录音器失败: session=$sessionId", e)
        }
        runCatching {
            bleAudioRecorder.stopRecording()
            Log.d(TAG, "✅ 已兜底停止 BLE 录音器: session=$sessionId")
        }.onFailure { t ->
            Log.w(TAG, "兜底停止 BLE 录音器失败: session=$sessionId", t)
        }
    }

    // Polls every 50 ms for up to 800 ms and returns on the first of three outcomes: the session
    // id is no longer current, the socket reports open, or time runs out. On timeout the evidence
    // carries the last state seen: "opening" when the flag read false, "unavailable" when it could
    // not be read.
    private suspend fun awaitAsrSocketReadyForRecording(
        processingManager: Any,
        sessionId: Int
    ): BleAudioRecorder.StartGateResult {
        val gateStartedAt = SystemClock.elapsedRealtime()
        var lastState = "unknown"
        while (SystemClock.elapsedRealtime() - gateStartedAt < ASR_SOCKET_READY_TIMEOUT_MS) {
            if (sessionId != activeSessionId) {
                val elapsedMs = SystemClock.elapsedRealtime() - gateStartedAt
                traceSession(sessionId, "asr_socket_gate_cancelled", "elapsed=${elapsedMs}ms state=session_inactive")
                return BleAudioRecorder.StartGateResult(
                    ready = false,
                    reason = "session_inactive",
                    elapsedMs = elapsedMs,
                    evidence = mapOf("asrSocketState" to "session_inactive")
                )
            }
            val state = readAsrSocketOpenState(processingManager, sessionId)
            if (state == true) {
                val elapsedMs = SystemClock.elapsedRealtime() - gateStartedAt
                traceSession(sessionId, "asr_socket_ready", "elapsed=${elapsedMs}ms")
                return BleAudioRecorder.StartGateResult(
                    ready = true,
                    reason = "asr_socket_open",
                    elapsedMs = elapsedMs,
                    evidence = mapOf("asrSocketReady" to true)
                )
            }
            // true returns above, so only false and null reach here; the else branch just keeps
            // the previous label.
            lastState = when (state) {
                false -> "opening"
                null -> "unavailable"
                else -> lastState
            }
            delay(ASR_SOCKET_READY_POLL_MS)
        }
        val elapsedMs = SystemClock.elapsedRealtime() - gateStartedAt
        traceSession(sessionId, "asr_socket_gate_timeout", "elapsed=${elapsedMs}ms state=$lastState")
        return BleAudioRecorder.StartGateResult(
            ready = false,
            reason = "asr_socket_ready_timeout",
            elapsedMs = elapsedMs,
            evidence = mapOf("asrSocketReady" to false, "asrSocketState" to lastState)
        )
    }

    // Reads the SDK's internal state by reflection, in this order: the declared field sessions on
    // the manager's own class, the entry for this id, its getWs() result, then that object's
    // isOpen field. Any missing step returns null, meaning unknown, and the gate keeps polling on
    // it. Only a readable flag yields true or false.
    private fun readAsrSocketOpenState(processingManager: Any, sessionId: Int): Boolean? {
        return try {
            val sessionsField = processingManager.javaClass.getDeclaredField("sessions")
            sessionsField.isAccessible = true
            val sessions = sessionsField.get(processingManager) as? Map<*, *> ?: return null
            val session = sessions[sessionId] ?: return null

            val getWsMethod = session.javaClass.declaredMethods.firstOrNull {
                it.name == "getWs" && it.parameterTypes.isEmpty()
            } ?: return null
            getWsMethod.isAccessible = true
            val asrWebSocket = getWsMethod.invoke(session) ?: return null

            val isOpenField = asrWebSocket.javaClass.getDeclaredField("isOpen")
            isOpenField.isAccessible = true
            isOpenField.getBoolean(asrWebSocket)
        } catch (e: Throwable) {
            Log.w(TAG, "⚠️ 读取 ASR WebSocket 状态失败: ${e.message}")
            null
        }
    }

    // Tries overloads from most to least specific: eight arguments including the language, then
    // seven without it, then the callback alone. Only the first carries the language, so with
    // either fallback the chosen language is not passed to the SDK. isInstance matches the
    // language because its type is only known at run time here.
    private fun startAsrByAudio(
        processingManager: Any,
        language: Any,
        callback: ISpeechProcessingCallback
    ) {
        val asrOverloads = processingManager.javaClass.methods.filter { it.name == "startAsrByAudio" }

        val fullMethod = asrOverloads.firstOrNull { method ->
            val p = method.parameterTypes
            p.size == 8 &&
                p[0] == Boolean::class.javaPrimitiveType &&
                p[1].isInstance(language) &&
                p[2] == TTsFormat::class.java &&
                p[3] == String::class.java &&
                p[4] == String::class.java &&
                p[5] == Int::class.javaPrimitiveType &&
                p[6] == Int::class.javaPrimitiveType &&
                p[7].isAssignableFrom(callback.javaClass)
        }
        if (fullMethod != null) {
            fullMethod.invoke(
                processingManager,
                true,
                language,
                TTsFormat.PCM,
                "raw",
                "opus",
                40,
                320,
                callback
            )
            return
        }

        val sevenArgMethod = asrOverloads.firstOrNull { method ->
            val p = method.parameterTypes
            p.size == 7 &&
                p[0] == Boolean::class.javaPrimitiveType &&
                p[1] == TTsFormat::class.java &&
                p[2] == String::class.java &&
                p[3] == String::class.java &&
                p[4] == Int::class.javaPrimitiveType &&
                p[5] == Int::class.javaPrimitiveType &&
                p[6].isAssignableFrom(callback.javaClass)
        }
        if (sevenArgMethod != null) {
            sevenArgMethod.invoke(
                processingManager,
                true,
                TTsFormat.PCM,
                "raw",
                "opus",
                40,
                320,
                callback
            )
            return
        }

        val basicMethod = asrOverloads.firstOrNull { method ->
            val p = method.parameterTypes
            p.size == 1 && p[0].isAssignableFrom(callback.javaClass)
        }
        if (basicMethod != null) {
            Log.w(TAG, "⚠️ ASR 启动仅找到基础重载，回退到 startAsrByAudio(callback)")
            basicMethod.invoke(processingManager, callback)
            return
        }

        throw NoSuchMethodException("startAsrByAudio(callback/raw+opus)")
    }

    // Stops any session, clears the remaining buffers, detaches from the recorder's sink and gate,
    // drops the listener and cancels the scope; coroutines launched on a cancelled scope do not
    // run. The recorder stop that stop() launches uses NonCancellable as its job, so scope.cancel
    // does not cut it off.
    fun release() {
        stop()
        audioBuffers.clear()
        pendingAudioRecords.clear()
        cancelAllPendingFlushJobs()
        ttsChunkLastAt.clear()
        bleAudioRecorder.recordingEventSink = null
        bleAudioRecorder.startGate = null
        listener = null
        scope.cancel()
    }

    // Each start gets a new callback carrying its session id and mode, along with this manager.
    private fun createSpeechCallback(sessionId: Int, sessionMode: SessionMode): ISpeechProcessingCallback {
        return SpeechCallback(sessionId, this, sessionMode)
    }

    /**
     * 配置说话人分离
     *
     * @param processingManager SDK 的 SpeechProcessingManager 实例
     * @param enable 是否启用说话人分离
     */
    private fun configureSpeakerSeparation(processingManager: Any, enable: Boolean) {
        // The SDK method is found by name and a single boolean parameter. When none exists, the
        // setting is skipped silently; an invocation error is only logged.
        try {
            // 通过反射调用，SDK 不提供该接口时直接跳过
            val method = processingManager.javaClass.methods.firstOrNull { method ->
                method.name == "enableSpeakerSeparate" &&
                method.parameterTypes.size == 1 &&
                method.parameterTypes[0] == Boolean::class.javaPrimitiveType
            }

            if (method != null) {
                method.invoke(processingManager, enable)
                Log.d(TAG, "✅ 已配置说话人分离: $enable")
            } else {
                return
            }
        } catch (e: Throwable) {
            Log.w(TAG, "⚠️ 配置说话人分离失败: ${e.message}")
        }
    }

    // Replaces any earlier flush job for the same record. After delayMs, the job checks every 80
    // ms, up to 40 times, whether the record is still pending with the same meta and whether its
    // chunks have been quiet for 240 ms. A quiet record is finalized at once, a replaced or
    // removed one ends the job, and running out of checks finalizes the record anyway.
    internal fun schedulePendingAudioFlush(recordId: Long, meta: PendingAudioRecordMeta, delayMs: Long) {
        pendingAudioFlushJobs.remove(recordId)?.cancel()
        val job = scope.launch(Dispatchers.IO) {
            delay(delayMs)
            // 轮询等待 TTS 碎片静默后收口，超过检查次数后直接收口
            repeat(NON_AUTO_FLUSH_MAX_CHECKS) {
                // Data-class equality: a newer meta for the same recordId, or removal by another
                // finalizer, makes this job stop without touching the record.
                if (pendingAudioRecords[recordId] != meta) return@launch
                if (hasStableTtsIdleWindow(meta.definiteIndex)) {
                    finalizePendingAudioRecord(recordId, meta, caller = "[flush_job]")
                    return@launch
                }
                delay(NON_AUTO_FLUSH_POLL_MS)
            }
            finalizePendingAudioRecord(recordId, meta, caller = "[flush_job_timeout]")
        }
        pendingAudioFlushJobs[recordId] = job
    }

    // Finalizes every pending record whose chunks are already quiet, iterating a snapshot so
    // concurrent changes cannot disturb the loop. The count covers only records this call claimed,
    // not ones another path finished first.
    internal fun flushReadyPendingAudioRecords(caller: String): Int {
        val snapshot = pendingAudioRecords.toMap()
        if (snapshot.isEmpty()) return 0
        var flushed = 0
        snapshot.forEach { (recordId, meta) ->
            if (!hasStableTtsIdleWindow(meta.definiteIndex)) return@forEach
            if (finalizePendingAudioRecord(recordId, meta, caller = "[$caller]")) {
                flushed++
            }
        }
        return flushed
    }

    // False when no chunk time exists for the index. Stored times must be System.currentTimeMillis
    // values: a chunk seen at 1000 ms counts as quiet from 1240 ms on.
    private fun hasStableTtsIdleWindow(definiteIndex: Int): Boolean {
        val lastChunkAt = ttsChunkLastAt[definiteIndex] ?: return false
        return System.currentTimeMillis() - lastChunkAt >= NON_AUTO_TTS_IDLE_WINDOW_MS
    }

    // The two-argument remove succeeds only while the map still holds exactly this meta, so when a
    // flush job, the ready-flush and stop race, only one of them goes on. It returns true once the
    // record is claimed, even if no audio was buffered for it.
    internal fun finalizePendingAudioRecord(
        recordId: Long,
        meta: PendingAudioRecordMeta,
        caller: String,
        enqueueOverride: Boolean? = null
    ): Boolean {
        val removed = pendingAudioRecords.remove(recordId, meta)
        if (!removed) return false
        pendingAudioFlushJobs.remove(recordId)?.cancel()

        val definiteIndex = meta.definiteIndex
        // The buffer and the chunk time are removed together, so a later record with the same
        // definiteIndex starts without them.
        val audioStream = audioBuffers.remove(definiteIndex)
        ttsChunkLastAt.remove(definiteIndex)
        val rawAudio = audioStream?.toByteArray()
        if (rawAudio == null || rawAudio.isEmpty()) {
            Log.w(TAG, "⚠️ $caller 音频缓冲区为空: recordId=$recordId, definiteIndex=$definiteIndex")
            return true
        }

        val sampleRate = meta.sampleRate
        // Playback, saving and the listener all receive the faded copy. enqueueOverride, when
        // given, takes priority over the record's own enqueuePlayback flag.
        val finalAudio = applyFadeOutEffect(rawAudio, sampleRate)
        val audioPath = if (shouldSaveAudioFiles) {
            audioStore.saveAudio(finalAudio)
        } else null
        val shouldPlay = enqueueOverride ?: meta.enqueuePlayback
        if (shouldPlay) {
            enqueueCompletedTranslationAudio(
                recordId = recordId,
                finalAudio = finalAudio,
                sampleRate = sampleRate,
                caller = caller
            )
        }

        listener?.onAudioDataReady(
            recordId = recordId.toString(),
            audioData = finalAudio,
            filePath = audioPath,
            sampleRate = sampleRate
        )
        // After stop, activeSessionId is 0, so the trace falls back to traceSessionId, which still
        // names the last started session.
        traceSession(
            sessionId = activeSessionId.takeIf { it > 0 } ?: traceSessionId,
            node = "audio_data_ready",
            detail = "recordId=$recordId definiteIndex=$definiteIndex size=${finalAudio.size}"
        )
        return true
    }

    private fun enqueueCompletedTranslationAudio(
        recordId: Long,
        finalAudio: ByteArray,
        sampleRate: Int,
        caller: String
    ) {
        // Record 42 is queued as translation_42; a refused enqueue is only logged and not retried.
        val audioId = "translation_$recordId"
        val added = audioQueueManager.enqueue(
            AudioQueueManager.AudioRequest(
                id = audioId,
                audioData = finalAudio,
                sampleRate = sampleRate
            )
        )
        if (!added) {
            Log.e(TAG, "❌ $caller 音频加入播放队列失败: $audioId")
        }
    }

    // Cancels only the listed records' jobs; stop uses it with its snapshot before finalizing
    // those records.
    internal fun cancelPendingFlushJobs(pendingRecordIds: Collection<Long>) {
        pendingRecordIds.forEach { pendingAudioFlushJobs.remove(it)?.cancel() }
    }

    // Copies the jobs before clearing the map so cancellation runs over a stable list; a cancelled
    // job stops at its next delay.
    internal fun cancelAllPendingFlushJobs() {
        val jobs = pendingAudioFlushJobs.values.toList()
        pendingAudioFlushJobs.clear()
        jobs.forEach { it.cancel() }
    }

    /**
     * 兼容两种接口命名：getTtsSampleRate() 与 getSampleRate()。
     */
    internal fun resolveSampleRate(processingManager: Any): Int? {
        // Takes the first public method whose name matches either spelling, ignoring case and
        // parameters. A result that is not an Int, or any reflection error, gives null.
        return try {
            val method = processingManager.javaClass.methods.firstOrNull { method ->
                method.name.equals("getTtsSampleRate", ignoreCase = true) ||
                    method.name.equals("getSampleRate", ignoreCase = true)
            } ?: return null
            method.invoke(processingManager) as? Int
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * 通过反射读取 getDefiniteIndex()，不可用时返回 null。
     */
    internal fun resolveDefiniteIndex(processingManager: Any): Int? {
        // Any failure or non-Int result gives null, which the fallback below treats as
        // unavailable.
        return try {
            val method = processingManager.javaClass.methods.firstOrNull { method ->
                method.name == "getDefiniteIndex"
            } ?: return null
            method.invoke(processingManager) as? Int
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * getDefiniteIndex() 不可用时，依次回退到最近的 TTS definiteIndex 和最大的缓冲区索引。
     */
    internal fun resolveDefiniteIndexWithFallback(processingManager: Any, caller: String): Int? {
        // With no getDefiniteIndex and lastTtsDefiniteIndex 3, the result is 3. With it at -1 and
        // buffers for 2 and 5, the result is 5; with no buffers, null.
        val index = resolveDefiniteIndex(processingManager)
        if (index != null) return index
        if (lastTtsDefiniteIndex >= 0) return lastTtsDefiniteIndex
        return audioBuffers.keys.maxOrNull()
    }

    // definiteIndex 为空时，取任一缓冲区的音频并清空全部缓冲
    internal fun extractAudioBuffer(index: Int?): ByteArray? {
        // A null index takes an arbitrary buffer, since ConcurrentHashMap has no defined order,
        // and then drops all buffers; a given index removes only that one. toByteArray returns a
        // copy, so resetting the removed stream afterwards leaves the returned data intact.
        return if (index == null) {
            Log.w(TAG, "definiteIndex 为空，尝试从所有缓冲区提取音频")
            val bufferStream = audioBuffers.values.firstOrNull()
            if (bufferStream != null) {
                val data = bufferStream.toByteArray()
                audioBuffers.clear()
                data
            } else {
                null
            }
        } else {
            val bufferStream = audioBuffers.remove(index)
            if (bufferStream != null) {
                val data = bufferStream.toByteArray()
                bufferStream.reset()
                data
            } else {
                null
            }
        }
    }

    // Traces only the first playback start per session. Emission runs in its own coroutine so this
    // method never suspends, while the listener is called synchronously on the caller's thread.
    fun notifyAudioPlaybackStart(audioId: String) {
        if (!firstPlaybackStartTraced) {
            firstPlaybackStartTraced = true
            traceSession(
                sessionId = activeSessionId.takeIf { it > 0 } ?: traceSessionId,
                node = "audio_playback_start",
                detail = "audioId=$audioId"
            )
        }
        scope.launch {
            _audioPlaybackEvents.emit(
                AudioPlaybackEvent(
                    audioId = audioId,
                    isPlaying = true
                )
            )
        }
        listener?.onAudioPlaybackStart(audioId)
    }

    fun notifyAudioPlaybackComplete(audioId: String) {
        scope.launch {
            _audioPlaybackEvents.emit(
                AudioPlaybackEvent(
                    audioId = audioId,
                    isPlaying = false
                )
            )
        }
        listener?.onAudioPlaybackComplete(audioId)
    }

    fun notifyAudioPlaybackError(audioId: String, error: String) {
        Log.e(TAG, "❌ 音频播放失败: $audioId, error=$error")
        listener?.onAudioPlaybackError(audioId, error)
    }

    // Keeps only speaker entries whose trimmed text is non-empty; a null speaker id becomes an
    // empty string. A null feature or null speakerResult gives an empty list.
    internal fun buildSpeakerResults(feature: AsrRes?): List<Map<String, Any>> {
        val results = feature?.speakerResult ?: return emptyList()
        return results.mapNotNull { speakerFeature ->
            val text = speakerFeature.text?.trim().orEmpty()
            val speakerId = speakerFeature.speakerId?.toString().orEmpty()
            if (text.isNotEmpty()) {
                mapOf(
                    "speaker_id" to speakerId,
                    "text" to text
                )
            } else {
                null
            }
        }
    }

    /**
     * 应用渐出效果
     *
     * 在音频末尾添加渐出效果，避免播放时出现爆破音
     *
     * @param audio 原始音频数据 (PCM 16-bit)
     * @param sampleRate 采样率
     * @return 处理后的音频数据
     *
     * 算法：
     * - fadeDuration: 渐出时长 (毫秒)
     * - fadeSamplesCount: 渐出采样点数 = (sampleRate * fadeDuration) / 1000
     * - fadeStartIndex: 渐出开始位置 = audio.size - min(fadeSamplesCount * 2, audio.size)
     * - 对每个采样点，应用线性渐减: factor = 1.0 - (fadeIndex / fadeSamplesCount)
     */
    internal fun applyFadeOutEffect(audio: ByteArray, sampleRate: Int): ByteArray {
        // Works on a copy of 16-bit little-endian PCM. At 16000 Hz, fadeSamplesCount is 800 and
        // the fade covers the last 1600 bytes. For 10000 bytes it starts at byte 8400 with factor
        // 1.0 and ends at byte 9998 with factor 1 - 799/800 = 0.00125. Audio shorter than the fade
        // is faded from its first byte and does not reach near zero: 1000 bytes end at factor 1 -
        // 499/800 ≈ 0.376.
        return try {
            val result = audio.copyOf()
            val fadeDuration = 50 // 毫秒,渐出时长
            val fadeSamplesCount = sampleRate * fadeDuration / 1000 // 50ms 对应的采样点数
            // A sample rate of 0 makes fadeStartIndex equal to the size, so the loop is skipped
            // and the copy is returned unchanged.
            val fadeStartIndex = result.size - (fadeSamplesCount * 2).coerceAtMost(result.size) // 渐出从这里开始

            // 对音频末尾应用渐出 (每个采样点2字节)
            for (i in fadeStartIndex until result.size step 2) {
                val fadeIndex = (i - fadeStartIndex) / 2
                val factor = 1.0f - (fadeIndex.toFloat() / fadeSamplesCount.toFloat())

                // Low byte first: the low byte is masked to 0..255, the high byte keeps its sign,
                // and toShort restores the signed sample. The faded value is written back in the
                // same byte order.
                val sample = ((result[i + 1].toInt() shl 8) or (result[i].toInt() and 0xFF)).toShort()
                val fadedSample = (sample * factor).toInt().toShort()

                result[i] = (fadedSample.toInt() and 0xFF).toByte()
                result[i + 1] = ((fadedSample.toInt() shr 8) and 0xFF).toByte()
            }

            result
        } catch (e: Exception) {
            // With an odd byte count, the last step indexes past the end; the exception lands here
            // and the unfaded input is returned.
            Log.e(TAG, "应用渐出效果失败", e)
            audio // 失败时返回原始音频
        }
    }
}
