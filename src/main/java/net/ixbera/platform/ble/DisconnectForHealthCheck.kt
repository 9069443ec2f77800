package net.ixbera.platform.ble

/** Disconnects the client on behalf of the connection health check. */
internal suspend fun disconnectForHealthCheck(client: BleClient) {
    // Uses the normal client disconnect; no health-check-specific handling happens here.
    client.disconnect()
}
