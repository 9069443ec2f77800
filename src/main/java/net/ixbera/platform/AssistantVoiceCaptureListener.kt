/*
 * Turns recorder callbacks for one assistant voice capture into events that the channel handler
 * sends out, each tagged with the session id this listener was built for. Start and stop become
 * assistant_voice_state events. An error from the current capture session first cleans up the
 * capture and then is reported as an assistant_asr_error event.
 */
package net.ixbera.platform

import com.pellanex.sdk.core.recorder.IBaseAudioRecorder

class AssistantVoiceCaptureListener(
    private val handler: TranslationChannelHandler,
    private val sessionId: Int,
) : IBaseAudioRecorder.RecorderStateListener {

    override fun onStarted() {
        handler.sendAssistantAsrEvent("assistant_voice_state", mapOf("state" to "recording", "sessionId" to sessionId))
    }

    /**
     * The format, codec, sample rate and channel count are dropped, and this overload reports the
     * same recording state as the no-argument one.
     */
    override fun onStarted(format: String, codec: String, sampleRate: Int, channels: Int) {
        onStarted()
    }

    override fun onStopped() {
        handler.sendAssistantAsrEvent("assistant_voice_state", mapOf("state" to "stopped", "sessionId" to sessionId))
    }

    override fun onError(error: String) {
        // Ignore errors from a capture session that is no longer the current one
        if (sessionId != handler.assistantVoiceCaptureSessionId) {
            return
        }

        handler.cleanupAssistantVoiceCapture(true)

        handler.sendAssistantAsrEvent(
            "assistant_asr_error",
            mapOf(
                "code" to "VOICE_CAPTURE_ERROR",
                "message" to error,
                "sessionId" to sessionId
            )
        )
    }

    override fun onFileSaved(path: String) {
    }
}
