/*
 * Sends a device activation to a remote API and reports the outcome through ActivationCallback.
 * activateDevice validates and trims the inputs, and submitActivationRequest then serializes them
 * with Gson. It POSTs them asynchronously to the base URL plus /devices/activate through one
 * shared OkHttpClient. A success response is parsed into ActivationResponse; any other response
 * becomes a message from the status code or from the server's ErrorResponse. Validation and
 * request-building errors reach the callback on the caller's thread, and network outcomes arrive
 * on an OkHttp worker thread; shutdown stops that client.
 */
package net.ixbera.platform.device

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

private const val DEFAULT_API_BASE_URL = "https://api.example.com"

/**
 * 设备激活服务
 */
class DeviceActivationService(
    // API基础URL
    private var apiBaseUrl: String = "https://api.example.com"
) {
    
    companion object {
        private const val TAG = "DeviceActivationService"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
    
    // HTTP客户端
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    
    // JSON解析器
    private val gson = Gson()
    
    /**
     * 激活请求数据类
     */
    data class ActivationRequest(
        @SerializedName("device_id") val deviceId: String,
        @SerializedName("device_name") val deviceName: String,
        @SerializedName("activation_code") val activationCode: String
    )
    
    /**
     * 激活响应数据类
     */
    data class ActivationResponse(
        @SerializedName("success") val success: Boolean,
        @SerializedName("message") val message: String,
        @SerializedName("data") val data: ActivationData?
    ) {
        // Nested payload of a successful activation, filled by Gson from the data object using the
        // serialized names.
        data class ActivationData(
            @SerializedName("device") val device: Device,
            @SerializedName("activation") val activation: Activation,
            @SerializedName("extended_months") val extendedMonths: Int
        )
        
        data class Device(
            @SerializedName("device_id") val deviceId: String,
            @SerializedName("name") val name: String,
            @SerializedName("status") val status: String,
            @SerializedName("created_at") val createdAt: String,
            @SerializedName("expires_at") val expiresAt: String,
            @SerializedName("updated_at") val updatedAt: String,
            @SerializedName("is_expired") val isExpired: Boolean,
            @SerializedName("is_active") val isActive: Boolean
        )
        
        data class Activation(
            @SerializedName("id") val id: Int,
            @SerializedName("device_id") val deviceId: String,
            @SerializedName("activation_code") val activationCode: String,
            @SerializedName("valid_months") val validMonths: Int,
            @SerializedName("activated_at") val activatedAt: String,
            @SerializedName("expires_before") val expiresBefore: String,
            @SerializedName("expires_after") val expiresAfter: String
        )
        
        // Keeps only a subset of fields under their JSON names: created_at, updated_at and every
        // activation field except id and valid_months are dropped. data maps to null when it is
        // absent.
        fun toMap(): Map<String, Any?> {
            return mapOf(
                "success" to success,
                "message" to message,
                "data" to data?.let {
                    mapOf(
                        "device" to mapOf(
                            "device_id" to it.device.deviceId,
                            "name" to it.device.name,
                            "status" to it.device.status,
                            "expires_at" to it.device.expiresAt,
                            "is_active" to it.device.isActive,
                            "is_expired" to it.device.isExpired
                        ),
                        "activation" to mapOf(
                            "id" to it.activation.id,
                            "valid_months" to it.activation.validMonths
                        ),
                        "extended_months" to it.extendedMonths
                    )
                }
            )
        }
    }
    
    /**
     * 激活回调
     */
    interface ActivationCallback {
        fun onSuccess(response: ActivationResponse)
        /**
         * Receives a user-facing message for validation, network, HTTP and parsing failures alike.
         */
        fun onError(message: String)
    }
    
    /**
     * 设置API基础URL
     */
    fun setApiBaseUrl(baseUrl: String?) {
        // Null restores the default base URL. The value is read each time a request is built, so
        // it affects only later calls.
        this.apiBaseUrl = baseUrl ?: "https://api.example.com"
    }
    
    /**
     * 完整的激活流程
     * @param activationCode 激活码
     * @param deviceId 设备ID
     * @param deviceName 设备名称
     * @param callback 回调
     */
    fun activateDevice(
        activationCode: String,
        deviceId: String,
        deviceName: String,
        callback: ActivationCallback
    ) {
        // 验证参数
        if (activationCode.trim().isEmpty()) {
            // Blank input fails synchronously, without any network call.
            callback.onError("激活码不能为空")
            return
        }
        
        // The device ID is checked after the code, so when both are blank only the code error is
        // reported.
        if (deviceId.trim().isEmpty()) {
            callback.onError("设备MAC地址不能为空")
            return
        }
        
        // The name is trimmed, may be empty, and is sent as is.
        val finalDeviceName = deviceName.trim().ifEmpty { "" }
        
        // 提交激活请求
        val activationRequest = ActivationRequest(
            deviceId = deviceId.trim(),
            deviceName = finalDeviceName,
            activationCode = activationCode.trim()
        )
        
        submitActivationRequest(activationRequest, callback)
    }
    
    /**
     * 提交激活请求到服务器
     */
    private fun submitActivationRequest(
        request: ActivationRequest,
        callback: ActivationCallback
    ) {
        // Request.Builder.url throws IllegalArgumentException for a malformed base URL, and the
        // outer catch reports that as a build failure.
        try {
            val jsonBody = gson.toJson(request)
            val requestBody = jsonBody.toRequestBody(JSON)
            
            // The path is appended directly to apiBaseUrl, so a base URL ending in a slash
            // produces a double slash.
            val httpRequest = Request.Builder()
                .url("$apiBaseUrl/devices/activate")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "IxbeRa Android App")
                .build()
            
            // enqueue returns immediately; one of the two overrides below runs later on an OkHttp
            // dispatcher thread.
            httpClient.newCall(httpRequest).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "激活请求失败", e)
                    // The kind of failure is chosen by searching the exception's message text,
                    // with the raw message as the fallback.
                    val errorMessage = when {
                        e.message?.contains("ConnectException") == true -> "无法连接到服务器，请检查网络"
                        e.message?.contains("SocketTimeoutException") == true -> "请求超时，请重试"
                        else -> "网络错误: ${e.message}"
                    }
                    callback.onError(errorMessage)
                }
                
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // string() reads and closes the whole body at once. A missing body becomes
                        // an empty string, which Gson parses to null, and the null check below
                        // reports that as a format error.
                        val responseBody = response.body?.string() ?: ""
                        val statusCode = response.code
                        
                        // isSuccessful covers status codes 200 to 299.
                        if (response.isSuccessful) {
                            // 激活成功
                            try {
                                val activationResponse = gson.fromJson(responseBody, ActivationResponse::class.java)
                                if (activationResponse != null) {
                                    callback.onSuccess(activationResponse)
                                } else {
                                    Log.w(TAG, "激活响应解析为null")
                                    callback.onError("服务器响应格式错误")
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "解析激活响应失败", e)
                                callback.onError("服务器响应解析失败")
                            }
                        } else {
                            // 处理HTTP错误状态码
                            var errorMessage = when (statusCode) {
                                404 -> "激活服务不可用"
                                400 -> "激活码无效或已被使用"
                                409 -> "设备已被激活"
                                401 -> "认证失败"
                                403 -> "无权限进行此操作"
                                500 -> "服务器内部错误"
                                else -> "激活失败 (HTTP $statusCode)"
                            }
                            
                            // 尝试从响应体中解析错误信息
                            if (responseBody.isNotEmpty()) {
                                try {
                                    // A non-empty message field in the body overrides the default:
                                    // 400 with {"message":"X"} reports X. A body that is not valid
                                    // JSON keeps the default.
                                    val errorResponse = gson.fromJson(responseBody, ErrorResponse::class.java)
                                    if (errorResponse != null) {
                                        val msg = errorResponse.message
                                        if (!msg.isNullOrEmpty()) {
                                            errorMessage = msg
                                        }
                                    }
                                } catch (e: Exception) {
                                    // 不是有效的错误JSON格式，使用默认错误信息
                                }
                            }
                            
                            callback.onError(errorMessage)
                        }
                    } catch (e: Exception) {
                        // Any other exception while reading the response ends in a generic error
                        // callback.
                        Log.e(TAG, "处理激活响应时发生错误", e)
                        callback.onError("处理服务器响应失败")
                    }
                }
            })
            
        } catch (e: Exception) {
            Log.e(TAG, "构建激活请求时发生错误", e)
            callback.onError("构建请求失败: ${e.message}")
        }
    }
    
    /**
     * 错误响应模型
     */
    data class ErrorResponse(
        @SerializedName("error") val error: String?,
        @SerializedName("message") val message: String?,
        @SerializedName("code") val code: Int?
    )
    
    /**
     * 关闭HTTP客户端
     */
    fun shutdown() {
        /**
         * Stops the dispatcher's executor and drops pooled connections, so the instance is not
         * meant for further activations afterward.
         */
        httpClient.dispatcher.executorService.shutdown()
        httpClient.connectionPool.evictAll()
    }
}
