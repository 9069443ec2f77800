/*
 * Forwards final recognized text to the listener with the flag true.
 */
package net.ixbera.platform.translation

internal suspend fun TranslationManager.notifyAsrResult(text: String) {
    listener?.onAsrResult(text, true)
}
