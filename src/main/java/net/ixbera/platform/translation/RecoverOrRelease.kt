/*
 * After a session error, either asks the SDK bridge to recover under the tag session_error_ plus
 * the code, keeping the engine, or releases it fully.
 */
package net.ixbera.platform.translation

internal suspend fun TranslationManager.recoverOrRelease(
    shouldAttemptRecovery: Boolean,
    code: Int,
    msg: String
) {
    if (shouldAttemptRecovery) {
        // 🔄 自动恢复：不释放引擎
        starBurstSdkBridge.recoverAfterSessionError("session_error_$code", code, msg)
    } else {
        // 完全释放资源
        starBurstSdkBridge.release()
    }
}
