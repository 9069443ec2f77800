/*
 * Reports an error to the listener, noting the session will restart.
 */
package net.ixbera.platform.translation

fun VoiceChatManager.reportErrorWithRestartHint(
          code: Int,
          friendlyMsg: String,
          msg: String,
) {
          // A blank friendly message falls back to the raw msg.
          listener?.onError(
                    code,
                    (if (friendlyMsg.isBlank()) msg else friendlyMsg) + " (将自动重启)",
          )
}
