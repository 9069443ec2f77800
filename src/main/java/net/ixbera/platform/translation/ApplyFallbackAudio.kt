/*
 * Builds fallback audio from a translation result. It finds the audio buffer for the result's
 * definite index, applies the fade-out effect and saves the file when saving is enabled. It then
 * queues the audio for streaming when streaming is on and always hands it to the listener.
 */
package net.ixbera.platform.translation

import android.util.Log
import com.pellanex.sdk.core.asr.AsrRes
import net.ixbera.platform.audio.AudioQueueManager

internal suspend fun TranslationManager.applyFallbackAudio(
    translateResult: AsrRes.TranslateResultDTO,
    fallbackTimestamp: Long
) {
    // 简单直接：提取数据 -> 淡出 -> 保存/播放
    val definiteIndex = resolveDefiniteIndex(translateResult)
    val sampleRate = resolveSampleRate(translateResult)

    // 提取并验证数据
    val rawPcm = extractAudioBuffer(definiteIndex)
    // A missing sample rate defaults to 16000 for the fade-out, and a null buffer stays null so
    // the call ends below.
    val processedPcm = rawPcm?.let { applyFadeOutEffect(it, sampleRate ?: 16000) }

    if (processedPcm == null) {
        Log.w("TranslationManager", "⚠️ 降级方案：音频缓冲区为空")
        return
    }

    // 保存文件（如果开启）
    val audioFilePath = if (shouldSaveAudioFiles) {
        audioStore.saveAudio(processedPcm)
    } else null

    // The same timestamp also becomes the listener's recordId, so 1700 gives queue id
    // translation_1700 and recordId 1700.
    val requestId = "translation_$fallbackTimestamp"
    // 播放音频
    if (enableStreamAudio) {
        // The queue gets the 16000 default, but the listener below receives the raw sample rate,
        // which may be null.
        val accepted = audioQueueManager.enqueue(
            AudioQueueManager.AudioRequest(
                id = requestId,
                audioData = processedPcm,
                sampleRate = sampleRate ?: 16000
            )
        )
        // A rejected enqueue is only logged, and the listener is still notified.
        if (!accepted) {
            Log.e("TranslationManager", "❌ 音频加入队列失败（降级方案）: $requestId")
        }
    }
    // 通知监听器
    listener?.onAudioDataReady(
        recordId = fallbackTimestamp.toString(),
        audioData = processedPcm,
        filePath = audioFilePath,
        sampleRate = sampleRate
    )
}
