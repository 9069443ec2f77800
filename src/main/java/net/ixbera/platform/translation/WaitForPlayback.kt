/*
 * Waits at most 30 seconds for the playback deferred to complete; past that, withTimeout throws
 * TimeoutCancellationException to the caller.
 */
package net.ixbera.platform.translation

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

internal suspend fun waitForPlayback(deferred: CompletableDeferred<Unit>) {
    withTimeout(30000) {
        awaitDeferred(deferred)
    }
}
