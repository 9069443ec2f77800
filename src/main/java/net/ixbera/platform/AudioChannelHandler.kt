/*
 * Connects Flutter's audio method channel and event channel to the Android audio queue, BLE
 * recorder and playback route components. Each method call runs in its own coroutine on the main
 * dispatcher, and its method name picks the component call. Exceptions thrown there are logged and
 * answered as AUDIO_ERROR. Enqueue requests turn a byte array or a list of numbers into bytes
 * before queuing. Events go back to Flutter through one shared sink that onListen or setEventSink
 * set and onCancel or dispose clear.
 */
package net.ixbera.platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.ixbera.platform.audio.AudioQueueManager
import net.ixbera.platform.audio.BleAudioRecorder
import net.ixbera.platform.audio.PlaybackRouteManager
import net.ixbera.platform.util.IxberaLogger

/**
 * 音频功能的MethodChannel和EventChannel处理器
 * 负责Flutter和Android之间的音频通信
 */
class AudioChannelHandler(
    private val context: Context,
    private val audioQueueManager: AudioQueueManager,
    private val bleAudioRecorder: BleAudioRecorder,
    private val playbackRouteManager: PlaybackRouteManager,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Null while nobody listens; sendEvent then drops its events silently.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * SupervisorJob keeps one failed call from cancelling the scope and the calls still running in
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Lets sendEvent be called from any thread while the sink is only touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // MethodChannel 处理

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each branch answers result and then ends; an exception from a component call falls
        // through to the catch below.
        scope.launch {
            try {
                when (call.method) {
                    "audio.enqueueAudio" -> {
                        // Arguments must be a map; the payload comes from "data", or from
                        // "audioData" when "data" is absent or null.
                        val rawAudio = when (val args = call.arguments as? Map<*, *>) {
                            null -> null
                            else -> args["data"] ?: args["audioData"]
                        }
                        // A list, as Dart may send for List<int>, is narrowed item by item: toByte
                        // keeps the low 8 bits, so 255 becomes -1 and 256 becomes 0.
                        val audioData = when (rawAudio) {
                            is ByteArray -> rawAudio
                            is List<*> -> {
                                val out = ByteArray(rawAudio.size)
                                for ((idx, v) in rawAudio.withIndex()) {
                                    when (v) {
                                        is Number -> out[idx] = v.toInt().toByte()
                                        else -> {
                                            // return@launch ends the whole call, not just the
                                            // loop, so [1, "x"] fails here at index 1.
                                            result.error(
                                                "INVALID_ARGUMENT",
                                                "audio payload contains non-numeric item at index $idx",
                                                null
                                            )
                                            return@launch
                                        }
                                    }
                                }
                                out
                            }
                            else -> null
                        }
                        // Reached for non-map arguments, missing keys, or a payload that is
                        // neither a ByteArray nor a List.
                        if (audioData == null) {
                            result.error("INVALID_ARGUMENT", "data/audioData is required", null)
                            return@launch
                        }
                        // A non-blank recordId is trimmed and prefixed, so " 42 " gives
                        // "translation_42"; otherwise the id is time-based, so two calls in the
                        // same millisecond share an id.
                        val requestId =
                            call.argument<String>("recordId")?.trim()?.takeIf { it.isNotEmpty() }?.let { "translation_$it" }
                                ?: "audio_${System.currentTimeMillis()}"
                        // Defaults to 16000 when the key is absent.
                        val sampleRate = call.argument<Int>("sampleRate") ?: 16000
                        val queued = audioQueueManager.enqueue(
                            AudioQueueManager.AudioRequest(
                                id = requestId,
                                audioData = audioData,
                                sampleRate = sampleRate
                            )
                        )
                        // The request id is what Flutter gets back; a false result from enqueue
                        // means the queue refused the request.
                        if (queued) result.success(requestId)
                        else result.error("QUEUE_FULL", "Audio queue is full", null)
                    }

                    "audio.getQueueSize" -> {
                        result.success(audioQueueManager.getQueueSize())
                    }

                    // 开始录音尚未实现，直接返回 NOT_IMPLEMENTED
                    "audio.startRecording" -> {
                        result.error(
                            "NOT_IMPLEMENTED",
                            "startRecording not implemented",
                            null
                        )
                    }

                    "audio.stopRecording" -> {
                        bleAudioRecorder.stopRecording()
                        result.success(null)
                    }

                    "audio.setPreferredPlaybackDevice" -> {
                        // The address may be null and is passed on unchanged.
                        val address = call.argument<String>("address")
                        playbackRouteManager.setPreferredPlaybackDevice(address)
                        result.success(null)
                    }

                    "audio.stopPlayback" -> {
                        audioQueueManager.stopCurrentAsync()
                        result.success(null)
                    }

                    "audio.primePlaybackRoute" -> {
                        result.success(playbackRouteManager.primePlaybackRoute())
                    }

                    else -> result.error(
                        "UNSUPPORTED_METHOD",
                        "Unsupported audio method: ${call.method}",
                        null
                    )
                }
            } catch (e: Exception) {
                IxberaLogger.e("AudioChannelHandler", "Error: ${e.message}", e)
                result.error("AUDIO_ERROR", e.message, null)
            }
        }
    }

    // EventChannel 处理

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    // 辅助方法

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * The event is sent as the map {"type": type, "data": data}. The sink is read only when the
     * posted block runs, so an event sent just before onCancel or dispose is dropped.
     */
    fun sendEvent(type: String, data: Map<String, Any>) {
        val event = mapOf("type" to type, "data" to data)
        mainHandler.post {
            eventSink?.success(event)
        }
    }

    /**
     * Clears the sink first so events already posted find null; cancelling the scope cancels
     * coroutines still running from onMethodCall.
     */
    fun dispose() {
        eventSink = null
        scope.cancel()
    }
}
