package com.pellanex.sdk.core.recorder;

/**
 * @描述: 录音机-识别类型，例如 说话结束后自动识别或者手动按键触发语音识别
 */
public enum VoiceActivationMode {
    /**
     * 语音唤醒和语音识别默认模式，当检测到静音会自动停止录音
     */
    TYPE_VAD_ACTIVATED_START_END,
    /**
     * 用于手动按键触发语音识别模式，录制到音过长时间不说话，默认不会自动结束采音，需要用户手动点击按键结束采音
     */
    TYPE_MANUAL_BUTTON_ONLY


}
