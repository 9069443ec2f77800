/*
 * Byte codes for text-to-speech events: session start, task request, session finish, result and
 * error. INSTANCE is a single shared holder object.
 */
package com.pellanex.sdk.core.tts;

import org.jetbrains.annotations.NotNull;

/**
 * Event Type
 */
public final class EventType {
    public static final byte START_SESSION = 1;
    public static final byte TASK_REQUEST = 2;
    public static final byte FINISH_SESSION = 3;
    public static final byte TTS_RESULT = 4;
    public static final byte ERROR = 100;

    @NotNull
    public static final EventType INSTANCE = new EventType();
}
