/*
 * Acts as an authentication watchdog: after 30 seconds, if the shared flag shows the continuation
 * is still pending, it claims the flag and resumes with false.
 */
package net.ixbera.platform.translation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * 确保认证超时
 */
private suspend fun CoroutineScope.ensureAuthenticationTimeout(
    resumed: Ref.BooleanRef,
    continuation: kotlinx.coroutines.CancellableContinuation<Boolean>
) {
    delay(30_000)
    if (!resumed.element) {
        // Setting the flag before resuming keeps any other resumer that checks it from resuming
        // the same continuation a second time, which would throw.
        resumed.element = true
        android.util.Log.e("TranslationManager", "鉴权超时(30秒)")
        continuation.resume(
            value = false,
            onCancellation = { }
        )
    }
}
