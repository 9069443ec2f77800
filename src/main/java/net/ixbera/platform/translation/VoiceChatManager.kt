/*
 * Runs one voice chat session through the SDK's voice chat manager and passes its events to a
 * single Listener. startSession checks for a Bluetooth headset, asks the bridge to connect,
 * installs the BLE recorder and the callback, and starts the chat. The callback then sorts state
 * strings, ASR text, partial and final AI text, and TTS audio chunks into concurrent maps keyed by
 * dialogId. When a dialog has both its final text and a short end-marker chunk,
 * processFinishedDialog fades the audio out, enqueues it, reports it, and waits up to 5 s for
 * notifyAudioPlaybackComplete before it calls audioPlayEnd. In continuous mode, an OVER state or a
 * timeout-like error restarts the dialog instead of ending the session. stopSession and release
 * clear the maps, and a StateFlow snapshot of the same fields can be built from them or written
 * back into them.
 */
package net.ixbera.platform.translation

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.api.IVoiceChatManager
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.req.VcSpeaker
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import net.ixbera.platform.audio.AudioQueueManager
import net.ixbera.platform.audio.BleAudioRecorder

/**
 * The context is used to register the Bluetooth receiver and to build the audio store. The bridge
 * supplies ensureConnected, the queue plays the finished audio, and the recorder is handed to the
 * SDK on every start and every restart.
 */
