/*
 * Holds a device's status, expiry and optional service configs as a Parcelable value. toMap turns
 * it into snake_case keys and hands each nested config to that config's own toMap.
 */
package net.ixbera.platform.device

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class DeviceStatus(
    val status: String,
    val isExpired: Boolean,
    val isActive: Boolean,
    val expiresAt: String,
    val message: String,
    val speechConfig: SpeechConfig?,
    val openaiConfig: OpenAIConfig?,
    val starburstConfig: StarburstConfig?
) : Parcelable {
    /**
     * A null config stays in the map as a null entry rather than being left out, so the map always
     * has the same eight keys.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "status" to status,
        "is_expired" to isExpired,
        "is_active" to isActive,
        "expires_at" to expiresAt,
        "message" to message,
        "speech_config" to speechConfig?.toMap(),
        "openai_config" to openaiConfig?.toMap(),
        "starburst_config" to starburstConfig?.toMap()
    )
}
