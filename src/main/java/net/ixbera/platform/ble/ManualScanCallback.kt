/*
 * Collects scan results into a map of candidates keyed by address. The client builds and filters
 * each result, then the merge keeps one entry per address; batch results reuse that path, and scan
 * failures are logged and emitted as errors.
 */
package net.ixbera.platform.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings

internal class ManualScanCallback(
    private val client: BleClient,
    private val namePrefix: String,
    private val includeAllNamedDevices: Boolean,
    private val found: LinkedHashMap<String, BleClient.BleCandidate>,
) : ScanCallback() {
    override fun onScanResult(
        type: Int,
        result: ScanResult,
    ) {
        val candidate = client.buildBleCandidate(result, namePrefix) ?: return
        if (!client.shouldKeepManualCandidate(candidate, includeAllNamedDevices)) return

        synchronized(found) {
            val existing = found[candidate.address]
            // An entry is replaced when the new one is stronger or newly matches name, address or
            // service, e.g. -70 gives way to -60 even if the newer one loses a match flag.
            if (existing == null ||
                candidate.rssi > existing.rssi ||
                (!existing.nameMatched && candidate.nameMatched) ||
                (!existing.addressMatched && candidate.addressMatched) ||
                (!existing.serviceMatched && candidate.serviceMatched)
            ) {
                found[candidate.address] = candidate
            }
        }
    }

    override fun onBatchScanResults(results: List<ScanResult>) {
        results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
    }

    override fun onScanFailed(errorCode: Int) {
        val msg = client.scanErrorMessage(errorCode)
        client.logFatal(msg)
        client.emitError(msg, BleClient.ErrorType.SCAN_FAILED, errorCode)
    }
}
