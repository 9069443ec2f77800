/*
 * Resumes a suspended caller once a connection attempt reports back: it returns Unit on success,
 * or throws IllegalStateException with the given message or a default text.
 */
package net.ixbera.platform

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class EnsureConnectedOrThrowCallback(
    private val continuation: CancellableContinuation<Unit>
) : (Boolean, String?) -> Unit {
    override fun invoke(connected: Boolean, errorMessage: String?) {
        // Skips reports that come after cancellation or a first resume, since a second resume
        // would throw.
        if (!continuation.isActive) return
        if (connected) {
            continuation.resume(Unit)
        } else {
            continuation.resumeWithException(
                IllegalStateException(errorMessage ?: "StarBurst ensureConnected failed")
            )
        }
    }
}
