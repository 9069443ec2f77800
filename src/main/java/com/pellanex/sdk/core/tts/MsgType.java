/*
 * Byte codes that mark a text-to-speech message as a service request or a service response.
 */
package com.pellanex.sdk.core.tts;

import org.jetbrains.annotations.NotNull;

/**
 * Message Type
 */
public final class MsgType {
    public static final byte SERVICE_REQ = 1;
    public static final byte SERVICE_RESP = 2;

    @NotNull
    public static final MsgType INSTANCE = new MsgType();
}
