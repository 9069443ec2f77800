/*
 * Connects the client to a scanned device by its address alone.
 */
package net.ixbera.platform.ble

import android.bluetooth.BluetoothDevice

suspend fun BleClient.connectScannedDevice(dev: BluetoothDevice) {
    connect(dev.address)
}
