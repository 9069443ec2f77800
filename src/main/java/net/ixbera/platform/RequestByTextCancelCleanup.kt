/*
 * Runs when a text request is cancelled. It only replaces the SDK callback with the handler's
 * no-op one, and unlike the image path it does not stop or interrupt the chat.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IVoiceChatManager

import kotlinx.coroutines.CoroutineScope

internal class RequestByTextCancelCleanup(
    private val scope: CoroutineScope,
    private val manager: IVoiceChatManager,
    private val handler: TranslationChannelHandler,
) : (Throwable?) -> Unit {

    override fun invoke(e: Throwable?) {
        runCatching { manager.setVoiceChatCallback(handler.noOpVoiceChatCallback) }
    }
}
