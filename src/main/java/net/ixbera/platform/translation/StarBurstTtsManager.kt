/*
 * Turns text into speech audio through the StarBurst SDK and returns the decoded bytes with a
 * sample rate and format. synthesize first waits on the bridge's ensureConnected callback. It
 * pauses briefly if the bridge is not yet authenticated, then sends one textToSpeech request and
 * suspends until its callback fires. The voice goes through normalizeVoice, and the JSON reply is
 * searched for a base64 audio field. Every failure path, from empty text to a parse error, returns
 * an empty TtsResult instead of throwing, so callers detect failure by checking for empty
 * audioData.
 */
package net.ixbera.platform.translation

import android.content.Context
import android.util.Base64
import android.util.Log
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ITextToSpeechCallback
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.util.UUID
import kotlin.coroutines.resume

class StarBurstTtsManager(
    private val context: Context,
    private val starBurstSdkBridge: StarBurstSdkBridge
) {

    companion object {
        private const val TAG = "StarBurstTtsManager"

        // 音色 ID：跨语言发音统一使用 mars_bigtts
        const val VOICE_ZH_MALE   = "zh_male_huanbaozhanglang_moon_bigtts"     // 中文男声
        const val VOICE_ZH_FEMALE = "zh_female_qingchezizi_moon_bigtts"        // 中文女声
        /**
         * VOICE_EN_MALE, VOICE_EN_FEMALE and VOICE_UNIVERSAL hold the same ID, so choosing among
         * them changes nothing.
         */
        const val VOICE_EN_MALE   = "zh_female_yingyujiaoyu_mars_bigtts"       // 英文男声 (向后兼容旧名)
        const val VOICE_EN_FEMALE = "zh_female_yingyujiaoyu_mars_bigtts"       // 英文女声 (向后兼容旧名)
        const val VOICE_UNIVERSAL = "zh_female_yingyujiaoyu_mars_bigtts"       // 通用/统一音色（所有跨语言场景）

        // 格式常量
        const val FORMAT_MP3 = "mp3"
        const val FORMAT_PCM = "pcm"
    }

    /**
     * equals and hashCode are overridden so that two results with equal byte contents compare
     * equal, because the data-class defaults would compare the array by reference.
     */
    data class TtsResult(
        val audioData: ByteArray,
        val sampleRate: Int,
        val format: String
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as TtsResult

            if (!audioData.contentEquals(other.audioData)) return false
            if (sampleRate != other.sampleRate) return false
            if (format != other.format) return false

            return true
        }

        override fun hashCode(): Int {
            var result = audioData.contentHashCode()
            result = 31 * result + sampleRate
            result = 31 * result + format.hashCode()
            return result
        }
    }

    /**
     * 调用 StarBurst textToSpeech 并返回完整音频 bytes + 实际采样率 + 格式
     * 
     * @param text 要合成的文本
     * @param language 语言代码
     * @param voice 音色 ID（可选，默认按语言选择音色）
     * @param format 音频格式："mp3" 或 "pcm"
     *              - mp3：适合保存文件、分享、回放（有损压缩，体积小）
     *              - pcm：适合实时录音翻译播放（无损，低延迟）
     * @return TtsResult 包含音频数据、采样率和格式
     */
    suspend fun synthesize(
        text: String,
        language: String,           
        voice: String? = null,
        format: String = FORMAT_PCM  // 默认 pcm
    ): TtsResult {

        // Empty text skips the network entirely, and this empty result reports 16000 Hz even when
        // mp3 was requested.
        if (text.isEmpty()) {
            Log.w(TAG, "文本为空，无法合成")
            return TtsResult(ByteArray(0), 16000, format)
        }

        // 1. 确保连接
        val connected = suspendCancellableCoroutine<Boolean> { innerCont ->
            starBurstSdkBridge.ensureConnected { ok, errMsg ->
                if (!ok) {
                    Log.e(TAG, "StarBurst 连接失败: $errMsg")
                }
                // Resumes with the connection outcome only; errMsg is logged, so the caller sees
                // nothing beyond the empty result.
                innerCont.resume(ok)
            }
        }

        if (!connected) {
            return TtsResult(ByteArray(0), 16000, format)
        }

        // 尚未鉴权时短暂等待后继续
        if (!starBurstSdkBridge.isAuthenticated()) {
            // Waits 60 ms once and then continues without checking again, so the request may still
            // be sent unauthenticated.
            delay(60)
        }

        // 2. 调用 textToSpeech
        return suspendCancellableCoroutine { continuation ->
            try {
                val ttsManager = StarBurstSdk.getInstance().clientApi.speechProcessingManager

                val actualVoice = normalizeVoice(voice, language)

                // A fresh UUID is made per call, so repeated text never shares a request id.
                val requestId = UUID.randomUUID().toString()
                ttsManager.textToSpeech(
                    "tts_user_001",   // user_id
                    text,
                    requestId,
                    1.0f,
                    actualVoice,
                    format,           // 动态支持 mp3/pcm
                    object : ITextToSpeechCallback {
                        override fun onResult(response: String?) {
                            try {
                                if (response.isNullOrEmpty()) {
                                    Log.w(TAG, "TTS 返回空响应")
                                    continuation.resume(TtsResult(ByteArray(0), 16000, format))
                                    return
                                }

                                // Malformed JSON throws here and lands in the catch below, which
                                // gives an empty result.
                                val root = JSONObject(response)

                                // 尝试从不同路径提取音频数据 (data 或 audio_data)
                                var audioData: String? = null

                                // 1. 标准路径：resp.data
                                if (root.has("resp")) {
                                    val resp = root.getJSONObject("resp")
                                    if (resp.has("data")) {
                                        audioData = resp.getString("data")
                                    } else if (resp.has("audio_data")) {
                                        audioData = resp.getString("audio_data")
                                    }
                                }

                                // 2. 备选路径：根层级 data
                                if (audioData == null && root.has("data")) {
                                    audioData = root.getString("data")
                                }

                                // 3. 备选路径：根层级 audio_data
                                if (audioData == null && root.has("audio_data")) {
                                    audioData = root.getString("audio_data")
                                }

                                if (audioData.isNullOrEmpty()) {
                                    Log.e(TAG, "TTS 响应中没有找到音频数据字段")
                                    Log.e(TAG, "完整响应: $response")
                                    continuation.resume(TtsResult(ByteArray(0), 16000, format))
                                    return
                                }

                                // Invalid base64 throws IllegalArgumentException, which is also
                                // caught below.
                                val bytes = Base64.decode(audioData, Base64.DEFAULT)

                                // 根据格式设置采样率
                                val sampleRate = when (format) {
                                    FORMAT_MP3 -> 24000   // mp3 固定 24kHz
                                    FORMAT_PCM -> 16000   // pcm 固定 16kHz
                                    else -> 16000
                                }

                                continuation.resume(TtsResult(bytes, sampleRate, format))
                            } catch (e: Exception) {
                                Log.e(TAG, "解析 TTS 响应失败", e)
                                continuation.resume(TtsResult(ByteArray(0), 16000, format))
                            }
                        }

                        override fun onError(code: Int, message: String?) {
                            // The mapped text takes priority over the SDK's message, and the code
                            // is logged either way.
                            val friendly = ErrorMessageMapper.messageFor(code)
                            Log.e(TAG, "TTS 合成失败: ${friendly ?: (message ?: "未知错误")} (code=$code)")
                            continuation.resume(TtsResult(ByteArray(0), 16000, format))
                        }
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "TTS 调用异常", e)
                continuation.resume(TtsResult(ByteArray(0), 16000, format))
            }
        }
    }

    /**
     * language is ignored, so every language gets the same voice ID.
     */
    private fun selectVoiceForLanguage(language: String): String {
        // 无论中文 / 英文 / 任何其它语言，统一使用 mars_bigtts
        return VOICE_EN_FEMALE  // 现在是 mars_bigtts
    }

    /**
     * 兼容旧音色名 + 空值修复
     */
    private fun normalizeVoice(voice: String?, language: String): String {
        val fallback = selectVoiceForLanguage(language)
        return when {
            voice.isNullOrBlank() -> fallback
            voice == "en_female_eagle" || voice == "en_male_mars" -> {
                Log.w(TAG, "检测到旧英文音色ID($voice)，自动回退到通用音色: $fallback")
                fallback
            }
            else -> voice
        }
    }

    /**
     * Does nothing, so the bridge connection and SDK state are left as they are.
     */
    fun dispose() {
        // 保持空实现
    }
}
