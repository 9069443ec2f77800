/*
 * Builds the reply to a text request from streamed voice-chat chunks, which the handler merges
 * into a shared string reference. End of stream and SDK errors both go through completeOnce with
 * the same completed flag, and each passes a resume action that settles the one continuation.
 * Intent, ASR, speech, file, open, state and sample-rate events are all ignored.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.api.IVoiceChatManager
import com.pellanex.sdk.core.model.VoiceChatIntent

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class RequestByTextVoiceChatCallback(
    private val aggregated: Ref.ObjectRef<String>,
    private val handler: TranslationChannelHandler,
    private val continuation: CancellableContinuation<String>,
    private val manager: IVoiceChatManager,
    private val completed: Ref.BooleanRef,
) : IVoiceChatCallback {
    override fun onStateChange(state: String) = Unit

    override fun onIntent(intent: VoiceChatIntent?, code: Int, msg: String?) = Unit

    override fun onResponse(index: Int, isEnd: Boolean, text: String) {
        // A blank chunk or one that starts with [ERROR] leaves the running text unchanged, and any
        // other chunk is merged in through the handler.
        if (!text.isBlank() && !text.startsWith("[ERROR]")) {
            aggregated.element = handler.mergeStreamingText(aggregated.element, text)
        }
        if (isEnd) {
            // This check runs after the merge, so a chunk that has text and also ends the stream
            // still counts toward the result.
            completeOnce(completed, RequestByTextResponseResume(this, continuation, aggregated, manager, handler))
        }
    }

    override fun onAsr(index: Int, isEnd: Boolean, text: String) = Unit

    override fun onSpeech(index: Int, source: Int, encode: Int, speechResult: ByteArray) = Unit

    override fun onAudioFileSave(path: String?) = Unit

    override fun onOpen() = Unit

    override fun onError(code: Int, msg: String) {
        completeOnce(completed, RequestByTextErrorResume(this, continuation, code, msg, manager, handler))
    }

    override fun onTtsSampleRate(sampleRate: Int, bitDepth: Int) = Unit
}
