package net.ixbera.platform

import net.ixbera.platform.translation.StarBurstTtsManager

/**
 * Normalizes the format, then delegates synthesis to the handler's TTS manager.
 */
private suspend fun synthesizeTts(
    handler: TranslationChannelHandler,
    text: String,
    language: String,
    speakerId: String,
    format: String,
): StarBurstTtsManager.TtsResult {
    // Anything other than an exact "mp3" falls back to raw PCM.
    val ttsFormat = if (format == "mp3") "mp3" else "pcm"
    return handler.ttsManager.synthesize(text, language, speakerId, ttsFormat)
}
