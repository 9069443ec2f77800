package net.ixbera.platform.ble

// Falls back to a matched name first when the previous comparator ties
internal class NameMatchedDescending<T>(
    private val previous: java.util.Comparator<BleClient.BleCandidate>
) : java.util.Comparator<BleClient.BleCandidate> {
    /**
     * A nonzero result from the previous comparator wins, and only ties compare nameMatched, with
     * true first.
     */
    override fun compare(left: BleClient.BleCandidate, right: BleClient.BleCandidate): Int =
        previous.compare(left, right).takeIf { it != 0 } ?: compareValues(right.nameMatched, left.nameMatched)
}
