/*
 * Waits delayMs, then polls every 80 ms, at most 40 times, and finalizes the pending audio record
 * once its TTS chunks have been silent for at least 240 ms.
 */
package net.ixbera.platform.translation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun CoroutineScope.pendingAudioFlushJob(
    delayMs: Long,
    manager: TranslationManager,
    recordId: Long,
    meta: TranslationManager.PendingAudioRecordMeta
) {
    // 用“最后一次 TTS 数据到达时间”做静默判定
    delay(delayMs)
    // 轮询静默条件，最多 40 次
    val maxAttempts = 40
    val pollInterval = 80L
    for (attempt in 0 until maxAttempts) {
        // Re-reading the record on each pass ends the job as soon as another path has removed it.
        val latestMeta = manager.pendingAudioRecords[recordId] ?: return
        val lastAt = manager.ttsChunkLastAt[latestMeta.definiteIndex]
        if (lastAt == null) {
            delay(pollInterval)
            continue
        }
        val silenceMs = System.currentTimeMillis() - lastAt
        if (silenceMs >= 240) {
            manager.finalizePendingAudioRecord(recordId, latestMeta, "[定时补发]")
            return
        }
        delay(pollInterval)
    }
    // Reached after about 3.2 s of polling (40 × 80 ms) beyond delayMs without enough silence, so
    // the record is only logged, not finalized.
    android.util.Log.w(
        "TranslationManager",
        "⚠️ [定时补发] 超时未满足静默条件，保留给 onClose/stop 兜底: recordId=$recordId, definiteIndex=${meta.definiteIndex}"
    )
}
