/*
 * Polls a remote query endpoint for each file task id on a fixed delay until the server gives a
 * final result, and reports each outcome to a listener. addTask schedules pollTaskStatus on a
 * single scheduler thread. Each run loads auth info, posts the task id with signed headers, parses
 * the reply with Gson, and hands it to handleResult, which decides whether to keep polling. The
 * tasks map holds each id's scheduled future, and inFlight stops a new query for an id from
 * starting while its last one is unanswered. Until setListener is called, every outcome is
 * silently skipped.
 */
package com.pellanex.sdk.business

import android.text.TextUtils
import com.google.gson.GsonBuilder
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.model.FileTaskResult
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.SobLog
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class FileResultTaskPoller {

    private val TAG = "FileResultTaskPoller"
    /**
     * One thread runs every scheduled poll, so two poll runs never execute at the same moment.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val tasks = ConcurrentHashMap<String, ScheduledFuture<*>>()
    // Task ids whose query has been sent and has not yet been answered.
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    private var listener: ITaskProcessStatusListener? = null

    fun setListener(listener: ITaskProcessStatusListener) {
        this.listener = listener
    }

    fun addTask(taskId: String) {
        // A repeated id is ignored while it is still scheduled. Once cancelTask removes it, the
        // same id can be added again.
        if (tasks.containsKey(taskId)) return

        // The first poll starts at once (delay 0), and each later one starts 5 seconds after the
        // previous run returns. A run returns as soon as auth loading begins, so the delay does
        // not wait for the HTTP reply.
        val future = executor.scheduleWithFixedDelay(
            { pollTaskStatus(taskId) },
            0,
            5,  // Poll every 5 seconds
            TimeUnit.SECONDS
        )
        tasks[taskId] = future
    }

    fun cancelTask(taskId: String) {
        val future = tasks[taskId]
        // cancel(true) stops later scheduled runs for this id. Removing the id afterwards lets
        // addTask accept it again.
        future?.cancel(true)
        tasks.remove(taskId)
    }

    fun pollTaskStatus(taskId: String) {
        // Skip this run while the previous query for the same task is still pending.
        if (!inFlight.add(taskId)) return
        AuthInfoManager.getAuthInfo(StarBurstSdk.getInstance().sdkContext, object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                val requestMap = JSONObject().apply {
                    put("taskId", taskId)
                }

                var url = "https://ainf.tis.cn-beijing.volces.com/tis/ai/audio/device/asr/byfile/query"
                
                // If custom domain is provided, replace the base domain
                if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
                    // Only the base part is swapped, so the path of the query stays the same on
                    // the custom domain.
                    url = url.replace("https://ainf.tis.cn-beijing.volces.com", NetworkConstants.CUSTOM_DOMAIN)
                }

                OkHttpUtils.postString()
                    .url(url)
                    .addHeader("appId", authInfoRes.appId)
                    .addHeader("token", authInfoRes.token)
                    .addHeader("productKey", authInfoRes.productKey)
                    .addHeader("deviceName", authInfoRes.deviceName)
                    .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                    .addHeader("sign", authInfoRes.businessSign)
                    .addHeader("signMethod", "hmacsha256")
                    .addPpeHeadersIfNeeded()
                    .content(requestMap.toString())
                    .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                    .build()
                    .execute(object : Callback<Any?>() {
                        override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                            response?.use {
                                SobLog.d(TAG, "Response for taskId $taskId: $it")
                                if (!it.isSuccessful) {
                                    listener?.onFailure(taskId, "HTTP error: ${it.code}")
                                    // The guard is cleared here because this early return skips
                                    // the removal at the end of the method.
                                    inFlight.remove(taskId)
                                    return null
                                }
                                try {
                                    // An empty body makes Gson return null. Passing null to
                                    // handleResult's non-null parameter then throws, and the catch
                                    // reports it as a parse error.
                                    val responseBody = it.body?.string() ?: ""
                                    val gsonBuilder = GsonBuilder().registerTypeAdapter(
                                        FileTaskResult.AudioPiece::class.java,
                                        FileTaskResult.AudioPiece.Deserializer()
                                    ).create()
                                    val result = gsonBuilder.fromJson(
                                        responseBody,
                                        FileTaskResult::class.java
                                    )
                                    handleResult(taskId, result)
                                } catch (e: Exception) {
                                    listener?.onFailure(taskId, "Parse error: ${e.message}")
                                }
                            }
                            // Both the handled-result path and the parse-error path reach this
                            // line, which frees the id for the next scheduled run.
                            inFlight.remove(taskId)
                            return null
                        }

                        override fun onResponse(response: Any?, id: Int) {
                        }

                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            // A transport error stops polling for this id for good. An HTTP error
                            // status only reports a failure and leaves the schedule running.
                            cancelTask(taskId)
                            inFlight.remove(taskId)
                            listener?.onFailure(taskId, "Error callback: ${e?.message}")
                        }
                    })
            }

            override fun onLoadFailed() {
                // The task stays scheduled, so the next run tries to load auth info again.
                inFlight.remove(taskId)
                listener?.onFailure(taskId, "Error code: Auth info load failed")
            }
        })
    }

    fun handleResult(taskId: String, result: FileTaskResult) {
        // For example, code 2001 reports progress and keeps polling, 200 cancels and reports
        // success, and any other code such as 500 cancels and reports failure.
        when (result.code) {
            200 -> { // Success
                cancelTask(taskId)
                listener?.onSuccess(taskId, result)
            }
            2000, 2001 -> { // Still processing
                listener?.onProcessing(taskId, result.code)
            }
            else -> {
                cancelTask(taskId)
                listener?.onFailure(taskId, "Error code: ${result.code}, msg: ${result.msg}")
            }
        }
    }

    fun removeAll() {
        // The futures are cancelled but the executor stays alive, so addTask still works
        // afterwards.
        tasks.forEach { it.value.cancel(true) }
        tasks.clear()
    }

    fun shutdown() {
        // shutdownNow ends the executor permanently, and any later addTask will have its schedule
        // rejected by the executor.
        executor.shutdownNow()
        tasks.clear()
    }
}
