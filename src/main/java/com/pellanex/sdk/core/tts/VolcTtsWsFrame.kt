/*
 * Builds full-client-request frames with an 8-byte header: three bytes of packed nibbles, a
 * reserved zero byte, and the payload length as a big-endian 32-bit value, followed by the UTF-8
 * JSON. This header has no ext word, unlike the 12-byte layout in VolcSpeechV1Protocol, so its
 * header size nibble is 2.
 */
package com.pellanex.sdk.core.tts

import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * 帧编码：header(8) + payload。
 */
internal object VolcTtsWsFrame {
    const val PROTOCOL_VERSION: Int = 0b0001
    const val HEADER_SIZE_WORDS: Int = 0b0010 // 2 * 4 = 8 bytes
    const val MESSAGE_TYPE_FULL_CLIENT_REQ: Int = 0b0001

    // flags/serialization/compression
    const val MSG_FLAGS_NONE: Int = 0b0000
    const val SERIALIZATION_JSON: Int = 0b0001
    const val COMPRESSION_NONE: Int = 0b0000

    fun encodeJsonRequest(json: String): ByteString {
        val payload = json.toByteArray(Charsets.UTF_8)
        val header = ByteArray(8)

        // header[0]: version + header size(words)
        header[0] = ((PROTOCOL_VERSION shl 4) or HEADER_SIZE_WORDS).toByte()
        // header[1]: message type + flags
        header[1] = ((MESSAGE_TYPE_FULL_CLIENT_REQ shl 4) or MSG_FLAGS_NONE).toByte()
        // header[2]: serialization + compression
        header[2] = ((SERIALIZATION_JSON shl 4) or COMPRESSION_NONE).toByte()
        // header[3]: reserved
        header[3] = 0

        // The payload length in UTF-8 bytes fills bytes 4 to 7. The header bytes before it come
        // out as 0x12, 0x10, 0x10 and 0x00.
        writeUint32BE(header, 4, payload.size)

        val out = ByteArray(header.size + payload.size)
        System.arraycopy(header, 0, out, 0, header.size)
        System.arraycopy(payload, 0, out, header.size, payload.size)
        return out.toByteString()
    }

    /**
     * Writes the most significant byte first into four slots from offset, so buf must have four
     * bytes free there; 300 (0x12C) becomes 00 00 01 2C.
     */
    fun writeUint32BE(buf: ByteArray, offset: Int, value: Int) {
        buf[offset] = ((value ushr 24) and 0xFF).toByte()
        buf[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        buf[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        buf[offset + 3] = (value and 0xFF).toByte()
    }
}
