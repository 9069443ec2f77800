/*
 * Drives microphone capture on a connected BLE device by writing start and stop commands through
 * the client's critical write queue and turning notified audio packets into PCM chunks. One
 * collector started in init routes data events to handleAudioPacket while starting or recording,
 * counts stray audio packets otherwise, and stops capture on disconnect. startRecording sets
 * isStarting and launches a start sequence: a cooldown wait, an optional reset stop, an optional
 * start gate, then the start write. The first valid packet moves the state to recording and calls
 * onStarted, while a monitor job polls every 500 ms for first-packet retry and timeout and for
 * mid-stream gaps. Stopping cancels the start job, may send a blocking stop write, clears the
 * flags and calls onStopped before dropping the listener.
 */
package net.ixbera.platform.audio

import android.os.SystemClock
import android.util.Log
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.ixbera.platform.ble.BleClient
import net.ixbera.platform.ble.BleWriteQueue

/**
 * 基于 BLE 的音频录音实现
 * 通过 BLE 透传传输音频数据（PCM格式）
 */
class BleAudioRecorder(private val bleClient: BleClient) : BaseAudioRecorder() {
    
    /**
     * SupervisorJob keeps a failure in the start-sequence or monitor job from cancelling the event
     * collector; release cancels the whole scope at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held from a successful readiness check in startRecording until a stop or a failed start
     * clears it; callbacks read it at call time.
     */
    @Volatile
    private var stateListener: IBaseAudioRecorder.RecorderStateListener? = null
    
    /**
     * Set only by handleAudioPacket on the first valid packet; the code never leaves this and
     * isStarting both true.
     */
    @Volatile
    private var isRecording = false
    
    /**
     * True from startRecording until the first valid packet or a reset; while true, incoming
     * packets are routed as audio rather than counted as stray.
     */
    @Volatile
    private var isStarting = false
    
    // 录音中 BLE 断开后，标记下一次启动前需先发送停止采集复位
    @Volatile
    private var shouldResetMicBeforeNextStart = false
    
    /**
     * Replaced after each successful start sequence and cancelled by resetStartingState.
     */
    private var packetTimeoutJob: Job? = null
    /**
     * Compared by identity inside its own coroutine so a late-finishing older job cannot clear or
     * reset a newer one.
     */
    private var startSequenceJob: Job? = null
    @Volatile
    private var hasReceivedPacket = false
    @Volatile
    private var lastPacketTime = 0L
    /**
     * Updated only when a start write is confirmed, and read to space start writes at least 1500
     * ms apart.
     */
    private var lastStartCommandTime = 0L
    private var totalPacketsReceived = 0
    private var totalAudioBytesReceived = 0L
    /**
     * Reset to zero in startRecording and after every packet handled while capturing.
     */
    @Volatile
    private var unexpectedAudioPacketCount = 0  // 非录音状态下的音频包计数
    private var lastStopCommandTime = 0L  // 上次发送停止指令的时间
    private var startTime = 0L
    
    /**
     * Gates only the automatic stop sent on stray packets; any confirmed stop write also updates
     * lastStopCommandTime.
     */
    private val STOP_COMMAND_COOLDOWN_MS = 5000L  // 停止指令冷却时间 5 秒
    private val START_COMMAND_COOLDOWN_MS = 1500L

    /**
     * Result of startGate; ready=false does not abort the start, it is only logged and reported
     * through recordingEventSink.
     */
    data class StartGateResult(
        val ready: Boolean,
        val reason: String,
        val elapsedMs: Long,
        val evidence: Map<String, Any> = emptyMap()
    )

    /**
     * Receives the named events start_gate_completed, mic_start_write_confirmed and
     * first_ble_audio_packet with their detail maps.
     */
    @Volatile
    var recordingEventSink: ((String, Map<String, Any?>) -> Unit)? = null

    /**
     * Optional suspend check awaited before the start write; a thrown error is turned into a
     * not-ready result.
     */
    @Volatile
    var startGate: (suspend () -> StartGateResult)? = null

    /**
     * Base for traceElapsedMs, set per start; zero means no base yet, so elapsed reads as about 0.
     */
    @Volatile
    private var traceStartedAtMs: Long = 0L

