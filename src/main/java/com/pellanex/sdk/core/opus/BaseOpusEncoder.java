package com.pellanex.sdk.core.opus;

/**
 * @Description: OPUS编码基类，定义编码器核心功能
 */
public abstract class BaseOpusEncoder implements IOpusEncoder {

    // OPUS数据输出监听
    public OpusDataListener opusDataListener;
    // OPUS文件输出监听
    public OpusFileListener opusFileListener;

    /**
     * OPUS 数据监听接口
     */
    public interface OpusDataListener {
        /**
         * OPUS 数据生成成功回调
         * @param requestId 请求ID
         * @param opusData Opus 数据
         */
        void onOpusDataSuccess(String requestId, byte[] opusData);

        /**
         * OPUS 数据生成失败回调
         * @param requestId 请求ID
         * @param errorCode 错误码
         * @param message 错误描述
         */
        void onOpusDataError(String requestId, int errorCode, String message);
    }

    /**
     * OPUS 文件输出监听接口
     */
    public interface OpusFileListener {
        /**
         * OPUS 文件生成成功回调
         * @param requestId 请求ID
         * @param filePath Opus 文件路径
         */
        void onOpusFileSuccess(String requestId, String filePath);

        /**
         * OPUS 文件生成失败回调
         * @param requestId 请求ID
         * @param errorCode 错误码
         * @param message 错误描述
         */
        void onOpusFileError(String requestId, int errorCode, String message);
    }

    /**
     * The notify methods skip a null listener, so after this call results are dropped silently.
     * encode and encodeFile do nothing unless a subclass overrides them, and then no callback
     * fires at all.
     */
    public void clearListeners() {
        opusDataListener = null;
        opusFileListener = null;
    }

    /**
     * 设置 OPUS 数据监听器
     *
     * @param listener 监听器实例，用于接收 OPUS 编码数据的回调
     */
    public void setOpusDataListener(OpusDataListener listener) {
        // Only one listener of each kind is held. Setting a new one replaces the previous one.
        this.opusDataListener = listener;
    }

    /**
     * 设置 OPUS 文件监听器
     *
     * @param listener 监听器实例，用于接收 OPUS 编码文件的回调
     */
    public void setOpusFileListener(OpusFileListener listener) {
        this.opusFileListener = listener;
    }

    /**
     * 处理 PCM 并编码为 OPUS，默认空实现，由子类覆盖
     *
     * @param requestId 请求标识，用于区分不同请求
     * @param pcmData 输入的 PCM 音频数据
     */
    @Override
    public void encode(String requestId, byte[] pcmData) {}

    /**
     * 将 PCM 文件编码为 OPUS 文件，默认空实现，由子类覆盖
     *
     * @param inputPCMPath 输入 PCM 文件路径
     * @param outputOPUSPath 输出 OPUS 文件路径
     * @param requestId 请求标识，用于区分不同请求
     */
    @Override
    public void encodeFile(String inputPCMPath, String outputOPUSPath, String requestId) {}

    /**
     * 通知 OPUS 数据生成成功
     * 由子类在成功生成 OPUS 数据后调用
     *
     * @param requestId 请求标识
     * @param opusData 编码后的 OPUS 数据
     */
    public void notifyOpusDataSuccess(String requestId, byte[] opusData) {
        // The listener runs synchronously on the calling thread, and nothing is queued. A listener
        // that throws propagates the exception into the encoder subclass.
        if (opusDataListener != null) {
            opusDataListener.onOpusDataSuccess(requestId, opusData);
        }
    }

    /**
     * 通知 OPUS 数据生成失败
     * 由子类在编码失败时调用
     *
     * @param requestId 请求标识
     * @param errorCode 错误码
     * @param message 错误描述
     */
    public void notifyOpusDataError(String requestId, int errorCode, String message) {
        if (opusDataListener != null) {
            opusDataListener.onOpusDataError(requestId, errorCode, message);
        }
    }

    /**
     * 通知 OPUS 文件生成成功
     * 由子类在文件编码成功后调用
     *
     * @param requestId 请求标识
     * @param filePath 生成的 OPUS 文件路径
     */
    public void notifyOpusFileSuccess(String requestId, String filePath) {
        if (opusFileListener != null) {
            opusFileListener.onOpusFileSuccess(requestId, filePath);
        }
    }

    /**
     * 通知 OPUS 文件生成失败
     * 由子类在文件编码失败时调用
     *
     * @param requestId 请求标识
     * @param errorCode 错误码
     * @param message 错误描述
     */
    public void notifyOpusFileError(String requestId, int errorCode, String message) {
        if (opusFileListener != null) {
            opusFileListener.onOpusFileError(requestId, errorCode, message);
        }
    }
}
