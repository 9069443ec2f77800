/*
 * Suspends until the deferred completes, then returns its Boolean result.
 */
package net.ixbera.platform.ble

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitPendingCompletion(pendingCompletion: CompletableDeferred<Boolean>): Boolean =
    pendingCompletion.await()
