/*
 * Holds one message in the 12-byte-header layout from the KDoc and converts it to and from bytes.
 * encode writes the four single-byte fields, then seq and the payload length big-endian, then the
 * payload. decode reads the same layout back and copies out exactly length bytes.
 */
package com.pellanex.sdk.core.tts

import okio.ByteString
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 消息格式：
 * [version(1), msgType(1), eventType(1), status(1), seq(4BE), length(4BE), payload...]
 */
internal data class WsMessage(
    val version: Byte = 0x01,
    val msgType: Byte,
    val eventType: Byte,
    val status: Byte = 0x00,
    val seq: Int = 0,
    val payload: ByteArray = ByteArray(0),
) {
    fun encode(): ByteString {
        val headerSize = 12
        val totalSize = headerSize + payload.size
        // The buffer is allocated at exactly totalSize, so array() yields only the encoded bytes;
        // an empty payload encodes to 12 bytes that end in a zero length.
        val buf = ByteBuffer.allocate(totalSize).order(ByteOrder.BIG_ENDIAN)
        buf.put(version)
        buf.put(msgType)
        buf.put(eventType)
        buf.put(status)
        buf.putInt(seq)
        buf.putInt(payload.size)
        if (payload.isNotEmpty()) buf.put(payload)
        buf.flip()
        return ByteString.of(*buf.array())
    }

    companion object {
        /**
         * Throws BufferUnderflowException when given fewer than 12 bytes or when the declared
         * length is more than the bytes remaining; bytes past length are ignored.
         */
        fun decode(bytes: ByteString): WsMessage {
            val buf = bytes.asByteBuffer().order(ByteOrder.BIG_ENDIAN)
            val version = buf.get()
            val msgType = buf.get()
            val eventType = buf.get()
            val status = buf.get()
            val seq = buf.int
            val length = buf.int
            if (length > buf.remaining()) throw BufferUnderflowException()
            // A negative length passes the check above and gives an empty payload. A length of 5
            // with 8 bytes remaining copies only the first 5.
            val payload = ByteArray(length.coerceAtLeast(0))
            if (length > 0) buf.get(payload)
            return WsMessage(
                version = version,
                msgType = msgType,
                eventType = eventType,
                status = status,
                seq = seq,
                payload = payload,
            )
        }
    }
}
