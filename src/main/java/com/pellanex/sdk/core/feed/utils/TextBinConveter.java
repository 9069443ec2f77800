/*
 * Serializes a list of tagged content items into one byte array. The layout is a 15-byte header,
 * an index table of little-endian (offset, size) int pairs, one record per item, and a trailing
 * 4-byte CRC over everything before it. convertToBinary drives the steps in that order.
 * buildIndices relies on calculateContentSize predicting each record's byte length exactly as
 * buildContents writes it, so the two must stay in step. An empty list yields the header plus the
 * CRC, 19 bytes.
 */
package com.pellanex.sdk.core.feed.utils;

import com.pellanex.sdk.core.feed.model.ContentWithTag;
import com.pellanex.sdk.utils.SobLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TextBinConveter {

    public static volatile TextBinConveter instance;
    public static final String TAG = "jdoeTextBinConveter";

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static TextBinConveter getInstance(){
        if (instance == null) {
            synchronized (TextBinConveter.class) {
                if (instance == null) {
                    instance = new TextBinConveter();
                }
            }
        }
        return instance;
    }

    public static byte[] convertToBinary(
            int sourceType,
            List<ContentWithTag> contentWithTagList) throws IOException {
        SobLog.d(TAG, "contentWithTagList.size() = " + contentWithTagList.size());
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            // The header is always 15 bytes, and its length is the base for the offsets in the
            // index table.
            byte[] header = buildHeader(sourceType, contentWithTagList);
            bos.write(header);

            List<ContentIndex> indices = buildIndices(contentWithTagList, header.length);
            for (ContentIndex index : indices) {
                bos.write(intToBytesLE(index.offset));
                bos.write(intToBytesLE(index.size));
            }

            List<byte[]> contentBytes = buildContents(contentWithTagList);
            for (byte[] bytes : contentBytes) {
                bos.write(bytes);
            }

            byte[] fileData = bos.toByteArray();
            // The checksum covers the header, the index and all records, and is appended as a
            // 4-byte little-endian int.
            int crc = CRC16Util.calculate(fileData);
            bos.write(intToBytesLE(crc));

            return bos.toByteArray();
        }
    }

    public static byte[] buildHeader(int sourceType, List<ContentWithTag> contentWithTagList) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // The leading value 15 equals the header length: this int, the source type byte, the
        // 4-byte count and the 6 timestamp bytes.
        header.write(intToBytesLE(15));
        // Only the low 8 bits of sourceType are kept.
        header.write((byte) sourceType);
        header.write(intToBytesLE(contentWithTagList.size()));
        writeTimestamp(header);
        return header.toByteArray();
    }

    public static List<ContentIndex> buildIndices(
            List<ContentWithTag> contentWithTagList,
            int headerSize) {
        List<ContentIndex> indices = new ArrayList<>();
        // Offsets count from the start of the output and skip 8 index bytes per item. With two
        // items the first record starts at 15+16=31, and the second at 31 plus the first size.
        int currentOffset = headerSize + contentWithTagList.size() * 8;

        for (ContentWithTag contentWithTag : contentWithTagList) {
            int contentSize = calculateContentSize(contentWithTag);
            indices.add(new ContentIndex(currentOffset, contentSize));
            currentOffset += contentSize;
        }

        return indices;
    }

    public static int calculateContentSize(ContentWithTag contentWithTag) {
        Charset charset = StandardCharsets.UTF_8;
        // The six 4-byte ints are five length prefixes plus the content index; the 2 is the
        // per-record CRC. Lengths are in UTF-8 bytes, not characters.
        return 6 * 4
                + contentWithTag.getTagId().getBytes(charset).length
                + contentWithTag.getTagName().getBytes(charset).length
                + contentWithTag.getContent().getId().getBytes(charset).length
                + contentWithTag.getContent().getTitle().getBytes(charset).length
                + contentWithTag.getContent().getContent().getBytes(charset).length
                + 2;
    }

    public static List<byte[]> buildContents(List<ContentWithTag> contentWithTagList) throws IOException {
        List<byte[]> result = new ArrayList<>();

        for (ContentWithTag contentWithTag : contentWithTagList) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();

            byte[] bytes = contentWithTag.getTagId().getBytes(StandardCharsets.UTF_8);
            content.write(intToBytesLE(bytes.length));
            content.write(bytes);

            bytes = contentWithTag.getTagName().getBytes(StandardCharsets.UTF_8);
            content.write(intToBytesLE(bytes.length));
            content.write(bytes);

            bytes = contentWithTag.getContent().getId().getBytes(StandardCharsets.UTF_8);
            content.write(intToBytesLE(bytes.length));
            content.write(bytes);

            // The index is a bare 4-byte int with no length prefix, placed between the content id
            // and the title.
            content.write(intToBytesLE(contentWithTag.getContent().getIndex()));

            bytes = contentWithTag.getContent().getTitle().getBytes(StandardCharsets.UTF_8);
            content.write(intToBytesLE(bytes.length));
            content.write(bytes);

            bytes = contentWithTag.getContent().getContent().getBytes(StandardCharsets.UTF_8);
            content.write(intToBytesLE(bytes.length));
            content.write(bytes);

            // The record CRC covers only this record's bytes written so far and is truncated to 16
            // bits, matching the 2 bytes counted in calculateContentSize.
            short crc = (short) CRC16Util.calculate(content.toByteArray());
            content.write(shortToBytesLE(crc));

            result.add(content.toByteArray());
        }

        return result;
    }

    public static void writeTimestamp(ByteArrayOutputStream stream) {
        // Uses the default time zone and locale.
        Calendar cal = Calendar.getInstance();
        // write(int) keeps only the low 8 bits, so the year is stored as an offset from 2000. The
        // month is stored 1 to 12 because Calendar months start at 0.
        stream.write(cal.get(Calendar.YEAR) - 2000);
        stream.write(cal.get(Calendar.MONTH) + 1);
        stream.write(cal.get(Calendar.DAY_OF_MONTH));
        stream.write(cal.get(Calendar.HOUR_OF_DAY));
        stream.write(cal.get(Calendar.MINUTE));
        stream.write(cal.get(Calendar.SECOND));
    }

    /**
     * Produces the four bytes least significant first; 15 becomes 0F 00 00 00.
     */
    public static byte[] intToBytesLE(int value) {
        return ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(value)
                .array();
    }

    public static byte[] shortToBytesLE(short value) {
        return ByteBuffer.allocate(2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort(value)
                .array();
    }

    /**
     * One index table entry: the record's absolute byte offset in the output and its length, CRC
     * included.
     */
    public static class ContentIndex {
        public final int offset;
        public final int size;

        public ContentIndex(int offset, int size) {
            this.offset = offset;
            this.size = size;
        }
    }
}
