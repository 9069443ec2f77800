/*
 * Sends the original text through onRecognizing first, then the translation with the flag false.
 */
package net.ixbera.platform.translation

internal suspend fun TranslationManager.notifyTranslation(originalForDisplay: String, translated: String) {
    // 先显示原文，再通知译文
    listener?.onRecognizing(originalForDisplay, "")
    listener?.onTranslation(translated, false)
}
