/*
 * Answers voice chat callbacks without acting on them. Every override here ignores its arguments
 * and returns Unit, so an instance can be passed wherever an IVoiceChatCallback is required and
 * its events are not needed.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.core.model.VoiceChatIntent

class NoOpVoiceChatCallback : IVoiceChatCallback {
    override fun onOpen() = Unit

    override fun onStateChange(state: String) = Unit

    override fun onAudioFileSave(fileName: String?) = Unit

    override fun onError(code: Int, message: String) = Unit

    override fun onTtsSampleRate(channels: Int, sampleRate: Int) = Unit

    override fun onSpeech(status: Int, channels: Int, sampleRate: Int, data: ByteArray) = Unit

    override fun onAsr(status: Int, flag: Boolean, text: String) = Unit

    override fun onIntent(intent: VoiceChatIntent?, status: Int, data: String?) = Unit

    override fun onResponse(status: Int, flag: Boolean, data: String) = Unit
}
