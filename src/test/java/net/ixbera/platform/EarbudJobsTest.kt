package net.ixbera.platform

import android.Manifest
import android.net.ConnectivityManager
import com.ixbera.host.CloudStandIn
import com.ixbera.host.EarbudMessages
import com.ixbera.host.EarbudMessages.Companion.hex
import com.ixbera.host.EarbudMessages.Companion.le
import com.ixbera.host.EarbudMessages.Companion.u
import com.ixbera.host.EarbudStandIn
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.core.AiAgentSdk
import com.pellanex.sdk.core.asr.AsrBtDataManager
import com.pellanex.sdk.core.device.bt.AckQueue
import com.pellanex.sdk.core.device.bt.BleMsgManager
import com.pellanex.sdk.core.device.bt.BtMsgReceiverHandler
import com.pellanex.sdk.core.device.bt.FileManage
import com.pellanex.sdk.core.device.bt.MsgPackageManage
import com.pellanex.sdk.core.device.bt.http.HttpClientManage
import com.pellanex.sdk.core.feed.aigc.TextToImageManager
import com.pellanex.sdk.core.feed.bt.AsrToAigcBtDataManager
import com.pellanex.sdk.core.feed.tts.TtsBtDataManager
import com.pellanex.sdk.core.feed.ws.AsrWsRequestFeed
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager
import com.pellanex.sdk.core.asr.AsrRes
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.feed.FeedManager
import com.pellanex.sdk.core.ntp.NtpTimeSync
import com.pellanex.sdk.core.voicechat.VoiceChatWs
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The jobs the earbud starts over the SDK message layer, end to end: the earbud stand-in writes and
 * reads frames over GATT, the plugin hands them to the bridge and the SDK, the SDK works against the
 * cloud stand-in. Each test starts after the earbud has signed the app in (see handshake).
 */