    /**
     * Limits the start command resend to one per start.
     */
    @Volatile
    private var hasRetriedStartCommand = false

    // 录音数据回调（PCM 数据）
    @Volatile
    var audioCaptureSink: ((ByteArray) -> Unit)? = null

    private val instanceId = Integer.toHexString(System.identityHashCode(this))
    /**
     * Evidence from the latest gate run, merged into the first-packet event and cleared on each
     * start.
     */
    @Volatile
    private var lastStartGateEvidence: Map<String, Any?> = emptyMap()

    companion object {
        private const val TAG = "BleAudioRecorder"

        // 开始采集：55 AA A5 59
        private val CMD_START_MIC = byteArrayOf(0x55.toByte(), 0xAA.toByte(), 0xA5.toByte(), 0x59.toByte())

        // 停止采集：55 AA A5 58
        internal val CMD_STOP_MIC = byteArrayOf(0x55.toByte(), 0xAA.toByte(), 0xA5.toByte(), 0x58.toByte())

        // Allowed gap between packets once streaming; with 500 ms polling a stall is reported
        // roughly 500 to 1000 ms after the last packet.
        private const val PACKET_TIMEOUT_MS = 500L
        private const val MIC_COMMAND_TIMEOUT_MS = 2000L
        private const val PACKET_HEADER_SIZE = 4  // 0x55 0xAA 0xA5 0x59
        private const val PACKET_AUDIO_SIZE = 80  // 每包80字节PCM音频
        // 4 + 80 = 84 bytes; packets of other lengths are only logged and their payload is still
        // delivered.
        private const val PACKET_TOTAL_SIZE = PACKET_HEADER_SIZE + PACKET_AUDIO_SIZE  // 包头+数据=84字节
        // Same bytes as CMD_START_MIC, so packets are recognised by this four-byte prefix.
        private val AUDIO_PACKET_HEADER = byteArrayOf(0x55.toByte(), 0xAA.toByte(), 0xA5.toByte(), 0x59.toByte())
    }
    
    /**
     * 检查是否已连接
     */
    fun isConnected(): Boolean {
        // A device can be known here while isReady is still false; starting and sending check
        // isConnectionReady instead.
        return bleClient.getConnectedDevice() != null
    }

    fun isReady(): Boolean {
        return bleClient.isConnectionReady()
    }
    
    /**
     * 检查是否正在录音或准备录音（包括isStarting状态）
     */
    fun isCapturing(): Boolean {
        // Also true during the startup window before the first packet arrives.
        return isRecording || isStarting
    }

    init {
        // 监听 BLE 事件流接收音频数据
        scope.launch {
            // An exception escaping the handler ends collection for good; the finally block logs
            // that exit with the instance id.
            try {
                bleClient.events.collect { event ->
                when (event) {
                    is BleClient.Event.Data -> {
                        if (!isRecording && !isStarting) {
                            if (event.bytes.size >= 4 && 
                                event.bytes[0] == 0x55.toByte() && 
                                event.bytes[1] == 0xAA.toByte() && 
                                event.bytes[2] == 0xA5.toByte() && 
                                event.bytes[3] == 0x59.toByte()) {
                                unexpectedAudioPacketCount++
                                if (unexpectedAudioPacketCount == 10) {
                                    Log.w(TAG, "⚠️ 检测到异常：收到 $unexpectedAudioPacketCount 个音频包但 isRecording=false")
                                    val now = System.currentTimeMillis()
                                    if (now - lastStopCommandTime > STOP_COMMAND_COOLDOWN_MS) {
                                        Log.w(TAG, "🛡️ 容错处理：主动发送停止指令给BLE设备")
                                        bleClient.send(CMD_STOP_MIC, BleWriteQueue.WriteRequest.Priority.CRITICAL)
                                        lastStopCommandTime = now
                                    }
                                }
                                // Logs every 100th dropped packet, e.g. at 100, 200, 300.
                                if (unexpectedAudioPacketCount % 100 == 0) {
                                    Log.w(TAG, "⚠️ 已丢弃 $unexpectedAudioPacketCount 个音频包（isRecording=false）")
                                }
                            }
                        } else {
                            handleAudioPacket(event.bytes)
                            unexpectedAudioPacketCount = 0
                        }
                    }
                    is BleClient.Event.State -> {
                        // Disconnect while capturing marks the device for a reset stop before the
                        // next start; the stop write here is skipped since the link is not ready,
                        // but onStopped still fires.
                        if (!event.connected && (isRecording || isStarting)) {
                            shouldResetMicBeforeNextStart = true
                            Log.w(TAG, "⚠️ BLE断开连接，自动停止录音")
                            stopRecording()
                        }
                    }
                }
            }
            } catch (e: Exception) {
                Log.e(TAG, "❌ BleAudioRecorder events 监听异常: ${e.message}", e)
            } finally {
                Log.w(TAG, "🛑 BleAudioRecorder events 监听已退出 [instance=$instanceId]")
            }
        }
    }

