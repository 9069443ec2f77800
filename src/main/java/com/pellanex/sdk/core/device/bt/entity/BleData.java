/*
 * Groups a BleHeader, a BlePayload and a CRC byte array into one object, with no checks linking
 * the three.
 */
package com.pellanex.sdk.core.device.bt.entity;

import java.util.Arrays;

public class BleData {

    public BleHeader header;
    public BlePayload blePayload;
    public byte[] CRC;

    public BlePayload getBlePayload() {
        return blePayload;
    }

    public byte[] getCRC() {
        return CRC;
    }

    public BleHeader getHeader() {
        return header;
    }

    public void setBlePayload(BlePayload blePayload) {
        this.blePayload = blePayload;
    }

    /**
     * Keeps the caller's array rather than a copy, so changing that array afterwards changes this
     * object's CRC.
     */
    public void setCRC(byte[] CRC) {
        this.CRC = CRC;
    }

    public void setHeader(BleHeader header) {
        this.header = header;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the CRC as signed byte values, for example [18, -1], or as null
        // when unset. Header and payload use their own toString.
        return "BleData{" +
                "header=" + header +
                ", blePayload=" + blePayload +
                ", CRC=" + Arrays.toString(CRC) +
                '}';
    }
}
