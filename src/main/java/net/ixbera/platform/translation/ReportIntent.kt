/*
 * Forwards an intent map and its dialog id to the listener, if set.
 */
package net.ixbera.platform.translation

fun VoiceChatManager.reportIntent(intentMap: Map<String, Any>, dialogId: Int) {
          listener?.onIntent(intentMap, dialogId)
}