    private fun traceElapsedMs(): Long {
        // With no trace base, start equals now and the result is 0.
        val start = traceStartedAtMs.takeIf { it > 0L } ?: SystemClock.elapsedRealtime()
        return SystemClock.elapsedRealtime() - start
    }

    private fun resetTrace(name: String) {
        traceStartedAtMs = SystemClock.elapsedRealtime()
        trace(name)
    }

    private fun trace(name: String, detail: String = "") {
        val start = if (traceStartedAtMs > 0L) traceStartedAtMs else SystemClock.elapsedRealtime()
        val elapsed = SystemClock.elapsedRealtime() - start
        if (detail.isBlank()) {
        } else {
        }
    }

    override fun startRecording(recorderStateListener: IBaseAudioRecorder.RecorderStateListener) {
        // Duplicate calls are ignored while starting or recording, keeping the first listener.
        if (isRecording || isStarting) {
            Log.w(TAG, "⚠️ 已处于录音启动/录音状态，忽略重复 startRecording() 调用")
            return
        }

        // A not-ready link fails through the given listener directly, without storing it.
        if (!bleClient.isConnectionReady()) {
            Log.w(TAG, "🚫 BLE 未就绪，拒绝启动录音")
            recorderStateListener.onError("BLE 未就绪，无法启动录音")
            return
        }
        
        stateListener = recorderStateListener
        resetTrace("start_recording_called")
        // 获取 BLE 设备信息
        val deviceInfo = bleClient.getConnectedDevice()
        if (deviceInfo != null) {
            val (address, name) = deviceInfo
        } else {
            Log.w(TAG, "⚠️ 无法获取BLE设备信息，尝试启动录音...")
        }
        // Per-start counters and flags are cleared before the sequence job can see any packet.
        totalPacketsReceived = 0
        totalAudioBytesReceived = 0L
        unexpectedAudioPacketCount = 0
        hasReceivedPacket = false
        hasRetriedStartCommand = false
        lastStartGateEvidence = emptyMap()
        
        // Set before launching so packets arriving during the start sequence are treated as audio.
        isStarting = true
        isRecording = false
        startSequenceJob?.cancel()
        startSequenceJob = scope.launch {
            // Captured for the identity checks below.
            val self = coroutineContext[Job]
            try {
                // The monitor starts only after the start write is confirmed; startTime is its
                // base for first-packet deadlines.
                if (executeStartSequence()) {
                    startTime = System.currentTimeMillis()
                    lastPacketTime = startTime
                    packetTimeoutJob?.cancel()
                    packetTimeoutJob = launchPacketMonitor()
                }
            } catch (cancellation: CancellationException) {
                Log.w(TAG, "⚠️ 录音启动序列已取消")
                if (startSequenceJob === self) {
                    resetStartingState(clearListener = false)
                }
                throw cancellation
            } catch (e: Exception) {
                Log.e(TAG, "❌ 录音启动序列异常: ${e.message}", e)
                failStart("启动录音失败，请稍后重试")
            } finally {
                if (startSequenceJob === self) {
                    startSequenceJob = null
                }
            }
        }
    }

