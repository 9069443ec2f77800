/*
 * Cancellation callback passed when resuming a continuation; ignores the cause it gets.
 */
package net.ixbera.platform.translation

internal object AuthCancellationHandler : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
    }
}
