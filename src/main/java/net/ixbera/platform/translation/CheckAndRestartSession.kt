/*
 * After a 500 ms pause, restarts voice chat if continuous mode and the session are still active. A
 * missing Bluetooth headset or a failed restart stops the session on the main thread.
 */
package net.ixbera.platform.translation

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun VoiceChatManager.checkAndRestartSession() {
    delay(500)

    // The flags are read after the delay, so a stop during the pause prevents the restart.
    if (!continuousMode.get() || !sessionActive.get()) {
        return
    }

    if (!isBluetoothHeadsetConnected()) {
        Log.e("VoiceChatManager", "❌ 蓝牙未连接，停止会话")
        withContext(Dispatchers.Main) {
            stopSession()
        }
        return
    }

    try {
        voiceChatManager.startVoiceChat()
    } catch (e: Exception) {
        Log.e("VoiceChatManager", "自动重启失败", e)
        withContext(Dispatchers.Main) {
            stopSession()
        }
    }
}
