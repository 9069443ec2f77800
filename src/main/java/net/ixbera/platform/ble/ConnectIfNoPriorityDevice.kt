/*
 * After a two-second wait, connects to a fallback candidate unless a GATT connection already
 * exists or scanning has stopped, recording its name and address first.
 */
package net.ixbera.platform.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

import kotlinx.coroutines.delay

import net.ixbera.platform.util.IxberaLogger

@SuppressLint("MissingPermission")
suspend fun BleClient.connectIfNoPriorityDevice(
    name: String,
    dev: BluetoothDevice,
) {
    delay(2000)
    if (gatt == null && scanning) {
        IxberaLogger.d("BleClient", "⏰ 未发现优先设备，连接候选设备: $name (${dev.address})")
        deviceInfo.set(name, dev.address)
        stopScan()
        connect(dev.address)
    }
}
