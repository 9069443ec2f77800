/*
 * Decides whether and when to retry a connection after a failure status. planNext counts attempts
 * for recoverable statuses and returns a plan with exponential backoff until maxRetries is used
 * up, then returns null. reset clears the count before a new series of attempts.
 */
package net.ixbera.platform.ble

import java.util.concurrent.atomic.AtomicInteger

class ConnectionRetryManager(
    private val maxRetries: Int = 3,
    private val baseDelayMs: Long = 1000L
) {
    private val attempts = AtomicInteger(0)

    fun isRecoverable(status: Int): Boolean {
        return status in RECOVERABLE_ERRORS
    }

    fun planNext(status: Int): RetryPlan? {
        if (!isRecoverable(status)) return null
        // Non-recoverable statuses return before this increment, so they use up no attempts.
        val current = attempts.incrementAndGet()
        if (current > maxRetries) {
            // Clamping keeps the counter at the limit, so repeated calls keep returning null
            // without making it grow.
            attempts.set(maxRetries)
            return null
        }
        // The delay doubles with each attempt: with the defaults, attempts 1, 2 and 3 wait 1000,
        // 2000 and 4000 ms.
        val delay = baseDelayMs * (1 shl (current - 1))
        return RetryPlan(current, delay, status)
    }

    fun reset() {
        attempts.set(0)
    }

    data class RetryPlan(
        val attempt: Int,
        val delayMs: Long,
        val status: Int
    )

    companion object {
        private val RECOVERABLE_ERRORS = setOf(
            133,                          // GATT_ERROR
            8,                            // 连接超时
            19,                           // 对端断开连接
            147                           // 连接超时（GATT_CONNECTION_TIMEOUT）
        )
    }
}
