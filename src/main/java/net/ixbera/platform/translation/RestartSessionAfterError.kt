/*
 * After an error, waits a second and, if continuous mode and the session are still active, stops
 * and restarts voice chat; without a Bluetooth headset, or on failure, it stops the session on the
 * main thread.
 */
package net.ixbera.platform.translation

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun VoiceChatManager.restartSessionAfterError() {
          delay(1000)

          // Returns without restarting if either flag was cleared during the wait.
          if (!continuousMode.get() || !sessionActive.get())
                    return

          try {
                    try {
                              // Stop failures are ignored so the restart still goes ahead.
                              voiceChatManager.stopVoiceChat()
                    } catch (_: Throwable) {
                    }

                    delay(500)

                    if (isBluetoothHeadsetConnected()) {
                              voiceChatManager.startVoiceChat()
                              Log.d("VoiceChatManager", "✅ 超时后会话已重启")
                    } else {
                              Log.e("VoiceChatManager", "❌ 蓝牙未连接，停止会话")
                              withContext(Dispatchers.Main) { stopSession() }
                    }
          } catch (e: Exception) {
                    Log.e("VoiceChatManager", "重启会话失败", e)
                    withContext(Dispatchers.Main) { stopSession() }
          }
}
