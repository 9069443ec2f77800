/*
 * Resumes a suspended caller with the outcome as a (connected, errorMessage) pair and never
 * throws, so the caller decides how to handle failure.
 */
package net.ixbera.platform

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class EnsureConnectedWithResultCallback(
    private val continuation: CancellableContinuation<Pair<Boolean, String?>>
) : (Boolean, String?) -> Unit {
    override fun invoke(connected: Boolean, errorMessage: String?) {
        if (!continuation.isActive) return
        continuation.resume(connected to errorMessage)
    }
}
