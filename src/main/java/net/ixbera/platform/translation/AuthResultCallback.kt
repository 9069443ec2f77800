/*
 * Resumes a suspended wait with the boolean result, resuming at most once through a shared flag
 * that the caller also holds.
 */
package net.ixbera.platform.translation

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class AuthResultCallback(
    private val resumed: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Boolean>
) : (Boolean, String?) -> Unit {
    override fun invoke(result: Boolean, message: String?) {
        // 仅恢复一次协程
        if (!resumed.element) {
            resumed.element = true
            // The message argument is dropped; only the boolean reaches the waiting coroutine.
            continuation.resume(result, AuthCancellationHandler)
        }
    }
}
