package net.ixbera.platform

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.os.Looper
import com.ixbera.bluetoothaudioassistant.MainActivity
import com.ixbera.host.EarbudClassic
import com.ixbera.host.EarbudStandIn
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import net.ixbera.platform.audio.PlaybackRouteManager
import net.ixbera.platform.bluetooth.BluetoothDeviceManager
import net.ixbera.platform.bluetooth.BluetoothDeviceSnapshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Classic Bluetooth calls as the plugin routes them to BluetoothChannelHandler, against the earbud's classic side. */
@RunWith(RobolectricTestRunner::class)
class BluetoothChannelHandlerTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var earbud: EarbudStandIn
    private lateinit var classic: EarbudClassic
    private lateinit var device: BluetoothDevice
    private lateinit var manager: BluetoothDeviceManager
    private lateinit var handler: BluetoothChannelHandler
    /**
     * BLE addresses the manager asked to connect, in order; the same address may appear more than
     * once.
     */
    private val bleConnects = CopyOnWriteArrayList<String>()
    /**
     * Each BLE disconnect the manager triggers, recorded as the HFP address, the BLE address and
     * the flag passed third.
     */
    private val bleDisconnects = CopyOnWriteArrayList<Triple<String, String, Boolean>>()
    private var detach = {}
    private lateinit var platform: MethodChannel.MethodCallHandler

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        earbud = EarbudStandIn(app)
        classic = EarbudClassic(app)
        device = classic.bond(earbud.hfpAddress, earbud.name)
        manager = BluetoothDeviceManager(app, object : BluetoothDeviceManager.Listener {
            override fun onDeviceEvent(message: String) {}
            override fun onDevicesUpdated(devices: List<BluetoothDeviceSnapshot>) {}
            override fun onDeviceConnected(device: BluetoothDeviceSnapshot) {}
            override fun onDeviceDisconnected(device: BluetoothDeviceSnapshot) {}
            override fun onHfpStateChanged(connected: Boolean, snapshot: BluetoothDeviceSnapshot?) {}
        }, onDeviceConnected = { bleConnects += it })
        manager.setBleDisconnectTrigger { hfp, ble, switch -> bleDisconnects += Triple(hfp, ble, switch) }
        // The handler shares this manager, so classic changes and manager.start show up in its
        // replies.
        handler = BluetoothChannelHandler(app, manager, PlaybackRouteManager(app))
    }

    @After
    fun tearDown() {
        detach()
        handler.dispose()
        earbud.shutdown()
    }

    @Test
    fun listsConnectsAndDisconnectsClassicDevices() {
        // HFP is already connected before start, so the manager's first look sees the earbud as
        // connected.
        classic.setHeadset(device, true)
        manager.start()
        val bonded = (call("bluetooth.getBondedDevices") as List<*>).single() as Map<*, *>
        assertEquals(listOf(earbud.name, earbud.hfpAddress, true, true, true),
            listOf("name", "address", "connected", "bonded", "supportsHfp").map { bonded[it] })
        assertEquals(earbud.hfpAddress, (call("bluetooth.getCurrentDevice") as Map<*, *>)["address"])

        assertNull(call("bluetooth.disconnect", mapOf("address" to earbud.hfpAddress)))
        assertFalse(device in classic.headset.connectedDevices)
        assertEquals(true, call("bluetooth.connect", mapOf("address" to earbud.hfpAddress)))
        assertTrue(device in classic.headset.connectedDevices)
        // Without an address, connect is refused with INVALID_ARGUMENT, and pairing is not offered
        // through this channel.
        assertEquals("INVALID_ARGUMENT", (call("bluetooth.connect") as Failure).code)
        assertNull(call("bluetooth.notifyPermissionsGranted"))
        assertEquals("UNSUPPORTED_METHOD", (call("bluetooth.pair") as Failure).code)
    }

    @Test
    fun hfpConnectOfTheEarbudConnectsBleAndTheAppsDisconnectDropsIt() {
        val events = attachPlugin()
        classic.setHeadset(device, true)
        // Connecting HFP alone is enough for the plugin to bring BLE up to state 4.
        waitFor { bleStates(events).lastOrNull() == 4 }
        val hfp = mapOf("deviceName" to earbud.name, "deviceAddress" to earbud.hfpAddress)
        assertEquals(listOf(hfp + ("connected" to true)), data(events, "bluetooth.deviceConnected"))
        assertEquals(listOf(hfp + ("connected" to true)), data(events, "bluetooth.hfpStateChanged"))
        assertEquals(earbud.bleAddress, data(events, "ble.stateChanged").last()["deviceAddress"])

        // The app's own disconnect: HFP gone, the plugin drops BLE after its grace period, since the earbud keeps it.
        assertNull(platform.call("bluetooth.disconnect", mapOf("address" to earbud.hfpAddress)))
        waitFor { bleStates(events).last() == 0 }
        // After the app's disconnect, the HFP state reports connected false, and
        // deviceDisconnected fires exactly once.
        assertEquals(hfp + ("connected" to false), data(events, "bluetooth.hfpStateChanged").last())
        assertEquals(listOf(hfp + ("connected" to false)), data(events, "bluetooth.deviceDisconnected"))
        // and its connect brings HFP back, and BLE with it.
        assertEquals(true, platform.call("bluetooth.connect", mapOf("address" to earbud.hfpAddress)))
        // The app's connect answers true, and BLE returns to state 4 once HFP is back.
        waitFor { bleStates(events).last() == 4 }
    }

    @Test
    fun theAppInTheBackgroundDropsBleUnlessAllowedAndReconnectsInTheForeground() {
        classic.setAdapter(true)
        // Builds the real activity, so the plugin lives inside its FlutterEngine and follows the
        // activity's lifecycle.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = main.get().flutterEngine!!
        val events = CopyOnWriteArrayList<Map<*, *>>()
        // Listens on the engine's own event channel, so events from the plugin the activity
        // attached land in events.
        engine.dartExecutor.streamHandlers.getValue("ixbera_platform/events").onListen(null) { events.add(it as Map<*, *>) }
        classic.setHeadset(device, true)
        waitFor { bleStates(events).lastOrNull() == 4 }

        // Going to the background drops BLE to 0, and returning to the foreground raises it to 4
        // again.
        main.pause().stop()
        waitFor { bleStates(events).last() == 0 }
        main.restart().resume()
        waitFor { bleStates(events).last() == 4 }

        // Sent through the engine's platform handler, as Dart would send it.
        assertNull(engine.platform.call("translation.setAllowBackgroundBleConnection", mapOf("allow" to true)))
        main.pause().stop()
        // After a second in the background with the flag set, BLE must still be at 4.
        idle(1000)
        assertEquals(4, bleStates(events).last())
        main.destroy()
    }

    @Test
    fun adapterOffAndOnEmitThePowerChange() {
        val events = attachPlugin()
        // Turning the adapter off and then on gives exactly two power events, in that order, each
        // with a device event message.
        classic.setAdapter(false)
        classic.setAdapter(true)
        waitFor { data(events, "runtime.bluetooth_power_changed").size == 2 }
        assertEquals(listOf(false to "adapter_off", true to "adapter_on"),
            data(events, "runtime.bluetooth_power_changed").map { it["powered"] to it["reason"] })
        // Both messages are checked verbatim, with the off message first.
        assertEquals(listOf("系统蓝牙已关闭", "系统蓝牙已打开"), data(events, "bluetooth.deviceEvent").map { it["message"] })
    }

    @Test
    fun playbackDevicesFallBackToTheConnectedEarbudAndTheSwitcherOpens() {
        // Another headset on HFP while the earbud is off: the earbud does not stand in.
        earbud.classic.setA2dp(device, false)
        // The earbud is on neither A2DP nor HFP, while the car kit holds HFP.
        classic.setHeadset(device, false)
        classic.setHeadset(classic.bond("11:22:33:44:55:66", "Car Kit"), true)
        manager.start()
        // The reply may be null or a map; either way it must not mark the device with isI16 true.
        assertNotEquals(true, (call("bluetooth.getCurrentPlaybackDevice") as Map<*, *>?)?.get("isI16"))
        // HFP alone: the earbud is no media output of the phone, so the bonded earbud stands in.
        classic.setHeadset(device, true)
        // The earbud is reported as current with isPhoneRoute false, even though no A2DP link
        // exists.
        val current = call("bluetooth.getCurrentPlaybackDevice") as Map<*, *>
        assertEquals(listOf(earbud.name, earbud.hfpAddress, true, false, true),
            listOf("name", "address", "isI16", "isPhoneRoute", "isCurrent").map { current[it] })
        // The earbud also appears among the connected playback devices, flagged as current.
        val devices = call("bluetooth.getConnectedPlaybackDevices") as List<*>
        assertTrue(devices.any { (it as Map<*, *>)["name"] == earbud.name && it["isCurrent"] == true })

        assertEquals(true, call("bluetooth.openSystemOutputSwitcher"))
        // The switcher is the system media output panel, seen as the next activity the app
        // started.
        assertEquals("android.settings.panel.action.MEDIA_OUTPUT", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun hfpAndBleAddressMatchingRules() {
        // Started first; every change below is followed by idle, so the manager's reaction has run
        // before the checks.
        manager.start()
        val carKit = classic.bond("11:22:33:44:55:66", "Car Kit")
        // By the rule stated below, 41:42:00:00:C3:D5 maps to the BLE address 94:00:00:00:C3:D5,
        // keeping the last four octets.
        val second = classic.bond("41:42:00:00:C3:D5", "I16_0000C3D5")

        // Only the earbud counts, by name; its BLE address is the HFP one with 94:00 in front.
        classic.setHeadset(carKit, true)
        // The earbud on A2DP alone counts as a classic connection but not as an HFP one, so no BLE
        // connect is requested and even a forced query triggers nothing.
        classic.setA2dp(device, true)
        idle()
        assertTrue(bleConnects.isEmpty())
        assertTrue(manager.isAnyAUCTOPUSDeviceClassicConnected())
        assertFalse(manager.hasRealI16HfpConnection().first)
        assertEquals(0, manager.queryAndTriggerBleConnection(force = true))

        // HFP moving from a non-earbud disconnects no BLE; moving between earbuds does, at once.
        classic.setHeadset(device, true)
        idle()
        assertTrue(bleDisconnects.isEmpty())
        assertEquals(listOf(earbud.bleAddress), bleConnects)
        assertEquals(true to earbud.hfpAddress, manager.hasRealI16HfpConnection().let { it.first to it.second?.address })
        // After the earbud's HFP connect, an unforced query triggers nothing, while a forced one
        // triggers one connect, which is the second bleConnects entry.
        assertEquals(0, manager.queryAndTriggerBleConnection(force = false))
        assertEquals(1, manager.queryAndTriggerBleConnection(force = true))
        classic.setHeadset(second, true)
        idle()
        // The second earbud taking HFP disconnects the first earbud's BLE with the third flag
        // true, then requests the second earbud's derived BLE address.
        assertEquals(listOf(Triple(earbud.hfpAddress, earbud.bleAddress, true)), bleDisconnects)
        assertEquals(listOf(earbud.bleAddress, earbud.bleAddress, "94:00:00:00:C3:D5"), bleConnects)
    }

    /**
     * Posts the call, drains the main looper, and expects exactly one reply.
     */
    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Any? {
        val replies = handler.post(method, args)
        idle()
        return replies.single()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Attaches the plugin as the engine does and listens on its event channel. */
    private fun attachPlugin(): MutableList<Map<*, *>> {
        val events = CopyOnWriteArrayList<Map<*, *>>()
        val binding = FlutterPlugin.FlutterPluginBinding(app, BinaryMessenger())
        IxberaPlatformPlugin().also { plugin ->
            plugin.onAttachedToEngine(binding)
            detach = { plugin.onDetachedFromEngine(binding) }
        }
        // getValue throws if the plugin registered no handler under this name.
        platform = binding.binaryMessenger.methodHandlers.getValue("ixbera_platform")
        binding.binaryMessenger.streamHandlers["ixbera_platform/events"]!!.onListen(null) { events.add(it as Map<*, *>) }
        return events
    }

    private fun data(events: List<Map<*, *>>, type: String) = events.filter { it["type"] == type }.map { it["data"] as Map<*, *> }

    private fun bleStates(events: List<Map<*, *>>) = data(events, "ble.stateChanged").map { it["state"] }
}
