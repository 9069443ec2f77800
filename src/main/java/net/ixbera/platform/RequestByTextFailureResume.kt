/*
 * Fails a text request's waiting coroutine with the given throwable exactly as it is. Before that,
 * it replaces the SDK callback with the no-op one so that later events no longer reach the
 * finished request.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IVoiceChatManager

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class RequestByTextFailureResume(
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<String>,
    private val ex: Throwable,
    private val manager: IVoiceChatManager,
    private val handler: TranslationChannelHandler,
) : () -> Unit {

    override fun invoke() {
        runCatching { manager.setVoiceChatCallback(handler.noOpVoiceChatCallback) }
        continuation.resumeWithException(ex)
    }
}
