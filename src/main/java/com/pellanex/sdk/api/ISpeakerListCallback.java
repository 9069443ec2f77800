package com.pellanex.sdk.api;

import com.pellanex.sdk.req.VcSpeaker;

import java.util.List;

/**
 * 音色列表回调
 */
public interface ISpeakerListCallback {

    void onResult(List<VcSpeaker> speakers);
}
