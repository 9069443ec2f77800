/*
 * Watches one device's GATT connection and only logs when it reaches the disconnected state; every
 * other state and status is ignored.
 */
package net.ixbera.platform.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import net.ixbera.platform.util.IxberaLogger

/**
 * The device is held only to put its address in the disconnect log.
 */
internal class CleanupTempGattCallback(private val device: BluetoothDevice) : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            IxberaLogger.d("BleClient", "      ✅ 设备已断开: ${device.address}")
        }
    }
}