    /**
     * Before the first packet: warning after 1000 ms, one start resend after 1500 ms, forced stop
     * and error after 4000 ms; with 500 ms ticks these fire at the first tick past each mark, and
     * a resend can hold the loop up to 2000 ms.
     */
    private fun launchPacketMonitor(): Job {
        return scope.launch {
            var warningLogged = false
            while (isRecording || isStarting) {
                delay(500)
                // State is re-read after the delay because a stop may have happened while waiting.
                if (!isRecording && !isStarting) {
                    return@launch
                }
                
                if (!hasReceivedPacket) {
                    val elapsed = System.currentTimeMillis() - startTime
                    if (elapsed > 1_000L && !warningLogged) {
                        Log.w(TAG, "⚠️ 启动 ${elapsed}ms 后仍未收到音频数据")
                        warningLogged = true
                    }
                    if (elapsed > 1_500L && !hasRetriedStartCommand) {
                        hasRetriedStartCommand = true
                        Log.w(TAG, "⚠️ 启动 ${elapsed}ms 仍无首包，补发开始采集指令")
                        val resent = sendMicCommandAndAwait(CMD_START_MIC, "补发开始采集指令")
                        if (!resent) {
                            Log.w(TAG, "⚠️ 补发开始采集指令失败，将等待超时兜底")
                        }
                    }
                    if (elapsed > 4_000L) {
                        Log.e(TAG, "❌ 启动超时：${elapsed}ms 内未收到音频数据")
                        // 停止会清空监听器，需先保留以便通知错误
                        val listener = stateListener
                        // force makes the stop write go out even though no packet ever arrived.
                        stopRecordingInternal(sendStopCommand = true, force = true)
                        listener?.onError("启动录音超时，请检查设备连接或尝试重启设备")
                        return@launch
                    }
                } else {
                    val timeSinceLastPacket = System.currentTimeMillis() - lastPacketTime
                    // Streaming gap check: a gap over 500 ms reports an error, then stopRecording
                    // also calls onStopped.
                    if (timeSinceLastPacket > PACKET_TIMEOUT_MS) {
                        Log.w(TAG, "⚠️ ${timeSinceLastPacket}ms 未收到音频包，判定为数据传输中断")
                        stateListener?.onError("录音数据传输中断，请检查蓝牙连接")
                        stopRecording()
                        return@launch
                    }
                }
            }
        }
    }

    private suspend fun executeStartSequence(): Boolean {
        if (!bleClient.isConnectionReady()) {
            failStart("BLE 未就绪，无法启动录音")
            return false
        }

        val now = System.currentTimeMillis()
        val elapsedSinceLastCmd = now - lastStartCommandTime
        // Example: last confirmed start 600 ms ago gives a wait of 1500 - 600 = 900 ms; the first
        // start (time 0) never waits.
        if (lastStartCommandTime > 0 && elapsedSinceLastCmd < START_COMMAND_COOLDOWN_MS) {
            val waitMs = START_COMMAND_COOLDOWN_MS - elapsedSinceLastCmd
            Log.w(TAG, "⏳ 距上次开始采集指令发送过近（${elapsedSinceLastCmd}ms），等待 ${waitMs}ms 后继续")
            delay(waitMs)
        }

        if (shouldResetMicBeforeNextStart) {
            Log.w(TAG, "🧪 检测到上次录音态断连，启动前先发送停止采集复位: ${toHexString(CMD_STOP_MIC)}")
            // A failed reset aborts the start and leaves the flag set for the next attempt.
            if (!sendMicCommandAndAwait(CMD_STOP_MIC, "启动前停止采集复位")) {
                failStart("录音复位失败，请检查蓝牙连接后重试")
                return false
            }
            shouldResetMicBeforeNextStart = false
        }

        // The gate never aborts; a not-ready result still continues to the start write.
        awaitStartGateIfNeeded()

        if (!sendMicCommandAndAwait(CMD_START_MIC, "开始采集指令")) {
            failStart("启动录音失败，请检查设备连接或稍后重试")
            return false
        }
        return true
    }

