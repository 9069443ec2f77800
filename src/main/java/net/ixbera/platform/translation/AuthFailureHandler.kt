/*
 * Failure handler for a Throwable; its body does nothing with the cause.
 */
package net.ixbera.platform.translation

internal object AuthFailureHandler : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
    }
}
