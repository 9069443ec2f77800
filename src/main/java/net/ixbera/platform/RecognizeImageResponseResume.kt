/*
 * Runs once when the image-recognition stream ends. It stops the voice chat and replaces the
 * callback with the handler's no-op one. It then resumes the waiting coroutine with the text that
 * the callback collected in the shared aggregated reference.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IMultiModalChatManager

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class RecognizeImageResponseResume(
    private val callback: RecognizeImageVoiceChatCallback,
    private val aggregated: Ref.ObjectRef<String>,
    private val continuation: CancellableContinuation<String>,
    private val manager: IMultiModalChatManager,
    private val handler: TranslationChannelHandler,
) : () -> Unit {

    override fun invoke() {
        runCatching { manager.stopVoiceChat() }
        runCatching { manager.setVoiceChatCallback(handler.noOpVoiceChatCallback) }
        // Because the text is trimmed first, a reply of only whitespace such as "  \n" counts as
        // empty and fails the call instead of returning a blank string.
        val result = aggregated.element.trim()
        if (result.isEmpty()) {
            continuation.resumeWithException(
                IllegalStateException("recognizeImage returned empty response")
            )
        } else {
            continuation.resume(result)
        }
    }
}
