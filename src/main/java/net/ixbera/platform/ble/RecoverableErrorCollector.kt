/*
 * Forwards each collected status code to the client's recoverable-error handler, one at a time.
 */
package net.ixbera.platform.ble

import kotlinx.coroutines.flow.FlowCollector

internal class RecoverableErrorCollector(
    val client: BleClient
) : FlowCollector<Int> {
    override suspend fun emit(status: Int) {
        client.handleRecoverableError(status)
    }
}
