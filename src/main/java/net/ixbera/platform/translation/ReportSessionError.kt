/*
 * Reports a session error to the listener with the fixed code -1.
 */
package net.ixbera.platform.translation

fun VoiceChatManager.reportSessionError(errorMsg: String) {
          listener?.onError(-1, errorMsg)
}
