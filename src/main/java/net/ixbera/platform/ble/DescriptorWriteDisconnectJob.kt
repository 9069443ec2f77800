/*
 * Runs a single client disconnect when scheduled and holds no other state.
 */
package net.ixbera.platform.ble

internal class DescriptorWriteDisconnectJob(
    val client: BleClient
) {
    suspend fun run() {
        client.disconnect()
    }
}
