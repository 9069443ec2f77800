/*
 * Stops the client's scan once the given number of milliseconds has passed.
 */
package net.ixbera.platform.ble

import android.annotation.SuppressLint

import kotlinx.coroutines.delay

@SuppressLint("MissingPermission")
suspend fun BleClient.stopScanAfterTimeout(timeoutMs: Long) {
    delay(timeoutMs)
    stopScan()
}
