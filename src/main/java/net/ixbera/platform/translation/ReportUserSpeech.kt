/*
 * Passes a dialog's user speech text and finished flag to the listener.
 */
package net.ixbera.platform.translation

fun VoiceChatManager.reportUserSpeech(id: Int, text: String, finished: Boolean) {
          listener?.onUserSpeech(id, text, finished)
}
