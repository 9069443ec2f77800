/*
 * Runs when an image-recognition request is cancelled. It stops the voice chat, installs the
 * handler's no-op callback and interrupts the manager, each inside its own runCatching so that a
 * failure does not skip the later steps.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IMultiModalChatManager

import kotlinx.coroutines.CoroutineScope

internal class RecognizeImageCancelAction(
    private val scope: CoroutineScope,
    private val manager: IMultiModalChatManager,
    private val handler: TranslationChannelHandler,
) : (Throwable?) -> Unit {

    override fun invoke(e: Throwable?) {
        runCatching { manager.stopVoiceChat() }
        runCatching { manager.setVoiceChatCallback(handler.noOpVoiceChatCallback) }
        runCatching { manager.interrupt() }
    }
}
