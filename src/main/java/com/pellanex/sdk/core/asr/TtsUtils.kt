/*
 * Static helpers for TTS playback: a size-bounded, lock-guarded map from request id to play
 * parameters, plus normalizers that fill in a default bit depth and sample rate. Every map access
 * goes through the single lock object, and null or empty ids are ignored on read and remove.
 */
package com.pellanex.sdk.core.asr

import kotlin.jvm.JvmStatic

/**
 * 按 requestId 缓存协议 600001 携带的播放参数，最多保留 10 条。
 */
class TtsUtils {

    companion object {

        const val DEFAULT_TTS_BIT: String = "16bit"
        const val DEFAULT_TTS_SR: Int = 16000

        private val ttsPlayParamLock = Any()
        /**
         * With accessOrder false the map keeps insertion order, so eviction drops the earliest
         * inserted id rather than the least read one. Reads never refresh an entry, and putting an
         * 11th distinct id removes the first.
         */
        private val ttsPlayParamMap =
            object : LinkedHashMap<String, TtsPlayProtocol600001>(16, 0.75f, false) {
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TtsPlayProtocol600001>?): Boolean {
                    return size > 10
                }
            }

        @JvmStatic
        fun putTtsPlayParam(requestId: String, param: TtsPlayProtocol600001) {
            synchronized(ttsPlayParamLock) {
                ttsPlayParamMap[requestId] = param
            }
        }

        @JvmStatic
        fun getTtsPlayParam(requestId: String?): TtsPlayProtocol600001? {
            // A null or empty id returns null without taking the lock.
            val id = requestId ?: return null
            if (id.isEmpty()) return null
            return synchronized(ttsPlayParamLock) {
                ttsPlayParamMap[id]
            }
        }

        @JvmStatic
        fun removeTtsPlayParam(requestId: String?) {
            val id = requestId ?: return
            if (id.isEmpty()) return
            synchronized(ttsPlayParamLock) {
                ttsPlayParamMap.remove(id)
            }
        }

        @JvmStatic
        fun clearTtsPlayParam() {
            synchronized(ttsPlayParamLock) {
                ttsPlayParamMap.clear()
            }
        }

        @JvmStatic
        fun normalizePlayBit(bit: String?): String {
            // Whitespace-only input trims to empty and falls back, so "  " becomes "16bit", while
            // " 24bit " returns "24bit".
            val b = bit?.trim()
            return if (b.isNullOrEmpty()) DEFAULT_TTS_BIT else b
        }

        @JvmStatic
        fun normalizeSampleRate(sr: Int?): Int {
            // Null, zero or negative rates fall back to 16000; a rate of 8000 passes through
            // unchanged.
            return if (sr != null && sr > 0) sr else DEFAULT_TTS_SR
        }
    }
}
