/*
 * Mutable bean for a frame header: a version string and five int fields (encrypt, msgSplit, msgId,
 * frameTotal, frameSeq). Nothing ties frameSeq to frameTotal, so a sequence above the total, or a
 * total of 0, is stored exactly as given.
 */
package com.pellanex.sdk.core.device.bt.entity;

public class BleHeader {

    public String version;
    public int encrypt;
    public int msgSplit;
    public int msgId;
    public int frameTotal;
    /**
     * Defaults to 0 until set, the same as frameTotal, so an unset header reads as sequence 0 of
     * 0.
     */
    public int frameSeq;

    public int getEncrypt() {
        return encrypt;
    }

    public int getFrameSeq() {
        return frameSeq;
    }

    public int getFrameTotal() {
        return frameTotal;
    }

    public int getMsgId() {
        return msgId;
    }

    public int getMsgSplit() {
        return msgSplit;
    }

    public String getVersion() {
        return version;
    }

    public void setEncrypt(int encrypt) {
        this.encrypt = encrypt;
    }

    public void setFrameSeq(int frameSeq) {
        this.frameSeq = frameSeq;
    }

    public void setFrameTotal(int frameTotal) {
        this.frameTotal = frameTotal;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public void setMsgSplit(int msgSplit) {
        this.msgSplit = msgSplit;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Only version is quoted; the int fields print bare in declaration order.
        return "BleHeader{" +
                "version='" + version + '\'' +
                ", encrypt=" + encrypt +
                ", msgSplit=" + msgSplit +
                ", msgId=" + msgId +
                ", frameTotal=" + frameTotal +
                ", frameSeq=" + frameSeq +
                '}';
    }
}
