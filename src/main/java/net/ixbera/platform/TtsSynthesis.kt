package net.ixbera.platform

import net.ixbera.platform.translation.StarBurstTtsManager

/**
 * Normalizes the format, then delegates synthesis to the handler's TTS manager.
 */
internal suspend fun TranslationChannelHandler.synthesizeTts(
    text: String,
    language: String,
    speakerId: String?,
    format: String,
): StarBurstTtsManager.TtsResult {
    // Anything other than an exact "mp3" falls back to raw PCM.
    val ttsFormat = if (format == "mp3") "mp3" else "pcm"
    return ttsManager.synthesize(text, language, speakerId, ttsFormat)
}
