/*
 * Bridges a Flutter app to native Bluetooth, audio and translation components. It builds and wires
 * those components when attached to the engine, and tears them down when detached. Method calls on
 * one channel are routed to sub-handlers by name prefix. A single event sink is shared with those
 * handlers. BLE connection timing is coordinated with HFP state through two coroutine jobs: an
 * immediate guarded disconnect on a device switch, and a grace-delayed fallback disconnect after
 * HFP drops. A later BLE connect waits for any pending switch disconnect before it runs.
 */
package net.ixbera.platform

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

import net.ixbera.platform.audio.AudioQueueManager
import net.ixbera.platform.audio.BleAudioRecorder
import net.ixbera.platform.audio.PlaybackRouteManager
import net.ixbera.platform.ble.BleClient
import net.ixbera.platform.ble.BleWriteQueue
import net.ixbera.platform.bluetooth.BluetoothDeviceManager
import net.ixbera.platform.bluetooth.BluetoothDeviceSnapshot
import net.ixbera.platform.device.DeviceIdentity
import net.ixbera.platform.translation.StarBurstSdkBridge
import net.ixbera.platform.translation.TranslationManager

/**
 * Acts as the plugin entry point, the single method-call handler, the event stream handler and the
 * activity observer. It owns every manager and handler instance and passes them to each other
 * through constructor arguments and callbacks.
 */
class IxberaPlatformPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var context: Context
    /**
     * Kept only as the plugin-level copy; each handler gets its own reference in onListen and
     * drops it in onCancel.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Runs on the main thread. A SupervisorJob means a failing child, such as one BLE connect
     * attempt, does not cancel the event collector or other jobs. The scope is cancelled last in
     * onDetachedFromEngine, so it cannot be reused after detach.
     */
    private val pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Held so the Bluetooth handler gets an activity whichever order the engine-attach and
     * activity-attach callbacks arrive in.
     */
    private var currentActivity: Activity? = null

    // 各模块实例
    private var appAliveHandler: AppAliveHandler? = null
    private var bleHandler: BleChannelHandler? = null
    private var bluetoothHandler: BluetoothChannelHandler? = null
    private var audioHandler: AudioChannelHandler? = null
    private var translationHandler: TranslationChannelHandler? = null
    private var deviceHandler: DeviceChannelHandler? = null
    private var otaHandler: OtaChannelHandler? = null

    // 核心组件
    internal var bleClient: BleClient? = null
    private var audioQueueManager: AudioQueueManager? = null
    private var audioRecorder: BleAudioRecorder? = null
    private var translationManager: TranslationManager? = null
    private var bluetoothManager: BluetoothDeviceManager? = null
    private var playbackRouteManager: PlaybackRouteManager? = null
    private var backgroundBleLifecycleController: BackgroundBleLifecycleController? = null
    /**
     * At most one grace-delayed fallback disconnect is pending; scheduling a new one cancels the
     * old.
     */
    private var delayedHfpBleDisconnectJob: Job? = null
    /**
     * Set only while a device-switch disconnect guard is running; any BLE connect requested
     * meanwhile joins it first.
     */
    private var hfpSwitchBleDisconnectJob: Job? = null

    /**
     * Construction order matters: bleClient is created first because the Bluetooth manager
     * callbacks, recorder, SDK bridge and OTA handler all capture it. The sub-handlers are created
     * after the managers they wrap. Listeners that emit events use null-safe handler references,
     * so events raised before a handler exists are dropped.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "ixbera_platform")
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "ixbera_platform/events")
        eventChannel.setStreamHandler(this)
        appAliveHandler = AppAliveHandler(context)

        // 初始化核心组件
        bleClient = BleClient(context)
        playbackRouteManager = PlaybackRouteManager(context)
        // Converts each manager callback into a named event on the Bluetooth handler's sink,
        // flattening snapshots into plain maps that the channel codec can send.
        bluetoothManager = BluetoothDeviceManager(context, object : BluetoothDeviceManager.Listener {
            override fun onDeviceEvent(message: String) {
                forwardBluetoothDeviceEvent(message)
            }
            override fun onDevicesUpdated(devices: List<BluetoothDeviceSnapshot>) {
                // Sends the full list each time; an empty list still produces an event with an
                // empty devices array.
                bluetoothHandler?.sendEvent("bluetooth.deviceList", mapOf(
                    "devices" to devices.map {
                        mapOf(
                            "name" to it.name,
                            "address" to it.address,
                            "connected" to it.connected,
                            "bonded" to it.bonded,
                            "supportsSco" to it.supportsHfp, // 取 supportsHfp 的值
                            "supportsHfp" to it.supportsHfp
                        )
                    }
                ))
            }
            override fun onDeviceConnected(device: BluetoothDeviceSnapshot) {
                bluetoothHandler?.sendEvent("bluetooth.deviceConnected", mapOf(
                    "deviceName" to device.name,
                    "deviceAddress" to device.address,
                    "connected" to true
                ))
            }
            override fun onDeviceDisconnected(device: BluetoothDeviceSnapshot) {
                bluetoothHandler?.sendEvent("bluetooth.deviceDisconnected", mapOf(
                    "deviceName" to device.name,
                    "deviceAddress" to device.address,
                    "connected" to false
                ))
            }
            override fun onHfpStateChanged(connected: Boolean, snapshot: BluetoothDeviceSnapshot?) {
                bluetoothHandler?.sendEvent("bluetooth.hfpStateChanged", mapOf(
                    "connected" to connected,
                    "deviceName" to snapshot?.name,
                    "deviceAddress" to snapshot?.address
                ))
            }
        }, onDeviceConnected = { bleAddress ->
            // 设备连接触发 BLE 连接
            cancelDelayedHfpBleDisconnect("ble_auto_trigger")
            val priorHfpSwitchDisconnect = hfpSwitchBleDisconnectJob
            pluginScope.launch {
                // The prior job is captured before launching, so this connect waits only for a
                // switch disconnect that was already running. This keeps it from racing with the
                // old GATT teardown. A null job skips the wait.
                priorHfpSwitchDisconnect?.join()
                bleClient?.connect(bleAddress, force = false, syncDeviceTime = true)
            }
        })
        // Two paths: on an HFP device switch the old BLE link is cut right away under a timeout
        // guard; on a plain HFP disconnect a fallback disconnect is scheduled after a grace
        // period.
        bluetoothManager?.setBleDisconnectTrigger { hfpAddress, bleAddress, isDeviceSwitch ->
            if (isDeviceSwitch) {
                cancelDelayedHfpBleDisconnect("hfp_device_switch")
                Log.w(TAG, "HFP 设备切换，立即断开旧 BLE: hfp=$hfpAddress ble=$bleAddress")
                // If a guard is already active, a second switch is ignored rather than starting a
                // parallel disconnect.
                if (hfpSwitchBleDisconnectJob?.isActive != true) {
                    // Started lazily so the completion handler and the field assignment are both
                    // in place before the body can run and finish.
                    val guardJob = pluginScope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
                        val client = bleClient
                        if (client == null) return@launch
                        // 这里只切断旧 GATT，不自动连接新地址。
                        val disconnectJob = pluginScope.launch(Dispatchers.IO) {
                            runCatching { client.disconnect() }
                                .onFailure { error ->
                                    Log.w(TAG, "HFP 设备切换断开旧 BLE 失败: ${error.message}", error)
                                }
                        }
                        // Evaluates to true if the disconnect finished in time, and to null then
                        // false on timeout. For example, a disconnect that takes 8000 ms ends the
                        // guard at 6000 ms with finished false; waiting connects then proceed
                        // while teardown continues in the background.
                        val finished = withTimeoutOrNull(BLE_DISCONNECT_TIMEOUT_MS) {
                            disconnectJob.join()
                            true
                        } == true
                        if (!finished) {
                            Log.w(TAG, "HFP 设备切换断开旧 BLE 超时，后台继续清理: ble=$bleAddress timeout=${BLE_DISCONNECT_TIMEOUT_MS}ms")
                        }
                    }
                    // Clears the field only if it still points at this guard, so a completion
                    // never wipes a newer job.
                    guardJob.invokeOnCompletion {
                        if (hfpSwitchBleDisconnectJob === guardJob) {
                            hfpSwitchBleDisconnectJob = null
                        }
                    }
                    hfpSwitchBleDisconnectJob = guardJob
                    guardJob.start()
                }
                return@setBleDisconnectTrigger
            }
            // Reached only when isDeviceSwitch is false.
            scheduleDelayedHfpBleDisconnect(hfpAddress, bleAddress)
        }
        bluetoothManager?.start()
        // Lets the BLE client ask whether a matching classic connection exists; a null manager
        // answers false.
        bleClient?.setClassicConnectedProvider {
            bluetoothManager?.isAnyAUCTOPUSDeviceClassicConnected() == true
        }
        audioQueueManager = AudioQueueManager(playbackRouteManager = playbackRouteManager)
        audioRecorder = BleAudioRecorder(bleClient!!)

        // SDK Bridge
        val sdkBridge = StarBurstSdkBridge(context).apply {
            // Readiness comes from the client at call time; false while no client exists.
            setBleReadyProvider { bleClient?.isConnectionReady() == true }
            // Frames from the SDK go out at CRITICAL priority. Frames are dropped silently when
            // there is no client.
            setBleDataSender { payload ->
                val client = bleClient ?: return@setBleDataSender
                // 麦克风控制指令由 BleAudioRecorder 独占，不经桥接发送
                if (payload.size == 4 && payload[0] == 0x55.toByte() && payload[1] == 0xAA.toByte() && payload[2] == 0xA5.toByte()) {
                    // Only exact four-byte frames with this three-byte header are checked; longer
                    // frames with the same header pass through unfiltered.
                    val command = payload[3]
                    if (command == 0x59.toByte() || command == 0x58.toByte()) {
                        Log.w(TAG, "忽略 StarBurst 桥接麦克风控制指令（由 BleAudioRecorder 独占）: ${payload.joinToString(" ") { "%02X".format(it) }}")
                        return@setBleDataSender
                    }
                }
                client.send(payload, BleWriteQueue.WriteRequest.Priority.CRITICAL)
            }
            // Sends a fixed four-byte frame and blocks the calling thread until an answer arrives
            // or 5000 ms pass. It returns the sendAndWait result, or false when no client exists.
            setBleAuthTrigger {
                bleClient?.let { client ->
                    kotlinx.coroutines.runBlocking {
                        client.sendAndWait(byteArrayOf(0x55, 0xAA.toByte(), 0xA5.toByte(), 0x5A), BleWriteQueue.WriteRequest.Priority.CRITICAL, 5000L)
                    }
                } ?: false
            }
        }

        // BLE 数据流转发到 SDK
        pluginScope.launch {
            // Runs for the scope's lifetime. Raw BLE data is fed to the SDK. A state event is
            // mapped to SDK connect or disconnect. Other event types are ignored.
            bleClient?.events?.collect { event ->
                when (event) {
                    is BleClient.Event.Data -> sdkBridge.feedBleRawData(event.bytes)
                    is BleClient.Event.State -> {
                        // Readiness is read from the client, not from the event. A connected event
                        // that arrives before the client is ready is skipped; SDK connection waits
                        // for a later state event.
                        val isReady = bleClient?.isConnectionReady() == true
                        bleClient?.debugReadySnapshot()
                        when {
                            !event.connected -> sdkBridge.onBleDisconnected("ble_state_disconnected")
                            isReady -> sdkBridge.onBleConnected("ble_state_connected")
                            else -> {
                                // 忽略非 READY 的 connected 事件，等待真实 READY
                                Log.w(TAG, "忽略非 READY 的 BLE connected 事件，等待真实 READY 后再触发 StarBurst 鉴权")
                            }
                        }
                    }
                    else -> { }
                }
            }
        }

        translationManager = TranslationManager(
            context = context,
            starBurstSdkBridge = sdkBridge,
            audioQueueManager = audioQueueManager!!,
            bleAudioRecorder = audioRecorder!!,
            bleReadyChecker = { bleClient?.isConnectionReady() == true },
            bleReconnectRequester = {
                val manager = bluetoothManager
                val client = bleClient
                if (manager == null || client == null) {
                    Log.w(TAG, "BLE 重连请求失败：manager/client 为空")
                    return@TranslationManager false
                }
                if (manager.queryAndTriggerBleConnection(force = true) > 0) {
                    return@TranslationManager true
                }
                val hfpDevice = manager.currentConnectedDeviceSnapshot
                if (hfpDevice == null) {
                    Log.w(TAG, "BLE 重连请求失败：未找到当前 HFP 设备")
                    return@TranslationManager false
                }
                val bleAddress = DeviceIdentity.toBleAddress(hfpDevice.address) ?: hfpDevice.address
                client.connect(bleAddress, force = false, syncDeviceTime = true)
                true
            }
        )

        // 后台 BLE 生命周期控制
        val lifecycleController = BackgroundBleLifecycleController(bleClient!!, bluetoothManager!!, audioQueueManager!!, sdkBridge, pluginScope)
        // Registered on the process lifecycle rather than an activity, so foreground and
        // background changes are seen app-wide. It is removed again in onDetachedFromEngine.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleController)
        backgroundBleLifecycleController = lifecycleController

        // 初始化子 Handler
        bleHandler = BleChannelHandler(context, bleClient!!)
        // currentActivity may still be null here; the activity callbacks below update it later.
        bluetoothHandler = BluetoothChannelHandler(context, bluetoothManager!!, playbackRouteManager!!).apply {
            setActivity(currentActivity)
        }
        audioHandler = AudioChannelHandler(context, audioQueueManager!!, audioRecorder!!, playbackRouteManager!!)
        // The last argument lets the translation side switch background BLE connection on or off.
        translationHandler = TranslationChannelHandler(context, translationManager!!, sdkBridge, playbackRouteManager!!, audioRecorder!!) { allow ->
            // 回调用于控制后台 BLE 连接
            backgroundBleLifecycleController?.setAllowBackgroundBleConnection(allow)
        }
        // Each playback stage first notifies the translation manager, then emits a Dart event
        // keyed by the request id.
        audioQueueManager?.setListener(object : AudioQueueManager.Listener {
            override fun onPlaybackStart(request: AudioQueueManager.AudioRequest) {
                translationManager?.notifyAudioPlaybackStart(request.id)
                audioHandler?.sendEvent("audio_playback_start", mapOf("record_id" to request.id))
            }
            override fun onPlaybackComplete(request: AudioQueueManager.AudioRequest) {
                translationManager?.notifyAudioPlaybackComplete(request.id)
                audioHandler?.sendEvent("audio_playback_complete", mapOf("record_id" to request.id))
            }
            override fun onPlaybackError(request: AudioQueueManager.AudioRequest, error: String) {
                translationManager?.notifyAudioPlaybackError(request.id, error)
                audioHandler?.sendEvent("audio_playback_error", mapOf("record_id" to request.id, "error" to error))
            }
        })
        deviceHandler = DeviceChannelHandler(context)
        // OTA support is optional. A missing SDK class or any other construction failure leaves
        // otaHandler null, so "ota." calls get HANDLER_UNAVAILABLE instead of crashing attach.
        otaHandler = try {
            OtaChannelHandler(context, bleClient!!)
        } catch (e: NoClassDefFoundError) {
            Log.w(TAG, "OTA SDK unavailable, disable ota handler: ${e.message}")
            null
        } catch (t: Throwable) {
            Log.w(TAG, "OTA handler initialization failed, disable ota handler", t)
            null
        }
        // Sends SDK state to Dart through the translation handler's sink. Both IoT callbacks use
        // the same event name, and both failure callbacks use the same auth_failed event.
        sdkBridge.setListener(object : StarBurstSdkBridge.Listener {
            override fun onSdkInitialized(success: Boolean, message: String?) {}
            override fun onIotConnectionChanged(connected: Boolean) {
                val state = if (connected) "connected" else "disconnected"
                translationHandler?.sendEvent(
                    "iot_connection_state",
                    mapOf(
                        "state" to state,
                        "iotConnected" to connected
                    )
                )
            }

            // iotConnected is true only when the state string is exactly "connected".
            override fun onConnectionStateChanged(state: String) {
                translationHandler?.sendEvent(
                    "iot_connection_state",
                    mapOf(
                        "state" to state,
                        "iotConnected" to (state == "connected")
                    )
                )
            }

            override fun onConnected() {
                translationHandler?.sendEvent(
                    "auth_state_changed",
                    mapOf(
                        "authenticated" to true,
                        "reason" to "starburst_authenticated"
                    )
                )
            }

            override fun onConnectionFailed(message: String) {
                translationHandler?.sendEvent(
                    "auth_failed",
                    mapOf(
                        "reason" to message
                    )
                )
            }

            // A null reason becomes a fixed label at the top level, while the nested message keeps
            // the raw, possibly null, value.
            override fun onIotConnectFailure(reason: String?, errorCode: Int) {
                translationHandler?.sendEvent(
                    "auth_failed",
                    mapOf(
                        "reason" to (reason ?: "iot_connect_failure"),
                        "iot_error" to mapOf(
                            "code" to errorCode,
                            "message" to reason
                        )
                    )
                )
            }
        })
    }

    /**
     * The first matching prefix wins. A prefix whose handler is null answers HANDLER_UNAVAILABLE,
     * and unknown names answer UNSUPPORTED_METHOD, so every call gets exactly one reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // 分发给子 Handler
        when {
            call.method.startsWith("ble.") -> bleHandler?.onMethodCall(call, result) ?: result.error("HANDLER_UNAVAILABLE", "BLE handler unavailable", null)
            call.method.startsWith("bluetooth.") -> bluetoothHandler?.onMethodCall(call, result) ?: result.error("HANDLER_UNAVAILABLE", "Bluetooth handler unavailable", null)
            call.method.startsWith("audio.") -> audioHandler?.onMethodCall(call, result) ?: result.error("HANDLER_UNAVAILABLE", "Audio handler unavailable", null)
            // Four prefixes share the translation handler.
            call.method.startsWith("translation.") || call.method.startsWith("chat.") || call.method.startsWith("asr.") || call.method.startsWith("assistant_asr.") ->
                translationHandler?.onMethodCall(call, result) ?: result.error("HANDLER_UNAVAILABLE", "Translation handler unavailable", null)
            call.method.startsWith("device.") -> deviceHandler?.onMethodCall(call, result) ?: result.error("HANDLER_UNAVAILABLE", "Device handler unavailable", null)
            call.method.startsWith("ota.") -> otaHandler?.onMethodCall(call, result) ?: result.error("HANDLER_UNAVAILABLE", "OTA handler unavailable", null)
            call.method.startsWith("appAlive.") -> appAliveHandler?.onMethodCall(call, result) ?: result.error("HANDLER_UNAVAILABLE", "AppAlive handler unavailable", null)
            // Only this exact name is answered by the plugin itself.
            call.method == "getPlatformVersion" -> result.success("Android ${android.os.Build.VERSION.RELEASE}")
            else -> result.error("UNSUPPORTED_METHOD", "Unsupported platform method: ${call.method}", null)
        }
    }

    // ActivityAware
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // All four activity callbacks keep currentActivity and the Bluetooth handler in step,
        // clearing both while no activity is attached.
        currentActivity = binding.activity
        bluetoothHandler?.setActivity(binding.activity)
    }
    override fun onDetachedFromActivityForConfigChanges() {
        currentActivity = null
        bluetoothHandler?.setActivity(null)
    }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        currentActivity = binding.activity
        bluetoothHandler?.setActivity(binding.activity)
    }
    override fun onDetachedFromActivity() {
        currentActivity = null
        bluetoothHandler?.setActivity(null)
    }

    /**
     * Channels are unregistered first so no new calls or listeners arrive during teardown. Pending
     * HFP jobs and the lifecycle observer are then removed, handlers disposed, and hardware
     * released. References are nulled so late callbacks become no-ops. The scope is cancelled
     * last.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        cancelDelayedHfpBleDisconnect("engine_detached")
        hfpSwitchBleDisconnectJob?.cancel()
        hfpSwitchBleDisconnectJob = null
        backgroundBleLifecycleController?.let {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(it)
        }
        // 清理资源
        bleHandler?.dispose()
        bluetoothHandler?.dispose()
        audioHandler?.dispose()
        translationHandler?.dispose()
        deviceHandler?.dispose()
        otaHandler?.disposeHandler()
        playbackRouteManager?.dispose()
        // Blocks until the BLE disconnect returns, so the link is released before the scope and
        // client reference go away.
        bleClient?.let { runBlocking { it.disconnect() } }
        audioRecorder?.stopRecording()
        audioQueueManager?.stopCurrentAsync()
        bleHandler = null
        bluetoothHandler = null
        audioHandler = null
        translationHandler = null
        deviceHandler = null
        otaHandler = null
        bleClient = null
        bluetoothManager = null
        audioQueueManager = null
        audioRecorder = null
        translationManager = null
        backgroundBleLifecycleController = null
        // Also ends the BLE event collector and any still-running fallback disconnect.
        pluginScope.cancel()
    }

    /**
     * The same sink is shared with five handlers. The device and app-alive handlers are not given
     * one.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        bleHandler?.setEventSink(events)
        bluetoothHandler?.setEventSink(events)
        audioHandler?.setEventSink(events)
        translationHandler?.setEventSink(events)
        otaHandler?.setEventSink(events)
    }
    override fun onCancel(arguments: Any?) {
        eventSink = null
        bleHandler?.setEventSink(null)
        bluetoothHandler?.setEventSink(null)
        audioHandler?.setEventSink(null)
        translationHandler?.setEventSink(null)
        otaHandler?.setEventSink(null)
    }

    /**
     * After HFP_BLE_DISCONNECT_GRACE_MS the job disconnects only if the client is still connected
     * and its address matches bleAddress by suffix. For example, if the device dropped BLE on its
     * own within 1500 ms, currentConnectedAddress is null and nothing happens. If the client moved
     * to another device, the mismatch also stops it.
     */
    private fun scheduleDelayedHfpBleDisconnect(hfpAddress: String, bleAddress: String) {
        delayedHfpBleDisconnectJob?.cancel()
        delayedHfpBleDisconnectJob = pluginScope.launch {
            Log.w(TAG, "HFP 已断开，等待设备侧自然断开 BLE: hfp=$hfpAddress ble=$bleAddress grace=${HFP_BLE_DISCONNECT_GRACE_MS}ms")
            delay(HFP_BLE_DISCONNECT_GRACE_MS)
            val client = bleClient ?: return@launch
            val connectedAddress = client.currentConnectedAddress ?: return@launch
            if (!DeviceIdentity.sameDeviceByAddressSuffix(connectedAddress, bleAddress)) {
                return@launch
            }
            Log.w(TAG, "HFP 断开后 BLE GATT 仍存在，执行兜底断开: ble=$connectedAddress ready=${client.isConnectionReady()}")
            client.disconnect()
        }
    }

    /**
     * Safe to call when nothing is pending.
     */
    private fun cancelDelayedHfpBleDisconnect(reason: String) {
        delayedHfpBleDisconnectJob?.cancel()
        delayedHfpBleDisconnectJob = null
    }

    /**
     * The raw message is always forwarded; a second, power-change event is sent only when the text
     * matches an adapter on/off message.
     */
    private fun forwardBluetoothDeviceEvent(message: String) {
        bluetoothHandler?.sendEvent(
            "bluetooth.deviceEvent",
            mapOf("message" to message)
        )
        val powerPayload = resolveBluetoothPowerPayload(message)
        if (powerPayload != null) {
            bluetoothHandler?.sendEvent("runtime.bluetooth_power_changed", powerPayload)
        }
    }

    /** 解析蓝牙总开关变化事件，转换为发给 Dart 的 payload。 */
    private fun resolveBluetoothPowerPayload(message: String): Map<String, Any>? {
        // Matching is by substring of the manager's message text, and the "off" check comes first.
        // Changing those messages in the manager silently stops power events.
        return when {
            message.contains("系统蓝牙已关闭") -> mapOf(
                "powered" to false,
                "reason" to "adapter_off",
                "nativeSource" to BLUETOOTH_POWER_SOURCE,
                "message" to message
            )
            message.contains("系统蓝牙已打开") -> mapOf(
                "powered" to true,
                "reason" to "adapter_on",
                "nativeSource" to BLUETOOTH_POWER_SOURCE,
                "message" to message
            )
            else -> null
        }
    }

    /**
     * Timing constants are in milliseconds.
     */
    companion object {
        private const val TAG = "IxberaPlatformPlugin"
        // HFP 断开后等待设备侧自然断开 BLE 的时间
        private const val HFP_BLE_DISCONNECT_GRACE_MS = 1500L
        // HFP 设备切换时等待旧 BLE 断开的超时，超时后由后台继续清理
        private const val BLE_DISCONNECT_TIMEOUT_MS = 6000L
        /**
         * Sent as nativeSource so Dart can tell where power events came from.
         */
        private const val BLUETOOTH_POWER_SOURCE = "BluetoothDeviceManager"
    }
}
