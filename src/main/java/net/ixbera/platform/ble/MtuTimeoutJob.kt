/*
 * Waits five seconds; if the ready event is still unsent, it forces MTU 23, marks negotiation done
 * and finalizes readiness.
 */
package net.ixbera.platform.ble

import kotlinx.coroutines.delay
import net.ixbera.platform.util.IxberaLogger

internal class MtuTimeoutJob(
    val client: BleClient
) {
    suspend fun run() {
        delay(5000L)
        if (!client.isReadyEventSent) {
            IxberaLogger.w("BleClient", "⚠️ MTU 协商超时（5秒），使用默认 MTU=23")
            client.mtu = 23
            client.mtuNegotiated = true
            client.finalizeConnectionReady("mtu_timeout")
        }
    }
}
