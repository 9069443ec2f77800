/*
 * Handles one characteristic write callback under the client's write-completion mutex. It logs the
 * callback against the active write trace and resolves any pending write waiter: true on GATT
 * success, false otherwise. Successes are recorded in diagnostics, and the trace is cleared when
 * its UUID matches.
 */
package net.ixbera.platform.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import kotlinx.coroutines.sync.withLock
import net.ixbera.platform.util.IxberaLogger

internal class OnCharacteristicWriteJob(
    val client: BleClient,
    val characteristic: BluetoothGattCharacteristic,
    val status: Int,
    val callbackHex: String,
    val callbackClientIf: Int,
    val callbackAddress: String,
    val channelName: String
) {
    suspend fun run() {
        client.writeCompletionMutex.withLock {
            val activeTrace = client.activeWriteTrace
            // Milliseconds since the active trace was dispatched; for example, dispatched at 1000
            // and now 1250 gives 250.
            val traceElapsedMs = activeTrace?.let { System.currentTimeMillis() - it.dispatchedAtMs } ?: -1L
            // With no trace the left side is null, so the match is false for a non-null callback
            // UUID.
            val traceMatch = activeTrace?.characteristicUuid == characteristic.uuid
            // A negative elapsed time means there was no active trace
            val elapsed = if (traceElapsedMs >= 0L) "${traceElapsedMs}ms" else "-"
            Log.w(
                "BleClient",
                "🧭 [BLE_TX] action=trace_callback id=${activeTrace?.id ?: -1L} status=$status cb_uuid=${characteristic.uuid} cb_cmd=$callbackHex pending=${client.writeCompletion != null} trace_match=$traceMatch trace_cmd=${activeTrace?.commandTag ?: "none"} trace_uuid=${activeTrace?.characteristicUuid?.toString() ?: "none"} elapsed=$elapsed clientIf=$callbackClientIf addr=$callbackAddress"
            )
            // Reading and clearing the waiter both happen inside this mutex block, so this job
            // completes it at most once.
            val deferred = client.writeCompletion
            if (deferred != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    IxberaLogger.d("BleClient", "✅ 写入成功回调: $channelName")
                    client.diagnostics.recordWriteComplete()
                    deferred.complete(true)
                } else {
                    client.logRecoverable("写入失败回调: $channelName, status=$status")
                    deferred.complete(false)
                }
                client.writeCompletion = null
            } else {
                // Without a waiter the outcome is still logged, and a success is still counted in
                // diagnostics.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    IxberaLogger.d("BleClient", "✅ 写入成功回调: $channelName（无等待者）")
                    client.diagnostics.recordWriteComplete()
                } else {
                    client.logRecoverable("写入失败回调: $channelName, status=$status（无等待者）")
                }
            }
            // A trace is kept when the callback's UUID differs, so a callback for another
            // characteristic does not end it.
            if (activeTrace != null && traceMatch) {
                client.activeWriteTrace = null
            }
        }
    }
}
