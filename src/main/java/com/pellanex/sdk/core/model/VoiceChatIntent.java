/*
 * Carries one intent result from a voice chat: the intent, the query it came from, the request id
 * and a value, each an optional string. The fields are public and mirrored by final accessors.
 */
package com.pellanex.sdk.core.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 智能多模态会话 Intent 返回 */
public final class VoiceChatIntent {
    @Nullable public String intent;

    @Nullable public String query;

    @Nullable public String requestId;

    @Nullable public String value;

    /**
     * Leaves all four fields null, so callers fill them through the setters or by writing the
     * fields directly.
     */
    public VoiceChatIntent() {}

    @Nullable
    public final String getIntent() {
        return this.intent;
    }

    @Nullable
    public final String getQuery() {
        return this.query;
    }

    @Nullable
    public final String getRequestId() {
        return this.requestId;
    }

    @Nullable
    public final String getValue() {
        return this.value;
    }

    public final void setIntent(@Nullable String intent) {
        this.intent = intent;
    }

    public final void setQuery(@Nullable String query) {
        this.query = query;
    }

    public final void setRequestId(@Nullable String requestId) {
        this.requestId = requestId;
    }

    public final void setValue(@Nullable String value) {
        this.value = value;
    }

    @Override
    @NotNull
    public String toString() {
        // With nothing set this yields "intent = null ,query = null ,requestId = null ,value =
        // null".
        return "intent = " + this.intent + " ,query = " + this.query + " ,requestId = " + this.requestId + " ,value = " +
                this.value;
    }
}
