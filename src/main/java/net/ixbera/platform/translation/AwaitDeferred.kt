/*
 * Suspends the caller until the given deferred completes, with no timeout.
 */
package net.ixbera.platform.translation

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitDeferred(deferred: CompletableDeferred<Unit>) {
    deferred.await()
}
