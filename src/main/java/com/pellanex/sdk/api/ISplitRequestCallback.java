package com.pellanex.sdk.api;

import com.pellanex.sdk.req.AsrSse;

/**
 * Events of one text LLM stream (summary, translation, travel info extraction).
 */
public interface ISplitRequestCallback {

    void onResult(AsrSse result);

    void onClose();

    void onError(int code, String msg);
}
