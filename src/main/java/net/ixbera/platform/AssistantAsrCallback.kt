/*
 * Turns the SDK's speech-recognition callbacks for one assistant ASR session into state changes
 * and events on the shared TranslationChannelHandler. Each active callback first compares its own
 * sessionId with handler.assistantAsrSessionId and returns early on a mismatch, so callbacks from
 * an older session cannot change the current one. onRecognizeText sets the received-text flag that
 * onClose later reads. onError and onClose both clear the session fields and stop the BLE
 * recorder.
 */
package net.ixbera.platform

import android.os.SystemClock
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.core.asr.AsrRes

internal class AssistantAsrCallback(
    private val sessionId: Int,
    private val handler: TranslationChannelHandler
) : ISpeechProcessingCallback {

    /**
     * Unlike onClose, an error always triggers recovery, with elapsed time passed as 0 and the SDK
     * code built into the reason string.
     */
    override fun onError(code: Int, msg: String) {
        if (sessionId != handler.assistantAsrSessionId) return
        handler.cancelAssistantAsrRecorderFallback()
        handler.assistantAsrActive = false
        handler.assistantAsrSessionId = 0
        handler.assistantAsrStartedAtMs = 0L
        handler.assistantAsrReceivedText = false
        handler.stopAssistantAsrBleRecorder("assistantAsrError")
        handler.recoverAfterAssistantAsrNoResult("assistant_asr_error_$code", sessionId, 0L)
        handler.sendAssistantAsrEvent(
            "assistant_asr_error",
            mapOf("code" to code, "message" to msg, "sessionId" to sessionId)
        )
    }

    override fun onRecognizeText(asrRes: AsrRes) {
        if (sessionId != handler.assistantAsrSessionId) return
        val text = asrRes.textResult
        // Blank partial results are dropped and do not count as received text.
        if (text.isNullOrBlank()) return
        handler.assistantAsrReceivedText = true
        handler.sendAssistantAsrEvent(
            "assistant_asr",
            mapOf("text" to text, "isFinal" to asrRes.isDefinite, "sessionId" to sessionId)
        )
    }

    override fun onClose() {
        if (sessionId != handler.assistantAsrSessionId) return
        handler.cancelAssistantAsrRecorderFallback()
        val startedAtMs = handler.assistantAsrStartedAtMs
        // If no start time was recorded, elapsed is 0, so the check below recovers only when the
        // minimum is 0 or less.
        val elapsedMs = if (startedAtMs > 0) {
            SystemClock.elapsedRealtime() - startedAtMs
        } else {
            0L
        }
        // For example, with a 1500 ms minimum, a close after 2000 ms with no text recovers, but a
        // close after 800 ms does not.
        val shouldRecover = !handler.assistantAsrReceivedText &&
            elapsedMs >= handler.assistantAsrNoResultRecoveryMinMs
        // elapsedMs and shouldRecover are computed first because the reset below clears the fields
        // they read.
        handler.assistantAsrActive = false
        handler.assistantAsrSessionId = 0
        handler.assistantAsrStartedAtMs = 0L
        handler.assistantAsrReceivedText = false
        handler.stopAssistantAsrBleRecorder("assistantAsrClose")
        if (shouldRecover) {
            handler.recoverAfterAssistantAsrNoResult(
                "assistant_asr_no_result_on_close",
                sessionId,
                elapsedMs
            )
        }
        handler.sendAssistantAsrEvent(
            "assistant_asr_state",
            mapOf("state" to "idle", "sessionId" to sessionId)
        )
    }

    override fun onVoiceRecord(data: ByteArray?) = Unit

    override fun onSpeakerResult(res: AsrRes?) = Unit

    override fun onTranslateText(asrRes: AsrRes) = Unit

    override fun onTtsResult(code: Int, data: ByteArray?, sampleRate: Int, message: String?) = Unit

    override fun onStop(reason: String?) = Unit

    override fun onFileSaved(path: String?) = Unit

    override fun onLastPackage() = Unit
}
