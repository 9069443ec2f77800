package net.ixbera.platform

import android.Manifest
import android.media.AudioDeviceInfo
import com.ixbera.host.EarbudStandIn
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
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

/** Audio calls sent to the attached plugin, which routes them to AudioChannelHandler. */
@RunWith(RobolectricTestRunner::class)
class AudioChannelHandlerTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var earbud: EarbudStandIn
    private lateinit var handler: MethodChannel.MethodCallHandler
    /**
     * Starts as a no-op so tearDown can run it in tests that never attach the plugin; attachPlugin
     * replaces it with the plugin's own detach.
     */
    private var detach = {}
    /** Playback events as "type record_id". */
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        earbud = EarbudStandIn(app)
    }

    @After
    fun tearDown() {
        detach()
        earbud.shutdown()
    }

    /** Attaches the plugin as the engine does; calls then go through its method channel. */
    private fun attachPlugin() {
        val binding = FlutterPlugin.FlutterPluginBinding(app, BinaryMessenger())
        val plugin = IxberaPlatformPlugin().apply { onAttachedToEngine(binding) }
        detach = { plugin.onDetachedFromEngine(binding) }
        // The !! fails the test at once if the plugin registered no handler under this channel
        // name.
        handler = binding.binaryMessenger.methodHandlers["ixbera_platform"]!!
        binding.binaryMessenger.streamHandlers["ixbera_platform/events"]!!.onListen(null) { event ->
            val e = event as Map<*, *>
            // Keeps only types starting with "audio_", stored as the type, a space and the data
            // map's record_id; a start of clip 1 is kept as "audio_playback_start translation_1".
            if (e["type"].toString().startsWith("audio_")) events += "${e["type"]} ${(e["data"] as Map<*, *>)["record_id"]}"
        }
    }

    @Test
    fun queuedClipsPlayInOrderWithEvents() {
        attachPlugin()
        // A clip may come as a ByteArray under "data" or as a list of ints under "audioData";
        // either way the reply is "translation_" plus the recordId.
        assertEquals("translation_1", call("audio.enqueueAudio", mapOf("data" to pcm(200), "recordId" to "1")))
        assertEquals("translation_2", call("audio.enqueueAudio", mapOf("audioData" to pcm(100).map { it.toInt() }, "recordId" to "2")))
        // Two clips that each complete twice give four complete events, so this wait covers both
        // clips.
        waitFor { events.count { it.startsWith("audio_playback_complete") } == 4 }
        // Each event comes twice: from the audio handler, then from the translation handler.
        assertEquals(listOf("start 1", "start 1", "complete 1", "complete 1", "start 2", "start 2", "complete 2", "complete 2"),
            events.map { it.removePrefix("audio_playback_").replace("translation_", "") })
        // A recordId with no audio under either key is refused with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", (call("audio.enqueueAudio", mapOf("recordId" to "3")) as Failure).code)
        assertEquals("NOT_IMPLEMENTED", (call("audio.startRecording") as Failure).code)
    }

    @Test
    fun aFullQueueAnswersQueueFull() {
        attachPlugin()
        // All calls run in one pass of the main looper: the first clip plays, ten wait, the twelfth is refused.
        val replies = (1..12).map { post("audio.enqueueAudio", mapOf("data" to pcm(500), "recordId" to "$it")) }
        // Posted behind the twelve enqueues in the same pass, so it sees the queue after the
        // refusal: ten waiting, with the playing clip not counted.
        val size = post("audio.getQueueSize")
        idle(0)
        // Each reply list holds exactly one answer; answers 1 to 11 are the ids of the accepted
        // clips.
        assertEquals((1..11).map { "translation_$it" }, replies.take(11).map { it.single() })
        assertEquals("QUEUE_FULL", (replies[11].single() as Failure).code)
        assertEquals(10, size.single())

        // Stopping ends clip 1 without a complete event and lets the queue move on to clip 2;
        // nothing strips the "translation_" prefix from the events in this test.
        assertNull(call("audio.stopPlayback"))
        waitFor { events.contains("audio_playback_start translation_2") }
        assertEquals(false, events.contains("audio_playback_complete translation_1"))
    }

    @Test
    fun clearQueueStopsPlaybackAndStartsNoQueuedClip() {
        val manager = AudioQueueManager()
        manager.setListener(object : AudioQueueManager.Listener {
            override fun onPlaybackStart(request: AudioQueueManager.AudioRequest) { events += "start ${request.id}" }
            override fun onPlaybackComplete(request: AudioQueueManager.AudioRequest) { events += "complete ${request.id}" }
            override fun onPlaybackError(request: AudioQueueManager.AudioRequest, error: String) { events += "error ${request.id}" }
        })
        (1..3).forEach { manager.enqueue(AudioQueueManager.AudioRequest("$it", audioData = pcm(500))) }
        // pcm(500) is 16000 bytes, so once clip 1's start is seen, the clip is still playing when
        // the queue is cleared.
        waitFor { events.isNotEmpty() }
        manager.clearQueue()
        // A second start would have had 300 ms to appear; only clip 1's start may remain, with no
        // complete or error for it.
        idle(300)
        assertEquals(listOf("start 1"), events)
        assertEquals(false, manager.isPlaying())
    }

    @Test
    fun primingLearnsTheRouteTheSystemPicked() {
        // The earbud's A2DP is connected: it is a media output, and the system routes tracks to it.
        attachPlugin()
        assertNull(call("audio.setPreferredPlaybackDevice", mapOf("address" to earbud.hfpAddress)))
        assertEquals(true, call("audio.primePlaybackRoute"))
        // The HFP address was set as preferred, and the route read back reports that same address
        // under the A2DP device type.
        val current = call("bluetooth.getCurrentPlaybackDevice") as Map<*, *>
        assertEquals(listOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, false, earbud.hfpAddress, earbud.name),
            listOf("audioDeviceType", "isPhoneRoute", "address", "name").map { current[it] })
    }

    @Test
    fun stopRecordingSendsMicStopToTheEarbud() {
        // The plugin's recorder starts only inside a cloud session, so the handler gets its own.
        val bleClient = BleClient(app)
        val recorder = BleAudioRecorder(bleClient)
        // Assigned to the handler field, so call below reaches this handler directly and not
        // through a plugin.
        handler = AudioChannelHandler(app, AudioQueueManager(), recorder, PlaybackRouteManager(app))
        runBlocking { bleClient.connect(earbud.bleAddress) }
        waitFor { bleClient.isConnectionReady() }
        val heard = CopyOnWriteArrayList<String>()
        recorder.startRecording(object : IBaseAudioRecorder.RecorderStateListener {
            override fun onStarted(encoding: String, container: String, sampleRate: Int, channels: Int) { heard += "started" }
            override fun onStopped() { heard += "stopped" }
            override fun onFileSaved(filePath: String) {}
            override fun onError(error: String) { heard += error }
        })
        // Waits for the listener's first callback; an error would also make heard non-empty, and
        // would then fail the list check below.
        waitFor { heard.isNotEmpty() }
        assertNull(call("audio.stopRecording"))
        // By the time call returns, the recorder's listener has already recorded onStopped.
        assertEquals(listOf("started", "stopped"), heard)
        // The last BLE write must be 0x55 0xAA 0xA5 0x58; Kotlin bytes are signed, so 0xAA and
        // 0xA5 are written as -86 and -91.
        waitFor { earbud.writes.last().toList() == listOf<Byte>(0x55, -86, -91, 0x58) }
        runBlocking { bleClient.disconnect() }
    }

    /**
     * Uses 32 bytes per millisecond, the same rate CloudJobsTest gives speech (3200 bytes per 100
     * ms); pcm(200) is 6400 bytes whose values cycle from 0 to 49.
     */
    private fun pcm(ms: Int) = ByteArray(ms * 32) { (it % 50).toByte() }

    /**
     * Returns at once with a list that the reply is added to later, so several calls can be queued
     * before the looper runs.
     */
    private fun post(method: String, args: Map<String, Any?> = emptyMap()): MutableList<Any?> = handler.post(method, args)

    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Any? = handler.call(method, args, settle = 0)
}
