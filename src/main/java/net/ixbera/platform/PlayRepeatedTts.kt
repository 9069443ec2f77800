/*
 * Synthesizes and plays the same text repeatCount times, with a new synthesis each round. A count
 * of zero or less does nothing, and an empty result stops the remaining rounds with
 * IllegalStateException.
 */
package net.ixbera.platform

internal suspend fun TranslationChannelHandler.playRepeatedTts(
    repeatCount: Int,
    text: String,
    targetLanguage: String,
    speakerId: String?,
    speed: Float
) {
    repeat(repeatCount) {
        val synthesis = ttsManager.synthesize(text, targetLanguage, speakerId)
        if (synthesis.audioData.isEmpty()) {
            throw IllegalStateException("empty tts audio")
        }
        playPcmBlocking(synthesis.audioData, synthesis.sampleRate, speed)
    }
}
