/*
 * Captures a read-only snapshot of a BluetoothDevice: its name, address, bond state, class and
 * hands-free support. Each property is read defensively, so a denied permission or a failing
 * getter yields a placeholder instead of an exception. The connection flag comes from the profile
 * state the caller passes, not from the device itself. toMap flattens the snapshot into a
 * string-keyed map.
 */
package net.ixbera.platform.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile

data class BluetoothDeviceSnapshot(
    val name: String,
    val address: String,
    val connected: Boolean,
    val bonded: Boolean,
    val deviceClass: Int?,
    val supportsHfp: Boolean
) {
    /**
     * Keys equal the property names, and deviceClass may map to null.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "name" to name,
        "address" to address,
        "connected" to connected,
        "bonded" to bonded,
        "deviceClass" to deviceClass,
        "supportsHfp" to supportsHfp
    )

    companion object {
        @SuppressLint("MissingPermission")
        fun from(device: BluetoothDevice, state: Int = BluetoothProfile.STATE_DISCONNECTED): BluetoothDeviceSnapshot {
            return try {
                val name = runCatching { device.name }.getOrNull() ?: "未知设备"
                val address = runCatching { device.address }.getOrNull() ?: ""
                val connected = state == BluetoothProfile.STATE_CONNECTED
                val bonded = runCatching { device.bondState == BluetoothDevice.BOND_BONDED }.getOrDefault(false)
                // Null when the device reports no Bluetooth class or the read fails.
                val deviceClass = runCatching { device.bluetoothClass?.deviceClass }.getOrNull()
                // Hands-Free (0x111E) or Headset (0x1108) service UUIDs
                val supportsHfp = runCatching {
                    // A null UUID list counts as no support; otherwise each UUID is lowercased and
                    // matched by substring.
                    device.uuids?.any { uuid ->
                        uuid.toString().lowercase().let {
                            it.contains("111e") || it.contains("1108")
                        }
                    } == true
                }.getOrDefault(false)

                BluetoothDeviceSnapshot(
                    name = name,
                    address = address,
                    connected = connected,
                    bonded = bonded,
                    deviceClass = deviceClass,
                    supportsHfp = supportsHfp
                )
            } catch (e: SecurityException) {
                BluetoothDeviceSnapshot(
                    name = "未知设备(权限不足)",
                    address = "",
                    connected = false,
                    bonded = false,
                    deviceClass = null,
                    supportsHfp = false
                )
            }
        }
    }
}
