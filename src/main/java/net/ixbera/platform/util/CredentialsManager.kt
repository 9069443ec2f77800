/*
 * Stores a StarburstConfig as Gson JSON in EncryptedSharedPreferences, behind a process-wide
 * singleton. Construction first builds the preference store. If key or cipher setup throws, it
 * falls back to a plain private file whose name ends in "_fallback". It then runs a one-time
 * migration of JSON from the older plain file into that store. Saving and reading both check
 * isValid, so invalid configs are neither written nor returned. Every public method catches
 * exceptions and reports failure as false or null instead of throwing.
 */
package net.ixbera.platform.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import java.io.IOException
import java.security.GeneralSecurityException
import net.ixbera.platform.device.StarburstConfig

/**
 * 凭据管理器
 *
 * 负责安全地存储和获取设备凭据。 使用 EncryptedSharedPreferences 加密存储敏感数据（如 Starburst
 * 配置）。
 *
 * 安全特性：
 * - 使用 AndroidX Security Crypto 库
 * - 主密钥存储在 Android Keystore
 * - AES256-GCM 加密算法
 * - 防止篡改
 */
class CredentialsManager private constructor(private val context: Context) {

    private val sharedPreferences: SharedPreferences
    private val gson = Gson()

    /**
     * The order matters because the migration reads and writes sharedPreferences, so the store
     * must be assigned before it runs.
     */
    init {
        sharedPreferences = createEncryptedSharedPreferences()
        migrateFromPlainTextIfNeeded()
    }

    /** 创建加密的 SharedPreferences */
    private fun createEncryptedSharedPreferences(): SharedPreferences {
        return try {
            // 创建或获取主密钥（存储在 Android Keystore）
            val masterKey =
                    MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

            // 创建加密的 SharedPreferences
            EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: GeneralSecurityException) {
            // The suffixed name keeps the fallback apart from the legacy plain file under
            // PREFS_NAME, which the migration reads and clears.
            Log.e(TAG, "创建加密 SharedPreferences 失败，回退到明文存储", e)
            // 回退到普通 SharedPreferences（应急方案，不应该发生）
            context.getSharedPreferences("${PREFS_NAME}_fallback", Context.MODE_PRIVATE)
        } catch (e: IOException) {
            Log.e(TAG, "创建加密 SharedPreferences 失败，回退到明文存储", e)
            context.getSharedPreferences("${PREFS_NAME}_fallback", Context.MODE_PRIVATE)
        }
    }

    /** 迁移明文数据到加密存储 */
    private fun migrateFromPlainTextIfNeeded() {
        try {
            // 检查是否已经迁移过
            val migrationCompleted = sharedPreferences.getBoolean(KEY_MIGRATION_COMPLETED, false)
            // The flag lives in the active store, so the fallback file and the encrypted file each
            // run the migration once.
            if (migrationCompleted) {
                return
            }

            // 检查旧的明文 SharedPreferences
            val oldPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val oldConfigJson = oldPrefs.getString(KEY_CREDENTIALS, null)

            // Data is copied only when the active store has no credentials yet. Otherwise the
            // existing value is kept and only the completion flag is written.
            if (oldConfigJson != null && !sharedPreferences.contains(KEY_CREDENTIALS)) {
                // 将旧数据迁移到加密存储
                sharedPreferences
                        .edit()
                        .putString(KEY_CREDENTIALS, oldConfigJson)
                        .putBoolean(KEY_MIGRATION_COMPLETED, true)
                        .apply()

                // 删除旧的明文数据
                oldPrefs.edit().remove(KEY_CREDENTIALS).apply()
            } else {
                // 标记迁移已完成
                sharedPreferences.edit().putBoolean(KEY_MIGRATION_COMPLETED, true).apply()
            }
        } catch (e: Exception) {
            // Only logged here; the flag may still be unset, in which case the next construction
            // tries again.
            Log.e(TAG, "迁移凭据失败", e)
        }
    }

    /**
     * 保存 StarburstConfig
     *
     * @param config Starburst 配置
     * @return 是否保存成功
     */
    fun saveCredentials(config: StarburstConfig): Boolean {
        return try {
            // 验证配置完整性
            if (!config.isValid) {
                Log.w(TAG, "尝试保存无效的凭据")
                // This return inside the try exits with false directly; nothing is written.
                return false
            }

            // 序列化为 JSON
            val json = gson.toJson(config)

            // 加密存储到 EncryptedSharedPreferences
            sharedPreferences.edit().putString(KEY_CREDENTIALS, json).apply()

            // True means the edit was queued, because apply() writes to disk asynchronously and
            // its disk errors do not reach this catch.
            true
        } catch (e: Exception) {
            Log.e(TAG, "保存凭据失败", e)
            false
        }
    }

    /**
     * 获取 StarburstConfig
     *
     * @return Starburst 配置，如果不存在或无效则返回 null
     */
    fun getCredentials(): StarburstConfig? {
        return try {
            // A missing key yields null without a log entry, unlike invalid or unreadable data.
            val json = sharedPreferences.getString(KEY_CREDENTIALS, null) ?: return null

            val config = gson.fromJson(json, StarburstConfig::class.java)

            // 验证配置完整性
            if (config != null && config.isValid) {
                config
            } else {
                Log.w(TAG, "获取到无效凭据")
                null
            }
        } catch (e: Exception) {
            // Malformed JSON makes Gson throw, and that is reported as null, the same as absent
            // credentials.
            Log.e(TAG, "获取凭据失败", e)
            null
        }
    }

    /**
     * 清除已保存的凭据
     *
     * @return 是否清除成功
     */
    fun clearCredentials(): Boolean {
        return try {
            // Only the config is removed and the migration flag stays set, so cleared credentials
            // are not re-imported from the legacy file.
            sharedPreferences.edit().remove(KEY_CREDENTIALS).apply()
            true
        } catch (e: Exception) {
            Log.e(TAG, "清除凭据失败", e)
            false
        }
    }

    /**
     * 检查是否存在有效的凭据
     *
     * @return 是否存在有效凭据
     */
    fun hasValidCredentials(): Boolean {
        // Each call reads, decodes and validates the stored JSON again; nothing is cached.
        return getCredentials() != null
    }

    companion object {
        private const val TAG = "CredentialsManager"
        private const val PREFS_NAME = "starburst_credentials"
        private const val KEY_CREDENTIALS = "starburst_config"
        private const val KEY_MIGRATION_COMPLETED = "migration_completed"

        /**
         * Volatile so the unlocked first read in getInstance sees a fully published instance.
         */
        @Volatile private var INSTANCE: CredentialsManager? = null

        /**
         * 获取 CredentialsManager 单例
         *
         * @param context Application Context
         * @return CredentialsManager 实例
         */
        fun getInstance(context: Context): CredentialsManager {
            // Double-checked locking, where the second check inside synchronized stops two threads
            // from each building an instance. Only the first caller's application context is kept.
            return INSTANCE
                    ?: synchronized(this) {
                        INSTANCE
                                ?: CredentialsManager(context.applicationContext).also {
                                    INSTANCE = it
                                }
                    }
        }
    }
}
