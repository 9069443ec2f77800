/*
 * After timeoutMs, unless the client is ready, clears the timeout job reference, emits a timeout
 * error, disconnects and cleans up the GATT.
 */
package net.ixbera.platform.ble

import kotlinx.coroutines.delay
import net.ixbera.platform.util.IxberaLogger

/** 连接超时：未在 timeoutMs 内进入 READY 时上报错误、断开并清理 GATT。 */
internal suspend fun startConnectTimeoutJob(timeoutMs: Long, client: BleClient) {
    delay(timeoutMs)
    if (client.isConnectionReady()) {
        return
    }
    client.connectTimeoutJob = null
    IxberaLogger.w(
        "BleClient",
        "⚠️ BLE连接在 ${timeoutMs}ms 内未进入 READY，执行超时清理 snapshot=${client.readyGateSnapshot()}"
    )
    client.emitError("BLE 连接超时，请稍后重试。", BleClient.ErrorType.CONNECTION_TIMEOUT)
    // A failed or null disconnect is swallowed so cleanup still runs.
    runCatching { client.gatt?.disconnect() }
    delay(200)
    client.cleanupGattInternal()
}
