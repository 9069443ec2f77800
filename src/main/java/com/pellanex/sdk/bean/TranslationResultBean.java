package com.pellanex.sdk.bean;

/**
 * One translation result handed to a speech processing callback.
 */
public class TranslationResultBean {
}
