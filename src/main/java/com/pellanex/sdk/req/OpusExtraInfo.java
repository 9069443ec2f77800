/*
 * Groups the Opus decoding settings that VcRequest carries in its extraInfo field: a flag to
 * decode, plus input and output packet sizes in bytes. Fields start false and zero, and the
 * setters store values without checks.
 */
package com.pellanex.sdk.req;

public class OpusExtraInfo {

    /**
     * Whether to decode the opus audio.
     */
    public boolean decodeOpus;

    /**
     * opus package size(bytes)
     */
    public int opusInputPackageSize;

    /**
     * Size after decoding(bytes)
     */
    public int opusOutputPackageSize;

    public boolean isDecodeOpus() {
        return decodeOpus;
    }

    public void setDecodeOpus(boolean decodeOpus) {
        this.decodeOpus = decodeOpus;
    }

    public int getOpusInputPackageSize() {
        return opusInputPackageSize;
    }

    public void setOpusInputPackageSize(int opusInputPackageSize) {
        this.opusInputPackageSize = opusInputPackageSize;
    }

    public int getOpusOutputPackageSize() {
        return opusOutputPackageSize;
    }

    public void setOpusOutputPackageSize(int opusOutputPackageSize) {
        this.opusOutputPackageSize = opusOutputPackageSize;
    }
}
