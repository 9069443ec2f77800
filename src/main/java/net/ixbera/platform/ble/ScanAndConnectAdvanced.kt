/*
 * Waits out the scan, then tries the best-ranked candidates one by one until dataIn and dataOut
 * are both set. Candidates are snapshotted, filtered by name prefix and minimum RSSI, and ordered
 * priority first, then strongest signal.
 */
package net.ixbera.platform.ble

import android.annotation.SuppressLint

import kotlinx.coroutines.delay

@SuppressLint("MissingPermission")
suspend fun scanAndConnectAdvanced(
    client: BleClient,
    scanTimeoutMs: Long,
    maxAttempts: Int,
    connectTimeoutMs: Long,
    minRssi: Int,
) {
    delay(scanTimeoutMs + 200)

    // The list is copied under its lock so it can be filtered and sorted without holding that
    // lock.
    val snapshot = synchronized(client.candidates) { client.candidates.toList() }
    val sorted =
        snapshot
            .filter { (res, rssi) ->
                val name = res.device?.name ?: res.scanRecord?.deviceName.orEmpty()
                client.matchesAllowedPrefix(name) && rssi >= minRssi
            }.sortedWith(
                AdvancedSecondaryComparator(
                    AdvancedCandidateComparator(
                        client,
                    ),
                ),
            )

    for ((res, _) in sorted.take(maxAttempts)) {
        client.connect(res.device.address)

        val start = System.currentTimeMillis()
        var connected = false
        // Polls every 300 ms, e.g. a 3000 ms timeout gives about ten checks before disconnecting
        // and moving on.
        while (System.currentTimeMillis() - start < connectTimeoutMs) {
            if (client.dataIn != null && client.dataOut != null) {
                connected = true // ✅ 设置标志，跳出 while
                break
            }
            delay(300)
        }

        if (connected) {
            return
        }
        client.disconnect()
    }
}
