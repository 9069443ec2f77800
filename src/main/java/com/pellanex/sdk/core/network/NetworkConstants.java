/*
 * Central table of service endpoints built on one HTTPS base host and one secure WebSocket base
 * host, each endpoint adding a fixed path to its base. Recognition, chat, bidirectional synthesis
 * and voice clone streams use the WebSocket base, and most other calls, including the LLM stream,
 * use the HTTPS base.
 */
package com.pellanex.sdk.core.network;

/**
 * @Description: 中台相关接口及域名配置
 */
public class NetworkConstants {
    // 线上域名
    public static final String HTTP_BASE_URL = "https://ainf.tis.cn-beijing.volces.com";
    public static final String WEBSOCK_BASE_URL = "wss://ainf.tis.cn-beijing.volces.com";

    /**
     * This is mutable and no endpoint in this class refers to it, so assigning it changes none of
     * the URLs below.
     */
    public static String CUSTOM_DOMAIN = "";

    public static final boolean IS_TEST_ENVIRONMENT = false; // 标记是否为测试环境

    // 设备注册
    public static final String TIS_DEVICE_REGISTER_URL = HTTP_BASE_URL + "/tis/device/register";

    // 获取 Token
    public static final String TIS_GET_TOKEN_URL = HTTP_BASE_URL + "/tis/device/token/get";

    // 获取文件上传签名
    public static final String GET_UPLOAD_FILE_SIGN = HTTP_BASE_URL + "/starburst/ai/tos/sign";

    // 音频文件识别
    public static final String ASR_BY_FILE_CREATE_URL = HTTP_BASE_URL + "/tis/ai/audio/device/asr/byfile/create";
    public static final String ASR_BY_FILE_QUERY_URL = HTTP_BASE_URL + "/tis/ai/audio/device/asr/byfile/query";

    // 语音识别
    public static final String ASR_WSS_URL = WEBSOCK_BASE_URL + "/tis/ai/ws/audio/device/asr";

    // 智能多模型会话
    public static final String CHAT_WSS_URL = WEBSOCK_BASE_URL + "/tis/ai/ws/audio/device/chat";

    // 拍照识图接口
    public static final String IMAGE_RECOGNIZE_URL = "https://image-recognize.example/tis/ai/multi/modal/image/recognize";

    // 语音合成 HTTP
    public static final String TEXT_TO_SPEECH_URL = HTTP_BASE_URL + "/starburst/ai/tts";

    // 语音合成 WEBSOCK 双向流式合成
    public static final String TEXT_TO_SPEECH_STREAM_URL = WEBSOCK_BASE_URL + "/starburst/ai/tts/bidirection";

    // llm对话
    public static final String LLM_STREAM_URL = HTTP_BASE_URL + "/tis/ai/device/llm/stream";

    // feed 流 - 获取标签
    public static String FEED_TAG_URL = HTTP_BASE_URL + "/tis/ai/interest/tag/get";

    // feed 流 - 获取内容
    public static String FEED_CONTENT_URL = HTTP_BASE_URL + "/tis/ai/interest/content/get";

    // AIGC 生文生图 - 同步
    public static String FEED_AIGC_GEN_SYNC_URL = HTTP_BASE_URL + "/starburst/ai/aigc/create/sync";

    // AIGC 生文生图 - 异步
    public static String FEED_AIGC_GEN_ASYNC_URL = HTTP_BASE_URL + "/starburst/ai/aigc/create/async";

    // AIGC 生文生图 - 查询
    public static String FEED_AIGC_GEN_ASYNC_QUERY_URL = HTTP_BASE_URL + "/starburst/ai/aigc/task/query";

    public static final String VOICE_CLONE_WSS_URL = WEBSOCK_BASE_URL + "/tis/ai/ws/audio/device/voiceclone";

}
