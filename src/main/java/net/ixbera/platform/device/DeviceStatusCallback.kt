/*
 * Receives either a DeviceStatus on success or an error string on failure.
 */
package net.ixbera.platform.device

interface DeviceStatusCallback {
    fun onSuccess(status: DeviceStatus)
    fun onFailure(error: String)
}
