/*
 * On close, waits briefly for audio to arrive for every pending record, then finalizes each record
 * and clears the recognition text state.
 */
package net.ixbera.platform.translation

import kotlinx.coroutines.delay

internal suspend fun TranslationManager.flushOnClose(shouldAutoRestart: Boolean) {
    // The snapshot means records added during the wait are neither waited on nor finalized here.
    val pendingRecords = pendingAudioRecords.toMap()
    if (pendingRecords.isNotEmpty()) {
        val needWait = pendingRecords.values.any { meta ->
            audioBuffers[meta.definiteIndex]?.size()?.let { it > 0 } != true
        }
        if (needWait) {
            // 每 40ms 检查一次音频是否已生成，最多等待 200ms
            delay(40L)
            var waited = 40
            // Polls every 40 ms until every pending buffer holds data or 200 ms have passed, then
            // finalizes anyway.
            while (pendingRecords.values.any { meta -> audioBuffers[meta.definiteIndex]?.size()?.let { it > 0 } != true } && waited < 200) {
                delay(40L)
                waited += 40
            }
        }
    }
    if (pendingRecords.isNotEmpty()) {
        // Scheduled flush jobs for these records are cancelled before they are finalized here.
        cancelPendingFlushJobs(pendingRecords.keys)
        // Auto-restart is passed on only when streaming audio is enabled.
        pendingRecords.forEach { (recordId, recordMeta) ->
            finalizePendingAudioRecord(recordId, recordMeta, "[onClose]", shouldAutoRestart && enableStreamAudio)
        }
    }
    finalOriginalTextQueue.clear()
    currentRecognizingOriginal = ""
    currentRecognizingTranslated = ""
}
