/*
 * Holds a Starburst device's settings as a Parcelable value that can be passed between Android
 * components. toMap and fromMap convert it to and from a map with the same snake_case keys, so the
 * output of one reads back through the other.
 */
package net.ixbera.platform.device

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Starburst 設備配置
 */
@Parcelize
data class StarburstConfig(
    /** 設備名稱 */
    val deviceName: String,
    
    /** 產品金鑰 */
    val productKey: String,
    
    /** 產品密鑰 */
    val productSecret: String,
    
    /** 項目 ID */
    val projectId: String,
    
    /** 自定義域名 (可選) */
    val customDomain: String?,
    
    /** 提示詞 (可選) */
    val prompt: String?
) : Parcelable {
    
    /**
     * 檢查配置是否有效
     */
    val isValid: Boolean
        get() = projectId.isNotEmpty()
    
    /**
     * 轉換為 Map
     */
    fun toMap(): Map<String, Any?> {
        // The six keys are distinct, so the map always has six entries; customDomain and prompt
        // are stored even when they are null.
        return mapOf(
            "device_name" to deviceName,
            "product_key" to productKey,
            "product_secret" to productSecret,
            "project_id" to projectId,
            "custom_domain" to customDomain,
            "prompt" to prompt
        )
    }
    
    companion object {
        /**
         * 從 Map 創建 StarburstConfig
         */
        fun fromMap(map: Map<String, Any?>): StarburstConfig {
            // Missing or non-String entries become an empty string for the four required fields
            // and null for the two optional ones, so an empty map gives a config whose isValid is
            // false.
            return StarburstConfig(
                deviceName = map["device_name"] as? String ?: "",
                productKey = map["product_key"] as? String ?: "",
                productSecret = map["product_secret"] as? String ?: "",
                projectId = map["project_id"] as? String ?: "",
                customDomain = map["custom_domain"] as? String,
                prompt = map["prompt"] as? String
            )
        }
    }
}
