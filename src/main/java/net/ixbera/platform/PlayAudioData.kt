/*
 * The match is exact and case-sensitive. The sampleRate argument is passed on only for PCM
 * playback.
 */
package net.ixbera.platform

/** 播放音频字节数据，mp3 按压缩格式播放，其余按 PCM 播放 */
internal fun TranslationChannelHandler.playAudioData(format: String, audioData: ByteArray, speed: Float, sampleRate: Int) {
    if (format == "mp3") {
        playCompressedBlocking(audioData, speed)
    } else {
        playPcmBlocking(audioData, sampleRate, speed)
    }
}
