/*
 * Passes the raw capture file, output Ogg file and session id to OggOpusWriter.writeFromBleRawOpus
 * and returns its Int result unchanged.
 */
package net.ixbera.platform

import java.io.File

import net.ixbera.platform.audio.OggOpusWriter

internal class OpusPacketCounter(
    private val rawCaptureFile: File,
    private val oggFile: File,
    private val sessionId: Int,
) {
    fun count(): Int {
        return OggOpusWriter.writeFromBleRawOpus(
            rawCaptureFile,
            oggFile,
            sessionId,
            16000,
        )
    }
}
