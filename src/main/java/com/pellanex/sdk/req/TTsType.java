/*
 * Lists the two TTS delivery modes with the string value each is sent as.
 */
package com.pellanex.sdk.req;

public enum TTsType {
    // Audio Stream
    STREAM("stream"),
    // Audio File
    FILE("file");

    public final String mValue;

    TTsType(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
