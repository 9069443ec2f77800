/*
 * GATT callback for one device that does nothing but log when a connection change reports the
 * disconnected state; it ignores the status code and every other state.
 */
package net.ixbera.platform.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile

import net.ixbera.platform.util.IxberaLogger

internal class TempGattCallback(
    private val device: BluetoothDevice,
) : android.bluetooth.BluetoothGattCallback() {
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(
        gatt: BluetoothGatt,
        status: Int,
        newState: Int,
    ) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            IxberaLogger.d("BleClient", "   ✅ 设备已从系统层断开: ${device.address}")
        }
    }
}
