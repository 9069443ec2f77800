/*
 * Describes a text-to-speech request body that Gson serializes into nested user, audio and request
 * objects. Each field is written under its @SerializedName key, so voiceType becomes voice_type.
 */
package com.pellanex.sdk.core.model

import com.google.gson.annotations.SerializedName

data class TextToSpeechRequestBean(
    @SerializedName("user")
    val user: User,
    @SerializedName("audio")
    val audio: Audio,
    @SerializedName("request")
    val request: Request
) {
    data class User(@SerializedName("uid") val uid: String)

    /**
     * Output settings are passed through as given, with no range or format checks in this class.
     */
    data class Audio(
        @SerializedName("voice_type")
        val voiceType: String, // 设置音色
        @SerializedName("encoding")
        val encoding: String,  // 输出编码
        @SerializedName("speed_ratio")
        val speedRatio: Float, // speed_ratio: 设置音频语速
        @SerializedName("rate")
        val rate: Int       // 采样率
    )

    data class Request(
        @SerializedName("reqid")
        val reqid: String,
        @SerializedName("text")
        val text: String,
        @SerializedName("operation")
        val operation: String
    )

}
