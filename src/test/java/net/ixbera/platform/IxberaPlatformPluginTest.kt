package net.ixbera.platform

import android.Manifest
import android.app.AlarmManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.ixbera.host.EarbudStandIn
import com.pellanex.sdk.core.keepalive.KeepAliveManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPowerManager

/** The plugin's jobs as Dart calls them over "ixbera_platform", with the earbud stand-in. */
@RunWith(RobolectricTestRunner::class)
class IxberaPlatformPluginTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var earbud: EarbudStandIn
    private lateinit var engine: FlutterEngine
    /**
     * Thread-safe list, so events appended outside the test thread can be filtered while a test
     * reads them.
     */
    private val events = CopyOnWriteArrayList<Map<*, *>>()

    @Before
    fun setUp() {
        // WAKE_LOCK is granted besides the Bluetooth permissions because keepsTheAppAlive expects
        // the keep-alive service to hold a wake lock.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WAKE_LOCK)
        earbud = EarbudStandIn(app)
        engine = FlutterEngine(app)
        engine.plugins.add(IxberaPlatformPlugin())
        // Listens through the registered stream handler directly with null arguments; every event
        // is cast to a map, so any other event type fails the test.
        engine.dartExecutor.streamHandlers.getValue("ixbera_platform/events").onListen(null, EventChannel.EventSink { events.add(it as Map<*, *>) })
    }

    @After
    fun tearDown() {
        engine.plugins.removeAll()
        earbud.shutdown()
    }

    @Test
    fun routesByPrefix() {
        assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))
        // An unknown method gets UNSUPPORTED_METHOD whether or not its prefix is one the plugin
        // handles.
        assertEquals("UNSUPPORTED_METHOD", fail("speaker.play"))
        assertEquals("UNSUPPORTED_METHOD", fail("device.reboot"))
    }

    @Test
    fun storesAndClearsDeviceCredentials() {
        val credentials = mapOf(
            "deviceName" to earbud.name, "productKey" to "pk-1", "productSecret" to "secret-1",
            "projectId" to "project-1", "customDomain" to "http://127.0.0.1:9", "prompt" to "be brief"
        )
        assertNull(call("device.getCredentials"))
        assertEquals(true, call("device.setCredentials", credentials))
        assertEquals(credentials, call("device.getCredentials"))
        // An empty projectId makes setCredentials answer false and leaves the stored set
        // untouched, as the next check shows.
        assertEquals(false, call("device.setCredentials", credentials + ("projectId" to "")))
        assertEquals(credentials, call("device.getCredentials"))
        assertEquals(true, call("device.clearCredentials"))
        assertNull(call("device.getCredentials"))

        // activate and queryStatus answer UNSUPPORTED_OPERATION when given arguments but
        // INVALID_ARGUMENT when the arguments are null.
        assertEquals("UNSUPPORTED_OPERATION", fail("device.activate", mapOf("deviceId" to "d-1", "activationCode" to "A-1")))
        assertEquals("INVALID_ARGUMENT", fail("device.activate", null))
        assertEquals("UNSUPPORTED_OPERATION", fail("device.queryStatus", mapOf("deviceId" to "d-1")))
        assertEquals("INVALID_ARGUMENT", fail("device.queryStatus", null))
    }

    @Test
    fun updatesFirmwareOverTheOtaCharacteristic() {
        // The earbud's HFP link is up, so the plugin connects its BLE side by itself.
        waitFor { data("ble.stateChanged").lastOrNull()?.get("state") == 4 }
        // 300 bytes split into two full 128-byte chunks and a 44-byte remainder: 128 + 128 + 44 =
        // 300.
        val firmware = ByteArray(300) { (it * 7).toByte() }
        assertNull(call("ota.initialize"))
        assertNull(call("ota.setNeedIdentification", mapOf("enabled" to true)))
        assertNull(call("ota.setFirmwareData", mapOf("data" to firmware)))
        // Starting before prepare and the earbud's acceptance is refused with OTA_ERROR.
        assertEquals("OTA_ERROR", fail("ota.start"))

        // Identification: 'I' and the image length go to the earbud; Dart forwards its acceptance.
        val before = earbud.writes.size
        assertNull(call("ota.prepare"))
        waitFor { earbud.writes.size > before }
        // 'I' is 0x49, followed by the image length as four little-endian bytes: 300 = 0x012C
        // gives 2C 01 00 00.
        assertEquals(listOf<Byte>(0x49, 0x2C, 0x01, 0, 0), earbud.writes.drop(before).single().toList())
        assertEquals(false, call("ota.isReady"))
        // A single zero byte from the earbud counts as acceptance and flips isReady to true.
        assertNull(call("ota.handleReceivedData", mapOf("data" to listOf(0x00))))
        assertEquals(true, call("ota.isReady"))

        assertNull(call("ota.start"))
        // before + 4 counts the identification write plus the three data chunks.
        waitFor { earbud.writes.size >= before + 4 }
        val sent = earbud.writes.drop(before + 1)
        assertEquals(listOf(128, 128, 44), sent.map { it.size })
        assertEquals(firmware.toList(), sent.flatMap { it.toList() })
        assertNull(call("ota.notifySendComplete"))
        assertNull(call("ota.handleReceivedData", mapOf("data" to listOf(0x00))))
        // Percentages are truncated: 128/300 gives 42, 256/300 gives 85, 300/300 gives 100; the
        // second zero byte after notifySendComplete moves installing to completed.
        assertEquals(
            listOf("preparing" to 0, "ready" to 0, "transferring" to 0, "transferring" to 42, "transferring" to 85,
                "transferring" to 100, "installing" to 100, "completed" to 100),
            progress().map { it["state"] to it["percentage"] }
        )
        // Completed is reported as state 5 here, and the idle state after cancel as 0.
        assertEquals(5, call("ota.getCurrentState"))
        assertEquals(100, call("ota.getCurrentProgress"))

        // Cancelling after completion still emits cancelled and resets the percentage to 0.
        assertNull(call("ota.cancel"))
        assertEquals(mapOf("state" to "cancelled", "percentage" to 0), progress().last())
        assertEquals(0, call("ota.getCurrentState"))
        assertNull(call("ota.dispose"))
        // After dispose the session is gone, so prepare fails again.
        assertEquals("OTA_ERROR", fail("ota.prepare"))
    }

    @Test
    fun keepsTheAppAlive() {
        assertEquals(false, call("appAlive.isIgnoringBatteryOptimizations"))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, call("appAlive.isIgnoringBatteryOptimizations"))
        // With the manufacturer set to Xiaomi, the auto-start answer follows the Secure setting
        // auto_start_<package>, false until it is 1.
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals(false, call("appAlive.isAutoStartEnabled"))
        Settings.Secure.putInt(app.contentResolver, "auto_start_${app.packageName}", 1)
        assertEquals(true, call("appAlive.isAutoStartEnabled"))

        assertNull(call("appAlive.setNotificationConfig", mapOf("channelId" to "alive", "title" to "翻译助手", "content" to "后台运行中")))
        assertNull(call("appAlive.startKeepAlive"))
        // The intent startKeepAlive issued is used to build and create the service, so its
        // foreground notification can be checked.
        val started = shadowOf(app).nextStartedService
        assertEquals(KeepAliveManager.KeepAliveService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(KeepAliveManager.KeepAliveService::class.java, started).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("alive", notification.channelId)
        assertEquals("翻译助手", shadowOf(notification).contentTitle)
        // Recreated in a fresh process, before Dart sets a config: the default notification.
        KeepAliveManager.getInstance().notificationConfig = null
        // Created without an intent while notificationConfig is null, the service falls back to
        // the default channel "KeepAliveChannel".
        val recreated = Robolectric.buildService(KeepAliveManager.KeepAliveService::class.java).create().get()
        assertEquals("KeepAliveChannel", shadowOf(recreated).lastForegroundNotification.channelId)
        // The wake lock and the scheduled alarm belong to the running service; stopKeepAlive must
        // release the lock and cancel the alarm.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertNotNull(alarms.peekNextScheduledAlarm())

        assertNull(call("appAlive.stopKeepAlive"))
        assertEquals(KeepAliveManager.KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(wakeLock.isHeld)
        assertNull(alarms.peekNextScheduledAlarm())
        // jumpToSettings is answered with NOT_IMPLEMENTED.
        assertEquals("NOT_IMPLEMENTED", fail("appAlive.jumpToSettings"))

        // The lock-screen service of a translation session (TranslationChannelHandler starts it).
        TranslationForegroundService.start(app, "实时拾音进行中", "锁屏后继续保持拾音与识别")
        val intent = shadowOf(app).nextStartedService
        // The service is created and given one start command with the intent, after which its
        // foreground notification carries the title and text passed to start.
        val translation = Robolectric.buildService(TranslationForegroundService::class.java, intent).create().startCommand(0, 1).get()
        val ongoing = shadowOf(translation).lastForegroundNotification
        assertEquals("实时拾音进行中", shadowOf(ongoing).contentTitle)
        assertEquals("锁屏后继续保持拾音与识别", shadowOf(ongoing).contentText)
        TranslationForegroundService.stop(app)
        // The stopped-service queue is drained to its last entry, which must be the translation
        // service.
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.last()
        assertEquals(TranslationForegroundService::class.java.name, stopped.component!!.className)
    }

    private fun progress() = data("ota.progress")

    /**
     * Keeps the events of one type and returns their "data" maps.
     */
    private fun data(type: String): List<Map<*, *>> = events.filter { it["type"] == type }.map { it["data"] as Map<*, *> }

    /**
     * The result is cast to Failure, so a call that succeeds makes the test throw rather than
     * return a code.
     */
    private fun fail(method: String, args: Any? = emptyMap<String, Any?>()): String? = (call(method, args) as Failure).code

    /** Sends one call as Dart would and runs the main looper until it is answered and its events are out. */
    private fun call(method: String, args: Any? = emptyMap<String, Any?>()): Any? = engine.platform.call(method, args)
}