@RunWith(RobolectricTestRunner::class)
class EarbudJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn
    private lateinit var earbud: EarbudStandIn
    private lateinit var buds: EarbudMessages
    private lateinit var engine: FlutterEngine
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        for (i in NtpTimeSync.NTP_SERVERS.indices) NtpTimeSync.NTP_SERVERS[i] = "127.0.0.1"
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        resetSdk()
        cloud = CloudStandIn(PK, PS, APP_ID).start()
        earbud = EarbudStandIn(app)
        buds = earbud.messages.apply { productKey = PK; productSecret = PS }
        engine = FlutterEngine(app)
        engine.plugins.add(IxberaPlatformPlugin())
        assertEquals(true, call("device.setCredentials", mapOf("deviceName" to earbud.name, "productKey" to PK,
            "productSecret" to PS, "projectId" to APP_ID, "customDomain" to cloud.url())))
        assertEquals(true, call("translation.initializeSdk"))
        waitFor { call("translation.isAuthenticated") == true }
    }

    @After
    fun tearDown() {
        call("device.clearCredentials")
        engine.plugins.removeAll()
        earbud.shutdown()
        cloud.close()
        resetSdk()
    }

    @Test
    fun handshake() {
        // The link init (79 F0, answered; sent once more if the looper's clock passes 10 s before the
        // answer lands), the app's F2 answer and its device-info request, then the earbud's sign-in:
        // FND (not yet registered), FGS with the secret the cloud gave, GTD, TKN.
        assertEquals(listOf("F0", "F2", "00"), buds.received.filter { it.cmd == 79 }.map { hex(it.data.copyOf(1)) }.distinct())
        assertEquals(listOf("FND", "FGS", "GTD", "TKN"), buds.received.filter { it.cmd == 65 }.map { JSONObject(String(it.data)).getString("sid") })
        assertEquals(cloud.deviceSecret(earbud.name), buds.deviceSecret)

        assertEquals("0100", hex(ask(96, byteArrayOf(0)).data))
        assertEquals("0300", hex(ask(96, byteArrayOf(2, 1) + ByteArray(27)).data))
        // Triplet info: the app asks FND again (now registered: code 0) and answers 83 [0].
        assertEquals("00", hex(ask(82, byteArrayOf(0), 83).data))
        val before = buds.received.size
        for (cmd in listOf(80, 81, 83, 84, 85, 86, 87, 88)) buds.send(cmd, byteArrayOf(0))
        buds.send(89, ByteArray(17) { it.toByte() })
        idle(500)
        assertEquals(emptyList<String>(), buds.received.drop(before).map { it.toString() })
    }

    @Test
    fun deviceProxiedHttp() {
        val url = "${cloud.url()}/files/audio?text=hi"
        val answer = ask(67, httpRequest(0x00, url))
        // [GET, status LE4, body length LE2, body], more than a packet: split, gathered and acknowledged.
        assertTrue(answer.split)
        assertEquals(200, u(answer.data, 1, 4))
        assertEquals(6400, u(answer.data, 5, 2))
        assertArrayEquals(fetch(url), answer.data.copyOfRange(7, answer.data.size))
        assertEquals(0, buds.badFrames)
    }

    @Test
    fun filesBothWays() {
        // From the earbud: the bytes in packets.
        fileFromTheEarbud("note.txt", ByteArray(1000) { (it * 7).toByte() })

        // To the earbud: a file it has the app download (0x40) comes in rounds of what its memory
        // holds; a packet lost once is named by the ack and sent again.
        val url = "${cloud.url()}/files/audio?text=abc"
        buds.dropOnce = 1
        assertEquals("40B80B0000", hex(ask(67, httpRequest(0x40, url)).data.copyOf(5)))
        waitFor { buds.files["audio"] != null }
        assertArrayEquals(fetch(url), buds.files["audio"])
        assertEquals(null, buds.dropOnce)
    }

    @Test
    fun fileOfOnePacketFromTheEarbud() {
        // The bytes fit one packet, so their message is not split.
        fileFromTheEarbud("memo.bin", ByteArray(100) { it.toByte() })
    }

    @Test
    fun asrFromTheEarbud() {
        StarBurstSdk.getInstance().clientApi.speechProcessingManager.setSpeechProcessingCallback(recorder(ISpeechProcessingCallback::class.java))
        assertEquals("0100", hex(ask(72, byteArrayOf(0, 1)).data))
        repeat(10) { ask(72, byteArrayOf(2) + ByteArray(800) { i -> (i * it).toByte() }, 255) }
        assertEquals("0500", hex(ask(72, byteArrayOf(4)).data))
        waitFor { events.any { it.startsWith("onRecognizeText") && it.contains("8000 bytes") } }
        waitFor { events.contains("onStop ") }
    }

    @Test
    fun voiceChatFromTheEarbud() {
        StarBurstSdk.getInstance().setEnableTextSync(true)
        VoiceChatWs.getInstance().addVoiceChatCallback(recorder(IVoiceChatCallback::class.java))
        // A start too short, of an unknown audio type (9) or without the 1 fails: [1, 1].
        for (bad in listOf(byteArrayOf(0, 1), byteArrayOf(0, 1, 9, 40) + le(320, 2) + le(6, 4), byteArrayOf(0, 0, 0, 40) + le(320, 2) + le(6, 4))) {
            assertEquals("0101", hex(ask(74, bad).data).take(4))
        }
        // A dialog stopped (6) with less audio than is sent at once (480 bytes): it is dropped, not
        // sent in the next dialog.
        assertEquals("0100", hex(ask(74, byteArrayOf(0, 1, 0, 40) + le(320, 2) + le(6, 4)).data).take(4))
        ask(74, byteArrayOf(2) + ByteArray(300), 255)
        assertEquals("0700", hex(ask(74, byteArrayOf(6)).data))
        // start [0, 1, raw PCM, in 40, out 320, dialog 7]; audio; end of audio, answered with the dialog.
        assertEquals("0100", hex(ask(74, byteArrayOf(0, 1, 0, 40) + le(320, 2) + le(7, 4)).data).take(4))
        waitFor { VoiceChatWs.getInstance().isOpen() }
        repeat(6) { ask(74, byteArrayOf(2) + ByteArray(640) { i -> i.toByte() }, 255) }
        assertEquals("050007000000", hex(ask(74, byteArrayOf(4)).data))
        // What was heard and the answer come back to the earbud as text [15, 0, kind, dialog 7, ...],
        // the answer's speech to the app (it plays over A2DP).
        waitFor { buds.received.count { it.cmd == 74 && hex(it.data).startsWith("0F00") } >= 2 && events.any { it.startsWith("onSpeech") } }
        val texts = buds.received.filter { it.cmd == 74 && hex(it.data).startsWith("0F00") }.map { it.data }
        assertEquals(listOf("0007000000", "0107000000"), texts.map { hex(it.copyOfRange(2, 7)) }.distinct())
        val heard = String(texts[0], 14, u(texts[0], 12, 2))
        assertTrue(heard, heard.contains("/ 3840 bytes"))
    }

    @Test
    fun feedAndAigc() {
        // Settings: 4 news items, wallpaper and AI image 32 x 24.
        buds.send(75, byteArrayOf(0x10, 5, 1, 2, 4, 0, 51, 2, 32, 0, 52, 2, 24, 0, 67, 2, 32, 0, 68, 2, 24, 0))
        // A type the app has no file for is refused, and the requests after it still run.
        assertEquals("211001", hex(ask(75, byteArrayOf(0x20, 16, 0, 0, 0, 0)).data))
        // News: 3 tags, 2 items each (4 rounded up per tag), as the text bin, then sent as 0x22/0x24.
        buds.send(75, byteArrayOf(0x20, 1, 0, 0, 0, 0))
        waitFor { buds.files["feed-1"] != null }
        val news = buds.files["feed-1"]!!
        assertEquals(listOf(15, 1, 6), listOf(u(news, 0, 4), u(news, 4, 1), u(news, 5, 4)))
        assertEquals(EarbudMessages.crc16(news.copyOf(news.size - 4)), u(news, news.size - 4, 4))
        waitFor { FeedManager.getInstance().mNewsAudioUrlMap.urlMap.size == 6 }
        // A wallpaper: downloaded and converted to the RGB565 bin (4-byte header, 2 bytes a pixel).
        buds.send(75, byteArrayOf(0x20, 4, 0, 0, 0, 0))
        waitFor { buds.files["feed-4"] != null }
        assertEquals(4 + 32 * 24 * 2, buds.files["feed-4"]!!.size)

        // AI image from the earbud's voice: recognised, an image task polled to its image, converted,
        // announced (0x56), fetched by the earbud.
        buds.files.clear()
        assertEquals("5100", hex(ask(75, byteArrayOf(0x50)).data))
        repeat(10) { ask(75, byteArrayOf(0x52) + ByteArray(800) { i -> (i * it).toByte() }, 255) }
        assertEquals("5500", hex(ask(75, byteArrayOf(0x54)).data))
        waitFor { buds.files["feed-8"] != null }
        assertEquals(4 + 32 * 24 * 2, buds.files["feed-8"]!!.size)
        assertTrue(buds.received.any { it.cmd == 75 && hex(it.data) == "5600" })
    }

    @Test
    fun customDataAndNotices() {
        // Strip width test: the app sends its download part, answers the earbud's upload with its size.
        val down = ask(127, byteArrayOf(0, 5))
        assertEquals(listOf(3, 10241), listOf(u(down.data, 0, 1), down.data.size))
        val up = ask(127, byteArrayOf(1) + ByteArray(1000))
        assertEquals("02E9030000", hex(up.data.copyOf(5)))
        // the upload was split: its acknowledgement (255), repeated until the earbud confirms it, can come after the answer
        waitFor { buds.received.any { it.cmd == 255 && hex(it.data).startsWith("7F") } && !AckQueue.getInstance().isSending }
        // The end of the test, a location, current control and heartbeat are only noted.
        val before = buds.received.size
        buds.send(127, byteArrayOf(0, 6, 1, 1))
        buds.send(70, byteArrayOf(0) + "31.23,121.47".toByteArray())
        buds.send(253, byteArrayOf(1))
        buds.send(254, byteArrayOf(0))
        idle(500)
        // (a late retry of the link init, 79 F0, is no answer to these)
        assertEquals(emptyList<Int>(), buds.received.drop(before).map { it.cmd }.filter { it != 79 })
    }

    /** The SDK's singletons outlive a Robolectric test, their looper threads do not: each test starts and leaves them anew. */
    private fun resetSdk() {
        listOf(StarBurstSdk::class, AiAgentSdk::class, AuthApiImpl::class, BleMsgManager::class, BtMsgReceiverHandler::class,
            MsgPackageManage::class, AckQueue::class, FileManage::class, HttpClientManage::class, AsrBtDataManager::class,
            VoiceChatBtDataManager::class, VoiceChatWs::class, AsrToAigcBtDataManager::class, AsrWsRequestFeed::class,
            TtsBtDataManager::class, FeedManager::class, TextToImageManager::class,
        ).flatMap { it.java.fields.filter { f -> Modifier.isStatic(f.modifiers) && f.name.endsWith("nstance") } }.forEach { it.set(null, null) }
        AuthApiImpl.deviceName = null
        AuthApiImpl.setIsAuthSuccess(false)
        BleMsgManager.sBaseCmdAppDeviceAuth = 79
    }

    /** Sends a message from the earbud and waits for the app's next message on [answer] (a split one is acknowledged on 255). */
    private fun ask(cmd: Int, data: ByteArray, answer: Int = cmd): EarbudMessages.Message {
        val before = buds.received.size
        buds.send(cmd, data)
        waitFor { buds.received.drop(before).any { it.cmd == answer } }
        return buds.received.drop(before).first { it.cmd == answer }
    }

    /** The earbud offers a file [0, txt, size, CRC, name], accepted, sends its bytes; they are saved and acknowledged. */
    private fun fileFromTheEarbud(name: String, bytes: ByteArray) {
        val info = byteArrayOf(0, 0x20) + le(bytes.size, 4) + le(EarbudMessages.crc16(bytes), 2) + byteArrayOf(name.length.toByte()) + name.toByteArray()
        assertEquals("0100", hex(ask(66, info).data))
        buds.send(66, bytes)
        val saved = File(AiAgentSdk.getInstance().sdkPath, name)
        waitFor { saved.exists() && saved.length() == bytes.size.toLong() }
        assertArrayEquals(bytes, saved.readBytes())
        waitFor { buds.received.any { it.cmd == 255 && hex(it.data).startsWith("420000") } }
    }

    /** [method, url length LE2, url, head length LE2, body length LE4] */
    private fun httpRequest(method: Int, url: String) =
        byteArrayOf(method.toByte()) + le(url.length, 2) + url.toByteArray() + le(0, 2) + le(0, 4)

    private fun fetch(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.bytes()

    /** A callback that notes each call as "method args" (AsrRes as its text, bytes as their count). */
    private fun <T> recorder(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
        events.add(m.name + " " + (args ?: emptyArray()).joinToString(" ") { a ->
            when (a) { is AsrRes -> a.textResult.orEmpty(); is ByteArray -> "${a.size}"; else -> "$a" }
        })
        null
    })

    /** Sends one call as Dart would and waits for its answer; an error comes back as its code. */
    private fun call(method: String, args: Any? = emptyMap<String, Any?>()): Any? =
        engine.platform.call(method, args, settle = 0, timeoutMs = DEADLINE_MS, timedOut = ::timedOut).let { if (it is Failure) it.code else it }

    private fun waitFor(condition: () -> Boolean) = waitFor(DEADLINE_MS, ::timedOut, condition)

    private fun timedOut() = "timed out; the earbud received ${buds.received.takeLast(8)}, events $events"

    private companion object {
        const val PK = "pk-earbud"
        const val PS = "ps-earbud"
        const val APP_ID = "app-earbud"
        const val DEADLINE_MS = 30_000L
    }
}
