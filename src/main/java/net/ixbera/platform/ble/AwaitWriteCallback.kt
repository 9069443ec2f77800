/*
 * Suspends until the write completion is settled, then measures elapsed time from startTime, logs
 * it, and records success or failure with payload size, write type and MTU in the client's
 * diagnostics.
 */
package net.ixbera.platform.ble

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.CompletableDeferred
import net.ixbera.platform.util.IxberaLogger

/**
 * 等待写入回调，并记录本次写入的诊断结果。
 */
internal suspend fun awaitWriteCallback(
    completion: CompletableDeferred<Boolean>,
    startTime: Long,
    client: BleClient,
    data: ByteArray,
    writeType: Int,
    gatt: BluetoothGatt,
): Boolean {
    // No timeout is applied here, so this waits for however long it takes the deferred to be
    // completed.
    val success = completion.await()
    val duration = System.currentTimeMillis() - startTime
    if (success) {
        IxberaLogger.d("BleClient", "✅ 写入完成回调收到（总耗时 ${duration}ms）")
        client.diagnostics.recordWriteAttempt(true, data.size, writeType, gatt, client.mtu, null)
    } else {
        client.logRecoverable("写入回调返回失败（总耗时 ${duration}ms）")
        client.diagnostics.recordWriteAttempt(false, data.size, writeType, gatt, client.mtu, "CALLBACK_FAILED")
    }
    return success
}
