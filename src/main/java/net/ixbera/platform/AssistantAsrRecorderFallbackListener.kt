/*
 * Reports the state of the BLE recorder that serves as the fallback audio source for an assistant
 * ASR session. It sends these as assistant_asr_state and assistant_asr_error events tagged with
 * source ble_recorder_fallback. Events whose sessionId no longer matches the handler's are
 * ignored.
 */
package net.ixbera.platform

import android.util.Log
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder

internal class AssistantAsrRecorderFallbackListener(
    private val sessionId: Int,
    private val handler: TranslationChannelHandler
) : IBaseAudioRecorder.RecorderStateListener {

    override fun onStarted() {
        if (sessionId != handler.assistantAsrSessionId || !handler.assistantAsrActive) return
        handler.sendAssistantAsrEvent(
            "assistant_asr_state",
            mapOf(
                "state" to "recording",
                "sessionId" to sessionId,
                "source" to "ble_recorder_fallback"
            )
        )
    }

    /**
     * Drops the format details and reuses the plain start handling.
     */
    override fun onStarted(format: String, codec: String, channel: Int, samplefreq: Int) {
        onStarted()
    }

    override fun onStopped() {
        // The active flag is not checked here, so a stop is still reported while the session id
        // matches, even after the active flag is cleared.
        if (sessionId != handler.assistantAsrSessionId) return
        handler.sendAssistantAsrEvent(
            "assistant_asr_state",
            mapOf(
                "state" to "stopped",
                "sessionId" to sessionId,
                "source" to "ble_recorder_fallback"
            )
        )
    }

    /**
     * Only logs and reports the error with a string code; it neither clears the session nor starts
     * recovery.
     */
    override fun onError(error: String) {
        if (sessionId != handler.assistantAsrSessionId || !handler.assistantAsrActive) return
        Log.w(
            "TranslationChannel",
            "Assistant ASR fallback BLE recorder failed: session=$sessionId, error=$error"
        )
        handler.sendAssistantAsrEvent(
            "assistant_asr_error",
            mapOf(
                "code" to "BLE_RECORDER_ERROR",
                "message" to error,
                "sessionId" to sessionId
            )
        )
    }

    override fun onFileSaved(path: String) = Unit
}
