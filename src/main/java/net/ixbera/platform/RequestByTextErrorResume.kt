/*
 * Runs once when a text request reports an SDK error. It replaces the callback with the handler's
 * no-op one and then fails the waiting coroutine with an IllegalStateException that holds the SDK
 * code and message.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IVoiceChatManager

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class RequestByTextErrorResume(
    private val callback: RequestByTextVoiceChatCallback,
    private val continuation: CancellableContinuation<String>,
    private val code: Int,
    private val msg: String,
    private val manager: IVoiceChatManager,
    private val handler: TranslationChannelHandler,
) : () -> Unit {

    override fun invoke() {
        runCatching { manager.setVoiceChatCallback(handler.noOpVoiceChatCallback) }
        continuation.resumeWithException(IllegalStateException("requestByText error($code): $msg"))
    }
}
