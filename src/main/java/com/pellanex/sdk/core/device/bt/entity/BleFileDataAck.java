/*
 * Mutable bean for an acknowledgement. The group and sequence are kept as strings, alongside a
 * list of string flags and an int command type.
 */
package com.pellanex.sdk.core.device.bt.entity;

import java.util.ArrayList;

public class BleFileDataAck {

    public String ackGroup;
    public String ackSeq;
    public ArrayList<String> ackFlag;
    public int ackCmdType;

    public int getAckCmdType() {
        return ackCmdType;
    }

    public ArrayList<String> getAckFlag() {
        return ackFlag;
    }

    public String getAckGroup() {
        return ackGroup;
    }

    public String getAckSeq() {
        return ackSeq;
    }

    public void setAckCmdType(int ackCmdType) {
        this.ackCmdType = ackCmdType;
    }

    /**
     * Keeps the caller's list itself, not a copy. toString prints it through ArrayList.toString,
     * for example [a, b], or as null when unset.
     */
    public void setAckFlag(ArrayList<String> ackFlag) {
        this.ackFlag = ackFlag;
    }

    public void setAckGroup(String ackGroup) {
        this.ackGroup = ackGroup;
    }

    public void setAckSeq(String ackSeq) {
        this.ackSeq = ackSeq;
    }

    @Override
    public String toString() {
        return "BleFileDataAck{" +
                "ackGroup=" + ackGroup +
                ", ackSeq=" + ackSeq +
                ", ackFlag=" + ackFlag +
                ", ackCmdType=" + ackCmdType +
                '}';
    }
}
