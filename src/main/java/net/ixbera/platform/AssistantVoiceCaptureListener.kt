package net.ixbera.platform

import com.pellanex.sdk.core.recorder.IBaseAudioRecorder

class AssistantVoiceCaptureListener(
    private val handler: TranslationChannelHandler,
    private val sessionId: Int,
) : IBaseAudioRecorder.RecorderStateListener {

    override fun onStarted() {
        // sessionId is fixed at construction; state events are sent without checking whether it is
        // still the current session.
        val active = sessionId
        handler.sendAssistantAsrEvent("assistant_voice_state", mapOf("state" to "recording", "sessionId" to active))
    }

    override fun onStarted(format: String, codec: String, sampleRate: Int, channels: Int) {
        onStarted()
    }

    override fun onStopped() {
        val active = sessionId
        handler.sendAssistantAsrEvent("assistant_voice_state", mapOf("state" to "stopped", "sessionId" to active))
    }

    override fun onError(error: String) {
        val active = sessionId
        // Ignore errors from a capture session that is no longer the current one
        if (active != handler.assistantVoiceCaptureSessionId) {
            return
        }

        // Cleanup runs before the error event is sent, and only for the current session.
        handler.cleanupAssistantVoiceCapture(true)

        handler.sendAssistantAsrEvent(
            "assistant_asr_error",
            mapOf(
                "code" to "VOICE_CAPTURE_ERROR",
                "message" to error,
                "sessionId" to active
            )
        )
    }

    override fun onFileSaved(path: String) {
    }
}
