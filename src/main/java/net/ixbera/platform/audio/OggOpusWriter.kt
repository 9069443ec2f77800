package net.ixbera.platform.audio

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

/**
 * Wraps the earbud's raw Opus capture in an Ogg Opus file (RFC 7845): an OpusHead page, an OpusTags
 * page, then audio pages whose granule positions count 48 kHz samples.
 *
 * The capture is the BLE audio payloads (header stripped) written back to back. Each 80-byte
 * payload holds two 40-byte mono Opus packets of 20 ms.
 */
object OggOpusWriter {
    private const val TAG = "OggOpusWriter"
    private const val PACKET_SIZE = 40
    private const val SAMPLES_PER_PACKET = 960L // 20 ms at 48 kHz
    private const val PACKETS_PER_PAGE = 50 // one second of audio per page
    private const val PRE_SKIP = 312 // the usual Opus encoder delay at 48 kHz
    private const val VENDOR = "ixbera_platform"

    /**
     * Writes [ogg] from [raw] and returns the number of Opus packets written, or 0 on failure. The
     * Ogg stream's serial number is [sessionId]; [sampleRate] is recorded as the input rate.
     */
    fun writeFromBleRawOpus(raw: File, ogg: File, sessionId: Int, sampleRate: Int = 16000): Int {
        return try {
            val bytes = raw.readBytes()
            // A trailing partial packet is dropped.
            val packets = (0 until bytes.size / PACKET_SIZE).map {
                bytes.copyOfRange(it * PACKET_SIZE, (it + 1) * PACKET_SIZE)
            }
            if (packets.isEmpty()) return 0
            ogg.outputStream().buffered().use { out ->
                val page = PageWriter(out, sessionId)
                page.write(listOf(opusHead(sampleRate)), granule = 0, headerType = 0x02)
                page.write(listOf(opusTags()), granule = 0, headerType = 0x00)
                val chunks = packets.chunked(PACKETS_PER_PAGE)
                var written = 0L
                chunks.forEachIndexed { index, chunk ->
                    written += chunk.size
                    val last = index == chunks.lastIndex
                    page.write(chunk, granule = written * SAMPLES_PER_PACKET, headerType = if (last) 0x04 else 0x00)
                }
            }
            packets.size
        } catch (e: Exception) {
            Log.w(TAG, "Ogg Opus write failed: ${e.message}", e)
            0
        }
    }

    private fun opusHead(sampleRate: Int): ByteArray = ByteArrayOutputStream().apply {
        write("OpusHead".toByteArray(Charsets.US_ASCII))
        write(1) // version
        write(1) // channel count
        writeLe(PRE_SKIP.toLong(), 2)
        writeLe(sampleRate.toLong(), 4)
        writeLe(0, 2) // output gain
        write(0) // channel mapping family 0: mono or stereo, no mapping table
    }.toByteArray()

    private fun opusTags(): ByteArray = ByteArrayOutputStream().apply {
        val vendor = VENDOR.toByteArray(Charsets.UTF_8)
        write("OpusTags".toByteArray(Charsets.US_ASCII))
        writeLe(vendor.size.toLong(), 4)
        write(vendor)
        writeLe(0, 4) // no user comments
    }.toByteArray()

    private fun ByteArrayOutputStream.writeLe(value: Long, size: Int) {
        for (i in 0 until size) write((value ushr (8 * i)).toInt() and 0xFF)
    }

    /** Writes Ogg pages of one logical stream, each holding whole packets. */
    private class PageWriter(private val out: OutputStream, private val serial: Int) {
        private var sequence = 0L

        fun write(packets: List<ByteArray>, granule: Long, headerType: Int) {
            val lacing = ByteArrayOutputStream()
            for (packet in packets) {
                // Lacing values: one 255 for each full 255 bytes, then the remainder (0 included).
                repeat(packet.size / 255) { lacing.write(255) }
                lacing.write(packet.size % 255)
            }
            val page = ByteArrayOutputStream().apply {
                write("OggS".toByteArray(Charsets.US_ASCII))
                write(0) // stream structure version
                write(headerType)
                writeLe(granule, 8)
                writeLe(serial.toLong() and 0xFFFFFFFFL, 4)
                writeLe(sequence++, 4)
                writeLe(0, 4) // CRC, filled in below
                write(lacing.size())
                write(lacing.toByteArray())
                packets.forEach { write(it) }
            }.toByteArray()
            val crc = crc32(page)
            for (i in 0 until 4) page[22 + i] = (crc ushr (8 * i)).toByte()
            out.write(page)
        }
    }

    private val crcTable = IntArray(256) { index ->
        var r = index shl 24
        repeat(8) { r = if (r and 0x80000000.toInt() != 0) (r shl 1) xor 0x04C11DB7 else r shl 1 }
        r
    }

    /** Ogg's CRC-32: polynomial 0x04C11DB7, initial value 0, no reflection, no final XOR. */
    internal fun crc32(data: ByteArray): Int {
        var crc = 0
        for (b in data) crc = (crc shl 8) xor crcTable[((crc ushr 24) xor (b.toInt() and 0xFF)) and 0xFF]
        return crc
    }
}
