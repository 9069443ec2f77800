package com.pellanex.sdk.core.asr.callback;

/**
 * Events of an asr websocket session. onAsrResult gets each text message as raw JSON.
 */
public interface IWsAsrCallback {

    // 识别结果 JSON
    void onAsrResult(String json);

    // 会话结束
    void onEnd();

    // 连接关闭
    void onClose();

    void onError(int code, String msg);
}
