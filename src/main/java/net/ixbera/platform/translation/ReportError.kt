/*
 * Passes an error code and message to the listener, if one is set.
 */
package net.ixbera.platform.translation

fun VoiceChatManager.reportError(code: Int, friendlyMsg: String) {
          listener?.onError(code, friendlyMsg)
}
