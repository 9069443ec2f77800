/*
 * Processes one GATT connection state change: the client's locked handler decides the outcome
 * under its connection mutex, and any stale GATT it returns is destroyed afterwards.
 */
package net.ixbera.platform.ble

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.sync.withLock

internal class ConnectionStateChangeJob(
    val client: BleClient,
    val gatt: BluetoothGatt,
    val status: Int,
    val newState: Int,
    val autoConnecting: Boolean
) {
    suspend fun run() {
        // Null means there is no stale GATT to destroy.
        var staleGattToDestroy: BluetoothGatt? = null
        client.connectionMutex.withLock {
            staleGattToDestroy = client.handleConnectionStateChangeLocked(
                gatt,
                status,
                newState,
                autoConnecting
            )
        }

        // Destroy the returned GATT outside the connection lock
        staleGattToDestroy?.let { stale ->
            client.destroyGattDeferred(stale, true)
        }
    }
}
