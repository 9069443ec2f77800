/*
 * Reports in-progress recognized text to the listener with an empty second argument.
 */
package net.ixbera.platform.translation

internal suspend fun TranslationManager.notifyRecognizing(text: String) {
    listener?.onRecognizing(text, "")
}
