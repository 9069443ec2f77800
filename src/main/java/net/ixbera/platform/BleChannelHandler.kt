/*
 * Bridges a BleClient to Flutter. Method calls are dispatched by name inside a main-thread
 * coroutine scope. Each branch calls into BleClient and answers the Result exactly once, with a
 * status map, a boolean, a device list or null. Separately, a collector started in init turns
 * every BleClient event into a {type, data} map and pushes it through whatever EventSink is
 * current. The sink is installed by onListen or setEventSink and cleared by onCancel or dispose;
 * events sent while it is null go nowhere. dispose cancels the scope, which stops the collector
 * and any calls still running, so it belongs last.
 */
package net.ixbera.platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.ixbera.platform.ble.BleClient
import net.ixbera.platform.ble.BleCommandManager
import net.ixbera.platform.util.IxberaLogger

/**
 * BLE Channel Handler
 * Handles BLE-related method calls from Flutter
 */
class BleChannelHandler(
    private val context: Context,
    private val bleClient: BleClient
) : MethodCallHandler, EventChannel.StreamHandler {

    companion object {
        private const val TAG = "BleChannelHandler"
    }
    
    /**
     * Written by the channel callbacks and read only inside runnables posted to the main looper;
     * null means no Dart listener is attached.
     */
    private var eventSink: EventSink? = null
    /**
     * SupervisorJob keeps one failing launch from cancelling its siblings, so a crashed method
     * call does not stop the event collector. Dispatchers.Main starts every block on the Android
     * main thread, where Flutter expects Result and EventSink calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Lets sendEvent be called from any thread while the sink is still only touched on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    init {
        // Listen to BLE Client events
        scope.launch {
            // Runs until scope is cancelled, forwarding events in emission order. The "state"
            // numbers form a progression: Connecting 1, ServiceDiscovering 2, Subscribing 3. State
            // reports 4 when connected and 0 otherwise.
            bleClient.events.collect { event ->
                when (event) {
                    is BleClient.Event.State -> {
                        sendEvent("ble.stateChanged", mapOf(
                            "state" to if (event.connected) 4 else 0,
                            "connected" to event.connected,
                            "deviceName" to event.name,
                            "deviceAddress" to event.address
                        ))
                    }
                    is BleClient.Event.Connecting -> {
                        sendEvent("ble.stateChanged", mapOf(
                            "state" to 1,
                            "connected" to false,
                            "deviceAddress" to event.address
                        ))
                    }
                    is BleClient.Event.ServiceDiscovering -> {
                        sendEvent("ble.stateChanged", mapOf(
                            "state" to 2,
                            "connected" to false,
                            "deviceAddress" to event.address
                        ))
                    }
                    is BleClient.Event.Subscribing -> {
                        sendEvent("ble.stateChanged", mapOf(
                            "state" to 3,
                            "connected" to false,
                            "channel" to event.channel
                        ))
                    }
                    is BleClient.Event.Data -> {
                        // The ByteArray is converted to a List of its bytes before it goes to
                        // Flutter.
                        sendEvent("ble.dataReceived", mapOf(
                            "data" to event.bytes.toList()
                        ))
                    }
                    is BleClient.Event.KeyEvent -> {
                        sendEvent(
                            "bluetooth.hardwareButton",
                            mapOf(
                                "deviceType" to event.deviceType,
                                "buttonType" to event.buttonType,
                                "actionType" to event.actionType,
                                "functionType" to event.functionType,
                                "scene" to event.scene,
                                "raw" to event.raw.toList()
                            )
                        )
                    }
                    is BleClient.Event.VolumeEvent -> {
                        sendEvent(
                            "bluetooth.hardwareVolume",
                            mapOf(
                                "muted" to event.muted,
                                "volumeLevel" to event.volumeLevel,
                                "raw" to event.raw.toList()
                            )
                        )
                    }
                    is BleClient.Event.MicStatusEvent -> {
                        sendEvent(
                            "bluetooth.hardwareMic",
                            mapOf(
                                "muted" to event.muted,
                                "rawStatus" to event.rawStatus,
                                "raw" to event.raw.toList()
                            )
                        )
                    }
                    is BleClient.Event.Error -> {
                        // The error type travels as the enum constant's name string, not its
                        // ordinal.
                        sendEvent("ble.error", mapOf(
                            "message" to event.message,
                            "errorType" to event.type.name,
                            "code" to event.code
                        ))
                    }
                }
            }
        }
    }
    
    /**
     * Every call is launched rather than handled inline, so branches may wait on BleClient without
     * holding the platform thread's caller. Anything thrown that no branch catches lands in the
     * outer catch and becomes a BLE_ERROR reply.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        scope.launch {
            try {
                when (call.method) {
                    "ble.getBatteryLevel" -> {
                        // A missing timeoutMs defaults to 5000 ms. The argument is read as Int, so
                        // a Dart value too large for 32 bits arrives as a Long, fails the cast and
                        // ends in BLE_ERROR.
                        val timeoutMs = call.argument<Int>("timeoutMs")?.toLong() ?: 5000L
                        val bleResult = bleClient.getBatteryLevel(timeoutMs)
                        result.success(mapBleCommandResult(bleResult))
                    }
                    "ble.getDeviceVersion" -> {
                        val timeoutMs = call.argument<Int>("timeoutMs")?.toLong() ?: 5000L
                        val bleResult = bleClient.getDeviceVersion(timeoutMs)
                        result.success(mapBleCommandResult(bleResult))
                    }

                    "ble.getCurrentDevice" -> {
                        // A known device that is not yet ready is reported the same as no device:
                        // null.
                        val connected = bleClient.getConnectedDevice()
                        if (connected == null || !bleClient.isConnectionReady()) {
                            result.success(null)
                        } else {
                            // A null device name is shown as "Unknown". The bonded, connected and
                            // supportsSco flags are fixed to true for any device that reaches this
                            // branch.
                            val deviceName = connected.first ?: "Unknown"
                            result.success(
                                mapOf(
                                    "name" to deviceName,
                                    "address" to connected.second,
                                    "bonded" to true,
                                    "connected" to true,
                                    "supportsSco" to true
                                )
                            )
                        }
                    }

                    "ble.scanAndConnect" -> {
                        // Defaults are prefix "I1" and an 8000 ms scan, the same values
                        // ble.scanCandidates uses.
                        val namePrefix = call.argument<String>("namePrefix") ?: "I1"
                        val timeoutMs = call.argument<Int>("timeoutMs")?.toLong() ?: 8000L
                        val connected = bleClient.scanAndConnect(namePrefix, timeoutMs)
                        result.success(connected)
                    }

                    "ble.scanCandidates" -> {
                        val namePrefix = call.argument<String>("namePrefix") ?: "I1"
                        val timeoutMs = call.argument<Int>("timeoutMs")?.toLong() ?: 8000L
                        // When includeAllNamedDevices is absent, the scan keeps only matches for
                        // namePrefix as BleClient applies it.
                        val includeAll = call.argument<Boolean>("includeAllNamedDevices") ?: false
                        val devices = bleClient.scanCandidates(namePrefix, timeoutMs, includeAll)
                        result.success(devices)
                    }

                    "ble.connectCandidate" -> {
                        val id = call.argument<String>("id")
                        // Both null and whitespace-only ids are rejected before any BLE work
                        // starts.
                        if (id.isNullOrBlank()) {
                            result.error("INVALID_ARGUMENT", "id is required", null)
                            return@launch
                        }
                        val name = call.argument<String>("name")
                        // The Dart "manual" flag is passed through as preferAutoConnect and
                        // defaults to true when absent.
                        val preferAutoConnect = call.argument<Boolean>("manual") ?: true
                        val connected = bleClient.connectCandidate(id, name, preferAutoConnect)
                        result.success(connected)
                    }

                    "ble.connect" -> {
                        val deviceId = call.argument<String>("deviceId")
                        // Only null is rejected here; an empty deviceId is still handed to
                        // BleClient.
                        if (deviceId == null) {
                            result.error("INVALID_ARGUMENT", "deviceId is required", null)
                            return@launch
                        }
                        // The reply is null whatever happens; the connection outcome reaches Dart
                        // only through ble.stateChanged events.
                        bleClient.connect(deviceId)
                        result.success(null)
                    }

                    "ble.disconnect" -> {
                        bleClient.disconnect()
                        result.success(null)
                    }
                    
                    "ble.sendCommand" -> {
                        // Byte data under params.data takes priority. The command string is used
                        // only when that list is missing or empty.
                        val params = call.argument<Map<String, Any>>("params")
                        val dataList = params?.get("data") as? List<*>
                        val fallbackCommand = call.argument<String>("command")

                        try {
                            if (!dataList.isNullOrEmpty()) {
                                // Each element is cast to Number and truncated to its low 8 bits:
                                // 255 becomes 0xFF (-1) and 256 becomes 0x00. A non-numeric
                                // element throws ClassCastException, which skips the inner catch
                                // and ends as BLE_ERROR.
                                val bytes = ByteArray(dataList.size) { index ->
                                    (dataList[index] as Number).toInt().toByte()
                                }
                                bleClient.sendCheckedCommand(bytes)
                                result.success(mapOf("status" to "success"))
                            } else if (!fallbackCommand.isNullOrBlank()) {
                                // The string is sent as its UTF-8 bytes, so "AB" becomes 0x41
                                // 0x42.
                                val bytes = fallbackCommand.toByteArray(Charsets.UTF_8)
                                bleClient.sendCheckedCommand(bytes)
                                result.success(mapOf("status" to "success"))
                            } else {
                                result.error("INVALID_ARGUMENT", "command/params.data is required", null)
                            }
                        } catch (e: IllegalStateException) {
                            // A rejected send is answered through result.success with status
                            // "error", not as a channel error. Dart must check the status field;
                            // ble.sendRawData reports the same rejection as BLE_NOT_READY instead.
                            IxberaLogger.w(
                                TAG,
                                "🚫 [BLE_API_REJECT] method=ble.sendCommand " +
                                    "reason=${e.message ?: "unknown"} hasData=${!dataList.isNullOrEmpty()} command=${fallbackCommand ?: "-"}"
                            )
                            result.success(
                                mapOf(
                                    "status" to "error",
                                    "message" to (e.message ?: "BLE command rejected")
                                )
                            )
                        }
                    }
                    
                    "ble.getMicStatus" -> {
                        val timeoutMs = call.argument<Int>("timeoutMs")?.toLong() ?: 5000L
                        val bleResult = bleClient.getMicStatus(timeoutMs)
                        result.success(mapBleCommandResult(bleResult))
                    }
                    
                    "ble.getSpeakerStatus" -> {
                        val timeoutMs = call.argument<Int>("timeoutMs")?.toLong() ?: 5000L
                        val bleResult = bleClient.getSpeakerStatus(timeoutMs)
                        result.success(mapBleCommandResult(bleResult))
                    }
                    
                    "ble.setSpeakerMute" -> {
                        val muted = call.argument<Boolean>("muted")
                        if (muted == null) {
                            result.error("INVALID_ARGUMENT", "muted is required", null)
                            return@launch
                        }
                        val timeoutMs = call.argument<Int>("timeoutMs")?.toLong() ?: 5000L
                        val bleResult = bleClient.setSpeakerMute(muted, timeoutMs)
                        result.success(mapBleCommandResult(bleResult))
                    }

                    "ble.setMicStatus" -> {
                        val muted = call.argument<Boolean>("muted")
                        if (muted == null) {
                            result.error("INVALID_ARGUMENT", "muted is required", null)
                            return@launch
                        }
                        val timeoutMs = call.argument<Int>("timeoutMs")?.toLong() ?: 5000L
                        val bleResult = bleClient.setMicStatus(muted, timeoutMs)
                        result.success(mapBleCommandResult(bleResult))
                    }
                    
                    "ble.sendRawData" -> {
                        // An empty list is rejected just like a missing one. Elements are expected
                        // to be Int, and each is truncated with toByte the same way as in
                        // ble.sendCommand.
                        val data = call.argument<List<Int>>("data")
                        if (data == null || data.isEmpty()) {
                            result.error("INVALID_ARGUMENT", "data is required", null)
                            return@launch
                        }
                        val bytes = data.map { it.toByte() }.toByteArray()
                        try {
                            bleClient.sendCheckedCommand(bytes)
                            result.success(true)
                        } catch (e: IllegalStateException) {
                            // The log shows the rejected payload as space-separated two-digit hex,
                            // for example [1, 255] is logged as "01 FF".
                            IxberaLogger.w(
                                TAG,
                                "🚫 [BLE_API_REJECT] method=ble.sendRawData " +
                                    "reason=${e.message ?: "unknown"} bytes=${bytes.joinToString(" ") { "%02X".format(it) }}"
                            )
                            result.error("BLE_NOT_READY", e.message, null)
                        }
                    }
                    
                    else -> {
                        // Unknown method names are answered with an error rather than left
                        // unanswered, so the Dart future always completes.
                        result.error("UNSUPPORTED_METHOD", "Unsupported BLE method: ${call.method}", null)
                    }
                }
            } catch (e: Exception) {
                // The tag literal matches TAG.
                net.ixbera.platform.util.IxberaLogger.e("BleChannelHandler", "Error: ${e.message}", e)
                result.error("BLE_ERROR", e.message, null)
            }
        }
    }
    
    /**
     * Only one sink is held; a second listener replaces the first.
     */
    override fun onListen(arguments: Any?, events: EventSink?) {
        eventSink = events
    }
    
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
    
    /**
     * Lets the owner install or clear the sink directly, outside the EventChannel's onListen and
     * onCancel.
     */
    fun setEventSink(sink: EventSink?) {
        eventSink = sink
    }
    
    /**
     * Wraps the payload as {"type": type, "data": data}. The sink is read when the posted runnable
     * runs, not when sendEvent is called. So an event queued just before onCancel or dispose is
     * dropped.
     */
    fun sendEvent(type: String, data: Map<String, Any>) {
        val event = mapOf(
            "type" to type,
            "data" to data
        )
        mainHandler.post {
            eventSink?.success(event)
        }
    }
    
    /**
     * Converts a BleCommandResult into the status map every query and setter branch returns.
     * Success variants carry status "success" plus an optional "data" map, timeouts carry only
     * status "timeout", errors add a "message", and any other subclass maps to status
     * "unsupported".
     */
    private fun mapBleCommandResult(result: BleCommandManager.BleCommandResult): Map<String, Any> {
        return when (result) {
            is BleCommandManager.BleCommandResult.Success -> {
                mapOf("status" to "success")
            }
            is BleCommandManager.BleCommandResult.BatteryLevel -> {
                // Both the raw level and the percentage from the result are forwarded unchanged.
                mapOf(
                    "status" to "success",
                    "data" to mapOf(
                        "batteryLevel" to result.level,
                        "batteryPercentage" to result.percentage
                    )
                )
            }
            is BleCommandManager.BleCommandResult.DeviceVersion -> {
                mapOf(
                    "status" to "success",
                    "data" to mapOf("version" to result.versionString)
                )
            }
            is BleCommandManager.BleCommandResult.MicStatus -> {
                mapOf(
                    "status" to "success",
                    "data" to mapOf("muted" to result.muted)
                )
            }
            is BleCommandManager.BleCommandResult.SpeakerStatus -> {
                // Speaker status reports mute and volume together, matching the fields of the
                // bluetooth.hardwareVolume event.
                mapOf(
                    "status" to "success",
                    "data" to mapOf(
                        "muted" to result.muted,
                        "volumeLevel" to result.volumeLevel
                    )
                )
            }
            is BleCommandManager.BleCommandResult.Timeout -> {
                mapOf("status" to "timeout")
            }
            is BleCommandManager.BleCommandResult.Error -> {
                mapOf(
                    "status" to "error",
                    "message" to result.message
                )
            }
            else -> {
                mapOf("status" to "unsupported")
            }
        }
    }
    
    /**
     * The sink is cleared before the scope is cancelled, so runnables already posted deliver
     * nothing. Cancelling the scope ends the event collector and interrupts pending method calls;
     * BleClient itself is left untouched.
     */
    fun dispose() {
        eventSink = null
        scope.cancel()
    }
}
