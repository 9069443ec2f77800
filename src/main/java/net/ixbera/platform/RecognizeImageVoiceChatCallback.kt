/*
 * Collects streamed text replies from a multimodal voice chat into a shared string reference. When
 * the stream ends or the SDK reports an error, it hands off to a resume action. Both paths pass
 * the same completed flag to completeOnce together with the action to run, and that action settles
 * the waiting continuation. Every other SDK event is accepted and ignored.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IMultiModalChatManager
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.core.model.VoiceChatIntent

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class RecognizeImageVoiceChatCallback(
    private val aggregated: Ref.ObjectRef<String>,
    private val handler: TranslationChannelHandler,
    private val continuation: CancellableContinuation<String>,
    private val manager: IMultiModalChatManager,
    private val completed: Ref.BooleanRef,
) : IVoiceChatCallback {
    override fun onStateChange(state: String) = Unit

    override fun onIntent(intent: VoiceChatIntent?, code: Int, msg: String?) = Unit

    override fun onResponse(index: Int, isEnd: Boolean, text: String) {
        // Blank chunks and chunks that begin with the [ERROR] prefix do not reach the result.
        // Every other chunk is merged into the running text by the handler.
        if (!text.isBlank() && !text.startsWith("[ERROR]")) {
            aggregated.element = handler.mergeStreamingText(aggregated.element, text)
        }
        if (isEnd) {
            // The merge above runs before this check, so the last chunk is already part of the
            // text that the resume action reads.
            completeOnce(completed, RecognizeImageResponseResume(this, aggregated, continuation, manager, handler))
        }
    }

    override fun onAsr(index: Int, isEnd: Boolean, text: String) = Unit

    override fun onSpeech(index: Int, source: Int, encode: Int, speechResult: ByteArray) = Unit

    override fun onAudioFileSave(path: String?) = Unit

    override fun onOpen() = Unit

    override fun onError(code: Int, msg: String) {
        completeOnce(completed, RecognizeImageErrorResume(this, continuation, code, msg, manager, handler))
    }

    override fun onTtsSampleRate(sampleRate: Int, bitDepth: Int) = Unit
}
