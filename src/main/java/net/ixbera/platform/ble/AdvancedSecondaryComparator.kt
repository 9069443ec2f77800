/*
 * Wraps another comparator and breaks its ties by the paired Int, larger first.
 */
package net.ixbera.platform.ble

import android.bluetooth.le.ScanResult

import kotlin.Pair

internal class AdvancedSecondaryComparator(
    private val previous: Comparator<Pair<ScanResult, Int>>,
) : Comparator<Pair<ScanResult, Int>> {
    override fun compare(
        a: Pair<ScanResult, Int>,
        b: Pair<ScanResult, Int>,
    ): Int {
        val diff = previous.compare(a, b)
        if (diff != 0) return diff
        // Comparing b before a gives descending order, e.g. -50 sorts before -70.
        return compareValues(b.second, a.second)
    }
}
