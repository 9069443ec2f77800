package com.pellanex.sdk.core.asr.callback;

/**
 * Receives the audio of a recording and its end, error and saved-file events.
 */
public interface IVoiceRecordCallback {

    // 录音数据
    void onVoiceRecord(byte[] data);

    // 录音停止
    void onStop();

    // 录音出错
    void onRecordError(int code, String msg);

    // 录音文件已保存
    void onFileSaved(String filePath);
}
