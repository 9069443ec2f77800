/*
 * Cleanup callable that stops the multimodal voice chat, installs the handler's no-op voice chat
 * callback, and then fails the waiting continuation with the stored exception. Both manager calls
 * are wrapped in runCatching, so a failure there still lets the continuation resume.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IMultiModalChatManager
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class RecognizeImageOnceCleanup(
    private val handler: TranslationChannelHandler,
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<String>,
    private val ex: Throwable,
    private val multiModalChatManager: IMultiModalChatManager,
) : () -> Unit {
    override fun invoke() {
        runCatching { multiModalChatManager.stopVoiceChat() }
        runCatching { multiModalChatManager.setVoiceChatCallback(handler.noOpVoiceChatCallback) }
        continuation.resumeWithException(ex)
    }
}
