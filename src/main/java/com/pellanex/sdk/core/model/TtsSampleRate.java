/*
 * Holds one text-to-speech result: a status code with message and failure reason, request and
 * dialog identifiers, a sequence number, conversation position and completion flags, and the
 * sample rate to play the audio at. Every field is public and also reachable through a matching
 * getter and setter, so a direct write and a setter call change the same value. No method
 * validates or converts anything. Unset numbers read as 0, booleans as false and strings as null.
 */
package com.pellanex.sdk.core.model;

/**
 * @Description: TTS音频采样率结果
 */
public class TtsSampleRate {
    /**
     * Fields get no defaults beyond Java's own, so a fresh instance reports code 0, definite false
     * and a null msg until a caller fills them in.
     */
    public int code;                    // 错误码
    public String msg;                  // 错误信息
    public String failReason;           // 失败原因
    public String requestId;            // 请求ID
    public int dialogId;                // 会话ID
    public int sequence;                // 序列号
    public boolean definite;            // 是否确定
    public int conversationIndex;       // 对话索引
    public boolean conversationFinish;  // 对话是否结束
    /**
     * No unit or allowed range is enforced here, and the value is stored exactly as set.
     */
    public int playAudioSampleRate;     // 播放音频采样率

    // 获取错误码
    public int getCode() {
        return code;
    }

    // 设置错误码
    public void setCode(int code) {
        this.code = code;
    }

    // 获取错误信息
    public String getMsg() {
        return msg;
    }

    // 设置错误信息
    public void setMsg(String msg) {
        this.msg = msg;
    }

    // 获取失败原因
    public String getFailReason() {
        return failReason;
    }

    // 设置失败原因
    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    // 获取请求ID
    public String getRequestId() {
        return requestId;
    }

    // 设置请求ID
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    // 获取会话ID
    public int getDialogId() {
        return dialogId;
    }

    // 设置会话ID
    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    // 获取序列号
    public int getSequence() {
        return sequence;
    }

    // 设置序列号
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    // 判断是否确定
    public boolean isDefinite() {
        return definite;
    }

    // 设置是否确定
    public void setDefinite(boolean definite) {
        this.definite = definite;
    }

    // 获取对话索引
    public int getConversationIndex() {
        return conversationIndex;
    }

    // 设置对话索引
    public void setConversationIndex(int conversationIndex) {
        this.conversationIndex = conversationIndex;
    }

    // 判断对话是否结束
    public boolean isConversationFinish() {
        return conversationFinish;
    }

    // 设置对话是否结束
    public void setConversationFinish(boolean conversationFinish) {
        this.conversationFinish = conversationFinish;
    }

    // 获取播放音频采样率
    public int getPlayAudioSampleRate() {
        return playAudioSampleRate;
    }

    // 设置播放音频采样率
    public void setPlayAudioSampleRate(int playAudioSampleRate) {
        this.playAudioSampleRate = playAudioSampleRate;
    }

    @Override
    public String toString() {
        // Prints all ten fields in declaration order under the label ApiResponse rather than the
        // class name, quoting the three strings. A null string prints as null inside the quotes,
        // e.g. msg='null'.
        return "ApiResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", failReason='" + failReason + '\'' +
                ", requestId='" + requestId + '\'' +
                ", dialogId=" + dialogId +
                ", sequence=" + sequence +
                ", definite=" + definite +
                ", conversationIndex=" + conversationIndex +
                ", conversationFinish=" + conversationFinish +
                ", playAudioSampleRate=" + playAudioSampleRate +
                '}';
    }
}
