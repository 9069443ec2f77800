package com.pellanex.sdk.core.feed.utils;

/**
 * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF, no final XOR) over the
 * files and packets sent to the device. The result is the 16-bit value in the low bits of an int.
 */
public class CRC16Util {

    public static int calculate(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * The low 16 bits as two bytes, low byte first.
     */
    public static byte[] toLittleEndianBytes(int crc) {
        return new byte[]{(byte) (crc & 0xFF), (byte) ((crc >> 8) & 0xFF)};
    }
}
