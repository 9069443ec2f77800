/*
 * Describes one text chat request as public fields with getters and setters; type is preset and
 * the rest stay null, zero or false until set.
 */
package com.pellanex.sdk.req;

/**
 * Text chat request.
 */
public class TextRequest {

    /**
     * Preset to "chat", so callers change it only for another request type.
     */
    public String type = "chat";

    public String contextId;
    /**
     * An int here, while TtsRequest keeps its dialog id as a long.
     */
    public int dialogId;
    public String role;
    public String text;
    /**
     * Defaults to false until setTts or a direct write changes it.
     */
    public boolean tts;
    public String ttsSpeakerId;

    public String getType() {
        return type;
    }

    public String getContextId() {
        return contextId;
    }

    public int getDialogId() {
        return dialogId;
    }

    public String getRole() {
        return role;
    }

    public String getText() {
        return text;
    }

    public boolean isTts() {
        return tts;
    }

    public String getTtsSpeakerId() {
        return ttsSpeakerId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
    }

    public void setTtsSpeakerId(String ttsSpeakerId) {
        this.ttsSpeakerId = ttsSpeakerId;
    }
}
