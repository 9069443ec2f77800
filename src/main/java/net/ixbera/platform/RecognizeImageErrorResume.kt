/*
 * Runs once when image recognition reports an SDK error. It stops the voice chat and replaces the
 * SDK callback with the handler's no-op one, then fails the waiting coroutine.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IMultiModalChatManager

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class RecognizeImageErrorResume(
    private val callback: RecognizeImageVoiceChatCallback,
    private val continuation: CancellableContinuation<String>,
    private val code: Int,
    private val msg: String,
    private val manager: IMultiModalChatManager,
    private val handler: TranslationChannelHandler,
) : () -> Unit {

    override fun invoke() {
        runCatching { manager.stopVoiceChat() }
        runCatching { manager.setVoiceChatCallback(handler.noOpVoiceChatCallback) }
        // For example, code 5 with msg "timeout" makes the caller see the message "recognizeImage
        // error(5): timeout".
        continuation.resumeWithException(IllegalStateException("recognizeImage error($code): $msg"))
    }
}
