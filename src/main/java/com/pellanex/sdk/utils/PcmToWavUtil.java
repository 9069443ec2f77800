/*
 * Copies a raw PCM file into a WAV file: a 44-byte header built from the input size and the fixed
 * format constants, then the samples streamed unchanged.
 */
package com.pellanex.sdk.utils;

import com.pellanex.sdk.common.utils.ByteTools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps raw 16 kHz mono 16-bit little-endian PCM in a WAV header.
 */
public class PcmToWavUtil {

    public static final int SAMPLE_RATE = 16000;
    public static final int CHANNELS = 1;
    public static final int BITS_PER_SAMPLE = 16;

    public void pcmToWav(String inFilename, String outFilename) throws IOException {
        try (FileInputStream in = new FileInputStream(inFilename);
             OutputStream out = new FileOutputStream(outFilename)) {
            // The size is taken before copying, so both header lengths describe the input as it
            // was when opened.
            long dataLength = in.getChannel().size();
            out.write(wavHeader(dataLength));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static byte[] wavHeader(long dataLength) {
        // 16000 * 1 * 16 / 8 = 32000 bytes per second.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[44];
        writeAscii(header, 0, "RIFF");
        // The RIFF size counts everything after this field: 36 header bytes plus the data, e.g.
        // 32000 data bytes give 32036.
        writeLe(header, 4, dataLength + 36, 4);
        writeAscii(header, 8, "WAVE");
        writeAscii(header, 12, "fmt ");
        // The fmt chunk body is 16 bytes; format tag 1 below means uncompressed PCM.
        writeLe(header, 16, 16, 4);
        writeLe(header, 20, 1, 2);
        writeLe(header, 22, CHANNELS, 2);
        writeLe(header, 24, SAMPLE_RATE, 4);
        writeLe(header, 28, byteRate, 4);
        // Block align: 1 * 16 / 8 = 2 bytes per sample frame.
        writeLe(header, 32, CHANNELS * BITS_PER_SAMPLE / 8, 2);
        writeLe(header, 34, BITS_PER_SAMPLE, 2);
        writeAscii(header, 36, "data");
        writeLe(header, 40, dataLength, 4);
        return header;
    }

    private static void writeAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void writeLe(byte[] target, int offset, long value, int len) {
        // The value is cast to int before conversion, so only its low 32 bits are written.
        System.arraycopy(ByteTools.little_intToByte((int) value, len), 0, target, offset, len);
    }
}
