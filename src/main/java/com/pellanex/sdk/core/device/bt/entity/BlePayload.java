/*
 * Holds an int command type, an int data type and a byte array of data, with no checks between
 * them.
 */
package com.pellanex.sdk.core.device.bt.entity;

import java.util.Arrays;

public class BlePayload {

    public int cmdType;
    public int dataType;
    public byte[] datas;

    public int getCmdType() {
        return cmdType;
    }

    public int getDataType() {
        return dataType;
    }

    public byte[] getDatas() {
        return datas;
    }

    public void setCmdType(int cmdType) {
        this.cmdType = cmdType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Keeps the caller's array itself, not a copy. toString prints it with Arrays.toString, or as
     * null when unset.
     */
    public void setDatas(byte[] datas) {
        this.datas = datas;
    }

    @Override
    public String toString() {
        return "BlePayload{" +
                "cmdType=" + cmdType +
                ", dataType=" + dataType +
                ", datas=" + Arrays.toString(datas) +
                '}';
    }
}
