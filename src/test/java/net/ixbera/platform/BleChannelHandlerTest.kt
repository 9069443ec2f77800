package net.ixbera.platform

import android.Manifest
import com.ixbera.host.EarbudClassic
import com.ixbera.host.EarbudStandIn
import com.ixbera.host.EarbudStandIn.Command
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import net.ixbera.platform.ble.BleClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** BLE calls as the plugin routes them to BleChannelHandler, against the earbud stand-in. */
@RunWith(RobolectricTestRunner::class)
class BleChannelHandlerTest {

    private lateinit var earbud: EarbudStandIn
    private lateinit var handler: BleChannelHandler
    private val events = CopyOnWriteArrayList<Map<*, *>>()
    /**
     * toByte wraps, so the values run from 0 to 127, then -128 to -1, and repeat every 256 bytes;
     * index 255 gives -1 and index 256 gives 0 again.
     */
    private val audio = ByteArray(800) { it.toByte() }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val file = File.createTempFile("earbud", ".pcm").apply { writeBytes(audio); deleteOnExit() }
        val phone = EarbudClassic(app).apply { setAdapter(true) }
        earbud = EarbudStandIn(app, file, classic = phone)
        handler = BleChannelHandler(app, BleClient(app))
        handler.setEventSink(EventChannel.EventSink { events.add(it as Map<*, *>) })
    }

    @After
    fun tearDown() {
        call("ble.disconnect")
        handler.dispose()
        earbud.shutdown()
    }

    @Test
    fun connectsByScanCandidateAndAddress() {
        assertEquals(true, call("ble.scanAndConnect", mapOf("namePrefix" to "I16", "timeoutMs" to 3000)))
        // A completed connect emits one stateChanged event for each state from 1 to 4, and a
        // disconnect ends on 0.
        assertEquals(listOf(1, 2, 3, 4), states())
        val device = call("ble.getCurrentDevice") as Map<*, *>
        assertEquals(earbud.name, device["name"])
        assertEquals(earbud.bleAddress, device["address"])
        assertNull(call("ble.disconnect"))
        assertEquals(0, states().last())
        assertNull(call("ble.getCurrentDevice"))

        val found = call("ble.scanCandidates", mapOf("namePrefix" to "I16", "timeoutMs" to 200)) as List<*>
        val candidate = found.single() as Map<*, *>
        assertEquals(earbud.bleAddress, candidate["id"])
        assertEquals(true, call("ble.connectCandidate", mapOf("id" to candidate["id"], "name" to candidate["name"])))
        assertNull(call("ble.disconnect"))

        // Cleared so that only the states from the address connect are checked below.
        events.clear()
        // Unlike scanAndConnect, ble.connect answers null before the link is up, so the test waits
        // for state 4.
        assertNull(call("ble.connect", mapOf("deviceId" to earbud.bleAddress)))
        waitFor { states().lastOrNull() == 4 }
        assertEquals(listOf(1, 2, 3, 4), states())
        assertNotNull(call("ble.getCurrentDevice"))
    }

    @Test
    fun scanThatFindsNothingAnswersFalseWithAnError() {
        // No device matches the prefix within 300 ms, so the call answers false rather than a
        // Failure, and the cause arrives as a ble.error event.
        assertEquals(false, call("ble.scanAndConnect", mapOf("namePrefix" to "XYZ", "timeoutMs" to 300)))
        waitFor { events.any { it["type"] == "ble.error" } }
        assertEquals("DEVICE_NOT_FOUND", data("ble.error").single()["errorType"])
    }

    @Test
    fun queriesAndControlsTheDevice() {
        // Before any connection, raw writes are refused with a Failure, while status queries
        // answer a map whose status is "error".
        val notReady = call("ble.sendRawData", mapOf("data" to listOf(1))) as Failure
        assertEquals("BLE_NOT_READY", notReady.code)
        assertEquals("error", (call("ble.getBatteryLevel") as Map<*, *>)["status"])
        assertEquals(true, call("ble.scanAndConnect", mapOf("namePrefix" to "I16", "timeoutMs" to 3000)))

        earbud.expect(Command.BATTERY)
        // A battery level of 8 is reported alongside a percentage of 80.
        assertEquals(mapOf("batteryLevel" to 8, "batteryPercentage" to 80), ok("ble.getBatteryLevel"))
        earbud.expect(Command.VERSION)
        assertEquals(mapOf("version" to "V1.2.3"), ok("ble.getDeviceVersion"))
        earbud.expect(Command.MIC_STATUS)
        assertEquals(mapOf("muted" to false), ok("ble.getMicStatus"))
        earbud.expect(Command.SPEAKER_STATUS)
        assertEquals(mapOf("muted" to false, "volumeLevel" to 10), ok("ble.getSpeakerStatus"))
        earbud.expect(Command.MUTE_SPEAKER)
        ok("ble.setSpeakerMute", mapOf("muted" to true))
        earbud.expect(Command.MUTE_MIC)
        ok("ble.setMicStatus", mapOf("muted" to true))
        assertTrue(earbud.micMuted && earbud.speakerMuted)
        // No expect precedes this query; with timeoutMs 300 it answers a map with status "timeout"
        // rather than a Failure.
        assertEquals("timeout", (call("ble.getBatteryLevel", mapOf("timeoutMs" to 300)) as Map<*, *>)["status"])

        // The 255 in the list goes out as the signed byte -1.
        assertEquals(mapOf("status" to "success"), call("ble.sendCommand", mapOf("params" to mapOf("data" to listOf(1, 2, 255)))))
        assertEquals(true, call("ble.sendRawData", mapOf("data" to listOf(7, 8))))
        assertEquals(listOf(listOf<Byte>(1, 2, -1), listOf<Byte>(7, 8)), earbud.writes.map { it.toList() })
    }

    @Test
    fun hardwareNotificationsAndAudioBecomeEvents() {
        assertEquals(true, call("ble.scanAndConnect", mapOf("namePrefix" to "I16", "timeoutMs" to 3000)))
        // Three notifications are sent, with the mic one last; the wait covers only the mic event
        // before all three are read.
        earbud.notifyKey(1, 2, 3, 4, 5)
        earbud.notifyVolume(false, 7)
        earbud.notifyMic(true)
        waitFor { events.any { it["type"] == "bluetooth.hardwareMic" } }
        val key = data("bluetooth.hardwareButton").single()
        assertEquals(listOf(1, 2, 3, 4, 5), listOf("deviceType", "buttonType", "actionType", "functionType", "scene").map { key[it] })
        assertEquals(listOf(false, 7), data("bluetooth.hardwareVolume").single().let { listOf(it["muted"], it["volumeLevel"]) })
        // A muted mic is reported with rawStatus 1.
        assertEquals(listOf(true, 1), data("bluetooth.hardwareMic").single().let { listOf(it["muted"], it["rawStatus"]) })

        // Mic on: 84-byte audio notifications carry the file, in order, until mic off.
        assertEquals(true, call("ble.sendRawData", mapOf("data" to listOf(0x55, 0xAA, 0xA5, 0x59))))
        // 25 packets carry 80 audio bytes each, 2000 bytes in all, so the 800-byte file has
        // wrapped more than twice.
        waitFor { data("ble.dataReceived").size >= 25 }
        assertEquals(true, call("ble.sendRawData", mapOf("data" to listOf(0x55, 0xAA, 0xA5, 0x58))))
        val packets = data("ble.dataReceived").map { (it["data"] as List<*>).map { b -> b as Byte } }
        // Every packet is this 4-byte header plus 80 bytes of audio; the header's 0xAA and 0xA5
        // show up as -86 and -91.
        assertTrue(packets.all { it.size == 84 && it.take(4) == listOf<Byte>(0x55, -86, -91, 0x59) })
        val stream = packets.flatMap { it.drop(4) }
        // The payloads joined together must equal the file repeated from its start; for example,
        // stream byte 850 must equal audio[50].
        assertEquals(stream.indices.map { audio[it % audio.size] }, stream)
    }

    private fun states(): List<Int> = data("ble.stateChanged").map { it["state"] as Int }

    private fun data(type: String): List<Map<*, *>> = events.filter { it["type"] == type }.map { it["data"] as Map<*, *> }

    /**
     * Asserts status "success" and returns only the data part of the reply.
     */
    private fun ok(method: String, args: Map<String, Any?> = emptyMap()): Any? {
        val reply = call(method, args) as Map<*, *>
        assertEquals("success", reply["status"])
        return reply["data"]
    }

    /** Sends one call and runs the main looper until it is answered, then lets pending events through. */
    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Any? = handler.call(method, args)
}
