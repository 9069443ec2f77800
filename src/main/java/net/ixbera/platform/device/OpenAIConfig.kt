/*
 * Carries provider connection settings, model and quota figures as a Parcelable value that
 * converts to a snake_case map.
 */
package net.ixbera.platform.device

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OpenAIConfig(
    val apiKey: String,
    val baseUrl: String,
    val model: String,
    val quotaLimit: Double,
    val quotaUsed: Double,
    val provider: String
) : Parcelable {
    /**
     * Every property is non-null, so the values are typed Any; the quota figures stay Doubles in
     * the map.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "api_key" to apiKey,
        "base_url" to baseUrl,
        "model" to model,
        "quota_limit" to quotaLimit,
        "quota_used" to quotaUsed,
        "provider" to provider
    )
}
