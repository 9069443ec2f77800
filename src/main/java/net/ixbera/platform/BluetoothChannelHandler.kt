/*
 * Bridges Flutter method and event channels to Android audio-output and Bluetooth state. Method
 * calls run in coroutines on a main-thread scope and either delegate to the device manager or
 * build plain maps that describe output devices. The current playback device is resolved by
 * reconciling the MediaRouter selected route with the route manager's last-known and predicted
 * devices. If that result is missing or is the phone itself, a search of bonded devices whose
 * names start with I16 or AUCTOPUS can replace it. Events go to whichever sink was set last and
 * are posted on the main looper; dispose clears the sink and cancels the scope.
 */
package net.ixbera.platform

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.SystemOutputSwitcherDialogController
import androidx.mediarouter.media.MediaRouter
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.ixbera.platform.audio.PlaybackRouteManager
import net.ixbera.platform.bluetooth.BluetoothDeviceManager
import net.ixbera.platform.device.DeviceIdentity
import net.ixbera.platform.util.IxberaLogger

/**
 * 蓝牙 MethodChannel + EventChannel 处理器。
 * 管理可用输出设备枚举，并处理设备连接等变更。
 *
 * 提供两个维度：
 * - bluetooth.getCurrentPlaybackDevice  → 当前输出设备（听筒/有线/蓝牙等）
 * - bluetooth.getConnectedPlaybackDevices → 已连接音频输出设备列表
 */
