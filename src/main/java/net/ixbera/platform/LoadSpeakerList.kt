package net.ixbera.platform

import com.pellanex.sdk.StarBurstSdk
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 通过 SDK 获取云端音色列表。
 */
internal suspend fun loadSpeakerListFromSdk(): List<Map<String, String>> =
    suspendCancellableCoroutine { continuation ->
        StarBurstSdk.getInstance()
            .clientApi
            .voiceChatManager
            .getVcSpeakerList(LoadSpeakerListCallback(continuation))
    }
