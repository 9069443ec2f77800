/*
 * Encodes JSON requests into frames with a 12-byte big-endian header, and parses such frames. The
 * header holds four bytes of packed nibbles (version and header size in words, message type and
 * flags, serialization and compression, and a reserved byte), then a 4-byte body size and a 4-byte
 * ext field. The body follows the header. encodeJsonFullClientRequest always writes a full client
 * request with JSON and no compression. parseFrame unpacks any message type into ParsedFrame and
 * leaves the meaning of each field to the caller.
 */
package com.pellanex.sdk.core.tts

import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.nio.ByteBuffer
import java.nio.ByteOrder

object VolcSpeechV1Protocol {
    const val TAG = "VolcSpeechV1"

    const val VERSION: Int = 0x1
    /**
     * Three words equals the 12 bytes that the encoder writes (3 * 4).
     */
    const val HEADER_SIZE_WORDS: Int = 0x3

    // Message types (high nibble in header byte2)
    // 0b0001 是全量请求，0b0101 对应全量响应
    const val MSG_TYPE_FULL_CLIENT_REQUEST: Int = 0x1

    // 控制链接开始
    const val MSG_TYPE_START_CONNECTION: Int = 0x2

    // 控制结束链接
    const val MSG_TYPE_FINISH_CONNECTION: Int = 0x3

    const val MSG_TYPE_AUDIO_ONLY_CLIENT: Int = 0x4
    const val MSG_TYPE_FULL_SERVER_RESPONSE: Int = 0x5
    const val MSG_TYPE_AUDIO_ONLY_SERVER: Int = 0x6

    // Serialization types (high nibble in header byte3)
    const val SERIALIZATION_JSON: Int = 0x1

    // Compression types (low nibble in header byte3)
    const val COMPRESSION_NONE: Int = 0x0

    /**
     * Each nibble field holds 0 to 15. body is every byte from headerSizeWords * 4 to the end of
     * the input.
     */
    data class ParsedFrame(
        val version: Int,
        val headerSizeWords: Int,
        val msgType: Int,
        val flags: Int,
        val serialization: Int,
        val compression: Int,
        val bodySize: Int,
        val ext: Int,
        val body: ByteArray,
    )

    /**
     * 编码
     */
    fun encodeJsonFullClientRequest(
        json: String,
    ): ByteString {
        val payload = json.toByteArray(Charsets.UTF_8)
        /**
         * The frame is the packed header word, the body size and ext, followed by the payload, so
         * the JSON {} gives 2 + 12 = 14 bytes.
         */
        val total = 4 + 4 + 4 + payload.size
        val buf = ByteArray(total)
        val bb = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN)

        /**
         * With version 1 and header size 3, this byte is 0x13, and b1 and b2 both come out as
         * 0x10.
         */
        val b0 = ((VERSION and 0xF) shl 4) or (HEADER_SIZE_WORDS and 0xF)
        val b1 = ((MSG_TYPE_FULL_CLIENT_REQUEST and 0xF) shl 4) or
            0x0 // flags
        val b2 = ((SERIALIZATION_JSON and 0xF) shl 4) or (COMPRESSION_NONE and 0xF)
        val b3 = 0x0 // header ext length

        bb.put(b0.toByte())
        bb.put(b1.toByte())
        bb.put(b2.toByte())
        bb.put(b3.toByte())
        /**
         * The size counts UTF-8 bytes rather than characters, so each non-ASCII character adds two
         * or more bytes.
         */
        bb.putInt(payload.size)
        bb.putInt(0) // ext
        bb.put(payload)

        buf.copyOfRange(0, 12)
        return buf.toByteString()
    }

    fun parseFrame(bytes: ByteArray): ParsedFrame? {
        val headerSize = 12
        // Input shorter than 12 bytes returns null, so the fixed reads below never run out of
        // bytes.
        if (bytes.size < headerSize) return null
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val b0 = bb.get().toInt() and 0xFF
        val b1 = bb.get().toInt() and 0xFF
        val b2 = bb.get().toInt() and 0xFF
        // The reserved byte is read only to move the position on to the size field.
        bb.get()
        val version = (b0 ushr 4) and 0xF
        val headerSizeWords = b0 and 0xF
        val msgType = (b1 ushr 4) and 0xF
        val flags = b1 and 0xF
        val serialization = (b2 ushr 4) and 0xF
        val compression = b2 and 0xF
        val bodySize = bb.int
        val ext = bb.int
        // A header size of 3 words starts the body at byte 12, so a frame of exactly 12 bytes
        // gives an empty body.
        val offset = headerSizeWords * 4
        if (bytes.size < offset) return null
        val body = bytes.copyOfRange(offset, bytes.size)
        return ParsedFrame(
            version = version,
            headerSizeWords = headerSizeWords,
            msgType = msgType,
            flags = flags,
            serialization = serialization,
            compression = compression,
            bodySize = bodySize,
            ext = ext,
            body = body,
        )
    }
}
