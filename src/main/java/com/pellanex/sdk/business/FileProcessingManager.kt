/*
 * Turns an audio file or a text into a server-side analysis task, hands back its task id, and
 * passes task-result polling on to a shared poller. For a file, realFileRequest chains three
 * asynchronous HTTP calls: getTosSign fetches an upload policy, uploadFile posts the file with
 * that policy's form fields, and createSpeechOrTextAnalysisTask submits the uploaded object key as
 * fileId. Text skips the first two calls and goes straight to task creation. Each request first
 * loads auth info through AuthInfoManager and adds its common headers. Failures reach
 * IFileTaskCreatedCallback.onError with -1000, -1001 or -1002 depending on the step, and success
 * reaches onTaskCreated with the taskId.
 */
package com.pellanex.sdk.business

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.StringBuilderLogger
import com.pellanex.sdk.api.IFileProcessingManager
import com.pellanex.sdk.api.IFileTaskCreatedCallback
import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.model.TosPolicyBean
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.ntp.NtpTimeSync
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.SobLog
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException

object FileProcessingManager : IFileProcessingManager {

    const val TAG = "FileProcessingManager"

    /**
     * Codes passed to IFileTaskCreatedCallback.onError: -1000 when the upload policy request fails
     * or does not parse into a TosPolicyBean, -1001 when the upload fails or is not answered with
     * 204, -1002 when task creation fails or returns no usable taskId.
     */
    const val ERROR_CODE_GET_SIGN_ERROR = -1000
    const val ERROR_CODE_UPLOAD_FILE_ERROR = -1001
    const val ERROR_CODE_CREATE_TASK_ERROR = -1002

    /**
     * One poller serves every query method below. It is created on first access, so whichever of
     * those methods runs first instantiates it.
     */
    val mFileResultTaskPoller: FileResultTaskPoller by lazy { FileResultTaskPoller() }

    /**
     * All four query methods pass their call on to the same poller instance and add no logic of
     * their own.
     */
    override fun addQueryTaskId(taskId: String) {
        mFileResultTaskPoller.addTask(taskId)
    }

    /**
     * 取消查询指定返回结果任务
     * @param taskId 任务id
     */
    override fun cancelQueryTaskId(taskId: String) {
        mFileResultTaskPoller.cancelTask(taskId)
    }

    override fun removeAllQueryTask() {
        mFileResultTaskPoller.removeAll()
    }

    override fun setTaskProcessStatusListener(listener: ITaskProcessStatusListener) {
        mFileResultTaskPoller.setListener(listener)
    }

