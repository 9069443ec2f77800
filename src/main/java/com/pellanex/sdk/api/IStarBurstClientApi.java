/*
 * Top-level client contract: connect with app credentials and a user id, watch connection state,
 * and reach each feature manager. These cover voice chat, voice clone, multimodal chat, speech
 * processing (returned as a concrete class), file processing, text-to-image and the device.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.business.SpeechProcessingManager;
import com.pellanex.sdk.req.VcData;

import java.util.List;

public interface IStarBurstClientApi {
    /**
     * 连接iot
     */
    public void connect(String appId,
                        String accessToken,
                        String actionUrl,
                        String userId);

    public void setConnectionCallback(IConnectionCallback callback);

    public void getVcSpeakerList(ISpeakerListCallback callback);

    public List<VcData> getChatCache();

    /**
     * 断开连接
     */
    public void disconnect();

    /**
     * 是否已授权
     */
    public boolean hasAuthentication();

    /**
     * 设备名
     */
    public String getDeviceName();

    public IVoiceChatManager getVoiceChatManager();

    public IVoiceCloneManager getVoiceCloneManager();

    public IMultiModalChatManager getMultiModalChatManager();

    /**
     * 音频转录（语音识别）和翻译
     */
    public SpeechProcessingManager getSpeechProcessingManager();

    public IFileProcessingManager getFileProcessingManager();

    public ITextToImageManager getTextToImageManager();

    public IDeviceManagerApi getDeviceManager();

    /**
     * Text-to-image calls duplicated here from ITextToImageManager, so callers can use them
     * without fetching that manager.
     */
    void startTextToImage(String prompt,
                          int width,
                          int height,
                          int styleId,
                          ITextToImageCallback callback);

    void cancelTextToImage(String taskId);

    void queryByTaskId(String taskId, ITextToImageCallback callback);

    /**
     * Ends the client; disconnect only drops the connection.
     */
    void release();
}
