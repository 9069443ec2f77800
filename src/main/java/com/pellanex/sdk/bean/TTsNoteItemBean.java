package com.pellanex.sdk.bean;

/**
 * One TTS note item handed to a speech processing callback.
 */
public class TTsNoteItemBean {
}
