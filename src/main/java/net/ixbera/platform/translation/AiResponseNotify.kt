/*
 * Passes a dialog's AI response, with that dialog's sample rate, to any listener.
 */
package net.ixbera.platform.translation

internal suspend fun VoiceChatManager.notifyAiResponse(diaId: Int, text: String) {
    listener?.onAiResponse(diaId, text, false, null, null, sampleRateMap.get(diaId))
}