    private suspend fun awaitStartGateIfNeeded() {
        val gate = startGate ?: return
        val startedAt = SystemClock.elapsedRealtime()
        val result = try {
            gate()
        } catch (throwable: Throwable) {
            StartGateResult(
                ready = false,
                reason = "start_gate_error",
                elapsedMs = SystemClock.elapsedRealtime() - startedAt,
                evidence = mapOf("startGateError" to (throwable.message ?: throwable.javaClass.simpleName))
            )
        }
        // The gate's own evidence is added last, so its keys override the three standard ones on
        // collision.
        val evidence = buildMap<String, Any?> {
            put("startGateReady", result.ready)
            put("startGateReason", result.reason)
            put("startGateElapsedMs", result.elapsedMs)
            putAll(result.evidence)
        }
        lastStartGateEvidence = evidence
        recordingEventSink?.invoke("start_gate_completed", evidence)
        if (result.ready) {
            result.elapsedMs
        } else {
            Log.w(
                TAG,
                "⚠️ 录音启动门禁未确认，兜底继续启动: reason=${result.reason}, elapsed=${result.elapsedMs}ms"
            )
        }
    }

    /**
     * Returns false without writing if the link is not ready; otherwise waits up to waitTimeoutMs
     * for write confirmation at CRITICAL priority.
     */
    private suspend fun sendMicCommandAndAwait(bytes: ByteArray, name: String, waitTimeoutMs: Long = MIC_COMMAND_TIMEOUT_MS): Boolean {
        if (!bleClient.isConnectionReady()) {
            Log.w(TAG, "🚫 $name 失败：BLE 未就绪")
            return false
        }
        val hex = toHexString(bytes)
        val ok = bleClient.sendAndWait(
            bytes,
            BleWriteQueue.WriteRequest.Priority.CRITICAL,
            waitTimeoutMs
        )
        if (ok) {
            val now = System.currentTimeMillis()
            // contentEquals compares bytes, since == on arrays compares references; the confirmed
            // command decides which timestamp is updated.
            if (bytes.contentEquals(CMD_START_MIC)) {
                lastStartCommandTime = now
                trace("mic_start_write_confirmed")
                recordingEventSink?.invoke("mic_start_write_confirmed", mapOf("elapsedMs" to traceElapsedMs()))
            } else if (bytes.contentEquals(CMD_STOP_MIC)) {
                lastStopCommandTime = now
                trace("mic_stop_write_confirmed")
            }
        } else {
            Log.w(TAG, "❌ $name 未确认")
        }
        return ok
    }

    /**
     * Flags are reset while keeping the listener so it can still receive the error, then it is
     * dropped.
     */
    private fun failStart(message: String) {
        Log.e(TAG, "❌ $message")
        resetStartingState(clearListener = false)
        stateListener?.onError(message)
        stateListener = null
    }

    /**
     * Cancels the monitor as well, so no timeout check runs after a reset.
     */
    private fun resetStartingState(clearListener: Boolean) {
        isRecording = false
        isStarting = false
        packetTimeoutJob?.cancel()
        packetTimeoutJob = null
        if (clearListener) {
            stateListener = null
        }
    }

    override fun stopRecording() {
        stopRecordingInternal(sendStopCommand = true)
    }

    /**
     * Both flags false means idle, so repeat stops are no-ops and onStopped is not called twice.
     */
    private fun stopRecordingInternal(sendStopCommand: Boolean, force: Boolean = false) {
        if (!isRecording && !isStarting) {
            Log.w(TAG, "⚠️ 录音未启动，跳过停止操作")
            return
        }

        // The start job is cancelled first so its sequence cannot send a start write after this
        // stop.
        startSequenceJob?.cancel()
        startSequenceJob = null
        // The stop write is skipped when not requested, or when no packet arrived, not starting
        // and not forced; stopping during startup or after streaming began sends it.
        if (!sendStopCommand || (!hasReceivedPacket && !isStarting && !force)) {
            Log.w(TAG, "⚠️ 跳过停止采集指令（未确认进入采集态）")
        } else {
            if (bleClient.isConnectionReady()) {
                // Blocks the calling thread until the write is confirmed or up to 2000 ms.
                val stopOk = runBlocking {
                    sendMicCommandAndAwait(CMD_STOP_MIC, "停止采集指令")
                }
                if (!stopOk) {
                    Log.w(TAG, "⚠️ 停止采集指令未确认，继续本地清理状态")
                }
            } else {
                Log.w(TAG, "⚠️ BLE 未就绪，跳过停止采集指令发送")
            }
        }
        // Flags are cleared before onStopped, so the listener sees the recorder idle.
        resetStartingState(clearListener = false)
        val endTime = System.currentTimeMillis()
        stateListener?.onStopped()
        stateListener = null
    }

