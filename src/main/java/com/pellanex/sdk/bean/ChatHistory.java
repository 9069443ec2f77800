package com.pellanex.sdk.bean;

/**
 * Chat history handed to a voice chat callback.
 */
public class ChatHistory {
}
