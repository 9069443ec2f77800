/*
 * Runs a single client disconnect when scheduled and holds only the client.
 */
package net.ixbera.platform.ble

internal class ServicesDiscoveredDisconnectJob(
    val client: BleClient
) {
    suspend fun run() {
        client.disconnect()
    }
}