    /**
     * 处理接收到的音频数据包
     * 数据格式：包头(0x55 0xAA 0xA5 0x59) + 80字节PCM音频 = 84字节总长度
     */
    private fun handleAudioPacket(data: ByteArray) {
        // Also checked here because packets reach this method from the collector during startup
        // and recording.
        if (data.size < 4 || !isAudioPacket(data)) return
        
        // Captured before hasReceivedPacket is set below, to emit the first-packet event once per
        // start.
        val wasWaitingFirstPacket = !hasReceivedPacket
        
        // 验证包长度
        if (data.size != PACKET_TOTAL_SIZE) {
            Log.w(TAG, "⚠️ 音频包长度异常: ${data.size} bytes (期望 $PACKET_TOTAL_SIZE bytes)")
        }
        
        // 提取PCM音频数据（跳过包头）
        if (data.size <= PACKET_HEADER_SIZE) {
            Log.e(TAG, "❌ 音频包没有数据部分")
            return
        }
        // Everything after the header is payload; an 84-byte packet yields 80 PCM bytes.
        val pcm = data.copyOfRange(PACKET_HEADER_SIZE, data.size)
        if (pcm.isEmpty()) {
            Log.w(TAG, "⚠️ 提取的音频数据为空")
            return
        }
        // Feeds the gap check in the monitor.
        lastPacketTime = System.currentTimeMillis()
        hasReceivedPacket = true
        if (wasWaitingFirstPacket) {
            trace("first_ble_audio_packet", "packetSize=${data.size} payloadSize=${pcm.size}")
            recordingEventSink?.invoke(
                "first_ble_audio_packet",
                mapOf(
                    "elapsedMs" to traceElapsedMs(),
                    "packetSize" to data.size,
                    "payloadSize" to pcm.size
                ) + lastStartGateEvidence
            )
        }
        
        // First valid packet completes the start: the flags flip, the reset mark is cleared and
        // onStarted is called.
        if (isStarting) {
            isStarting = false
            isRecording = true
            // 录音已开始，清除复位标记
            shouldResetMicBeforeNextStart = false
            stateListener?.onStarted()
        }

        // 交给上层回调
        audioCaptureSink?.invoke(pcm)

        fireAudioData(pcm)
        
        // 统计
        totalPacketsReceived++
        totalAudioBytesReceived += pcm.size
        
        // 每100个包记录一次统计
        if (totalPacketsReceived % 100 == 0) {
            val elapsedTime = System.currentTimeMillis() - startTime
            if (elapsedTime > 0) {
                val bytesPerSecond = (totalAudioBytesReceived * 1000) / elapsedTime
            }
        }
    }
    
    /**
     * 检查数据是否是音频数据包
     * 格式：0x55 0xAA 0xA5 0x59 + PCM数据
     */
    private fun isAudioPacket(data: ByteArray): Boolean {
        if (data.size < AUDIO_PACKET_HEADER.size) return false
        
        for (i in AUDIO_PACKET_HEADER.indices) {
            if (data[i] != AUDIO_PACKET_HEADER[i]) {
                return false
            }
        }
        return true
    }
    
    /**
     * 将字节数组转换为16进制字符串（用于调试）
     */
    private fun toHexString(bytes: ByteArray): String {
        // Two uppercase hex digits per byte, joined by spaces, used in log text.
        return bytes.joinToString(" ") { "%02X".format(it) }
    }

    /**
     * 释放资源
     */
    fun release() {
        // Stop runs first so the listener gets onStopped; cancelling the scope then ends the event
        // collector and any monitor.
        if (isRecording || isStarting) {
            stopRecording()
        }
        audioCaptureSink = null
        packetTimeoutJob?.cancel()
        scope.cancel()
    }
}
