/*
 * Waits two seconds, then forces processing of a dialog that is finished but still unprocessed,
 * for when its last data packet never arrives.
 */
package net.ixbera.platform.translation

import android.util.Log

suspend fun VoiceChatManager.checkDialogTimeout(id: Int) {
          // 等待 2 秒，如果还没收到最后数据包，强制处理
          kotlinx.coroutines.delay(2000)

          if (
                    finishedDialogs.containsKey(id) && !processedDialogs.contains(id)
          ) {
                    Log.w(
                              "VoiceChatManager",
                              "⚠️ 超时未收到最后数据包，强制处理 dialogId=$id",
                    )
                    // Marked first so a repeat check skips this id.
                    processedDialogs.add(id)
                    processFinishedDialog(id)
          }
}
