// What the phone's media player knows of an MP3 file, for Robolectric's MediaPlayer, which plays only
// media it has been told of: each file given as a data source plays for as long as its MPEG layer
// III frames last, read from their headers.
package com.ixbera.host

import java.io.File
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object Mp3Media {

    /** Lets MediaPlayer play the MP3 files it is given; other sources it still refuses. */
    fun install() = ShadowMediaPlayer.setMediaInfoProvider { source ->
        // DataSource keeps the path it was made from in a private field and shows it nowhere else.
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        File(path).takeIf { it.isFile }?.let { durationMs(it.readBytes()) }?.takeIf { it > 0 }
            ?.let { ShadowMediaPlayer.MediaInfo(it, 0) }
    }

    /** The duration of the layer III frames that open [mp3] (after an ID3v2 tag, if any), in ms. */
    fun durationMs(mp3: ByteArray): Int {
        fun u(i: Int) = mp3[i].toInt() and 0xFF
        var at = if (mp3.size >= 10 && String(mp3, 0, 3, Charsets.ISO_8859_1) == "ID3")
            10 + (u(6) shl 21 or (u(7) shl 14) or (u(8) shl 7) or u(9)) else 0
        var ms = 0.0
        while (at + 4 <= mp3.size) {
            val h = u(at) shl 24 or (u(at + 1) shl 16) or (u(at + 2) shl 8) or u(at + 3)
            val version = h ushr 19 and 3 // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            val bitrate = h ushr 12 and 15
            val rateIndex = h ushr 10 and 3
            if (h ushr 21 != 0x7FF || h ushr 17 and 3 != 1 || version == 1 || bitrate in setOf(0, 15) || rateIndex == 3) break
            val rate = intArrayOf(44100, 48000, 32000)[rateIndex] shr when (version) { 3 -> 0; 2 -> 1; else -> 2 }
            val samples = if (version == 3) 1152 else 576
            val kbps = (if (version == 3) MPEG1_KBPS else MPEG2_KBPS)[bitrate - 1]
            at += samples / 8 * kbps * 1000 / rate + (h ushr 9 and 1)
            ms += samples * 1000.0 / rate
        }
        return ms.toInt()
    }

    private val MPEG1_KBPS = intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
    private val MPEG2_KBPS = intArrayOf(8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
}
