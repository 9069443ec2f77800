/*
 * Runs once when a text request's stream ends. It replaces the callback with the no-op one and
 * resumes the coroutine with the text collected in the aggregated reference.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IVoiceChatManager

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class RequestByTextResponseResume(
    private val callback: RequestByTextVoiceChatCallback,
    private val continuation: CancellableContinuation<String>,
    private val aggregated: Ref.ObjectRef<String>,
    private val manager: IVoiceChatManager,
    private val handler: TranslationChannelHandler,
) : () -> Unit {

    override fun invoke() {
        runCatching { manager.setVoiceChatCallback(handler.noOpVoiceChatCallback) }
        // Unlike the image path, this text is neither trimmed nor checked, so a reply with no
        // usable chunks resumes the coroutine with whatever string the reference holds.
        continuation.resume(aggregated.element)
    }
}
