/*
 * Bridges a Flutter method channel to an ABOta firmware-update session that sends its data over a
 * BleClient. Each incoming call runs on the main dispatcher and drives the SDK. SDK callbacks
 * update the cached state, progress and readiness fields and are pushed to Flutter as typed event
 * maps. The expected order is initialize, setFirmwareData, prepare, a "ready" event, then start.
 * While the update runs, device replies go in through handleReceivedData and outgoing chunks go
 * out through the send callback. Disposing drops the SDK instance and resets the cached state, but
 * the identification flag is kept.
 */
package net.ixbera.platform

import android.content.Context
import com.bluetrum.fota.abota.ABOta
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.ixbera.platform.ble.BleClient

/**
 * OTA 通道处理器
 *
 * 通过 BleClient 发送升级数据，并把设备回包喂给 ABOta。
 *
 * 方法列表:
 *   ota.isReady, ota.start, ota.cancel, ota.setNeedIdentification,
 *   ota.initialize, ota.getCurrentProgress, ota.notifySendComplete,
 *   ota.prepare, ota.getCurrentState, ota.setFirmwareData,
 *   ota.handleReceivedData, ota.dispose
 */
class OtaChannelHandler(private val context: Context, private val bleClient: BleClient) :
    MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "OtaChannelHandler"

        // OTA Status codes
        private const val STATUS_READY = 0
        private const val STATUS_START = 1
        private const val STATUS_UPDATING = 2
        private const val STATUS_PAUSE = 3
        private const val STATUS_CONTINUE = 4
        private const val STATUS_SUCCESS = 5
        private const val STATUS_WAIT_FINISH = 6
        private const val STATUS_FAIL = 7
        private const val STATUS_CANCELLED = -2
    }

    // OTA SDK instance
    private var abOta: ABOta? = null
    /**
     * Set from outside through setEventSink; it is read only when a posted event runs, so events
     * posted while it is null are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * The SupervisorJob keeps one failed call from cancelling the scope, so later calls still run.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    // OTA state
    private var currentState = STATUS_READY
    /**
     * Holds whatever the SDK passes as errCode, which is both the percentage and the failure code.
     */
    private var currentProgress = 0
    /**
     * Becomes true only when the SDK reports STATUS_READY; prepare clears it and start requires
     * it.
     */
    private var isOtaReady = false

    /**
     * Survives dispose so initialize can apply it again to a fresh SDK instance.
     */
    private var needIdentificationEnabled = true

    // OTA Event Listener
    private val otaEventListener = object : ABOta.EventListener {
        override fun onStatusChanged(status: Int, errCode: Int) {
            currentState = status
            // The same errCode is sent as "percentage" in the event below, whatever the status.
            currentProgress = errCode

            if (status == STATUS_READY) {
                isOtaReady = true
            }

            // Status codes with no entry here, including STATUS_CONTINUE, fall back to
            // "transferring".
            val stateText = when (status) {
                STATUS_READY -> "ready"
                STATUS_START -> "preparing"
                STATUS_UPDATING -> "transferring"
                STATUS_PAUSE -> "waitingForDevice"
                STATUS_WAIT_FINISH -> "installing"
                STATUS_SUCCESS -> "completed"
                STATUS_FAIL -> "failed"
                STATUS_CANCELLED -> "cancelled"
                else -> "transferring"
            }

            // The error fields are null unless the status is STATUS_FAIL, so Flutter can test
            // "error" for null to detect failure.
            sendEvent("ota.progress", mapOf(
                "state" to stateText,
                "percentage" to errCode,
                "raw_status_code" to status,
                "error_code" to if (status == STATUS_FAIL) errCode else null,
                "message" to getStatusMessage(status, errCode),
                "error" to if (status == STATUS_FAIL) getStatusMessage(status, errCode) else null,
                "failure_type" to if (status == STATUS_FAIL) mapFailureType(errCode) else null
            ))
        }

        override fun onReceiveVersion(version: Int) {
            sendEvent("ota.deviceVersion", mapOf(
                "version_code" to version,
                "version_string" to formatVersionString(version)
            ))
        }

        // Reuses the "ota.deviceVersion" event type, so listeners must tell payloads apart by
        // their keys.
        override fun onReceiveTwsInfo(isTws: Boolean, isTwsConnected: Boolean) {
            sendEvent("ota.deviceVersion", mapOf(
                "is_tws" to isTws,
                "is_tws_connected" to isTwsConnected
            ))
        }

        override fun onReceiveChannel(isLeftChannel: Boolean) {
            sendEvent("ota.deviceVersion", mapOf(
                "is_left_channel" to isLeftChannel
            ))
        }
    }

    // Send callback for OTA data
    private val otaSendCallback = object : ABOta.SendCallback {
        override fun sendData(data: ByteArray) {
            try {
                // When the write returns false, nextRun is skipped and the SDK waits; Flutter can
                // advance it later with ota.notifySendComplete.
                if (!bleClient.sendOtaData(data)) {
                    android.util.Log.w(TAG, "sendData ignored once: FF15 write returned false")
                    return
                }
                // 写入成功后通知SDK发送下一个chunk
                abOta?.nextRun()
            } catch (e: Exception) {
                android.util.Log.e(TAG, "sendData failed: ${e.message}", e)
            }
        }
    }

    /**
     * Exceptions thrown by the helpers, such as the IllegalStateException from start, are caught
     * below and returned as OTA_ERROR with the exception message.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        scope.launch {
            try {
                when (call.method) {
                    // 无参数方法
                    "ota.prepare" -> {
                        prepare()
                        result.success(null)
                    }

                    "ota.start" -> {
                        start()
                        result.success(null)
                    }

                    "ota.cancel" -> {
                        // Qualified because inside launch an unqualified cancel() would resolve to
                        // CoroutineScope.cancel and stop this scope.
                        this@OtaChannelHandler.cancel()
                        result.success(null)
                    }

                    "ota.notifySendComplete" -> {
                        notifySendComplete()
                        result.success(null)
                    }

                    "ota.initialize" -> {
                        initialize()
                        result.success(null)
                    }

                    "ota.dispose" -> {
                        dispose()
                        result.success(null)
                    }

                    // 状态查询（返回值）
                    "ota.isReady" -> {
                        result.success(isReady())
                    }

                    "ota.getCurrentState" -> {
                        result.success(currentState)
                    }

                    "ota.getCurrentProgress" -> {
                        result.success(currentProgress)
                    }

                    // 有参数方法
                    "ota.setNeedIdentification" -> {
                        // The argument must be a map holding a Boolean under "enabled"; a missing
                        // key or a non-Boolean value is rejected.
                        val enable = (call.arguments as? Map<*, *>)?.get("enabled") as? Boolean
                        if (enable == null) {
                            result.error("INVALID_ARGUMENT", "enabled is required", null)
                        } else {
                            // Stored first so that it still applies if the SDK is created later by
                            // initialize.
                            needIdentificationEnabled = enable
                            setNeedIdentification(enable)
                            result.success(null)
                        }
                    }

                    "ota.setFirmwareData" -> {
                        val data = extractBytesArg(call)
                        // An empty array is rejected just like a missing one.
                        if (data == null || data.isEmpty()) {
                            result.error("INVALID_ARGUMENT", "data is required", null)
                        } else {
                            setFirmwareData(data)
                            result.success(null)
                        }
                    }

                    "ota.handleReceivedData" -> {
                        val data = extractBytesArg(call)
                        if (data == null || data.isEmpty()) {
                            result.error("INVALID_ARGUMENT", "data is required", null)
                        } else {
                            handleReceivedData(data)
                            result.success(null)
                        }
                    }

                    else -> {
                        result.notImplemented()
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "OTA method failed: ${call.method}, ${e.message}", e)
                result.error("OTA_ERROR", e.message, null)
            }
        }
    }

    /**
     * 设置事件 sink
     */
    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * 释放处理器
     */
    fun disposeHandler() {
        // Releases the SDK first, then stops event delivery, and cancels the scope last so that no
        // later calls run.
        dispose()
        eventSink = null
        scope.cancel()
    }

    /**
     * 初始化 OTA SDK
     */
    private fun initialize() {
        // A repeated initialize keeps the existing instance and its state untouched.
        if (abOta != null) {
            return
        }

        abOta = ABOta().apply {
            setEventListener(otaEventListener)
            setSendCallback(otaSendCallback)
        }
        // 初始化时不进入 OTA 专用模式
        bleClient.setOtaExclusiveMode(false)
        // This only has effect now that abOta is set, because the helper returns early when it is
        // null.
        setNeedIdentification(needIdentificationEnabled)

        // Clears any state cached from an earlier session.
        currentState = STATUS_READY
        currentProgress = 0
        isOtaReady = false
    }

    /**
     * 释放 OTA SDK
     */
    private fun dispose() {
        // 退出 OTA 专用模式
        bleClient.setOtaExclusiveMode(false)
        // Any SDK callback that arrives after this still updates the fields and sends events
        // through the listener.
        abOta = null
        currentState = STATUS_READY
        currentProgress = 0
        isOtaReady = false
    }

    /**
     * 准备 OTA
     */
    private fun prepare() {
        // Throws if called before initialize; onMethodCall then reports this as OTA_ERROR.
        val ota = abOta
        if (ota == null) {
            throw IllegalStateException("OTA SDK not initialized")
        }
        // 进入 OTA 专用模式
        bleClient.setOtaExclusiveMode(true)
        // Cleared before prepareToUpdate so that only a STATUS_READY arriving after this call
        // makes start allowed.
        isOtaReady = false
        ota.prepareToUpdate()
    }

    /**
     * 设置固件数据
     */
    private fun setFirmwareData(data: ByteArray) {
        val ota = abOta
        if (ota == null) {
            throw IllegalStateException("OTA SDK not initialized")
        }
        // Must be set before start.
        ota.setOtaData(data)
    }

    /**
     * 检查是否准备就绪
     */
    private fun isReady(): Boolean {
        return isOtaReady
    }

    /**
     * 开始 OTA 升级
     */
    private fun start() {
        val ota = abOta
        if (ota == null) {
            throw IllegalStateException("OTA SDK not initialized")
        }

        // Readiness comes only from the SDK's READY status event, not from this call.
        if (!isOtaReady) {
            throw IllegalStateException("OTA not ready")
        }

        // The SDK then sends data through otaSendCallback and advances with each nextRun.
        ota.startOTA()
    }

    /**
     * 处理设备回包数据
     */
    private fun handleReceivedData(data: ByteArray) {
        // Ignored when the SDK is not initialized, so replies arriving after dispose are dropped.
        abOta?.handleData(data)
    }

    /**
     * 通知SDK发送下一个chunk
     */
    private fun notifySendComplete() {
        // Used to manually advance the SDK, for example after sendData skipped nextRun because a
        // write returned false.
        abOta?.nextRun()
    }

    /**
     * 取消 OTA
     */
    private fun cancel() {
        // This does not call into the SDK to stop it; it drops the instance and resets state, then
        // reports the cancellation itself.
        dispose()
        sendEvent("ota.progress", mapOf(
            "state" to "cancelled",
            "percentage" to 0
        ))
    }

    // ========== 辅助方法 ==========

    private fun extractBytesArg(call: MethodCall): ByteArray? {
        // Returns null when the arguments are not a map or when "data" is missing.
        val args = call.arguments as? Map<*, *> ?: return null
        val data = args["data"] ?: return null
        // List items are truncated to bytes, so 255 becomes -1, and items that are not numbers are
        // skipped without error.
        return when (data) {
            is ByteArray -> data
            is List<*> -> data.mapNotNull { (it as? Number)?.toInt()?.toByte() }.toByteArray()
            else -> null
        }
    }

    private fun sendEvent(type: String, data: Map<String, Any?>) {
        // Posting to the main looper delivers the event on the main thread whichever thread raised
        // the callback.
        mainHandler.post {
            eventSink?.success(mapOf(
                "type" to type,
                "data" to data
            ))
        }
    }

    private fun getStatusMessage(status: Int, errCode: Int): String {
        return when (status) {
            STATUS_READY -> "已就绪"
            STATUS_START -> "开始更新..."
            STATUS_UPDATING -> "正在更新"
            STATUS_PAUSE -> "等待设备..."
            STATUS_CONTINUE -> "继续更新..."
            STATUS_SUCCESS -> "更新完成"
            // Only the low byte is checked, so an errCode of 0x140 masks to 0x40 and gets the 0x40
            // message.
            STATUS_FAIL -> when (errCode and 0xFF) {
                0x40 -> "更新失败：设备上报 0x40（握手/识别码不匹配）"
                0x41 -> "更新失败：设备上报 0x41（数据状态异常）"
                else -> "更新失败（错误码: $errCode）"
            }
            STATUS_WAIT_FINISH -> "设备安装中..."
            STATUS_CANCELLED -> "更新已取消"
            else -> "更新中"
        }
    }

    private fun mapFailureType(errCode: Int): String {
        // Uses the same low-byte mask as getStatusMessage, so both classify a given code the same
        // way.
        return when (errCode and 0xFF) {
            0x40, 0x41 -> "transferFailed"
            else -> "unknown"
        }
    }

    private fun formatVersionString(version: Int): String {
        // Major is bits 12 to 15, minor is bits 8 to 11 and patch is the low byte, so 0x1203 gives
        // "1.2.3".
        val major = (version shr 12) and 0x0F
        val minor = (version shr 8) and 0x0F
        val patch = version and 0xFF
        return "$major.$minor.$patch"
    }

    // 通过反射调用 SDK 内部 otaManager 的 setNeedIdentification
    private fun setNeedIdentification(enabled: Boolean) {
        try {
            val ota = abOta ?: return
            // Reflection on the private "otaManager" field; a missing field or method ends in the
            // catch below and is only logged.
            val field = ABOta::class.java.getDeclaredField("otaManager").apply {
                isAccessible = true
            }
            val otaManager = field.get(ota)
            // The method is looked up on the manager's superclass, and a null superclass quietly
            // skips the call.
            val method = otaManager.javaClass.superclass?.getDeclaredMethod(
                "setNeedIdentification",
                Boolean::class.javaPrimitiveType
            )?.apply { isAccessible = true }
            method?.invoke(otaManager, enabled)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "setNeedIdentification failed: ${e.message}")
        }
    }
}