class BluetoothChannelHandler(
    private val context: Context,
    internal val deviceManager: BluetoothDeviceManager,
    private val playbackRouteManager: PlaybackRouteManager
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Set by onListen or setEventSink and cleared by onCancel or dispose; while it is null, events
     * are silently dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope for later calls, and
     * Dispatchers.Main runs every handler body on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Used by sendEvent so that sink calls happen on the main thread, whatever thread calls
     * sendEvent.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 当前关联的 Activity */
    private var activity: Activity? = null
    /**
     * Only a FragmentActivity lets openSystemOutputSwitcher show the in-app dialog. Null or any
     * other Activity makes it go straight to the system panel or settings.
     */
    fun setActivity(activity: Activity?) { this.activity = activity }

    // ── MethodChannel ──

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each call launches its own coroutine, and every branch answers result once with success
        // or error. The catch turns any thrown Exception into BLUETOOTH_ERROR. After dispose has
        // cancelled the scope, a launch here starts already cancelled, so the body does not run
        // and the call gets no reply.
        scope.launch {
            try {
                when (call.method) {
                    "bluetooth.getConnectedPlaybackDevices" -> {
                        val devices = queryConnectedPlaybackDevices()
                        result.success(devices)
                    }
                    "bluetooth.getCurrentPlaybackDevice" -> {
                        result.success(queryCurrentPlaybackDevice())
                    }
                    "bluetooth.getBondedDevices" -> {
                        // Both refreshes run before snapshot, so the list is taken after headset
                        // profile and connection states have been updated.
                        deviceManager.refreshHeadsetProfile()
                        deviceManager.refreshConnectionStates()
                        val devices = deviceManager.snapshot()
                        result.success(devices.map { it.toMap() })
                    }
                    "bluetooth.connect" -> {
                        val address = call.argument<String>("address")
                        // A missing address is reported as an error, and return@launch leaves the
                        // coroutine so that success is not also called.
                        if (address == null) {
                            result.error("INVALID_ARGUMENT", "address is required", null)
                            return@launch
                        }
                        result.success(deviceManager.connect(address))
                    }
                    "bluetooth.disconnect" -> {
                        val address = call.argument<String>("address")
                        // Unlike connect, a missing address is not an error here: the call simply
                        // succeeds with null.
                        if (address != null) {
                            deviceManager.disconnect(address)
                        }
                        result.success(null)
                    }
                    "bluetooth.getCurrentDevice" -> {
                        val device = deviceManager.currentConnectedDeviceSnapshot
                        result.success(device?.toMap())
                    }
                    "bluetooth.notifyPermissionsGranted" -> {
                        result.success(null)
                    }
                    "bluetooth.openSystemOutputSwitcher" -> {
                        // The reply is true only when the dialog or the media output panel was
                        // started. Falling back to Bluetooth settings still yields false.
                        result.success(openSystemOutputSwitcher())
                    }
                    else -> {
                        // Unknown method names are answered with an error rather than
                        // notImplemented.
                        result.error("UNSUPPORTED_METHOD", "Unsupported bluetooth method: ${call.method}", null)
                    }
                }
            } catch (e: Exception) {
                IxberaLogger.e("BluetoothChannelHandler", "Error: ${e.message}", e)
                result.error("BLUETOOTH_ERROR", e.message, null)
            }
        }
    }

    // ── EventChannel ──

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Lets the sink be set outside the EventChannel callbacks; whichever setter runs last wins.
     */
    fun setEventSink(events: EventChannel.EventSink?) {
        eventSink = events
    }

    /**
     * Wraps the payload as {type, data}. The sink is read only when the posted runnable runs, so
     * an event posted just before onCancel or dispose is dropped.
     */
    fun sendEvent(type: String, data: Map<String, Any?>) {
        val event = mapOf("type" to type, "data" to data)
        mainHandler.post { eventSink?.success(event) }
    }

    fun dispose() {
        eventSink = null
        // Any coroutine still running is cancelled, and later method calls no longer run.
        scope.cancel()
    }

    // ── 已连接播放设备枚举 ──

    /**
     * 查询当前已连接的音频输出设备列表。
     * 包含已启用的 MediaRouter Route；当前播放设备不在其中时置于列表首位。
     */
    internal fun queryConnectedPlaybackDevices(): List<Map<String, Any?>> {
        // Repeats the resolution done by queryCurrentPlaybackDevice so that each route entry can
        // be marked against the same current device.
        val router = MediaRouter.getInstance(context)
        val currentDevice = applyI16BondedFallback(
            resolveEffectiveCurrentPlayback(
                selectedRoute = router.selectedRoute,
                fallbackDevice = playbackRouteManager.lastKnownPlaybackDevice,
                predictedDevice = playbackRouteManager.predictedMediaPlaybackDevice
            )
        )
        val routes = router.routes ?: emptyList()
        // Disabled routes are dropped. Passing currentDevice lets a route whose name matches it
        // inherit its address and HFP/SCO flags and be marked isCurrent.
        val routeDevices = routes
            .filter { it.isEnabled }
            .map { route -> routeToMap(route, currentDevice, isCurrentOverride = false) }

        if (currentDevice == null) {
            return routeDevices
        }
        // Example: current {name "Buds X", address "AA:BB"} and an enabled route named "buds x"
        // match by trimmed, uppercased name, so the routes are returned as they are. If no route
        // matches, the current map is prepended so that it comes first.
        val selectedName = currentDevice["name"] as? String
        val selectedAddress = currentDevice["address"] as? String
        // 当前设备已在路由列表中时不重复追加
        if (routeDevices.any { map ->
                val name = map["name"] as? String
                val address = map["address"] as? String
                samePlaybackDevice(name, address, selectedName, selectedAddress)
            }
        ) {
            return routeDevices
        }
        // Reached when no route matches, for example an I16 device found by the bonded-device
        // search that MediaRouter does not list.
        return listOf(currentDevice) + routeDevices
    }

    internal fun queryCurrentPlaybackDevice(): Map<String, Any?>? {
        val router = MediaRouter.getInstance(context)
        // Returns null only when there is no selected route, no predicted or last-known device,
        // and no connected I16 or AUCTOPUS bonded device.
        return applyI16BondedFallback(
            resolveEffectiveCurrentPlayback(
                selectedRoute = router.selectedRoute,
                fallbackDevice = playbackRouteManager.lastKnownPlaybackDevice,
                predictedDevice = playbackRouteManager.predictedMediaPlaybackDevice
            )
        )
    }

    private fun resolveEffectiveCurrentPlayback(
        selectedRoute: MediaRouter.RouteInfo?,
        fallbackDevice: Map<String, Any?>?,
        predictedDevice: Map<String, Any?>?
    ): Map<String, Any?>? {
        // The selected route is mapped without a current device, so its address is always empty
        // and its HFP/SCO flags are false. It can therefore match other devices only by name.
        val selected = selectedRoute?.let { routeToMap(it, null, isCurrentOverride = true) }
        // A missing or non-Boolean isPhoneRoute counts as the phone, so an unknown route never
        // outranks a known external one.
        val selectedIsPhone = selected?.get("isPhoneRoute") as? Boolean ?: true
        val predictedIsPhone = predictedDevice?.get("isPhoneRoute") as? Boolean ?: true

        // With a prediction, the order is: the last-known device if it is the same as the
        // prediction; then the prediction if it matches the selected route; then the prediction if
        // it is external while the selected route is the phone, or if nothing is selected;
        // otherwise the selected route.
        if (predictedDevice != null) {
            if (fallbackDevice != null && samePlaybackDevice(
                    predictedDevice["name"] as? String,
                    predictedDevice["address"] as? String,
                    fallbackDevice["name"] as? String,
                    fallbackDevice["address"] as? String
                )
            ) {
                return fallbackDevice
            }
            if (selected != null && samePlaybackDevice(
                    predictedDevice["name"] as? String,
                    predictedDevice["address"] as? String,
                    selected["name"] as? String,
                    selected["address"] as? String
                )
            ) {
                return predictedDevice
            }

            // 预测为外部设备而选中路由为手机自身时，采用预测结果
            val choosePredicted = !predictedIsPhone && selectedIsPhone
            logRouteDisagreement(
                selected = selected,
                fallback = fallbackDevice,
                predicted = predictedDevice,
                effectiveSource = if (choosePredicted || selected == null) "predicted" else "selected"
            )
            // Example: predicted is an external headset, selected is the phone speaker, and the
            // names differ, so choosePredicted is true and the headset is returned. If both were
            // external and different, the selected route would be returned.
            return if (choosePredicted || selected == null) predictedDevice else selected
        }

        // Without a prediction, a last-known device that matches the selected route is returned in
        // place of the route's own map, which has no address.
        if (selected != null) {
            if (fallbackDevice != null && samePlaybackDevice(
                    selected["name"] as? String,
                    selected["address"] as? String,
                    fallbackDevice["name"] as? String,
                    fallbackDevice["address"] as? String
                )
            ) {
                return fallbackDevice
            }

            val fallbackIsPhone = fallbackDevice?.get("isPhoneRoute") as? Boolean ?: true
            // Example: last-known is an external speaker and the selected route is the phone, so
            // the last-known speaker is returned.
            if (fallbackDevice != null && !fallbackIsPhone && selectedIsPhone) {
                logRouteDisagreement(
                    selected = selected,
                    fallback = fallbackDevice,
                    predicted = null,
                    effectiveSource = "observed"
                )
                return fallbackDevice
            }
            logRouteDisagreement(
                selected = selected,
                fallback = fallbackDevice,
                predicted = null,
                effectiveSource = "selected"
            )
            return selected
        }

        // Reached only when there is neither a prediction nor a selected route; the result may be
        // null.
        return fallbackDevice
    }

    private fun routeToMap(
        route: MediaRouter.RouteInfo,
        currentDevice: Map<String, Any?>?,
        isCurrentOverride: Boolean
    ): Map<String, Any?> {
        // Routes whose name sanitizes to null get the placeholder name, which is then used for
        // name matching and the I16 prefix check.
        val deviceName = PlaybackRouteManager.sanitizeDeviceName(route.name?.toString())
            ?: "未知播放设备"
        // The address is passed empty, so this comparison can only succeed by name.
        val sameAsCurrent = currentDevice != null && samePlaybackDevice(
            name = deviceName,
            address = "",
            otherName = currentDevice["name"] as? String,
            otherAddress = currentDevice["address"] as? String
        )
        // The route itself supplies no address, so only a matching current device can provide one.
        val routeAddress = if (sameAsCurrent) {
            currentDevice?.get("address") as? String ?: ""
        } else {
            ""  // 无法从 MediaRouter 获取其他设备的真实地址
        }
        val routeSupportsHfp = if (sameAsCurrent) {
            currentDevice?.get("supportsHfp") as? Boolean ?: false
        } else {
            false
        }
        val routeSupportsSco = if (sameAsCurrent) {
            currentDevice?.get("supportsSco") as? Boolean ?: false
        } else {
            false
        }

        // connected and bonded are always true for route entries. isI16 uses the same name
        // prefixes as the bonded-device search, here compared case-insensitively.
        return mapOf(
            "name" to deviceName,
            "address" to routeAddress,
            "connected" to true,
            "bonded" to true,
            "supportsHfp" to routeSupportsHfp,
            "supportsSco" to routeSupportsSco,
            "isPhoneRoute" to isPhoneRoute(route),
            "isI16" to (deviceName.startsWith("I16", ignoreCase = true) ||
                        deviceName.startsWith("AUCTOPUS", ignoreCase = true)),
            "audioDeviceType" to route.deviceType,
            "isCurrent" to (isCurrentOverride || sameAsCurrent)
        )
    }

    private fun logRouteDisagreement(
        selected: Map<String, Any?>?,
        fallback: Map<String, Any?>?,
        predicted: Map<String, Any?>?,
        effectiveSource: String
    ) {
        // There is nothing to compare when neither a fallback nor a prediction exists.
        if (predicted == null && fallback == null) return
        val selectedName = selected?.get("name") as? String
        val fallbackName = fallback?.get("name") as? String
        val predictedName = predicted?.get("name") as? String
        val fallbackDiffers = selected != null && fallback != null && !samePlaybackDevice(
            selectedName,
            selected["address"] as? String,
            fallbackName,
            fallback["address"] as? String
        )
        val predictedDiffers = predicted != null && fallback != null && !samePlaybackDevice(
            predictedName,
            predicted["address"] as? String,
            fallbackName,
            fallback["address"] as? String
        )
    }

    // ── 系统输出切换器 ──

    /**
     * 打开系统音频输出切换面板。
     * 优先弹出 MediaRouter 内置的 SystemOutputSwitcherDialogController 弹窗
     * （需要 [FragmentActivity]，用户无需跳转系统设置即可选择输出设备）。
     * 若弹窗未弹出且系统 >= 29，尝试 ACTION_MEDIA_OUTPUT，
     * 失败后最终兜底打开蓝牙设置页。
     *
     * @return 是否成功弹出了切换器面板。
     */
    internal fun openSystemOutputSwitcher(): Boolean {
        // The as? cast means any non-Fragment activity is treated the same as no activity for the
        // dialog step.
        val attachedActivity = activity as? FragmentActivity
        if (attachedActivity != null) {
            try {
                val shown = SystemOutputSwitcherDialogController.showDialog(attachedActivity)
                // A false return from showDialog falls through to the panel, just as an exception
                // does.
                if (shown) {
                    return true
                }
            } catch (t: Throwable) {
                Log.w("BluetoothChannelHandler", "MediaRouter 弹窗失败: ${t.message}")
            }
        }

        // The MEDIA_OUTPUT panel action exists from API 29 (Q); on older versions this step is
        // skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val ctx = attachedActivity ?: context
            try {
                val intent = Intent("android.settings.panel.action.MEDIA_OUTPUT")
                // NEW_TASK is needed when ctx is the application context rather than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
                return true
            } catch (t: Throwable) {
                Log.w("BluetoothChannelHandler", "ACTION_MEDIA_OUTPUT 失败: ${t.message}")
            }
        }

        val ctx = attachedActivity ?: context
        try {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            Log.d("BluetoothChannelHandler", "蓝牙设置页已打开（兜底，非弹窗）")
        } catch (t: Throwable) {
            Log.w("BluetoothChannelHandler", "打开蓝牙设置失败: ${t.message}")
        }
        // Reached whether or not the settings page opened, because the settings page does not
        // count as a switcher panel.
        return false
    }

    // ── 工具方法 ──

    private fun samePlaybackDevice(
        name: String?,
        address: String?,
        otherName: String?,
        otherAddress: String?
    ): Boolean {
        // Addresses are compared first, after trimming and uppercasing. A null or empty address
        // never matches, so the check falls back to names. Example: "aa:bb " vs "AA:BB" is true;
        // ("", "Buds") vs ("", "BUDS") is true by name; two null names give false.
        val normalizedAddress = address?.trim()?.uppercase()
        val normalizedOtherAddress = otherAddress?.trim()?.uppercase()
        if (!normalizedAddress.isNullOrEmpty() && normalizedAddress == normalizedOtherAddress) {
            return true
        }
        val normalizedName = name?.trim()?.uppercase()
        val normalizedOtherName = otherName?.trim()?.uppercase()
        return !normalizedName.isNullOrEmpty() && normalizedName == normalizedOtherName
    }

    /**
     * This flag drives the priority rules in resolveEffectiveCurrentPlayback and decides whether
     * applyI16BondedFallback searches bonded devices.
     */
    private fun isPhoneRoute(route: MediaRouter.RouteInfo): Boolean {
        // 设备类型 11、12 同样视为手机自身路由
        return route.isDeviceSpeaker ||
            route.isDefault ||
            route.deviceType == 11 ||
            route.deviceType == 12
    }

    /**
     * 当当前播放设备为空或是手机自身路由但系统中实际已连着 I16 设备时，
     * 从已配对设备中找到 I16 并标记为当前播放设备。
     */
    private fun applyI16BondedFallback(
        currentDevice: Map<String, Any?>?
    ): Map<String, Any?>? {
        // Uses != true, so a map without an isPhoneRoute key is kept as it is. This differs from
        // resolveEffectiveCurrentPlayback, where a missing key counts as the phone.
        if (currentDevice != null && currentDevice["isPhoneRoute"] != true) {
            return currentDevice
        }

        // If no connected I16 or AUCTOPUS device is found, the original device is returned,
        // whether it is null or the phone.
        return findConnectedI16FromBondedDevices() ?: currentDevice
    }

    /**
     * 从已配对设备中查找已连接的 I16 / AUCTOPUS 设备并返回其 Map 表示。
     * 检测逻辑：
     * 1. 系统 API isConnected()
     * 2. A2DP / HEADSET profile 状态
     * 3. BLE GATT 连接
     */
    @SuppressLint("MissingPermission")
    private fun findConnectedI16FromBondedDevices(): Map<String, Any?>? {
        // runCatching turns a missing adapter or a permission failure into null, so the fallback
        // does nothing.
        val adapter = runCatching { BluetoothAdapter.getDefaultAdapter() }.getOrNull() ?: return null
        val bonded = runCatching { adapter.bondedDevices }.getOrNull() ?: return null

        // Names are matched after trimming and uppercasing. A null or unreadable name becomes
        // empty and never matches.
        val i16Devices = bonded.filter { device ->
            val rawName = runCatching { device.name }.getOrDefault("") ?: ""
            val name = rawName.trim().uppercase()
            name.startsWith("I16") || name.startsWith("AUCTOPUS")
        }

        if (i16Devices.isEmpty()) {
            return null
        }

        // 第一层：系统 API 检测
        for (device in i16Devices) {
            // If the name cannot be read, "I16" is used in the map.
            val name = runCatching { device.name }.getOrDefault("I16") ?: "I16"
            val address = runCatching { device.address }.getOrDefault("") ?: ""
            // The first device reported as connected wins, in bondedDevices iteration order.
            val connected = isBluetoothDeviceConnected(device)
            if (connected) {
                return buildI16DeviceMap(name, address)
            }
        }

        // 第二层：BLE GATT 兜底。
        if (findI16FromBleGattConnections() != null) {
            // The GATT check only confirms that some matching device is connected. The map
            // describes the bonded match whose address is connected over GATT, else the first.
            val gattAddresses = runCatching {
                (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                    ?.getConnectedDevices(BluetoothProfile.GATT)
                    ?.mapNotNull { DeviceIdentity.toBleAddress(it.address) }
            }.getOrNull() ?: emptyList()
            // Bonded devices carry the classic address, GATT connections the BLE one.
            val device = i16Devices.firstOrNull { d ->
                DeviceIdentity.toBleAddress(runCatching { d.address }.getOrNull()) in gattAddresses
            } ?: i16Devices.first()
            val name = runCatching { device.name }.getOrNull() ?: "I16"
            val address = runCatching { device.address }.getOrNull() ?: ""
            return buildI16DeviceMap(name, address)
        }

        // No bonded match was found connected by either check.
        return null
    }

    /** 构建 I16 设备 Map */
    private fun buildI16DeviceMap(name: String, address: String): Map<String, Any?> =
        mapOf(
            "name" to name,
            "address" to address,
            "connected" to true,
            "bonded" to true,
            "supportsHfp" to true,
            "supportsSco" to true,
            "isPhoneRoute" to false,
            "isI16" to true,
            "audioDeviceType" to -1,
            "isCurrent" to true
        )

    @SuppressLint("MissingPermission")
    private fun isBluetoothDeviceConnected(device: BluetoothDevice): Boolean {
        val name = runCatching { device.name }.getOrNull()

        // 方式1：系统隐藏 API
        val isConnected = runCatching {
            // Looks up a public no-argument isConnected method by reflection. Any failure,
            // including the method not existing, yields false and moves on to the second check.
            val m = device.javaClass.getMethod("isConnected")
            m.invoke(device) as? Boolean ?: false
        }.getOrDefault(false)
        // The second check relies on deviceManager's snapshot, which this handler refreshes only
        // for bluetooth.getBondedDevices. It compares addresses exactly, without trimming or case
        // folding.
        if (isConnected) return true

        // 方式2：A2DP / HEADSET profile 状态 of this device; the adapter-wide state counts any headset.
        return deviceManager.snapshot().any { it.address == device.address && it.connected }
    }

    /**
     * 通过 BLE GATT 连接按名称检测 I16 / AUCTOPUS 设备，返回设备名。
     */
    @SuppressLint("MissingPermission")
    private fun findI16FromBleGattConnections(): String? {
        // A failure to get the service or the GATT list returns null, so the caller skips the GATT
        // fallback.
        val btManager = runCatching {
            context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        }.getOrNull() ?: return null
        val gattDevices = runCatching {
            btManager.getConnectedDevices(BluetoothProfile.GATT)
        }.getOrNull() ?: return null

        for (device in gattDevices) {
            val name = runCatching { device.name }.getOrDefault("") ?: ""
            val address = runCatching { device.address }.getOrNull()
            val nameUpper = name.trim().uppercase()
            // Returns the untrimmed name of the first GATT device whose trimmed, uppercased name
            // has an I16 or AUCTOPUS prefix. The caller only checks that the result is non-null.
            if (nameUpper.startsWith("I16") || nameUpper.startsWith("AUCTOPUS")) {
                return name
            }
        }
        return null
    }
}
