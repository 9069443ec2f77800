package com.pellanex.sdk.api;

import com.pellanex.sdk.req.VcSpeaker;

/**
 * 声音复刻回调
 */
public interface IVoiceCloneCallback {

    void onSuccess(VcSpeaker speaker);

    void onError(int code, String msg);
}
