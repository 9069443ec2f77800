/*
 * Turns the SDK's speaker list into string maps with speaker_id, name, type and role, then resumes
 * the waiting coroutine with them. A null list gives an empty result.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.req.VcSpeaker
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class LoadSpeakerListCallback(
    private val continuation: CancellableContinuation<List<Map<String, String>>>
) : ISpeakerListCallback {
    override fun onResult(speakers: List<VcSpeaker>?) {
        val cloudSpeakers = speakers.orEmpty()
            .mapNotNull { speaker ->
                val id = speaker.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val name = speaker.name.orEmpty().ifBlank { id }
                mapOf(
                    "speaker_id" to id,
                    "name" to name,
                    "type" to (speaker.type ?: ""),
                    "role" to (speaker.role ?: "")
                )
            }
            .distinctBy { it["speaker_id"] }

        continuation.resume(cloudSpeakers)
    }
}
