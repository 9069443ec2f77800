package com.pellanex.sdk.req;

/**
 * type holds the wire string, not the enum name.
 */
public enum TTsFormat {
        // MP3 format
    MP3("mp3"),
        // OGG format, using OPUS encoding.
    OGG("ogg_opus"),

    /**
     * OGG's wire string is "ogg_opus".
     */
    PCM("pcm");

    public final String type;

    TTsFormat(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
