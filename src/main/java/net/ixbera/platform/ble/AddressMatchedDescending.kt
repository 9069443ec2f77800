package net.ixbera.platform.ble

// Orders candidates with a matched address first
internal class AddressMatchedDescending<T> : java.util.Comparator<BleClient.BleCandidate> {
    /**
     * Arguments are swapped so that true sorts before false.
     */
    override fun compare(left: BleClient.BleCandidate, right: BleClient.BleCandidate): Int = compareValues(right.addressMatched, left.addressMatched)
}
