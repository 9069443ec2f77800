/*
 * Stores raw audio byte arrays as uniquely named .pcm files in one directory under the app's
 * private files dir. It returns absolute paths that callers keep and later pass to delete. The
 * directory is created once at construction, and saves, deletes and bulk clears then work on it,
 * logging failures instead of throwing.
 */
package net.ixbera.platform.translation

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * 录音翻译音频文件存储管理器
 * 
 * 职责：
 * 1. 统一管理音频文件保存位置
 * 2. 提供保存和删除方法
 * 
 * 目录结构：
 * <filesDir>/translation_audio/
 */
class TranslationAudioStore(context: Context) {

    companion object {
        private const val TAG = "TranslationAudioStore"
        private const val AUDIO_DIR_NAME = "translation_audio"
    }

    private val audioDir: File = File(context.filesDir, AUDIO_DIR_NAME)

    init {
        // 确保目录存在
        if (!audioDir.exists()) {
            audioDir.mkdirs()
        }
    }

    /**
     * 保存音频数据到本地文件
     * 
     * @param bytes PCM 音频数据
     * @return 保存成功返回文件的绝对路径，失败返回 null
     */
    fun saveAudio(bytes: ByteArray): String? {
        if (bytes.isEmpty()) {
            Log.w(TAG, "音频数据为空，跳过保存")
            return null
        }

        // The .pcm suffix is fixed whatever the content, and the random UUID gives each save a new
        // file.
        val fileName = "translation_${UUID.randomUUID()}.pcm"
        val file = File(audioDir, fileName)

        return try {
            FileOutputStream(file).use { fos ->
                fos.write(bytes)
            }
            file.absolutePath
        } catch (e: IOException) {
            Log.e(TAG, "保存音频失败", e)
            null
        }
    }

    /**
     * 删除音频文件
     * 
     * @param audioPath 音频文件的绝对路径
     */
    fun delete(audioPath: String?) {
        // Accepts any absolute path, not only ones inside audioDir, and skips missing files
        // silently.
        if (audioPath.isNullOrBlank()) {
            return
        }

        runCatching {
            val file = File(audioPath)
            if (file.exists()) {
                file.delete()
            }
        }.onFailure { e ->
            Log.e(TAG, "删除音频文件失败: $audioPath", e)
        }
    }

    /**
     * 清除所有音频文件
     */
    fun clearAll() {
        // Only direct children are deleted; File.delete returns false instead of throwing on a
        // non-empty subdirectory, so such entries remain without being logged.
        val files = audioDir.listFiles()
        if (files.isNullOrEmpty()) {
            return
        }

        files.forEach { file ->
            runCatching {
                file.delete()
            }.onFailure { e ->
                Log.e(TAG, "删除文件失败: ${file.name}", e)
            }
        }
    }

    /**
     * 获取所有音频文件的总大小（字节）
     */
    fun getTotalSize(): Long {
        // Walks recursively, unlike getFileCount, which counts only direct entries, directories
        // included.
        return audioDir.walkTopDown()
            .filter { it.isFile }
            .map { it.length() }
            .sum()
    }

    /**
     * 获取音频文件数量
     */
    fun getFileCount(): Int {
        return audioDir.listFiles()?.size ?: 0
    }

}