    /**
     * Builds the JSON body for a task-creation request and posts it once auth info is available;
     * callback gets the raw response unparsed. fileId wins: text is sent only when fileId is null
     * or empty, so a call with both sends only fileId.
     */
    fun createSpeechOrTextAnalysisTask(
        fileId: String?,
        text: String?,
        format: String?,
        codec: String?,
        sampleRate: Int,
        translate: Boolean,
        fromLanguage: String?,
        targetLanguage: String?,
        summary: Boolean,
        speakerSplit: Boolean,
        callback: Callback<Any?>
    ) {
        val jsonBody = JSONObject()
        if (!TextUtils.isEmpty(fileId)) {
            jsonBody.put("fileId", fileId)
        } else if (TextUtils.isEmpty(text)) {
            // With neither fileId nor text, no request is sent and callback is never invoked, so
            // the caller receives neither a response nor an error.
            SobLog.e("FileProcessingManager", "fileId & text is null")
            return
        } else {
            jsonBody.put("text", text)
        }
        // Android's JSONObject removes a key when it is put with a null value, so the text-summary
        // path, which passes null format and codec, sends no format or codec field at all.
        jsonBody.put("format", format)
        jsonBody.put("sampleRate", sampleRate)
        jsonBody.put("codec", codec)
        jsonBody.put("translate", translate)
        // Null languages fall back to JA_JP for the source and ZH_CN for the target, so
        // createFileAsrTask with a null language requests a JA_JP source and a ZH_CN target.
        jsonBody.put("language", fromLanguage ?: LanguageType.JA_JP.language)
        jsonBody.put("targetLanguage", targetLanguage ?: LanguageType.ZH_CN.language)
        jsonBody.put("summary", summary)  // 摘要开关
        jsonBody.put("speakerSplit", speakerSplit)  // 说话人分离开关
        // The request is built inside onAuthInfoLoad because addCommonHeaders needs the loaded
        // AuthInfoRes.
        AuthInfoManager.getAuthInfo(
            StarBurstSdk.getInstance().sdkContext,
            object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                    // With CUSTOM_DOMAIN set, only the scheme-and-host prefix of the fixed URL is
                    // swapped and the path is kept, so the final URL begins with CUSTOM_DOMAIN
                    // exactly as configured.
                    val url = if (TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
                        "https://ainf.tis.cn-beijing.volces.com/tis/ai/audio/device/asr/byfile/create"
                    } else {
                        // 支持定制化域名
                        "https://ainf.tis.cn-beijing.volces.com/tis/ai/audio/device/asr/byfile/create".replace(
                            "https://ainf.tis.cn-beijing.volces.com", NetworkConstants.CUSTOM_DOMAIN
                        )
                    }
                    OkHttpUtils.postString()
                        .url(url)
                        .addCommonHeaders(authInfoRes)
                        .addPpeHeadersIfNeeded()
                        .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                        .content(jsonBody.toString().replace("\\/", "/"))
                        .build()
                        .execute(callback)
                }

                // On auth failure only a log line is written and callback receives no onError, so
                // the caller gets no notification from this path.
                override fun onLoadFailed() {
                    SobLog.d(TAG, "Get sign error!")
                }
            })
    }

    /**
     * Uploads the file and then creates a transcription task, with translation off and a null
     * target language, which the defaults later turn into ZH_CN.
     */
    override fun createFileAsrTask(
        file: File,
        language: LanguageType?,
        summary: Boolean,
        speakerSplit: Boolean,
        sampleRate: Int,
        format: String,
        codec: String,
        iFileTaskCreatedCallback: IFileTaskCreatedCallback
    ) {
        // The object name is device name, NTP-adjusted time and codec as extension, e.g. device
        // dev, time 1000 and codec pcm give dev_1000.pcm, so uploads made at different times get
        // different names.
        val fileName = AuthApiImpl.deviceName + "_" + NtpTimeSync.getAdjustedTime() + "." + codec
        realFileRequest(
            file,
            fileName,
            false,
            language?.language,
            null,
            summary,
            sampleRate,
            format,
            codec,
            speakerSplit,
            iFileTaskCreatedCallback
        )
    }

    /**
     * Sends the text directly, without upload or policy, with summary on and translation and
     * speaker separation off. sampleRate goes out as 0, format and codec are omitted, and the
     * languages take the defaults.
     */
    override fun createTextSummaryTask(
        text: String,
        language: LanguageType?,
        fileTaskCreatedCallback: IFileTaskCreatedCallback
    ) {
        createSpeechOrTextAnalysisTask(
            null,
            text,
            null,
            null,
            0,
            false,
            null,
            null,
            true,
            false,
            object : Callback<Any?>() {
                @Throws(IOException::class)
                override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                    SobLog.d(
                        TAG,
                        "createAsrJob response.code =  ${response?.code}"
                    )
                    if (response != null && response.isSuccessful) {
                        // An OkHttp response body can be read only once, so it is consumed here
                        // and only the string is passed on.
                        response.body?.let {
                            // 可解析自定义的字符串
                            return it.string()
                        }
                    }
                    return null
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    fileTaskCreatedCallback.onError(
                        ERROR_CODE_CREATE_TASK_ERROR,
                        "${e?.message ?: "unknown error"}"
                    )
                }

                override fun onResponse(response: Any?, id: Int) {
                    SobLog.d(
                        TAG,
                        "createAsrJob onResponse: $response"
                    )
                    if (response == null) {
                        fileTaskCreatedCallback.onError(
                            ERROR_CODE_CREATE_TASK_ERROR,
                            "parse data error"
                        )
                        return
                    }
                    // A missing taskId key makes get return null and asString throw. The catch
                    // then reports taskId parse error and yields an empty string, and the empty
                    // check below reports taskId is null for the same response, so the callback
                    // receives two errors.
                    val taskId: String = try {
                        JsonParser.parseString(response.toString()).asJsonObject.get("taskId").asString
                    } catch (e: Exception) {
                        e.printStackTrace()
                        fileTaskCreatedCallback.onError(
                            ERROR_CODE_CREATE_TASK_ERROR,
                            "taskId parse error"
                        )
                        ""
                    }
                    SobLog.d(TAG, "taskId = $taskId")
                    // An empty string also covers a server that returns taskId as an empty value.
                    if (taskId.isEmpty()) {
                        fileTaskCreatedCallback.onError(
                            ERROR_CODE_CREATE_TASK_ERROR,
                            "taskId is null"
                        )
                    } else {
                        // 响应taskId
                        fileTaskCreatedCallback.onTaskCreated(taskId)
                    }
                }

            })
    }

    /**
     * Fetches an upload policy and gives callback the raw response; turning it into a
     * TosPolicyBean is left to the callback's parseNetworkResponse.
     */
    fun getTosSign(callback: Callback<Any?>) {
        AuthInfoManager.getAuthInfo(
            StarBurstSdk.getInstance().sdkContext,
            object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                    // Any occurrence of HTTP_BASE_URL in the fixed URL is replaced by
                    // CUSTOM_DOMAIN, or by HTTP_BASE_URL itself when CUSTOM_DOMAIN is empty, which
                    // leaves the URL unchanged. The query asks for expireMinute 10.
                    OkHttpUtils.get()
                        .url("https://ainf.tis.cn-beijing.volces.com/starburst/ai/tos/sign".replace(NetworkConstants.HTTP_BASE_URL, NetworkConstants.CUSTOM_DOMAIN.ifEmpty { NetworkConstants.HTTP_BASE_URL }))
                        .addCommonHeaders(authInfoRes)
                        .addPpeHeadersIfNeeded()
                        .addParams("expireMinute", "10")
                        .build()
                        .execute(callback)
                }

                // Empty on auth failure, so the caller's callback receives neither onResponse nor
                // onError, and realFileRequest never starts the upload.
                override fun onLoadFailed() {
                }
            })
    }

    /**
     * 真实上传文件
     *
     * @param translate 翻译
     * @param fromLanguage 源语言
     * @param targetLanguage 目标语言
     * @param summary 总结
     * @param sampleRate 采样率
     * @param format 文件格式
     * @param codec 编码格式
     */
    fun realFileRequest(
        file: File,
        fileName: String,
        translate: Boolean,
        fromLanguage: String?,
        targetLanguage: String?,
        summary: Boolean,
        sampleRate: Int,
        format: String?,
        codec: String?,
        speakerSplit: Boolean,
        fileTaskCreatedCallback: IFileTaskCreatedCallback
    ) {
        // Step one of three. Each later step starts only from the previous step's onResponse, so
        // policy, upload and task creation run strictly in order, and any failure ends the chain
        // with that step's error code.
        getTosSign(object : Callback<Any?>() {
            @Throws(IOException::class)
            override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                SobLog.d(
                    TAG,
                    "(parseNetworkResponse)onResponse: ${response?.isSuccessful}"
                )
                if (response != null && response.isSuccessful) {
                    response.body?.let {
                        // 可解析自定义的字符串
                        val str = it.string()
                        val gson = Gson()
                        // json字符串转实体类
                        val bean = gson.fromJson(str, TosPolicyBean::class.java)
                        if (null != bean) {
                            SobLog.d(
                                TAG,
                                "(parseNetworkResponse)onResponse: $bean"
                            )
                            return bean
                        }
                    }
                }
                return null
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                fileTaskCreatedCallback.onError(
                    ERROR_CODE_GET_SIGN_ERROR,
                    "${e?.message ?: "unknown error"}"
                )
            }

            override fun onResponse(tosPolicyResponse: Any?, id: Int) {
                // Anything other than a TosPolicyBean, including the null from a failed parse, is
                // reported as a sign error.
                if (tosPolicyResponse is TosPolicyBean) {
                    // 获取签名成功，开始上传文件
                    uploadFile(
                        file,
                        fileName,
                        tosPolicyResponse,
                        object : Callback<Any?>() {
                            override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                                SobLog.d(
                                    TAG,
                                    "response.code =  ${response?.code}"
                                )
                                // Only status 204 counts as a finished upload, so another success
                                // code such as 200 yields null. The returned fileId repeats the
                                // key field sent by uploadFile, path + fileName, e.g. path audio/
                                // with name dev_1000.pcm gives audio/dev_1000.pcm.
                                if (response != null && response.isSuccessful) {
                                    if (response.code == 204) {
                                        // 上传成功，返回文件路径(fileId)
                                        return tosPolicyResponse.path + fileName
                                    }
                                }
                                return null
                            }

                            override fun onError(call: Call?, e: Exception?, id: Int) {
                                // The upload failure is logged through StringBuilderLogger before
                                // the caller is told.
                                StringBuilderLogger.appendAndLog(
                                    StringBuilder("uploadFile onError: "), e?.message, TAG
                                )
                                fileTaskCreatedCallback.onError(
                                    ERROR_CODE_UPLOAD_FILE_ERROR,
                                    "${e?.message ?: "unknown error"}"
                                )
                            }

                            override fun onResponse(response: Any?, id: Int) {
                                SobLog.d(
                                    TAG,
                                    "uploadFile onResponse: $response"
                                )
                                // Null here means the upload was not answered with 204. Any other
                                // value is the object key, which is passed on as fileId with text
                                // null, so task creation always goes by file.
                                if (response == null) {
                                    fileTaskCreatedCallback.onError(
                                        ERROR_CODE_UPLOAD_FILE_ERROR,
                                        "parse data error"
                                    )
                                    return
                                }
                                // 上传成功，创建文件分析任务
                                createSpeechOrTextAnalysisTask(
                                    response.toString(),
                                    null,
                                    format,
                                    codec,
                                    sampleRate,
                                    translate,
                                    fromLanguage,
                                    targetLanguage,
                                    summary,
                                    speakerSplit,
                                    object : Callback<Any?>() {
                                        @Throws(IOException::class)
                                        override fun parseNetworkResponse(
                                            response: Response?,
                                            id: Int
                                        ): Any? {
                                            SobLog.d(
                                                TAG,
                                                "createAsrJob response.code =  ${response?.code}"
                                            )
                                            // Handled exactly as in createTextSummaryTask,
                                            // including the two errors reported when taskId is
                                            // missing.
                                            if (response != null && response.isSuccessful) {
                                                response.body?.let {
                                                    // 可解析自定义的字符串
                                                    return it.string()
                                                }
                                            }
                                            return null
                                        }

                                        override fun onError(call: Call?, e: Exception?, id: Int) {
                                            fileTaskCreatedCallback.onError(
                                                ERROR_CODE_CREATE_TASK_ERROR,
                                                "${e?.message ?: "unknown error"}"
                                            )
                                        }

                                        override fun onResponse(response: Any?, id: Int) {
                                            SobLog.d(
                                                TAG,
                                                "createAsrJob onResponse: $response"
                                            )
                                            if (response == null) {
                                                fileTaskCreatedCallback.onError(
                                                    ERROR_CODE_CREATE_TASK_ERROR,
                                                    "parse data error"
                                                )
                                                return
                                            }
                                            val taskId: String = try {
                                                JsonParser.parseString(response.toString())
                                                    .asJsonObject.get("taskId").asString
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                fileTaskCreatedCallback.onError(
                                                    ERROR_CODE_CREATE_TASK_ERROR,
                                                    "taskId parse error"
                                                )
                                                ""
                                            }
                                            SobLog.d(TAG, "taskId = $taskId")
                                            if (taskId.isEmpty()) {
                                                fileTaskCreatedCallback.onError(
                                                    ERROR_CODE_CREATE_TASK_ERROR,
                                                    "taskId is null"
                                                )
                                            } else {
                                                // 响应taskId
                                                fileTaskCreatedCallback.onTaskCreated(taskId)
                                            }
                                        }
                                    })
                            }
                        })
                } else {
                    fileTaskCreatedCallback.onError(
                        ERROR_CODE_GET_SIGN_ERROR,
                        "获取签名失败"
                    )
                }
            }
        })
    }

    /**
     * 上传文件
     * @param fileName 文件名
     * @param tosPolicyBean 签名
     */
    fun uploadFile(
        file: File, fileName: String,
        tosPolicyBean: TosPolicyBean, callback: Callback<Any?>
    ) {
        OkHttpUtils.post().addFile(tosPolicyBean.path, fileName, file)
            .url((if (TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) "https://" else NetworkConstants.CUSTOM_DOMAIN + "/") + tosPolicyBean.host) // 从tosPolicyBean获取
            .addParams("policy", tosPolicyBean.policy)
            .addParams("x-tos-algorithm", tosPolicyBean.algorithm)
            .addParams("x-tos-credential", tosPolicyBean.credential)
            .addParams("x-tos-date", tosPolicyBean.date)
            .addParams("x-tos-object-expires", "3")
            .addParams("x-tos-signature", tosPolicyBean.signature)
            .addParams("key", tosPolicyBean.path + fileName)
            .build()
            .execute(callback)
    }

}
