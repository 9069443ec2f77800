package net.ixbera.platform.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/** Waits up to 400 ms for the pending OTA data result. */
internal suspend fun awaitOtaAck(pending: CompletableDeferred<Boolean>): Boolean =
    withTimeout(400) { pending.await() }
