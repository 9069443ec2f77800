/*
 * Does the same as notifyRecognizing, calling onRecognizing with an empty second argument.
 */
package net.ixbera.platform.translation

internal suspend fun TranslationManager.notifyRecognizingAgain(text: String) {
    listener?.onRecognizing(text, "")
}
