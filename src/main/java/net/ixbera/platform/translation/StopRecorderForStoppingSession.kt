/*
 * Stops the session's recorder for the given epoch through the SDK's speech processing manager,
 * logging and swallowing any Throwable, including a null manager.
 */
package net.ixbera.platform.translation

private suspend fun stopRecorderForStoppingSession(
    myEpoch: Int,
    manager: TranslationManager
) {
    try {
        val speechProcessingManager = com.pellanex.sdk.StarBurstSdk.getInstance().getClientApi().getSpeechProcessingManager()!!
        manager.stopRecorderForSession(speechProcessingManager, myEpoch)
        android.util.Log.d("TranslationManager", "✅ 录音器已停止")
    } catch (t: Throwable) {
        android.util.Log.e("TranslationManager", "停止翻译会话时出错", t)
    }
}
