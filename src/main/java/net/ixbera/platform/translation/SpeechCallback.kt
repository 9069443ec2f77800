/*
 * Receives speech SDK callbacks for one numbered session and turns them into changes to the shared
 * TranslationManager state and into listener notifications. The recognition, translation, TTS,
 * error and close handlers compare their own sessionId with manager.activeSessionId before
 * changing state, so callbacks from a replaced session are mostly dropped. In translation mode,
 * definite originals are queued and later paired in queue order with definite translations. Each
 * pair is sent at once as a text-only result. TTS chunks collected per definiteIndex are linked to
 * that result later through pending audio records. Errors tear down this shared state and may
 * start transport recovery; close flushes pending audio and may auto-restart the session.
 */
package net.ixbera.platform.translation

import android.util.Log
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.core.asr.AsrRes
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.ixbera.platform.error.TranslationErrorConfig

/**
 * StarBurst SDK 语音回调实现
 */
class SpeechCallback(
        private val sessionId: Int,
        private val manager: TranslationManager,
        private val sessionMode: TranslationManager.SessionMode
) : ISpeechProcessingCallback {

    override fun onVoiceRecord(bs: ByteArray?) {
        // SDK 上报的原始 PCM 本地不缓存
        manager.activeSessionId
    }

    /**
     * Mapping, logging and the recovery decision happen before the session check, so an error from
     * a stale session is still logged but changes nothing.
     */
    override fun onError(errorCode: Int, msg: String) {
        // 第一步：错误码映射
        val mappedErrorCode = TranslationErrorConfig.mapStarburstErrorCode(errorCode)
        val errorInfo = TranslationErrorConfig.createStarburstErrorInfo(errorCode, msg)
        // The recovery decision uses the raw SDK code and message, not the mapped code.
        val shouldRecoverTransport = shouldRecoverTransportSession(errorCode, msg)

        // 第二步：日志
        Log.e(
                "TranslationManager",
                "[StarBurst:$errorCode -> $mappedErrorCode] ${errorInfo.message}"
        )

        // 第三步：校验会话有效性
        if (sessionId != manager.activeSessionId) return

        // 第四步：解除录音门控并停止录音器
        manager.bleAudioRecorder.startGate = null

        // An exception from stopping the recorder is only logged, so it cannot skip the cleanup
        // below.
        runCatching {
                    StarBurstSdk.getInstance().getClientApi().getSpeechProcessingManager().stopRecoder()
                }
                .onFailure { error ->
                    Log.e("TranslationManager", "停止录音器失败", error)
                }

        // 第五步：传输层恢复与错误通知
        manager.scope.launch(Dispatchers.IO) {
            // Recovery runs on the IO dispatcher and is not awaited; the state cleanup below
            // continues without waiting for it.
            if (shouldRecoverTransport) {
                manager.recoverOrRelease(true, errorCode, msg)
                Log.w(
                        "TranslationManager",
                        "[StarBurst:$errorCode] 检测到传输层断开($msg)，已提前触发恢复链路"
                )
            }
        }
        // The error notification is a separate launch from the recovery job, so the two have no
        // fixed order.
        manager.scope.launch { manager.notifyError(errorInfo) }

        // 第六步：清理会话状态
        manager.audioBuffers.clear()
        manager.pendingAudioRecords.clear()
        manager.cancelAllPendingFlushJobs()
        manager.ttsChunkLastAt.clear()
        manager.finalOriginalTextQueue.clear()
        manager.currentRecognizingOriginal = ""
        manager.currentRecognizingTranslated = ""
        // With isActive false, onClose for this session will not auto-restart. Its buffers and
        // pending records are already cleared, so onClose returns early unless a callback refills
        // them. Zeroing activeSessionId makes later callbacks of a session with a nonzero id fail
        // their session check.
        manager.isActive.set(false)
        manager.activeSessionId = 0
    }

    /**
     * Returns true when the SDK code is in the fixed set. Otherwise it returns true when the
     * lowercased message contains one of four phrases. For example, code 42 with the message
     * "WebSocket Closed" matches on "websocket".
     */
    private fun shouldRecoverTransportSession(errorCode: Int, message: String?): Boolean {
        // 传输层（WebSocket/网络）断连相关的错误码
        val knownTransportErrorCodes =
                setOf(
                        -1001,
                        1099,
                        30004,
                        30005,
                        51001,
                        51099,
                        6202,
                        62020
                )
        if (errorCode in knownTransportErrorCodes) return true

        // Locale.ROOT keeps lowercasing independent of the device locale; a null message becomes
        // empty and matches no phrase.
        val normalized = message?.lowercase(Locale.ROOT).orEmpty()
        return normalized.contains("session closed") ||
                normalized.contains("websocket") ||
                normalized.contains("network") ||
                normalized.contains("connection closed")
    }

    /**
     * Null or blank text is dropped before any tracing, so the first-ASR trace always records
     * nonblank text.
     */
    override fun onRecognizeText(asrRes: AsrRes) {
        if (sessionId != manager.activeSessionId) return
        val text = asrRes.getTextResult() ?: ""
        if (text.isBlank()) return

        // The trace flags live on the manager, so these one-off traces are shared by every
        // callback that reads them, not kept per callback instance.
        if (!manager.firstNonEmptyAsrTraced) {
            manager.firstNonEmptyAsrTraced = true
            manager.traceSession(
                    sessionId,
                    "first_non_empty_asr",
                    "definite=${asrRes.isDefinite()} length=${text.length} text=[$text]"
            )
        }
        if (asrRes.isDefinite() && !manager.asrDefiniteTrueTraced) {
            manager.asrDefiniteTrueTraced = true
            manager.traceSession(
                    sessionId,
                    "asr_definite_true",
                    "length=${text.length} text=[$text]"
            )
        }

        // ASR mode has no translation to pair with, so definite text is delivered directly and the
        // queue is never touched. The return keeps this mode out of the translation path.
        if (sessionMode == TranslationManager.SessionMode.ASR) {
            if (asrRes.isDefinite()) {
                manager.currentRecognizingOriginal = ""
                manager.currentRecognizingTranslated = ""
                manager.scope.launch { manager.notifyAsrResult(text) }
            } else {
                manager.currentRecognizingOriginal = text
                manager.currentRecognizingTranslated = ""
                manager.scope.launch { manager.notifyRecognizing(text) }
            }
            return
        }

        // 翻译模式：最终原文入队，等待与译文配对
        if (asrRes.isDefinite()) {
            // Only definite originals are queued; onTranslateText polls them one per definite
            // translation, so pairing follows queue order.
            manager.finalOriginalTextQueue.offer(text)
            manager.currentRecognizingOriginal = ""
        } else {
            manager.currentRecognizingOriginal = text
            manager.scope.launch {
                manager.notifyRecognizingAgain(text)
            }
        }
    }

    /**
     * Mode and missing-result checks come before the session check; a callback without a translate
     * result is dropped silently.
     */
    override fun onTranslateText(asrRes: AsrRes) {
        if (sessionMode != TranslationManager.SessionMode.TRANSLATION) return
        val translateResult = asrRes.getTranslateResult() ?: return
        if (sessionId != manager.activeSessionId) return
        val text = translateResult.getText() ?: ""
        if (text.isBlank()) return

        if (!manager.firstTranslateTextTraced) {
            manager.firstTranslateTextTraced = true
            manager.traceSession(
                    sessionId,
                    "first_translate_text",
                    "definite=${translateResult.isDefinite()} definiteIndex=${manager.resolveDefiniteIndex(translateResult)} length=${text.length} text=[$text]"
            )
        }

        if (translateResult.isDefinite()) {
            // Each definite translation consumes one queued original. For example, with two
            // finished sentences queued, the first translation takes the first and leaves the
            // second for the next translation.
            val originalText = manager.finalOriginalTextQueue.poll()
            if (originalText.isNullOrBlank()) {
                Log.w("TranslationManager", "⚠️ 警告：队列为空，没有可配对的原文")
                Log.w("TranslationManager", "   译文: [$text]")
                Log.w("TranslationManager", "   使用当前识别内容作为降级方案")
                // With nothing queued, the in-progress partial original stands in. Its audio goes
                // through applyFallbackAudio instead of the pending-record path.
                val fallbackOriginal = manager.currentRecognizingOriginal
                if (fallbackOriginal.isBlank()) {
                    Log.e("TranslationManager", "❌ 错误：无任何可用原文，跳过此翻译结果")
                    return
                }
                // The fallback path does not register a pending record for this recordId.
                val recordId = sendTextOnlyResult(fallbackOriginal, text)
                manager.scope.launch(Dispatchers.IO) {
                    manager.applyFallbackAudio(translateResult, recordId)
                }
                // Returning here also skips the flush of earlier pending records below.
                return
            }

            // The returned Long is the same value as the result's recordId string, so it can key
            // pendingAudioRecords.
            val recordId = sendTextOnlyResult(originalText, text)
            // The tag only labels log output; it depends on whether the source code is "auto".
            val modeTag = if (manager.currentSourceCode == "auto") "[自动源队列播放]" else "[队列播放]"
            val definiteIndex = manager.resolveDefiniteIndexWithFallback(translateResult, modeTag)
            // When no sample rate can be resolved, 16000 is stored in the record.
            val sampleRate = manager.resolveSampleRate(translateResult) ?: 16000

            // A new definite translation triggers a flush of earlier pending records before this
            // record is added.
            if (manager.pendingAudioRecords.isNotEmpty()) {
                manager.flushReadyPendingAudioRecords("next_translation")
            }

            if (definiteIndex != null) {
                val meta =
                        TranslationManager.PendingAudioRecordMeta(
                                definiteIndex,
                                sampleRate,
                                manager.enableStreamAudio
                        )
                manager.pendingAudioRecords[recordId] = meta
                // The record carries definiteIndex, which is the key of this result's TTS chunks
                // in audioBuffers. The flush is scheduled with a delay argument of 80.
                manager.schedulePendingAudioFlush(recordId, meta, 80L)
            } else {
                // Without a definiteIndex no record is stored, so TTS chunks that arrive later are
                // never linked to this recordId.
                Log.w(
                        "TranslationManager",
                        "⚠️ $modeTag 无法获取 definiteIndex，当前翻译的音频可能丢失"
                )
            }
            manager.currentRecognizingOriginal = ""
            manager.currentRecognizingTranslated = ""
        } else {
            manager.currentRecognizingTranslated = text
            // The oldest queued original is peeked, not polled, so showing a partial translation
            // does not disturb pairing for the definite one; when nothing is queued, an empty
            // string is shown.
            val pendingOriginal = manager.finalOriginalTextQueue.peek() ?: ""
            manager.scope.launch { manager.notifyTranslation(pendingOriginal, text) }
        }
    }

    /**
     * Null or empty chunks, non-translation modes and stale sessions are ignored before anything
     * is traced or buffered.
     */
    override fun onTtsResult(definiteIndex: Int, bytes: ByteArray?, dataType: Int, extra: String?) {
        if (sessionMode != TranslationManager.SessionMode.TRANSLATION || bytes == null) return
        if (bytes.isEmpty()) return
        if (sessionId != manager.activeSessionId) return

        val mode = if (manager.currentSourceCode == "auto") "自动源队列播放" else "队列播放"
        if (!manager.firstTtsStreamPieceTraced) {
            manager.firstTtsStreamPieceTraced = true
            manager.traceSession(
                    sessionId,
                    "first_tts_stream_piece",
                    "mode=$mode definiteIndex=$definiteIndex size=${bytes.size} dataType=$dataType"
            )
        }
        manager.lastTtsDefiniteIndex = definiteIndex

        // 按 definiteIndex 累积 TTS 音频分片
        val stream = manager.audioBuffers.getOrPut(definiteIndex) { ByteArrayOutputStream() }
        // Chunks are appended to a stream per definiteIndex, created on first use. For example,
        // three chunks of 640 bytes for index 5 leave 1920 bytes under key 5.
        stream.write(bytes)
        // The time of the latest chunk is recorded per index; onError clears these times together
        // with the buffers.
        manager.ttsChunkLastAt[definiteIndex] = System.currentTimeMillis()
    }

    /**
     * This handler has no mode or session check.
     */
    override fun onSpeakerResult(asrRes: AsrRes?) {
        val hasSpeaker = asrRes != null && asrRes.getSpeakerResult()?.isNotEmpty() == true

        val speakerResults = manager.buildSpeakerResults(asrRes)
        // Speaker results are forwarded only when the built list is non-empty, and then only if a
        // listener is set.
        if (speakerResults.isNotEmpty()) {
            manager.listener?.onSpeakerResult(speakerResults)
        }
    }

    override fun onLastPackage() {}

    override fun onClose() {
        // ASR mode only clears recognition state; it never flushes audio or restarts.
        if (sessionMode != TranslationManager.SessionMode.TRANSLATION) {
            manager.finalOriginalTextQueue.clear()
            manager.currentRecognizingOriginal = ""
            manager.currentRecognizingTranslated = ""
            return
        }

        val closeSessionId = manager.activeSessionId
        val pendingSummary =
                manager.pendingAudioRecords.entries.map { (recordId, meta) -> "$recordId->idx$meta" }
        val bufferKeys = manager.audioBuffers.keys.toList()

        // 旧会话在仍有待处理音频时继续处理关闭逻辑
        val hasPendingAudio =
                manager.pendingAudioRecords.isNotEmpty() || manager.audioBuffers.isNotEmpty()
        if (sessionId != manager.activeSessionId && !hasPendingAudio) return

        // A restart needs both an active manager and this session still being current. For
        // example, a stale session with pending audio still flushes, with shouldAutoRestart false.
        val shouldAutoRestart = manager.isActive.get() && sessionId == manager.activeSessionId
        manager.scope.launch(Dispatchers.IO) { manager.flushOnClose(shouldAutoRestart) }

        if (shouldAutoRestart) {
            // This runs without waiting for flushOnClose, so the restart can begin before
            // close handling finishes.
            manager.autoRestartTranslation(sessionId)
        }
    }

    /**
     * 发送包含音频的最终翻译结果
     */
    @Deprecated(
            "使用 sendTextOnlyResult 立即发送文本，异步发送音频",
            ReplaceWith("sendTextOnlyResult(originalText, translatedText)")
    )
    /**
     * Unlike sendTextOnlyResult, this attaches the audio path and bytes directly to the result; it
     * neither traces nor returns the record id.
     */
    private fun sendFinalResult(
            originalText: String,
            translatedText: String,
            audioId: String?,
            audioBytes: ByteArray?,
            definiteIndex: Int?
    ) {
        val timestamp = System.currentTimeMillis()
        val recordId = timestamp.toString()

        val result =
                TranslationManager.TranslationResult(
                        recordId = recordId,
                        originalText = originalText,
                        translatedText = translatedText,
                        sourceLanguageCode = manager.currentSourceCode,
                        targetLanguageCode = manager.currentTargetCode,
                        audioFilePath = audioId,
                        audioData = audioBytes,
                        sampleRate = null,
                        timestamp = timestamp
                )
        manager.scope.launch { manager.listener?.onFinalResult(result) }
    }

    override fun onStop(reason: String) {
    }

    override fun onFileSaved(path: String) {
    }

    /**
     * 发送纯文本结果（立即触发，不等待音频）
     */
    private fun sendTextOnlyResult(
        originalText: String,
        translatedText: String
    ): Long {
        // The millisecond timestamp is used as the record id. For example, 1234567 becomes
        // recordId "1234567" and is returned as 1234567L.
        val timestamp = System.currentTimeMillis()
        val recordId = timestamp.toString()

        val result =
            TranslationManager.TranslationResult(
                recordId = recordId,
                originalText = originalText,
                translatedText = translatedText,
                sourceLanguageCode = manager.currentSourceCode,
                targetLanguageCode = manager.currentTargetCode,
                audioFilePath = null,
                audioData = null,
                sampleRate = null,
                timestamp = timestamp
            )

        // Delivery to the listener is launched and not awaited, while the trace below runs at
        // once, so the trace may be logged before the listener sees the result.
        manager.scope.launch { manager.listener?.onFinalResult(result) }
        manager.traceSession(
            sessionId,
            "final_result_sent",
            "recordId=$recordId originalLength=${originalText.length} translatedLength=${translatedText.length}"
        )
        return timestamp
    }
}
