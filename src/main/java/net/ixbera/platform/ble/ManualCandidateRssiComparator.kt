/*
 * Chains onto another candidate ordering and breaks its ties by RSSI with the stronger signal
 * first, e.g. -55 before -80.
 */
package net.ixbera.platform.ble

internal class ManualCandidateRssiComparator(
    private val previous: Comparator<BleClient.BleCandidate>,
) : Comparator<BleClient.BleCandidate> {
    override fun compare(
        o1: BleClient.BleCandidate,
        o2: BleClient.BleCandidate,
    ): Int {
        val baseDiff = previous.compare(o1, o2)
        if (baseDiff != 0) return baseDiff
        return compareValues(o2.rssi, o1.rssi)
    }
}
