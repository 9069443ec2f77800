package net.ixbera.platform.api

/**
 * One start (isPlaying = true) or end (false) of queued audio playback, emitted by TranslationManager.
 */
data class AudioPlaybackEvent(val audioId: String, val isPlaying: Boolean)
