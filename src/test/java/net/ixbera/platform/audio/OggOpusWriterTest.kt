/*
 * Checks OggOpusWriter against hand-worked bytes. It tests the page checksum on a fixed input, a
 * capture of 40-byte packets turned into four Ogg pages that are parsed field by field, and a
 * capture too short for one packet.
 */
package net.ixbera.platform.audio

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OggOpusWriterTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun crcMatchesTheOggCheckValue() {
        // CRC-32/CKSUM's check value 0x765E7680 without its final XOR.
        assertEquals(0x89A1897F.toInt(), OggOpusWriter.crc32("123456789".toByteArray()))
    }

    @Test
    fun bleCaptureBecomesOggOpusPages() {
        // 26 BLE payloads = 52 packets of 40 bytes (packet i filled with i), plus a torn tail.
        val raw = tmp.newFile("capture.raw_opus")
        // 2080 bytes of whole packets, each byte equal to its packet number from 0 to 51, then 30
        // bytes of 0xEE that fill no 40-byte packet.
        raw.writeBytes(ByteArray(52 * 40) { (it / 40).toByte() } + ByteArray(30) { 0xEE.toByte() })
        val ogg = File(tmp.root, "capture.ogg")

        // The returned count is 52, so the 30-byte tail is left out. 0x12345678 comes back as the
        // serial number checked in every page header below.
        assertEquals(52, OggOpusWriter.writeFromBleRawOpus(raw, ogg, 0x12345678))

        // Ogg header fields are little-endian. The expected granules work out to 960 per packet:
        // 50 packets give 48000 on the third page and 52 give 49920 on the last. Type 0x02 marks
        // the first page and 0x04 the last.
        val buf = ByteBuffer.wrap(ogg.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // type, granule, sequence, CRC, lacing and size of each page, worked out by hand
        val expected = listOf(
            Page(0x02, 0, 0, 0x69831376, List(1) { 19 }),
            Page(0x00, 0, 1, 0x0D613B9B, List(1) { 31 }),
            Page(0x00, 48000, 2, 0xC243575B.toInt(), List(50) { 40 }),
            Page(0x04, 49920, 3, 0xF90ADF77.toInt(), List(2) { 40 }),
        )
        val bodies = expected.map { page ->
            val start = buf.position()
            val magic = ByteArray(4).also { buf.get(it) }
            assertEquals("OggS", String(magic))
            assertEquals(0, buf.get().toInt())
            assertEquals(page.type, buf.get().toInt())
            assertEquals(page.granule, buf.getLong())
            assertEquals(0x12345678, buf.getInt())
            assertEquals(page.sequence, buf.getInt())
            assertEquals(page.crc, buf.getInt())
            val lacing = List(buf.get().toInt() and 0xFF) { buf.get().toInt() and 0xFF }
            assertEquals(page.lacing, lacing)
            // A page is its 27-byte fixed header, one byte per lacing value, then the body. That
            // total is checked against how far the buffer moved.
            ByteArray(lacing.sum()).also { buf.get(it) }.also { assertEquals(27 + lacing.size + it.size, buf.position() - start) }
        }
        assertEquals(0, buf.remaining())
        // OpusHead layout: magic, version 1, one channel, pre-skip 312, input rate 16000, gain 0,
        // mapping family 0. That is 19 bytes, as the first page's lacing value says.
        val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusHead".toByteArray()).put(1).put(1).putShort(312).putInt(16000).putShort(0).put(0).array()
        assertArrayEquals(head, bodies[0])
        assertEquals("OpusTags", String(bodies[1], 0, 8))
        assertArrayEquals(ByteArray(50 * 40) { (it / 40).toByte() }, bodies[2])
        assertArrayEquals(ByteArray(2 * 40) { (50 + it / 40).toByte() }, bodies[3])
    }

    @Test
    fun captureShorterThanOnePacketWritesNothing() {
        // 39 bytes is one short of a packet, so nothing is written and the Ogg file is not
        // created.
        val raw = tmp.newFile("short.raw_opus").apply { writeBytes(ByteArray(39)) }
        val ogg = File(tmp.root, "short.ogg")
        assertEquals(0, OggOpusWriter.writeFromBleRawOpus(raw, ogg, 1))
        assertEquals(false, ogg.exists())
    }

    private data class Page(val type: Int, val granule: Long, val sequence: Int, val crc: Int, val lacing: List<Int>)
}
