/*
 * Runs BleWriteQueue in each test's runBlocking scope, with an injected write executor whose
 * boolean answer counts as success or failure. It then checks ConnectionRetryManager's status
 * classes and back-off by plain calls, and the candidate comparator chain on five hand-made
 * candidates.
 */
package net.ixbera.platform.ble

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.ixbera.platform.ble.BleWriteQueue.WriteRequest.Priority
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the BLE pieces: write queue, reconnect back-off, candidate order. */
@RunWith(RobolectricTestRunner::class)
class BleRulesTest {

    @Test
    fun writeQueueRetriesThenGivesUp() = runBlocking {
        val attempts = AtomicInteger()
        val queue = BleWriteQueue(this)
        // Attempts 1 and 2 fail and attempt 3 succeeds, so the default retry count allows at least
        // two retries.
        queue.setWriteExecutor { attempts.incrementAndGet() >= 3 }
        assertTrue(queue.enqueue(byteArrayOf(1)).isSuccess)
        assertEquals(3, attempts.get())

        // From -100 the counter reaches only -98: maxRetries = 1 means two attempts, and both
        // fail.
        attempts.set(-100)
        assertTrue(queue.enqueue(byteArrayOf(2), maxRetries = 1).isFailure)
        assertEquals(-98, attempts.get())
        queue.stop()
    }

    @Test
    fun writeQueueKeepsOrderAndRejectsWhenFullWhateverThePriority() = runBlocking {
        val gate = CompletableDeferred<Unit>()
        val written = Collections.synchronizedList(mutableListOf<Byte>())
        val queue = BleWriteQueue(this, maxSize = 1)
        queue.setWriteExecutor { gate.await(); written.add(it[0]); true }
        val first = async { queue.enqueue(byteArrayOf(1), Priority.LOW) }
        // The gate holds the first write in flight. The delays let it start and then let the
        // second request fill the single queue slot.
        delay(100)
        val second = async { queue.enqueue(byteArrayOf(2), Priority.NORMAL) }
        delay(100)
        // Called without async, so the rejection must come before the gate opens, or the test
        // would hang.
        assertTrue(queue.enqueue(byteArrayOf(3), Priority.CRITICAL).isFailure)
        gate.complete(Unit)
        assertTrue(first.await().isSuccess && second.await().isSuccess)
        assertEquals(listOf<Byte>(1, 2), written.toList())
        queue.stop()
    }

    @Test
    fun writeQueueStopFailsTheWriteInFlightAndThoseWaiting() = runBlocking {
        val queue = BleWriteQueue(this)
        queue.setWriteExecutor { CompletableDeferred<Boolean>().await() }
        val inFlight = async { queue.enqueue(byteArrayOf(1)) }
        delay(100)
        val waiting = async { queue.enqueue(byteArrayOf(2)) }
        delay(100)
        queue.stop()
        // The executor never returns, so both results can only come from stop. The timeout turns a
        // hang into a failure.
        withTimeout(1000) { assertTrue(inFlight.await().isFailure && waiting.await().isFailure) }
    }

    @Test
    fun retryManagerBacksOffOnRecoverableStatuses() {
        val manager = ConnectionRetryManager()
        assertEquals(listOf(true, true, true, true, false, false), listOf(133, 8, 19, 147, 0, 257).map(manager::isRecoverable))
        // An unrecoverable status plans nothing and leaves the back-off as it was: the next delay
        // is still 1000 ms.
        assertNull(manager.planNext(257))
        assertEquals(listOf(1000L, 2000L, 4000L), listOf(133, 8, 19).map { manager.planNext(it)!!.delayMs })
        // After 1000, 2000 and 4000 ms a fourth plan is refused even for recoverable 147. reset
        // starts again at attempt 1.
        assertNull(manager.planNext(147))
        manager.reset()
        assertEquals(1, manager.planNext(147)!!.attempt)
    }

    @Test
    fun manualCandidatesSortByAddressNameServiceThenRssi() {
        fun c(id: String, rssi: Int, address: Boolean = false, name: Boolean = false, service: Boolean = false) =
            BleClient.BleCandidate(id, rssi, name, address, service, id)
        val order = ManualCandidateRssiComparator(
            ServiceMatchedDescending<Any>(NameMatchedDescending<Any>(AddressMatchedDescending<Any>()))
        )
        val sorted = listOf(
            c("weak", -90), c("strong", -40), c("service", -80, service = true),
            c("name", -85, name = true), c("bonded", -95, address = true),
        ).sortedWith(order)
        // Address outranks name, name outranks service, and RSSI decides last, even though the
        // address comparator sits innermost. So bonded comes first at -95.
        assertEquals(listOf("bonded", "name", "service", "strong", "weak"), sorted.map { it.address })
    }
}
