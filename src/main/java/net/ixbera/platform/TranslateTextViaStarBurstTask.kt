/*
 * Turns a streaming split-translation request on SpeechProcessingManager into one suspending call
 * that returns the translated text. translate registers a callback, starts
 * translateByTextWithSplit with both languages' starburstType, and suspends until the first
 * terminal event. A complete result or a close resumes with the text merged so far, while an
 * error, or an exception thrown when starting the request, resumes with an exception. Cancelling
 * the coroutine asks the manager to cancel the split request.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.ISplitRequestCallback
import com.pellanex.sdk.req.AsrSse
import com.pellanex.sdk.business.SpeechProcessingManager

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

import net.ixbera.platform.translation.TranslationLanguageStore

internal class TranslateTextViaStarBurstTask(
    private val handler: TranslationChannelHandler,
    private val manager: SpeechProcessingManager,
    private val text: String,
    private val sourceLanguage: TranslationLanguageStore.LanguageOption,
    private val targetLanguage: TranslationLanguageStore.LanguageOption,
) {
    suspend fun translate(scope: CoroutineScope): String {
        return suspendCancellableCoroutine { continuation ->
            var aggregated = ""
            // Shared by all four completion paths so only the first one resumes, because a second
            // resume of the continuation would throw IllegalStateException.
            var completed = false
            // Resumes the continuation only for the first terminal event.
            fun completeOnce(block: () -> Unit) {
                if (completed) return
                completed = true
                block()
            }
            val callback = object : ISplitRequestCallback {
                override fun onResult(result: AsrSse) {
                    val chunk = result.llmResponse.orEmpty()
                    if (chunk.isNotBlank()) {
                        // Each non-blank chunk is folded into the running text by the handler's
                        // merge, so a blank or null llmResponse leaves the text unchanged.
                        aggregated = handler.mergeStreamingText(aggregated, chunk)
                    }
                    if (result.isComplete) {
                        completeOnce { continuation.resume(aggregated) }
                    }
                }

                override fun onError(code: Int, error: String) {
                    completeOnce {
                        continuation.resumeWithException(
                            IllegalStateException("translateByTextWithSplit error: $error")
                        )
                    }
                }

                // Closing without a complete result still returns whatever text has been merged,
                // which may be the initial empty string.
                override fun onClose() {
                    completeOnce { continuation.resume(aggregated) }
                }
            }

            runCatching {
                manager.translateByTextWithSplit(
                    text,
                    sourceLanguage.starburstType,
                    targetLanguage.starburstType,
                    callback,
                )
            }.onFailure { throwable ->
                completeOnce { continuation.resumeWithException(throwable) }
            }

            continuation.invokeOnCancellation {
                runCatching { manager.cancelSplitRequest() }
            }
        }
    }
}
