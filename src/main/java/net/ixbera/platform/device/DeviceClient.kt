/*
 * Suspending contract to activate a device, query its status, and read, store or clear
 * Credentials.
 */
package net.ixbera.platform.device

interface DeviceClient {
    suspend fun activate(activationCode: String, deviceId: String): Boolean
    suspend fun queryStatus(deviceId: String): DeviceStatus?
    suspend fun getCredentials(): Credentials?
    suspend fun setCredentials(credentials: Credentials): Boolean
    suspend fun clearCredentials(): Boolean
}
