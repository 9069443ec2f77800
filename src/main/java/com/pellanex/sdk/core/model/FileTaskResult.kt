/*
 * Models a file task's result as Gson-mapped fields, with the transcript split into timed pieces.
 * Plain fields bind by their @SerializedName keys. Each piece's speaker is left out of reflective
 * mapping and is filled only by the nested Deserializer, which reads it from the piece's additions
 * object.
 */
package com.pellanex.sdk.core.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * 文件任务结果数据类
 * */
data class FileTaskResult(
    @SerializedName("code")
    val code: Int,
    @SerializedName("msg")
    val msg: String,
    @SerializedName("taskId")
    val taskId: String,
    @SerializedName("requestId")
    val requestId: String,
    @SerializedName("text")
    val text: String,
    @SerializedName("summary")
    val summary: String,
    @SerializedName("pieces")
    val pieces: List<AudioPiece>
) {

    /**
     * speaker is transient, so Gson's default field mapping skips it. -1 is the constructor
     * default when no speaker is passed.
     */
    data class AudioPiece(
        /**分段文本*/
        @SerializedName("text")
        val text: String,
        /**音频起始时间*/
        @SerializedName("start_time")
        val startTime: Long,
        /**音频结束时间*/
        @SerializedName("end_time")
        val endTime: Long,
        /**音频针对的人物id*/
        @Transient
        val speaker: Int = -1
    ) {

        /**自定义反序列化器 操作speaker */
        class Deserializer : JsonDeserializer<AudioPiece> {
            override fun deserialize(
                json: JsonElement, typeOfT: Type, context: JsonDeserializationContext
            ): AudioPiece {
                val jsonObject = json.asJsonObject

                // Keys are read directly, so a piece lacking text, start_time or end_time throws
                // here instead of getting defaults.
                val text = jsonObject.get("text").asString
                val startTime = jsonObject.get("start_time").asLong
                val endTime = jsonObject.get("end_time").asLong

                // The speaker id sits one level down: {"additions":{"speaker":2}} yields speaker
                // 2. A missing additions object or speaker key throws instead of falling back to
                // -1.
                val additionsJson = jsonObject.getAsJsonObject("additions")
                val speaker = additionsJson.get("speaker").asInt

                return AudioPiece(text, startTime, endTime, speaker)
            }
        }
    }

}
