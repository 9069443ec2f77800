/*
 * Ranks scan-result pairs by whether the client's priority-list check accepts their device
 * address, placing accepted ones first.
 */
package net.ixbera.platform.ble

import android.bluetooth.le.ScanResult

import kotlin.Pair

internal class AdvancedCandidateComparator(
    private val client: BleClient,
) : Comparator<Pair<ScanResult, Int>> {
    override fun compare(
        a: Pair<ScanResult, Int>,
        b: Pair<ScanResult, Int>,
    ): Int {
        // A result without a device is checked as an empty address.
        val aPrio = if (client.isInPriorityList(a.first.device?.address ?: "")) 1 else 0
        val bPrio = if (client.isInPriorityList(b.first.device?.address ?: "")) 1 else 0
        return compareValues(bPrio, aPrio)
    }
}
