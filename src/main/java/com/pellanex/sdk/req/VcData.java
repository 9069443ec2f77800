package com.pellanex.sdk.req;

/**
 * One item of the voice chat cache returned by getChatCache.
 */
public class VcData {
}
