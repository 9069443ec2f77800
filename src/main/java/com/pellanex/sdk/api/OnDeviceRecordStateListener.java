package com.pellanex.sdk.api;

public interface OnDeviceRecordStateListener {
    // 类型
    int TYPE_RECORD = 1;                // 录音
    int TYPE_CALL_RECORD = 2;           // 通话录音
    int TYPE_A2DP_TRANSLATE = 3;        // 音乐翻译

    // 状态
    int STATE_START = 1;                // 开始
    int STATE_END = 2;                  // 结束

    /**
     * 设备状态改变回调
     * @param state 状态 {@link #STATE_END} or {@link #STATE_START}
     * @param type 类型 {@link #TYPE_A2DP_TRANSLATE} or {@link #TYPE_RECORD} or {@link #TYPE_CALL_RECORD}
     */
    void onStateChange(int state, int type);

    /**
     * Takes the type first, while onStateChange takes the state first.
     */
    void onError(int type, int code);

}
