/*
 * Passes an error's code and user message to the listener, if one is set.
 */
package net.ixbera.platform.translation

import net.ixbera.platform.error.TranslationErrorConfig

internal suspend fun TranslationManager.notifyError(
    errorInfo: TranslationErrorConfig.ErrorInfo
) {
    listener?.onError(errorInfo.code, errorInfo.userMessage)
}
