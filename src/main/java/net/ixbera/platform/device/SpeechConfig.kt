/*
 * Holds a service region, an optional key and quota figures as a Parcelable value that converts to
 * a snake_case map.
 */
package net.ixbera.platform.device

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SpeechConfig(
    val serviceRegion: String,
    val key: String?,
    val quotaLimit: Double,
    val quotaUsed: Double
) : Parcelable {
    /**
     * A null key is kept as a null entry, which is why the values are typed Any?.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "service_region" to serviceRegion,
        "key" to key,
        "quota_limit" to quotaLimit,
        "quota_used" to quotaUsed
    )
}
