package net.ixbera.platform

import android.Manifest
import android.media.AudioDeviceInfo
import android.os.Looper
import com.ixbera.host.EarbudStandIn
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import net.ixbera.platform.audio.AudioQueueManager
import net.ixbera.platform.audio.BleAudioRecorder
import net.ixbera.platform.audio.PlaybackRouteManager
import net.ixbera.platform.ble.BleClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack

/** Audio calls as the plugin routes them to AudioChannelHandler; playback events wired as the plugin wires them. */
@RunWith(RobolectricTestRunner::class)
class AudioChannelHandlerTest {

    private class Failure(val code: String?)

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var earbud: EarbudStandIn
    private lateinit var bleClient: BleClient
    private lateinit var recorder: BleAudioRecorder
    private lateinit var route: PlaybackRouteManager
    private lateinit var queue: AudioQueueManager
    private lateinit var handler: AudioChannelHandler
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        earbud = EarbudStandIn(app)
        bleClient = BleClient(app)
        recorder = BleAudioRecorder(bleClient)
        route = PlaybackRouteManager(app)
        queue = AudioQueueManager(playbackRouteManager = route)
        handler = AudioChannelHandler(app, queue, recorder, route)
        handler.setEventSink { event ->
            val e = event as Map<*, *>
            events += "${e["type"]} ${(e["data"] as Map<*, *>)["record_id"]}"
        }
        queue.setListener(object : AudioQueueManager.Listener {
            override fun onPlaybackStart(request: AudioQueueManager.AudioRequest) =
                handler.sendEvent("audio_playback_start", mapOf("record_id" to request.id))
            override fun onPlaybackComplete(request: AudioQueueManager.AudioRequest) =
                handler.sendEvent("audio_playback_complete", mapOf("record_id" to request.id))
            override fun onPlaybackError(request: AudioQueueManager.AudioRequest, error: String) =
                handler.sendEvent("audio_playback_error", mapOf("record_id" to request.id, "error" to error))
        })
    }

    @After
    fun tearDown() {
        queue.clearQueueAsync()
        route.dispose()
        handler.dispose()
        runBlocking { bleClient.disconnect() }
        earbud.shutdown()
    }

    @Test
    fun queuedClipsPlayInOrderWithEvents() {
        assertEquals("translation_1", call("audio.enqueueAudio", mapOf("data" to pcm(200), "recordId" to "1")))
        assertEquals("translation_2", call("audio.enqueueAudio", mapOf("audioData" to pcm(100).map { it.toInt() }, "recordId" to "2")))
        waitFor { events.size == 4 }
        assertEquals(listOf("audio_playback_start translation_1", "audio_playback_complete translation_1",
            "audio_playback_start translation_2", "audio_playback_complete translation_2"), events)
        assertEquals("INVALID_ARGUMENT", (call("audio.enqueueAudio", mapOf("recordId" to "3")) as Failure).code)
        assertEquals("NOT_IMPLEMENTED", (call("audio.startRecording") as Failure).code)
    }

    @Test
    fun aFullQueueAnswersQueueFull() {
        // All calls run in one pass of the main looper: the first clip plays, ten wait, the twelfth is refused.
        val replies = (1..12).map { post("audio.enqueueAudio", mapOf("data" to pcm(500), "recordId" to "$it")) }
        val size = post("audio.getQueueSize")
        idle(0)
        assertEquals((1..11).map { "translation_$it" }, replies.take(11).map { it.single() })
        assertEquals("QUEUE_FULL", (replies[11].single() as Failure).code)
        assertEquals(10, size.single())

        assertNull(call("audio.stopPlayback"))
        waitFor { events.contains("audio_playback_start translation_2") }
        assertEquals(false, events.contains("audio_playback_complete translation_1"))
    }

    @Test
    fun primingLearnsTheRouteTheSystemPicked() {
        val a2dp = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        ShadowAudioTrack.setRoutedDevice(a2dp)
        assertNull(call("audio.setPreferredPlaybackDevice", mapOf("address" to "41:42:A1:B2:C3:D4")))
        assertEquals(true, call("audio.primePlaybackRoute"))
        val learned = route.lastKnownPlaybackDevice!!
        assertEquals(listOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, false), listOf(learned["audioDeviceType"], learned["isPhoneRoute"]))
    }

    @Test
    fun stopRecordingSendsMicStopToTheEarbud() {
        runBlocking { bleClient.connect(earbud.bleAddress) }
        waitFor { bleClient.isConnectionReady() }
        val started = CopyOnWriteArrayList<String>()
        recorder.startRecording(object : IBaseAudioRecorder.RecorderStateListener {
            override fun onStarted(encoding: String, container: String, sampleRate: Int, channels: Int) { started += "started" }
            override fun onStopped() { started += "stopped" }
            override fun onFileSaved(filePath: String) {}
            override fun onError(error: String) { started += error }
        })
        waitFor { started.isNotEmpty() }
        assertNull(call("audio.stopRecording"))
        assertEquals(listOf("started", "stopped"), started)
        assertEquals(listOf<Byte>(0x55, -86, -91, 0x58), earbud.writes.last().toList())
    }

    private fun pcm(ms: Int) = ByteArray(ms * 32) { (it % 50).toByte() }

    private fun post(method: String, args: Map<String, Any?> = emptyMap()): MutableList<Any?> {
        val replies = CopyOnWriteArrayList<Any?>()
        handler.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(code: String?, message: String?, details: Any?) { replies.add(Failure(code)) }
            override fun notImplemented() { replies.add(Failure("NOT_IMPLEMENTED")) }
        })
        return replies
    }

    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Any? {
        val replies = post(method, args)
        waitFor { replies.isNotEmpty() }
        return replies.single()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle(10)
        }
    }

    /** Main-looper time (the handler's coroutines and delays) moves along with real time. */
    private fun idle(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }
}
