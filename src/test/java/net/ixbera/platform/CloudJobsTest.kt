package net.ixbera.platform

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.net.ConnectivityManager
import com.ixbera.host.CloudStandIn
import com.ixbera.host.EarbudClassic
import com.ixbera.host.EarbudStandIn
import com.ixbera.host.Mp3Media
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.ntp.NtpTimeSync
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The cloud jobs as Dart calls them over "ixbera_platform": the plugin, the SDK and the cloud
 * stand-in at CUSTOM_DOMAIN (set by device.setCredentials), with the earbud stand-in's audio.
 */
@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn
    private lateinit var phone: EarbudClassic
    private lateinit var earbud: EarbudStandIn
    private lateinit var engine: FlutterEngine
    private val events = CopyOnWriteArrayList<Map<*, *>>()

    @Before
    fun setUp() {
        // NTP at this machine, no network for the licence check; the SDK and its login start afresh.
        for (i in NtpTimeSync.NTP_SERVERS.indices) NtpTimeSync.NTP_SERVERS[i] = "127.0.0.1"
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // These statics outlive a single test, so each is reset before the engine creates a new
        // plugin.
        StarBurstSdk.sInstance = null
        AuthApiImpl.deviceName = null
        AuthApiImpl.setIsAuthSuccess(false)
        cloud = CloudStandIn(PK, PS, APP_ID).start()
        phone = EarbudClassic(app).apply { setAdapter(true) }
        earbud = EarbudStandIn(app, classic = phone)
        engine = FlutterEngine(app)
        engine.plugins.add(IxberaPlatformPlugin())
        // Collects every event map the plugin sends, of any type.
        engine.dartExecutor.streamHandlers.getValue("ixbera_platform/events").onListen(null, EventChannel.EventSink { events.add(it as Map<*, *>) })
        // Clears credentials stored by an earlier test, so the first initializeSdk starts without
        // any.
        call("device.clearCredentials")
    }

    @After
    fun tearDown() {
        call("device.clearCredentials")
        engine.plugins.removeAll()
        // CUSTOM_DOMAIN is static and was set through device.setCredentials, so it is reset before
        // the next test.
        NetworkConstants.CUSTOM_DOMAIN = ""
        earbud.shutdown()
        cloud.close()
    }

    @Test
    fun initialisesAndAuthenticates() {
        // With no credentials stored, initializeSdk answers false.
        assertEquals(false, call("translation.initializeSdk"))
        credentials("not-the-secret")
        assertEquals(true, call("translation.initializeSdk"))
        // A wrong secret still lets the SDK initialise; the failure shows only on connecting, as
        // AUTH_ERROR plus an auth_failed event whose iot_error code is -2000.
        assertEquals("AUTH_ERROR", fail("translation.ensureConnected"))
        assertEquals(-2000, (data("auth_failed").last()["iot_error"] as Map<*, *>)["code"])
        assertEquals(false, call("translation.retryAuthentication"))
        assertEquals(false, call("translation.isAuthenticated"))

        credentials(PS)
        assertEquals(true, call("translation.initializeSdk"))
        // Sent without running the looper, so the wait can be aborted while the call is still
        // open.
        val pending = send("translation.ensureConnected")
        assertNull(call("translation.abortAuthenticationWait"))
        // The aborted wait answers AUTH_ERROR with reason flutter_auth_timeout, yet the next
        // ensureConnected succeeds with the same credentials.
        assertEquals("AUTH_ERROR", (pending.single() as Failure).code)
        assertEquals("flutter_auth_timeout", data("auth_failed").last()["reason"])
        assertNull(call("translation.ensureConnected"))
        assertEquals(true, call("translation.isAuthenticated"))
        assertEquals(true, call("translation.retryAuthentication"))
        assertEquals(true, data("auth_state_changed").last()["authenticated"])
        assertEquals(mapOf("state" to "connected", "iotConnected" to true), data("iot_connection_state").last())
    }

    @Test
    fun translatesLiveSpeech() {
        authenticate()
        // ja-JP to ko-KR is refused with TRANSLATION_ERROR, while zh-CN to en-US is accepted.
        assertEquals("TRANSLATION_ERROR", fail("translation.setLanguages", mapOf("sourceLanguage" to "ja-JP", "targetLanguage" to "ko-KR")))
        assertNull(call("translation.setLanguages", mapOf("sourceLanguage" to "zh-CN", "targetLanguage" to "en-US")))
        // start takes snake_case keys, unlike setLanguages, and its session_token comes back in
        // the session_started event.
        assertNull(call("translation.start", mapOf("source_language" to "zh-CN", "target_language" to "en-US", "speech_speed" to 1.5,
            "speaker_id" to "tone_high", "session_token" to "t-1")))
        waitFor { data("audio_playback_start").isNotEmpty() }
        assertEquals("t-1", data("session_started").single()["session_token"])
        assertEquals("heard 1 packets / 480 bytes (240 ms)", data("recognizing").first()["original"])
        // The translation is the recognised text prefixed with the target language in brackets.
        assertEquals("[en-US] heard 1 packets / 480 bytes (240 ms)", data("translation").first()["text"])
        val result = data("final_result").single()
        assertEquals("[en-US] ${result["original_text"]}", result["translated_text"])
        // The translation's speech (100 ms a character at 16 kHz, in the voice asked for) is queued for playback.
        val audio = data("audio_data_ready").single()
        val pcm = audio["audio_data"] as ByteArray
        assertEquals(result["record_id"], audio["record_id"])
        // At 100 ms a character and 32 bytes a millisecond, each character gives 3200 bytes; a
        // 40-character translation would give 128000 bytes.
        assertEquals(result["translated_text"].toString().length * 3200, pcm.size)
        // The tone_high speaker yields a tone measured at 660 Hz.
        assertEquals(660, pitch(pcm))
        // The queued clip's record id is the result's record id with "translation_" in front.
        assertEquals("translation_${result["record_id"]}", data("audio_playback_start").first()["record_id"])
        assertNull(call("translation.setSpeechSpeed", mapOf("speed" to 1.2)))
        // The integer 2 is refused, while 1.2 was accepted just above.
        assertEquals("INVALID_ARGUMENT", fail("translation.setSpeechSpeed", mapOf("speed" to 2)))
        assertNull(call("translation.setSpeakerId", mapOf("speakerId" to "tone_low")))
        assertNull(call("translation.stop"))
        assertEquals(1, data("session_closed").size)

        // Without the headset the start is refused with the prerequisite error.
        phone.setHeadset(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(earbud.hfpAddress), false)
        // Only the classic headset link is dropped; the start call itself still answers null, and
        // the failure arrives as an event.
        assertNull(call("translation.start", mapOf("source_language" to "zh-CN", "target_language" to "en-US")))
        waitFor { data("session_start_failed").isNotEmpty() }
        assertEquals("1001", data("session_start_failed").single()["errorCode"])
    }

    @Test
    fun transcribesSpeech() {
        authenticate()
        // The session_context sent here is echoed on the asr text event.
        assertNull(call("asr.start", mapOf("source_language" to "en-US", "session_context" to "note_capture")))
        waitFor { data("asr").isNotEmpty() }
        assertNull(call("asr.stop"))
        assertEquals("heard 1 packets / 480 bytes (240 ms)", data("recognizing").first()["original"])
        val text = data("asr").first()
        assertEquals(listOf(true, "note_capture"), listOf(text["isFinal"], text["session_context"]))
        assertTrue(text["text"].toString().startsWith("heard "))
        // One start and one stop give exactly one session opened and one closed.
        assertEquals(listOf(1, 1), listOf(data("session_started").size, data("session_closed").size))
    }

    @Test
    fun assistantPushToTalk() {
        authenticate()
        assertNull(call("assistant_asr.start", mapOf("source_language" to "zh-CN")))
        // Waits for at least two texts; the first is not final and carries the sessionId of the
        // first listening state.
        waitFor { data("assistant_asr").size >= 2 }
        assertNull(call("assistant_asr.stop"))
        val states = data("assistant_asr_state")
        assertEquals(listOf("listening", "idle"), listOf(states.first()["state"], states.last()["state"]))
        val text = data("assistant_asr").first()
        assertEquals(listOf("heard 1 packets / 480 bytes (240 ms)", false, states.first()["sessionId"]), listOf(text["text"], text["isFinal"], text["sessionId"]))
    }

    @Test
    fun assistantVoiceCapture() {
        authenticate()
        assertNull(call("assistant_asr.startVoiceCapture", mapOf("source_language" to "zh-CN")))
        waitFor { data("assistant_voice_state").any { it["state"] == "recording" } }
        // Records for another 500 ms before the stop, whose reply is the recognised text itself,
        // naming the size of the Ogg upload.
        idle(500)
        // The capture goes up as an Ogg Opus file and comes back as a file task's text.
        assertTrue(Regex("recognised \\d+ bytes of ogg").matches(call("assistant_asr.stopVoiceCapture") as String))
        // distinct collapses repeated states, so this checks the order in which each state first
        // appeared.
        assertEquals(listOf("starting", "recording", "stopping", "stopped", "recognizing", "idle"),
            data("assistant_voice_state").map { it["state"] }.distinct())
        // At least one state event carries the file task's id.
        assertTrue(data("assistant_voice_state").any { it["taskId"] != null })

        assertNull(call("assistant_asr.startVoiceCapture", mapOf("source_language" to "zh-CN")))
        // Cancelling goes straight to idle and leaves no file in the cache's assistant_asr folder.
        assertNull(call("assistant_asr.cancelVoiceCapture"))
        assertEquals("idle", data("assistant_voice_state").last()["state"])
        assertEquals(0, File(app.cacheDir, "assistant_asr").list()!!.size)
    }

    @Test
    fun answersText() {
        authenticate()
        assertEquals("[en-US] 你好", call("translation.translateText", mapOf("text" to "你好", "sourceLang" to "zh-CN", "targetLang" to "en-US")))
        // Without sourceLang and targetLang, the reply is prefixed with zh-CN.
        assertEquals("[zh-CN] hello", call("translation.translateText", mapOf("text" to "hello")))
        assertEquals("TRANSLATION_ERROR", fail("translation.translateText", mapOf("text" to "x", "sourceLang" to "ja-JP", "targetLang" to "ko-KR")))
        assertEquals("You said: hello", call("translation.requestByText", mapOf("text" to "hello")))
        // chat.start is refused as unsupported through this channel.
        assertEquals("UNSUPPORTED_OPERATION", fail("chat.start"))
        // A black 64x48 JPEG is encoded in memory; the reply names its exact byte size and echoes
        // the prompt.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        assertEquals("I see a jpeg image of 64x48 pixels, ${jpeg.size} bytes; you asked: what is it?",
            call("translation.recognizeImage", mapOf("imageBytes" to jpeg, "prompt" to "what is it?")))
    }

    @Test
    fun speaks() {
        authenticate()
        val written = CopyOnWriteArrayList<Int>()
        // Logs the size of every buffer the shadow AudioTrack receives, showing how much audio
        // each play call wrote.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.add(data.size) }
        val tts = call("translation.synthesizeTts", mapOf("text" to "你好世界")) as Map<*, *>
        // The four characters give 4 × 3200 = 12800 bytes of 16 kHz PCM.
        assertEquals(listOf(4 * 3200, 16000, "pcm"), listOf((tts["audioData"] as ByteArray).size, tts["sampleRate"], tts["format"]))
        assertEquals("INVALID_ARGUMENT", fail("translation.synthesizeTts", mapOf("text" to "")))
        // At speed 2.0 the same 12800 bytes are written, so speed does not change the byte count
        // here.
        assertNull(call("translation.playSynthesizedTtsAudioAndWait", mapOf("audioData" to tts["audioData"], "speed" to 2.0)))
        // "ok" is two characters (6400 bytes), played twice, which gives the last two entries.
        assertNull(call("translation.playTtsAndWait", mapOf("text" to "ok", "repeatCount" to 2)))
        assertEquals(listOf(4 * 3200, 2 * 3200, 2 * 3200), written)

        // Posted without waiting, so it can be stopped while it plays.
        val playing = send("translation.playTtsAndWait", mapOf("text" to "a sentence long enough to interrupt"))
        // The fourth write means the long sentence has started playing.
        waitFor { written.size == 4 }
        val stopped = System.currentTimeMillis()
        assertNull(call("translation.stopAudioPlayback"))
        waitFor { playing.isNotEmpty() }
        // The sentence has 35 characters, about 3500 ms of speech, so release within two seconds
        // shows the stop cut it short.
        assertTrue(System.currentTimeMillis() - stopped < 2000)
        assertEquals(listOf("tone_low", "tone_high"), (call("translation.getSpeakerList") as List<*>).map { (it as Map<*, *>)["speaker_id"] })
    }

    @Test
    fun speaksMp3() {
        authenticate()
        Mp3Media.install()
        // The texts have 10 and 25 characters, so the expected lengths are 1000 ms and 2500 ms
        // plus the encoder's delay and padding.
        val (short, long) = listOf("Good night", "Good night and sleep well").map { text ->
            call("translation.synthesizeTts", mapOf("text" to text, "language" to "en-US", "format" to "mp3")) as Map<*, *>
        }
        // MP3 comes back at 24000 Hz, not the 16000 Hz of PCM.
        assertEquals(listOf(24000, "mp3"), listOf(short["sampleRate"], short["format"]))
        val mp3 = short["audioData"] as ByteArray
        // an MPEG-2 layer III frame header
        assertEquals(listOf(0xFF, 0xF3), listOf(mp3[0].toInt() and 0xFF, mp3[1].toInt() and 0xFF))
        // 100 ms a character, and the encoder's delay and padding
        val ms = Mp3Media.durationMs(mp3)
        assertTrue("$ms ms", ms in 1000..1150)
        assertTrue(Mp3Media.durationMs(long["audioData"] as ByteArray) in 2500..2650)
        val started = System.currentTimeMillis()
        assertNull(call("translation.playSynthesizedTtsAudioAndWait", mapOf("audioData" to mp3, "sampleRate" to 24000, "format" to "mp3")))
        val took = System.currentTimeMillis() - started
        // Playing and waiting takes at least the clip's length and at most two seconds more.
        assertTrue("$took ms", took in ms..ms + 2000)
    }

    @Test
    fun restartsTheSessionWhenTheStreamEndsAndAfterAnError() {
        authenticate()
        assertNull(call("translation.start", mapOf("source_language" to "en-US", "target_language" to "zh-CN")))
        waitFor { data("recognizing").isNotEmpty() }
        // The recording stops while the session is on: the stream ends and the session restarts.
        assertNull(call("audio.stopRecording"))
        // A second recognising event for a fresh first packet shows the session restarted, while
        // session_started stays at one.
        waitFor { data("recognizing").count { it["original"].toString().startsWith("heard 1 packets") } == 2 }
        assertEquals(1, data("session_started").size)

        // The earbud stops sending audio: the recorder's error ends the session.
        assertEquals(true, call("ble.sendRawData", mapOf("data" to listOf(0x55, 0xAA, 0xA5, 0x58))))
        // Once the earbud stops sending audio, the session ends with an error event whose code is
        // "91000".
        waitFor { data("error").isNotEmpty() }
        assertEquals("91000", data("error").single()["code"])
        // Cleared so that the first recognising event after the new start is the one checked.
        events.clear()
        assertNull(call("translation.start", mapOf("source_language" to "en-US", "target_language" to "zh-CN")))
        waitFor { data("recognizing").isNotEmpty() }
        assertEquals("heard 1 packets / 480 bytes (240 ms)", data("recognizing").first()["original"])
        assertNull(call("translation.stop"))
    }

    private fun authenticate() {
        credentials(PS)
        assertEquals(true, call("translation.initializeSdk"))
        assertNull(call("translation.ensureConnected"))
        waitFor { data("ble.stateChanged").lastOrNull()?.get("state") == 4 }
    }

    private fun credentials(secret: String) = assertEquals(true, call("device.setCredentials", mapOf(
        "deviceName" to earbud.name, "productKey" to PK, "productSecret" to secret,
        "projectId" to APP_ID, "customDomain" to cloud.url(), "prompt" to "be brief"
    )))

    /** The tone's frequency from its zero crossings, to 10 Hz. */
    private fun pitch(pcm: ByteArray): Int {
        // Reads the PCM as little-endian 16-bit samples.
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val crossings = (1 until samples.limit()).count { (samples[it - 1] < 0) != (samples[it] < 0) }
        // Each cycle crosses zero twice and samples / 16000 is the duration, so frequency =
        // crossings × 16000 / 2 / samples, rounded to 10 Hz; 1056 crossings over 12800 samples
        // give 660.
        return (crossings * 16000.0 / 2 / samples.limit() / 10).roundToInt() * 10
    }

    private fun data(type: String): List<Map<*, *>> = events.filter { it["type"] == type }.map { it["data"] as Map<*, *> }

    /**
     * Expects a Failure reply and returns its code.
     */
    private fun fail(method: String, args: Any? = emptyMap<String, Any?>()): String = (call(method, args) as Failure).code

    /** Sends one call as Dart would; its answer comes into the list returned. */
    private fun send(method: String, args: Any? = emptyMap<String, Any?>()): List<Any?> = engine.platform.post(method, args)

    /** Sends one call and runs the main looper until it is answered and its events are out. */
    private fun call(method: String, args: Any? = emptyMap<String, Any?>()): Any? = engine.platform.call(method, args)

    private companion object {
        const val PK = "pk-test"
        const val PS = "ps-test"
        const val APP_ID = "app-test"
    }
}