class VoiceChatManager(
    private val context: Context,
    private val starBurstSdkBridge: StarBurstSdkBridge,
    private val audioQueueManager: AudioQueueManager,
    private val bleAudioRecorder: BleAudioRecorder
) {

    companion object {
        private const val TAG = "VoiceChatManager"
    }

    /**
     * Some calls arrive on the main thread, namely those posted through scope or
     * withContext(Dispatchers.Main). Others run on the caller's thread: those made inside
     * ensureConnected callbacks, in restartAfterTimeout, and in startSession's duplicate check.
     */
    interface Listener {
        fun onStateChanged(state: SessionState)
        fun onIntent(intent: Map<String, Any>, dialogId: Int)
        fun onUserSpeech(dialogId: Int, text: String, isFinal: Boolean)
        /**
         * Partial text arrives with null audio fields. For final text, audioPath is set only when
         * file saving is enabled, and audioBytes holds the bytes before the fade-out. sampleRate
         * is null if no rate was recorded for the dialog.
         */
        fun onAiResponse(
            dialogId: Int,
            text: String,
            isFinal: Boolean,
            audioPath: String?,
            audioBytes: ByteArray?,
            sampleRate: Int?
        )
        fun onError(code: Int, message: String)
    }

    /**
     * The SDK's state strings are folded into these four values in onStateChange. For example,
     * "start" and "talk" both become RECORDING.
     */
    enum class SessionState {
        IDLE, RECORDING, THINKING, OVER
    }

    /**
     * This is an immutable snapshot of the mutable fields below. The maps are new copies, but
     * audioBuffers still points at the same ByteArrayOutputStream objects.
     */
    data class SessionData(
        val sessionState: SessionState = SessionState.IDLE,
        val continuousMode: Boolean = true,
        val dialogCounter: Int = 0,
        val audioBuffers: Map<Int, ByteArrayOutputStream> = emptyMap(),
        val sampleRates: Map<Int, Int> = emptyMap(),
        val lastSpeechTimestamps: Map<Int, Long> = emptyMap(),
        val finishedDialogs: Map<Int, String> = emptyMap(),
        val processedDialogs: Set<Int> = emptySet(),
        val lastUserMessageKeys: Map<Int, String> = emptyMap(),
        val hasNewTurnAfterAudioEnd: Boolean = true
    )

    /**
     * Idle means no session. WaitingForPlayback also carries the queue id of the audio being
     * waited on.
     */
    sealed class VoiceChatInternalState {
        object Idle : VoiceChatInternalState()
        data class Active(val sessionData: SessionData) : VoiceChatInternalState()
        data class WaitingForPlayback(val audioId: String, val sessionData: SessionData) : VoiceChatInternalState()
    }

    internal var listener: Listener? = null

    /**
     * Marked volatile because it is set from the caller's thread and read on an IO thread in
     * processFinishedDialog.
     */
    @Volatile
    private var shouldSaveAudioFiles: Boolean = false

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun enableAudioFileSaving(shouldSaveAudioFiles: Boolean) {
        this.shouldSaveAudioFiles = shouldSaveAudioFiles
    }

    /**
     * The store is built lazily, on the first saved clip, so no store exists while saving stays
     * off.
     */
    private val audioStore: TranslationAudioStore by lazy { TranslationAudioStore(context) }
    /**
     * With SupervisorJob, one failing coroutine does not cancel its siblings. Launches default to
     * the main thread. After release cancels the scope, new launches do not run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 内部状态Flow
    private val _internalState = MutableStateFlow<VoiceChatInternalState>(VoiceChatInternalState.Idle)
    val internalState: StateFlow<VoiceChatInternalState> = _internalState.asStateFlow()

    // 会话状态变量
    internal val sessionActive = AtomicBoolean(false)
    /**
     * Every non-empty onSpeech chunk for a dialog is appended here, including the short end-marker
     * chunk. processFinishedDialog removes the entry.
     */
    private val audioBuffers = ConcurrentHashMap<Int, ByteArrayOutputStream>()
    /**
     * Both onSpeech and onTtsSampleRate write here, so the last writer for a dialog wins.
     */
    internal val sampleRateMap = ConcurrentHashMap<Int, Int>()
    /**
     * Reset to 0 on restart and in clearHistory, and copied into and out of SessionData snapshots.
     */
    private val dialogCounter = AtomicInteger(0)  // 对话计数
    /**
     * Holds the last state passed to updateState, so repeated states are not reported again.
     */
    @Volatile
    private var currentState: SessionState = SessionState.IDLE

    // 连续对话模式
    internal val continuousMode = AtomicBoolean(true)

    // 音频播放完成回调管理
    private val playbackCompletionCallbacks = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    // 语音结束检测 - 记录每个 dialogId 最后的音频活动时间
    private val lastSpeechTimestamp = ConcurrentHashMap<Int, Long>()

    // 记录已收到最终文本的对话（等待 0-20 字节的结束标志音频块）
    internal val finishedDialogs = ConcurrentHashMap<Int, String>()

    // 已处理的 dialogId 集合
    internal val processedDialogs = ConcurrentHashMap.newKeySet<Int>()

    // 已收到结束标志音频块的 dialogId 集合
    private val endSignalDialogs = ConcurrentHashMap.newKeySet<Int>()

    // 防止重复相同的用户消息
    private val lastUserMessageKey = ConcurrentHashMap<Int, String>()

    // 播放等待状态
    @Volatile
    private var isWaitingForAudioPlayback = false  // 是否正在等待音频播放完成

    /**
     * Set to true by "start"/"talk" states and by ASR results, and set to false after each
     * audioPlayEnd and in stopSession. In this class it is read only when a SessionData snapshot
     * is built.
     */
    @Volatile
    private var hasNewTurnAfterAudioEnd = false  // 音频播放结束后，用户是否开始了新的说话轮次

    /**
     * The SDK singleton is looked up on every access, so calls always use the manager the SDK
     * currently holds.
     */
    internal val voiceChatManager: IVoiceChatManager
        get() = StarBurstSdk.getInstance().clientApi.voiceChatManager

    // 注册回调
    fun registerCallbackForTextInference() {
        // The failure is logged and then rethrown, so the caller still sees it.
        try {
            voiceChatManager.setVoiceChatCallback(voiceChatCallback)
        } catch (e: Exception) {
            Log.e(TAG, "注册文本推理回调失败", e)
            throw e
        }
    }

    /**
     * The SDK calls these methods, and longer work is launched into scope. Listener calls made
     * from here go to the main thread, except where noted.
     */
    private val voiceChatCallback = object : IVoiceChatCallback {
        override fun onStateChange(state: String) {
            // 收到新的 start 或 talk 状态，表示开始新的说话轮次
            if (state == "start" || state == "talk") {
                hasNewTurnAfterAudioEnd = true
            }

            // 将旧状态映射到新状态
            val mappedState = when (state) {
                "start" -> SessionState.RECORDING
                "talk" -> SessionState.RECORDING
                "stop" -> SessionState.THINKING
                "thinking" -> SessionState.THINKING
                "over" -> SessionState.OVER
                "interrupt" -> SessionState.OVER
                else -> {
                    // Unknown states return before the OVER handling, so they neither change the
                    // state nor trigger a restart.
                    Log.w(TAG, "未知状态: $state，保持当前状态")
                    return
                }
            }

            // 在连续模式且会话仍活跃时，不上报 OVER 状态
            if (mappedState != SessionState.OVER || !continuousMode.get() || !sessionActive.get()) {
                // For example, "over" with continuous mode on and the session active is not
                // reported, so the listener keeps its last state while restartDialog runs. With
                // continuous mode off, OVER is reported and the session flags are cleared.
                updateState(mappedState)
            }

            // OVER 状态：连续模式下重新开始对话，否则结束会话
            if (mappedState == SessionState.OVER) {
                if (continuousMode.get() && sessionActive.get()) {
                    // Runs on IO. restartDialog checks the flags again there, because stopSession
                    // may have cleared them in between.
                    scope.launch(Dispatchers.IO) { restartDialog() }
                } else {
                    // This path only drops the receiver and the flags. It does not call
                    // stopVoiceChat or clear the per-dialog maps.
                    unregisterBluetoothDisconnectListener()
                    sessionActive.set(false)
                    continuousMode.set(false)
                }
            }
        }

        override fun onSpeech(index: Int, dialogId: Int, sampleRate: Int, speechData: ByteArray) {
            // Empty chunks return early, so they neither grow the buffer nor count as an end
            // marker.
            if (speechData.isEmpty()) {
                Log.w(TAG, "⚠️ onSpeech 收到空数据")
                return
            }

            // 更新最后音频接收时间
            lastSpeechTimestamp[dialogId] = System.currentTimeMillis()

            // putIfAbsent settles a race between two first chunks for the same dialog: the loser
            // takes the winner's buffer, so both chunks land in one stream.
            var buffer = audioBuffers[dialogId]
            if (buffer == null) {
                buffer = ByteArrayOutputStream()
                val existing = audioBuffers.putIfAbsent(dialogId, buffer)
                if (existing != null) buffer = existing
            }

            val oldSize = buffer.size()
            buffer.write(speechData)
            val newSize = buffer.size()

            // A later onTtsSampleRate for the same dialog can still overwrite this value.
            sampleRateMap[dialogId] = sampleRate

            // 检测 AI 响应结束：已收到最终文本 + 后续 0-20 字节音频块（结束标志）
            val isEndSignal = speechData.size <= 20
            // The marker is remembered even before the final text arrives, so onResponse can
            // process the dialog right away in that order.
            if (isEndSignal) endSignalDialogs.add(dialogId)
            // A chunk of 20 bytes or fewer counts as the marker, and a 21-byte chunk does not.
            // Adding the dialog to processedDialogs first makes the onResponse path's add() return
            // false, so the dialog is not processed twice.
            if (isEndSignal && finishedDialogs.containsKey(dialogId) && !processedDialogs.contains(dialogId)) {
                processedDialogs.add(dialogId)
                scope.launch(Dispatchers.IO) { processFinishedDialog(dialogId) }
            }
        }

        override fun onAsr(dialogId: Int, isFinal: Boolean, text: String) {
            // 防止重复相同的用户消息
            val messageKey = "$text|$isFinal"
            // Only the last key per dialog is compared. A repeated partial "hi" is dropped, but a
            // final "hi" after a partial "hi" differs ("hi|true" against "hi|false") and is passed
            // on.
            if (lastUserMessageKey[dialogId] == messageKey) return
            lastUserMessageKey[dialogId] = messageKey
            scope.launch { handleAsrResult(dialogId, text, isFinal) }
        }

        override fun onResponse(dialogId: Int, isFinal: Boolean, text: String) {
            if (isFinal) {
                // 最终文本：标记对话结束，启动音频处理
                finishedDialogs[dialogId] = text
                // This path covers an end marker that arrived before the final text; otherwise
                // onSpeech processes the dialog when the end marker arrives, or checkDialogTimeout
                // does after 2 s without one.
                scope.launch(Dispatchers.IO) {
                    if (!endSignalDialogs.contains(dialogId)) {
                        checkDialogTimeout(dialogId)
                    } else if (processedDialogs.add(dialogId)) {
                        processFinishedDialog(dialogId)
                    }
                }
                return
            }
            // 中间文本
            scope.launch { handlePartialResponse(dialogId, text) }
        }

        override fun onOpen() {
            // Called by the SDK and also directly by restartAfterTimeout before it starts the chat
            // again.
            updateState(SessionState.RECORDING)
        }

        override fun onError(code: Int, msg: String) {

            // 将错误码映射为提示信息
            val mappedMsg = ErrorMessageMapper.messageFor(code) ?: msg

            Log.e(TAG, "对话错误: $mappedMsg (code: $code)")

            // 检查是否是超时/连接断开相关错误
            val isTimeoutError = code == -1001 ||
                    msg.contains("EOFException") ||
                    msg.contains("timeout", ignoreCase = true) ||
                    msg.contains("超时")

            // 连续模式下，超时错误不停止会话，尝试重新启动会话
            if (isTimeoutError && continuousMode.get() && sessionActive.get()) {
                Log.w(TAG, "⚠️ 检测到超时/连接断开错误，连续模式下自动重启会话")
                // 异步重启会话
                scope.launch {
                    restartAfterTimeout(code, mappedMsg, msg)
                }
                audioBuffers.clear()
                sampleRateMap.clear()
                scope.launch(Dispatchers.IO) { resetAfterError() }
            } else {
                Log.e(TAG, "❌ 非超时错误或非连续模式，停止会话")
                // This branch ends the session: it reports the error on the main thread, drops the
                // receiver and flags, and reports IDLE. It does not call stopVoiceChat.
                scope.launch { listener?.onError(code, mappedMsg) }
                audioBuffers.clear()
                sampleRateMap.clear()
                unregisterBluetoothDisconnectListener()
                sessionActive.set(false)
                continuousMode.set(false)
                updateState(SessionState.IDLE)
            }
        }

        override fun onIntent(intent: VoiceChatIntent?, dialogId: Int, originalIntent: String?) {
            // A null intent is dropped. Null fields become empty strings, and "type" and "intent"
            // both carry intent.intent.
            if (intent == null) return
            val intentMap = mapOf(
                "type" to (intent.intent ?: ""),
                "intent" to (intent.intent ?: ""),
                "query" to (intent.query ?: ""),
                "request_id" to (intent.requestId ?: ""),
                "value" to (intent.value ?: ""),
                "dialog_id" to dialogId,
                "raw_message" to (originalIntent ?: "")
            )
            // Handled on the main thread through handleIntent.
            scope.launch { handleIntent(intentMap, dialogId) }
        }

        override fun onTtsSampleRate(dialogId: Int, sampleRate: Int) {
            // Overrides any rate recorded from onSpeech for this dialog.
            sampleRateMap[dialogId] = sampleRate
        }

        override fun onAudioFileSave(path: String?) {
            // 音频文件保存路径回调
        }

    }

    // 连续模式下 OVER 后开始下一轮对话
    private suspend fun restartDialog() {
        // Checked again because the OVER callback launched this coroutine, and the session may
        // have stopped before it ran.
        if (!continuousMode.get() || !sessionActive.get()) {
            return
        }
        runCatching {
            voiceChatManager.startVoiceChat()
        }.onFailure { e ->
            Log.e(TAG, "重启对话失败", e)
            // If the restart fails, the session ends just as it does after a non-timeout error,
            // and the listener gets code -1 on the main thread.
            withContext(Dispatchers.Main) {
                listener?.onError(-1, e.message ?: "启动对话失败")
            }
            unregisterBluetoothDisconnectListener()
            sessionActive.set(false)
            continuousMode.set(false)
            updateState(SessionState.IDLE)
        }
    }

    // 超时错误后清理对话状态
    private fun resetAfterError() {
        // Clears the dialog tracking but leaves audioBuffers (its caller clears them first) and
        // lastUserMessageKey, so ASR duplicate keys survive this reset.
        lastSpeechTimestamp.clear()
        endSignalDialogs.clear()
        finishedDialogs.clear()
        processedDialogs.clear()
    }

    // 处理超时错误后重启会话
    private suspend fun restartAfterTimeout(code: Int, mappedMsg: String, originalMsg: String) {
        Log.w(TAG, "🔄 超时错误后尝试重启会话")

        // 检查蓝牙连接状态
        if (!isBluetoothHeadsetConnected()) {
            Log.e(TAG, "❌ 蓝牙设备已断开，无法重启会话")
            withContext(Dispatchers.Main) {
                listener?.onError(code, mappedMsg)
            }
            sessionActive.set(false)
            continuousMode.set(false)
            updateState(SessionState.IDLE)
            return
        }

        // 等待一小段时间让 SDK 清理资源
        delay(500)

        // Checked after the 500 ms delay because stopSession or another error may have ended the
        // session during it.
        if (!continuousMode.get() || !sessionActive.get()) {
            return
        }

        try {
            // 重新准备连接（与 startSession 流程一致）
            Log.d(TAG, "准备连接/启动对话会话（重启中）...")
            // If the connection fails, only sessionActive is cleared here, and continuousMode
            // keeps its value.
            starBurstSdkBridge.ensureConnected { connected, message ->
                if (!connected) {
                    Log.e(TAG, "StarBurst 连接失败: $message")
                    listener?.onError(-1, message ?: "StarBurst 连接失败")
                    updateState(SessionState.IDLE)
                    sessionActive.set(false)
                    return@ensureConnected
                }

                try {
                    // 重新设置音频录制器（与 startSession 一致）
                    StarBurstSdk.getInstance().setAudioRecorder(bleAudioRecorder)
                    bleAudioRecorder.isRecoderFromEarphone = false

                    voiceChatCallback.onOpen()
                    voiceChatManager.startVoiceChat()

                    // Unlike resetAfterError, this also clears the ASR duplicate keys and resets
                    // dialogCounter.
                    audioBuffers.clear()
                    sampleRateMap.clear()
                    lastSpeechTimestamp.clear()
                    endSignalDialogs.clear()
                    finishedDialogs.clear()
                    processedDialogs.clear()
                    lastUserMessageKey.clear()
                    dialogCounter.set(0)

                } catch (e: Exception) {
                    Log.e(TAG, "❌ 重启对话会话失败", e)
                    listener?.onError(code, "${mappedMsg}，重启失败")
                    sessionActive.set(false)
                    continuousMode.set(false)
                    updateState(SessionState.IDLE)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 重启对话会话失败", e)
            listener?.onError(code, "${mappedMsg}，重启失败")
            sessionActive.set(false)
            continuousMode.set(false)
            updateState(SessionState.IDLE)
        }
    }


    /**
     * Holds a value while this instance has a receiver registered, and is set back to null on
     * unregister.
     */
    private var bluetoothReceiver: BroadcastReceiver? = null

    private fun registerBluetoothDisconnectListener() {
        // Any earlier receiver is removed first, so this instance has at most one registered.
        unregisterBluetoothDisconnectListener()

        bluetoothReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        Log.w(TAG, "⚠️ 检测到蓝牙设备 ACL 断开: ${device?.name}, 停止会话")
                        // Reacts to an ACL disconnect of any Bluetooth device, not only the
                        // headset. It acts only while a session is active.
                        if (sessionActive.get()) {
                            stopSession()
                        }
                    }
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                        // If EXTRA_STATE is missing, the default 0 equals
                        // BluetoothProfile.STATE_DISCONNECTED, so such a broadcast also stops an
                        // active session.
                        val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)
                        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        val deviceName = device?.name
                        if (state == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.w(TAG, "⚠️ 检测到蓝牙设备断开（Headset Profile），停止会话")
                            if (sessionActive.get()) {
                                stopSession()
                            }
                        }
                    }
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }

        try {
            // A failure is only logged. bluetoothReceiver stays set, so the later unregister fails
            // and logs a warning.
            context.registerReceiver(bluetoothReceiver, filter)
        } catch (e: Exception) {
            Log.e(TAG, "注册蓝牙监听失败", e)
        }
    }

    private fun unregisterBluetoothDisconnectListener() {
        // Unregistering tolerates a receiver that is not registered, and the field is cleared in
        // either case.
        bluetoothReceiver?.let { receiver ->
            try {
                context.unregisterReceiver(receiver)
            } catch (e: Exception) {
                // 可能未注册或已注销
                Log.w(TAG, "注销蓝牙监听失败（可能未注册）: ${e.message}")
            }
            bluetoothReceiver = null
        }
    }

    // 检查蓝牙设备连接状态
    internal fun isBluetoothHeadsetConnected(): Boolean {
        // The result depends only on the HEADSET profile state. Any exception gives false.
        return try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // getDefaultAdapter returns null on devices without Bluetooth, and that also gives
            // false.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                Log.w(TAG, "蓝牙适配器不可用或未启用")
                return false
            }

            // 仅检查 Headset Profile
            val headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
            val isConnected = headsetState == BluetoothProfile.STATE_CONNECTED

            if (!isConnected) {
                Log.w(TAG, "❌ 没有已连接的蓝牙设备 (Headset Profile 状态: $headsetState)")
            } else {
                // 获取已配对耳机设备的详情
                try {
                    // The bonded-device scan only reads values and does not change the result.
                    val bondedDevices = bluetoothAdapter.bondedDevices
                    val connectedDevices = bondedDevices.filter { device ->
                        device.uuids?.any { uuid ->
                            val uuidStr = uuid.toString().lowercase(Locale.ROOT)
                            uuidStr.contains("111e") ||
                            uuidStr.contains("1108")
                        } == true
                    }
                    connectedDevices.forEach { device ->
                        device.name
                        device.address
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "获取设备详情失败: ${e.message}")
                }
            }

            isConnected
        } catch (e: Exception) {
            Log.e(TAG, "检查蓝牙连接状态失败", e)
            false
        }
    }

    // 处理新产生的文本回复
    private suspend fun handlePartialResponse(dialogId: Int, text: String) {
        // Posted to the main thread. Partial text never carries audio.
        withContext(Dispatchers.Main) {
            listener?.onAiResponse(dialogId, text, false, null, null, null)
        }
    }

    // 启动对话会话
    fun startSession() {
        // compareAndSet lets exactly one caller go on. A duplicate call reports -1 to the listener
        // on the caller's thread.
        if (!sessionActive.compareAndSet(false, true)) {
            Log.w(TAG, "对话会话已在运行中，忽略重复启动请求")
            listener?.onError(-1, "对话会话已在运行中")
            return
        }

        // 先停止可能存在的旧会话
        try {
            // Stops any chat the SDK may still be running. Errors here are ignored.
            voiceChatManager.stopVoiceChat()
        } catch (e: Exception) {
            Log.w(TAG, "停止现有会话时出错（可忽略）: ${e.message}")
        }

        // These flags are set synchronously, before the async work, so early callbacks already see
        // continuous mode.
        continuousMode.set(true)
        // 重置播放等待状态
        isWaitingForAudioPlayback = false
        hasNewTurnAfterAudioEnd = true  // 初始视为有新轮次
        scope.launch(Dispatchers.IO) {
            // 稍作延迟后检查蓝牙并确保已连接
            delay(500)

            // 检查蓝牙设备连接状态
            if (!isBluetoothHeadsetConnected()) {
                Log.e(TAG, "蓝牙设备未连接，无法启动对话")
                withContext(Dispatchers.Main) {
                    notifyConnectionFailure("蓝牙设备未连接，无法启动对话")
                }
                // Clearing sessionActive on each failure path lets startSession be called again.
                updateState(SessionState.IDLE)
                sessionActive.set(false)
                return@launch
            }

            starBurstSdkBridge.ensureConnected { connected: Boolean, message: String? ->
                if (!connected) {
                    Log.e(TAG, "StarBurst 连接失败: $message")
                    listener?.onError(-1, message ?: "StarBurst 连接失败")
                    updateState(SessionState.IDLE)
                    sessionActive.set(false)
                    return@ensureConnected
                }

                try {
                    // 1. 设置音频录制器
                    StarBurstSdk.getInstance().setAudioRecorder(bleAudioRecorder)

                    // 2. 设置录音源
                    bleAudioRecorder.isRecoderFromEarphone = false
                    Log.w(TAG, "⚠️ VoiceChat API 缺少音频编码参数，可能导致无法识别Opus音频")

                    // 3. 监听蓝牙断开，断开时停止会话
                    registerBluetoothDisconnectListener()

                    // 4. 注册回调并启动对话
                    voiceChatManager.setVoiceChatCallback(voiceChatCallback)
                    voiceChatManager.startVoiceChat()
                } catch (e: Exception) {
                    Log.e(TAG, "启动对话会话失败", e)
                    listener?.onError(-1, e.message ?: "启动对话失败")
                    updateState(SessionState.IDLE)
                    sessionActive.set(false)
                }
            }
        }
    }

    // 通知连接失败
    private suspend fun notifyConnectionFailure(message: String) {
        listener?.onError(-1, message)
    }

    // 停止对话会话
    fun stopSession() {
        // When no session is active, the whole call does nothing, including the SDK stop.
        if (!sessionActive.get()) {
            Log.w(TAG, "没有活动的对话会话")
            return
        }

        runCatching {
            audioQueueManager.clearQueueAsync()
        }.onFailure { e ->
            Log.e(TAG, "清空音频队列失败", e)
        }

        // 清理所有状态
        sessionActive.set(false)
        continuousMode.set(false)
        isWaitingForAudioPlayback = false
        hasNewTurnAfterAudioEnd = false
        updateState(SessionState.IDLE)
        audioBuffers.clear()
        sampleRateMap.clear()
        // Pending waits are removed without being completed. A waiting processFinishedDialog then
        // finishes on its 5 s timeout and still calls audioPlayEnd.
        playbackCompletionCallbacks.clear()
        lastSpeechTimestamp.clear()
        endSignalDialogs.clear()
        finishedDialogs.clear()
        processedDialogs.clear()
        lastUserMessageKey.clear()

        unregisterBluetoothDisconnectListener()

        runCatching {
            // The SDK chat is stopped last, after the local state has been cleared.
            voiceChatManager.stopVoiceChat()
            Log.d(TAG, "✅ 对话会话已停止")
        }.onFailure { e ->
            Log.e(TAG, "停止对话会话时出错", e)
        }
    }



    fun interruptSession() {
        if (!sessionActive.get()) {
            Log.w(TAG, "没有活动的对话会话")
            return
        }

        runCatching {
            // Only forwards the request. If the SDK then reports "interrupt", onStateChange maps
            // it to OVER.
            voiceChatManager.interrupt()
        }.onFailure { e ->
            Log.e(TAG, "中断对话时出错", e)
        }
    }

    /**
     * Only audio and sample rates are cleared. A dialog still in finishedDialogs is later
     * processed with no buffer, so it takes the no-audio path.
     */
    fun clearHistory() {
        audioBuffers.clear()
        sampleRateMap.clear()
        dialogCounter.set(0)
    }

    fun setSpeaker(speakerName: String?) {
        runCatching {
            // A null name passes null to setVcSpeaker.
            val speakerData = speakerName?.let { VcSpeaker().apply { setId(it) } }
            voiceChatManager.setVcSpeaker(speakerData)
            Log.d(TAG, "已设置说话人: $speakerName")
        }.onFailure { e ->
            Log.e(TAG, "设置说话人失败", e)
        }
    }

    fun getSpeakers(callback: (List<Map<String, Any>>) -> Unit) {
        runCatching {
            // A null list gives an empty list, and null entries or fields become empty strings. If
            // the call throws synchronously, the callback gets an empty list.
            voiceChatManager.getVcSpeakerList { vcSpeakers ->
                // vcSpeakers 是 com.pellanex.sdk.req.VcSpeaker 列表
                val speakersList = vcSpeakers?.map { speaker ->
                    mapOf(
                        "speaker_id" to (speaker?.id ?: ""),
                        "name" to (speaker?.name ?: ""),
                        "type" to (speaker?.type ?: ""),
                        "role" to (speaker?.role ?: "")
                    )
                } ?: emptyList()
                callback(speakersList)
            }
        }.onFailure { e ->
            Log.e(TAG, "获取说话人列表失败", e)
            callback(emptyList())
        }
    }

    fun release() {
        unregisterBluetoothDisconnectListener()
        // stopSession acts only when a session is active, so the maps are cleared again below.
        // Cancelling the scope last drops any coroutines still pending.
        stopSession()
        audioBuffers.clear()
        sampleRateMap.clear()
        listener = null
        scope.cancel()
    }

    private fun updateState(newState: SessionState) {
        // For example, "stop" and then "thinking" both map to THINKING, and only the first is
        // reported. currentState changes right away, while the listener is notified on the main
        // thread.
        if (currentState == newState) return
        currentState = newState
        scope.launch { listener?.onStateChanged(newState) }
    }

    private suspend fun handleIntent(intentObj: Map<String, Any>, dialogId: Int) {
        listener?.onIntent(intentObj, dialogId)
    }

    // 处理语音识别结果
    private suspend fun handleAsrResult(dialogId: Int, text: String, isFinal: Boolean) {
        // 当新的 ASR 结果到来时，说明用户开始了新的说话轮次
        hasNewTurnAfterAudioEnd = true
        listener?.onUserSpeech(dialogId, text, isFinal)
    }


    // 处理最终的文本回复和对应的音频
    internal suspend fun processFinishedDialog(dialogId: Int) {
        // Removing the text claims the dialog, so a second call for the same dialogId logs a
        // warning and returns.
        val finalText = finishedDialogs.remove(dialogId) ?: run {
            Log.w(TAG, "⚠️ dialogId=$dialogId 未找到对应的文本")
            return
        }

        // 获取当前buffer大小
        val bufferSize = audioBuffers[dialogId]?.size() ?: 0

        val audioBytes = audioBuffers.remove(dialogId)?.toByteArray()
        val sampleRateForDialog = sampleRateMap[dialogId]

        lastSpeechTimestamp.remove(dialogId)
        endSignalDialogs.remove(dialogId)

        val hasAudio = audioBytes != null && audioBytes.isNotEmpty()
        // Without audio, the final text is reported and audioPlayEnd is called at once, with no
        // playback wait.
        if (!hasAudio) {
            Log.w(TAG, "⚠️ 无音频数据！audioBytes=${audioBytes?.size}, 将立即调用 audioPlayEnd")
            withContext(Dispatchers.Main) {
                listener?.onAiResponse(dialogId, finalText, true, null, null, sampleRateForDialog)
            }

            // 立即调用 audioPlayEnd()，不等待
            runCatching { voiceChatManager.audioPlayEnd() }

            return
        }

        // Uses 16000 Hz when no rate was recorded for the dialog.
        val processedAudioBytes = applyFadeOutEffect(audioBytes!!, sampleRateForDialog ?: 16000)

        // The file is written on the IO thread that runs this function.
        val audioPath = if (shouldSaveAudioFiles) audioStore.saveAudio(processedAudioBytes) else null

        // The id combines dialogId with the current milliseconds, and that id is the key that
        // notifyAudioPlaybackComplete must pass back.
        val audioRequest = AudioQueueManager.AudioRequest(
            id = "voice_chat_${dialogId}_${System.currentTimeMillis()}",
            audioFilePath = audioPath,
            audioData = processedAudioBytes,
            sampleRate = sampleRateForDialog ?: 16000,
            metadata = mapOf("dialog_id" to dialogId, "text" to finalText)
        )
        // The clip is queued before the listener hears of it. The listener gets the original
        // bytes, not the faded copy.
        audioQueueManager.enqueue(audioRequest)

        withContext(Dispatchers.Main) {
            listener?.onAiResponse(dialogId, finalText, true, audioPath, audioBytes, sampleRateForDialog)
        }

        // 等待音频播放完成通知
        val audioId = audioRequest.id
        // Suspends until playback completes or 5 s pass. Each finished dialog waits in its own
        // coroutine.
        waitForAudioPlaybackComplete(audioId)
    }

    // 等待音频播放完成的挂起函数
    private suspend fun waitForAudioPlaybackComplete(audioId: String) {
        try {
            val completionCallback = CompletableDeferred<Unit>()
            playbackCompletionCallbacks[audioId] = completionCallback

            withContext(Dispatchers.IO) {
                try {
                    // 等待音频播放完成通知，5秒超时
                    withTimeout(5000) {
                        completionCallback.await()
                    }
                } catch (e: TimeoutCancellationException) {
                    Log.w(TAG, "⚠️ 音频播放等待超时: $audioId")
                }
            }
        } finally {
            playbackCompletionCallbacks.remove(audioId)
            // 无论成功还是超时，都通知SDK音频播放结束
            runCatching {
                // audioPlayEnd runs on success, on timeout and on cancellation alike, and the turn
                // flag is cleared with it.
                hasNewTurnAfterAudioEnd = false
                voiceChatManager.audioPlayEnd()
            }.onFailure { e ->
                Log.e(TAG, "调用 audioPlayEnd() 失败", e)
            }
        }
    }

    // 音频播放完成通知
    fun notifyAudioPlaybackComplete(audioId: String) {
        // Unknown or already removed ids are ignored, and completing an id a second time has no
        // effect.
        playbackCompletionCallbacks[audioId]?.complete(Unit)
    }

    // 音频播放开始通知
    fun notifyAudioPlaybackStart(audioId: String) {
        runCatching {
            // Forwards to the SDK. No local state changes.
            voiceChatManager.audioPlayStart()  // 调用 SDK 暂停自动超时计时
            Log.d(TAG, "📞 已调用 audioPlayStart()，暂停超时计时")
        }.onFailure { e ->
            Log.e(TAG, "调用 audioPlayStart() 失败", e)
        }
    }

    /**
     * 音频尾端渐出效果
     * Fade-out time: 50ms
     */
    private fun applyFadeOutEffect(audio: ByteArray, sampleRate: Int): ByteArray {
        // Treats the bytes as 16-bit little-endian PCM. At 16000 Hz the fade covers 800 samples
        // (1600 bytes), and the gain falls from 1.0 to 1 - 799/800 on the last sample. Any
        // exception returns the unfaded input.
        return try {
            val audioCopy = audio.clone()
            val bytesPerSample = 2
            val fadeDurationMs = 50
            // Uses integer math. For example, 22050 Hz gives 22050 * 50 / 1000 = 1102 samples,
            // with the .5 truncated.
            val samplesToFade = (sampleRate * fadeDurationMs / 1000)
            val bytesToFade = (samplesToFade * bytesPerSample).coerceAtMost(audioCopy.size)
            // For clips shorter than the fade, the start is 0, but the gain is still divided by
            // samplesToFade. A 400-byte clip at 16000 Hz ends at gain 1 - 199/800, about 0.75.
            val fadeStartIndex = audioCopy.size - bytesToFade

            for (i in fadeStartIndex until audioCopy.size step bytesPerSample) {
                // Joins the high byte, kept signed, with the unsigned low byte to rebuild the
                // signed sample.
                val sample = ((audioCopy[i + 1].toInt() shl 8) or (audioCopy[i].toInt() and 0xFF)).toShort()
                val progress = (i - fadeStartIndex) / bytesPerSample
                val gain = (1.0f - progress.toFloat() / samplesToFade)
                val attenuated = (sample * gain).toInt().toShort()

                audioCopy[i] = (attenuated.toInt() and 0xFF).toByte()
                audioCopy[i + 1] = ((attenuated.toInt() shr 8) and 0xFF).toByte()
            }

            audioCopy
        } catch (e: Exception) {
            Log.e(TAG, "应用渐出效果失败", e)
            audio
        }
    }

    private fun transitionTo(newState: VoiceChatInternalState) {
        val oldState = _internalState.value
        // Collectors of internalState see only the latest value.
        _internalState.value = newState
    }

    private fun getCurrentSessionData(): SessionData? {
        // Returns null when the state is Idle.
        return when (val s = _internalState.value) {
            is VoiceChatInternalState.Active -> s.sessionData
            is VoiceChatInternalState.WaitingForPlayback -> s.sessionData
            is VoiceChatInternalState.Idle -> null
        }
    }

    private fun updateSessionData(updater: (SessionData) -> SessionData) {
        // Keeps the current variant and its audioId and replaces only the data. An Idle state is
        // left unchanged.
        when (val s = _internalState.value) {
            is VoiceChatInternalState.Active -> {
                transitionTo(VoiceChatInternalState.Active(updater(s.sessionData)))
            }
            is VoiceChatInternalState.WaitingForPlayback -> {
                transitionTo(VoiceChatInternalState.WaitingForPlayback(
                    audioId = s.audioId,
                    sessionData = updater(s.sessionData)
                ))
            }
            is VoiceChatInternalState.Idle -> {
                Log.w(TAG, "⚠️ 尝试在 Idle 状态下更新会话数据，忽略操作")
            }
        }
    }

    private fun syncOldStateToNew() {
        if (sessionActive.get()) {
            val sessionData = SessionData(
                sessionState = currentState,
                continuousMode = continuousMode.get(),
                dialogCounter = dialogCounter.get(),
                audioBuffers = audioBuffers.toMap(),
                sampleRates = sampleRateMap.toMap(),
                lastSpeechTimestamps = lastSpeechTimestamp.toMap(),
                finishedDialogs = finishedDialogs.toMap(),
                processedDialogs = processedDialogs.toSet(),
                lastUserMessageKeys = lastUserMessageKey.toMap(),
                hasNewTurnAfterAudioEnd = hasNewTurnAfterAudioEnd
            )

            if (isWaitingForAudioPlayback && playbackCompletionCallbacks.isNotEmpty()) {
                // ConcurrentHashMap has no key order, so with several waits pending, the audioId
                // chosen is whichever key comes first.
                val audioId = playbackCompletionCallbacks.keys.firstOrNull() ?: "unknown"
                transitionTo(VoiceChatInternalState.WaitingForPlayback(audioId, sessionData))
            } else {
                transitionTo(VoiceChatInternalState.Active(sessionData))
            }
        } else {
            transitionTo(VoiceChatInternalState.Idle)
        }
    }

    private fun syncNewStateToOld() {
        // Idle restores the defaults, including continuousMode true and hasNewTurnAfterAudioEnd
        // true. The two active branches differ only in isWaitingForAudioPlayback, and
        // endSignalDialogs, which SessionData lacks, keeps its contents there.
        when (val s = _internalState.value) {
            is VoiceChatInternalState.Idle -> {
                sessionActive.set(false)
                currentState = SessionState.IDLE
                continuousMode.set(true)
                dialogCounter.set(0)
                audioBuffers.clear()
                sampleRateMap.clear()
                lastSpeechTimestamp.clear()
                endSignalDialogs.clear()
                finishedDialogs.clear()
                processedDialogs.clear()
                lastUserMessageKey.clear()
                hasNewTurnAfterAudioEnd = true
                isWaitingForAudioPlayback = false
            }
            is VoiceChatInternalState.Active -> {
                val data = s.sessionData
                sessionActive.set(true)
                currentState = data.sessionState
                continuousMode.set(data.continuousMode)
                dialogCounter.set(data.dialogCounter)
                audioBuffers.clear()
                audioBuffers.putAll(data.audioBuffers)
                sampleRateMap.clear()
                sampleRateMap.putAll(data.sampleRates)
                lastSpeechTimestamp.clear()
                lastSpeechTimestamp.putAll(data.lastSpeechTimestamps)
                finishedDialogs.clear()
                finishedDialogs.putAll(data.finishedDialogs)
                processedDialogs.clear()
                processedDialogs.addAll(data.processedDialogs)
                lastUserMessageKey.clear()
                lastUserMessageKey.putAll(data.lastUserMessageKeys)
                hasNewTurnAfterAudioEnd = data.hasNewTurnAfterAudioEnd
                isWaitingForAudioPlayback = false
            }
            is VoiceChatInternalState.WaitingForPlayback -> {
                val data = s.sessionData
                sessionActive.set(true)
                currentState = data.sessionState
                continuousMode.set(data.continuousMode)
                dialogCounter.set(data.dialogCounter)
                audioBuffers.clear()
                audioBuffers.putAll(data.audioBuffers)
                sampleRateMap.clear()
                sampleRateMap.putAll(data.sampleRates)
                lastSpeechTimestamp.clear()
                lastSpeechTimestamp.putAll(data.lastSpeechTimestamps)
                finishedDialogs.clear()
                finishedDialogs.putAll(data.finishedDialogs)
                processedDialogs.clear()
                processedDialogs.addAll(data.processedDialogs)
                lastUserMessageKey.clear()
                lastUserMessageKey.putAll(data.lastUserMessageKeys)
                hasNewTurnAfterAudioEnd = data.hasNewTurnAfterAudioEnd
                isWaitingForAudioPlayback = true
            }
        }
    }
}
