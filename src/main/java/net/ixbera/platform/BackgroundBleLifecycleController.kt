package net.ixbera.platform

import android.bluetooth.BluetoothAdapter
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import net.ixbera.platform.audio.AudioQueueManager
import net.ixbera.platform.ble.BleClient
import net.ixbera.platform.bluetooth.BluetoothDeviceManager
import net.ixbera.platform.device.DeviceIdentity
import net.ixbera.platform.translation.StarBurstSdkBridge

/**
 * 负责 App 前后台生命周期下的 BLE 策略调度。
 *
 * 后台默认断 BLE，前台用最近一次已连接设备做直连补偿。
 */
class BackgroundBleLifecycleController(
    private val bleClient: BleClient,
    private val bluetoothManager: BluetoothDeviceManager,
    private val audioQueueManager: AudioQueueManager,
    private val starBurstSdkBridge: StarBurstSdkBridge,
    private val scope: CoroutineScope
) : DefaultLifecycleObserver {

    /**
     * When true, onStop leaves the BLE link up, and onStart only re-ensures StarBurst
     * authentication while a device is still connected. It is volatile because the IO dispatcher
     * reads it.
     */
    @Volatile
    private var allowBackgroundBleConnection: Boolean = false

    /**
     * This holds the BLE device that was connected at the last onStop, and only its second element
     * is used, as a fallback address. It is never cleared here, so it carries over across several
     * background/foreground cycles.
     */
    @Volatile
    private var lastKnownBleDevice: Pair<String, String>? = null

    fun setAllowBackgroundBleConnection(allowBackgroundBleConnection: Boolean) {
        this.allowBackgroundBleConnection = allowBackgroundBleConnection
    }

    override fun onStop(owner: LifecycleOwner) {
        // If nothing is connected, there is nothing to remember or disconnect, and the previous
        // lastKnownBleDevice is kept.
        val currentBleDevice = bleClient.getConnectedDevice() ?: return
        lastKnownBleDevice = currentBleDevice
        if (allowBackgroundBleConnection) {
            return
        }

        // Playback is stopped before the BLE link is dropped.
        audioQueueManager.stopCurrentAsync()
        scope.launch(Dispatchers.IO) {
            // The disconnect runs as its own child of scope, so the timeout below only stops
            // waiting for it and does not cancel it. Failures are logged, not rethrown.
            val disconnectJob = scope.launch(Dispatchers.IO) {
                runCatching { bleClient.disconnect() }
                    .onFailure { throwable ->
                        Log.w(TAG, "后台断开 BLE 失败: ${throwable.message}", throwable)
                    }
            }
            // After 6000 ms withTimeoutOrNull yields null, and null == true is false, so a timeout
            // counts as not completed.
            val disconnectCompleted = withTimeoutOrNull(BACKGROUND_BLE_DISCONNECT_TIMEOUT_MS) {
                disconnectJob.join()
                true
            } == true
            if (!disconnectCompleted) {
                Log.w(
                    TAG,
                    "后台断开 BLE 超时，后台继续清理: timeout=${BACKGROUND_BLE_DISCONNECT_TIMEOUT_MS}ms"
                )
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        scope.launch(Dispatchers.IO) {
            // The connection checks below see the state one second after onStart, not the state at
            // the moment the app came to the foreground.
            delay(1000)
            // An existing connection ends recovery. If background connection is allowed, only
            // StarBurst authentication is re-ensured, and a failure is just logged.
            bleClient.getConnectedDevice()?.let {
                if (allowBackgroundBleConnection) {
                    starBurstSdkBridge.ensureConnected { success, message ->
                        if (!success) {
                            Log.w(TAG, "⚠️ 前台恢复时 StarBurst 鉴权补偿失败: $message")
                        }
                    }
                }
                return@launch
            }

            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null || !adapter.isEnabled) {
                Log.w(TAG, "⚠️ 蓝牙未开启，跳过前台 BLE 恢复")
                return@launch
            }

            // Recovery goes on only when Bluetooth is enabled, a real I16 HFP connection exists
            // and a non-blank remembered BLE address is present, checked in that order.
            val (hasRealI16HfpConnection, _) = bluetoothManager.hasRealI16HfpConnection()
            if (!hasRealI16HfpConnection) {
                Log.w(TAG, "⚠️ 当前无真实 I16 HFP 连接，跳过 BLE 恢复")
                return@launch
            }

            val lastBleAddress = lastKnownBleDevice?.second
            if (lastBleAddress.isNullOrBlank()) {
                return@launch
            }

            // A positive count from queryAndTriggerBleConnection(true) means a connection was
            // already triggered, so the direct connect is skipped.
            if (bluetoothManager.queryAndTriggerBleConnection(true) > 0) {
                return@launch
            }

            // 优先使用当前经典蓝牙设备推导出的 BLE 地址
            val currentDevice = bluetoothManager.currentConnectedDeviceSnapshot
            // If there is no current classic device, or toBleAddress returns null, the remembered
            // lastBleAddress is used instead.
            val bleAddress = currentDevice?.let { DeviceIdentity.toBleAddress(it.address) }
            runCatching {
                // Connect errors are caught and logged, so the coroutine ends without throwing.
                bleClient.connect(bleAddress ?: lastBleAddress, false, true)
            }.onFailure { throwable ->
                Log.e(TAG, "❌ 前台 BLE 直连失败: ${throwable.message}", throwable)
            }
        }
    }

    companion object {
        private const val TAG = "BackgroundBlePolicy"
        private const val BACKGROUND_BLE_DISCONNECT_TIMEOUT_MS = 6000L
    }
}
