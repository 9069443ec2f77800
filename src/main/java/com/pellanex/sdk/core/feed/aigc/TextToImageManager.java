/*
 * Runs text-to-image generation against a remote service in three stages: startTextToImage checks
 * input, then createAigcTask fetches auth info on the worker pool and posts a create request. A
 * returned task id is reported through onCreated and handed to startPolling, which queries the
 * task once per round until it succeeds, fails, times out or is canceled. Each round runs
 * doPolling on the pool, and scheduleNextPolling waits the interval on the main looper before
 * submitting the next round. Per-task state lives in five concurrent maps keyed by task id, which
 * cancelTextToImage and clearTaskResource read and clear, while queryByTaskId performs one
 * untracked query.
 */
package com.pellanex.sdk.core.feed.aigc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.api.ITextToImageCallback;
import com.pellanex.sdk.api.ITextToImageManager;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.common.okhttp.request.RequestCall;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.feed.model.AigcCreateResponse;
import com.pellanex.sdk.core.feed.model.AigcQueryResponse;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.SobLog;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 文生图管理类
 */
public class TextToImageManager implements ITextToImageManager {
    public final String TAG = "TextToImageManager";

    // 错误码定义
    public static final int AIGC_ERROR_INVALID_TEXT = -1;
    public static final int AIGC_ERROR_NO_TEXT = 9001;           // 文本为空
    public static final int AIGC_ERROR_INVALID_PARAM = 9002;     // 参数无效
    public static final int AIGC_ERROR_QUERY_FAILED = 9003;      // 查询失败
    public static final int AIGC_ERROR_QUERY_TIMEOUT = 9004;     // 查询超时
    public static final int AIGC_ERROR_CANCELED = 9005;          // 已取消
    public static final int AIGC_ERROR_UNKNOWN = 9000;           // 未知错误
    public static final int AIGC_ERROR_QUOTA_EXCEEDED = 4001;    // 配额超限

    // HTTP 状态码
    public static final int AIGC_ERROR_UNAUTHORIZED = 401;       // 鉴权失败

    // 轮询相关
    public static final int AIGC_MAX_POLLING_RETRY = 120;        // 最大轮询次数
    /**
     * Milliseconds, passed to Handler.postDelayed. Across 120 rounds the waits between queries add
     * up to about 119 seconds, plus each round's own auth and request time.
     */
    public static final long AIGC_POLLING_INTERVAL = 1000;       // 轮询间隔（1秒）

    /**
     * Created on the first getInstance call and returned on every later one.
     */
    public static TextToImageManager instance;

    /**
     * Holds the application context rather than the caller's, so the long-lived singleton keeps no
     * Activity or other short-lived context alive.
     */
    public final Context mContext;
    /**
     * One Gson instance parses create and query responses for all tasks.
     */
    public final Gson mGson = new Gson();
    /**
     * Runs task creation, single queries and polling rounds. With an unbounded queue the pool
     * never grows past its two core threads, and extra work waits in the queue, where
     * cancelTextToImage can still remove a pending polling round.
     */
    public final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(
            2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>()
    );

    // 记录每个taskId的网络请求和Runnable
    public final ConcurrentHashMap<String, RequestCall> mTaskCallMap = new ConcurrentHashMap<>();
    /**
     * Holds the most recent polling Runnable per task. Each round replaces it, so
     * cancelTextToImage can only remove the round that is still waiting in the executor queue.
     */
    public final ConcurrentHashMap<String, Runnable> mPollingTaskMap = new ConcurrentHashMap<>();
    /**
     * Callbacks are keyed by a temporary id during creation and then by the real task id, which is
     * how cancelTextToImage finds the callback to send onCanceled to.
     */
    public final ConcurrentHashMap<String, ITextToImageCallback> mTaskCallbackMap = new ConcurrentHashMap<>();
    /**
     * Counts polling rounds per task, from the 0 set by startPolling up to AIGC_MAX_POLLING_RETRY.
     */
    public final ConcurrentHashMap<String, Integer> mPollCountMap = new ConcurrentHashMap<>();
    // 每个taskId的取消状态（true表示已取消）
    public final ConcurrentHashMap<String, Boolean> mIsCanceledMap = new ConcurrentHashMap<>();

    /**
     * Requires a non-null context, and only its application context is kept.
     */
    public TextToImageManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Builds the manager from the SDK context on the first call.
     */
    public static TextToImageManager getInstance() {
        if (instance == null) {
            instance = new TextToImageManager(StarBurstSdk.getInstance().getSdkContext());
        }
        return instance;
    }

    /**
     * Validates on the caller's thread, so invalid input is reported synchronously through onError
     * with an empty task id. Valid input returns at once, and creation continues on the pool.
     */
    @Override
    public void startTextToImage(String text, int imgWidth, int imgHeight, int styleId, final ITextToImageCallback callback) {
        // The interface passes (prompt, width, height, styleId); one image is asked for, and the
        // create body has no style field.
        int imgNum = 1;
        // 1. 参数校验
        if (TextUtils.isEmpty(text) || imgNum <= 0 || imgWidth <= 0 || imgHeight <= 0 || callback == null) {
            // A null callback makes the call a silent no-op. Both sizes must be at least 1.
            SobLog.d(TAG, "startTextToImage: 入参无效");
            // Example: text "cat" with width 512 and height 0 fails the height check and yields
            // onError("", 9002, ...) before any pool work is queued.
            if (callback != null) {
                callback.onError("", AIGC_ERROR_INVALID_PARAM,
                        "入参无效，请检查提示词、图片数量及尺寸");
            }
            return;
        }

        // 2. 异步执行任务创建
        mExecutor.execute(() -> createAigcTask(text, imgNum, imgWidth, imgHeight, callback));
    }

    /**
     * One-shot query: no polling follows, and the request is not stored in mTaskCallMap, so
     * cancelTextToImage cannot stop it.
     */
    @Override
    public void queryByTaskId(String taskId, final ITextToImageCallback callback) {
        // 1. 参数校验
        if (TextUtils.isEmpty(taskId) || callback == null) {
            SobLog.d(TAG, "queryByTaskId: 入参无效");
            if (callback != null) {
                callback.onError("", AIGC_ERROR_INVALID_PARAM,
                        "入参无效，请检查任务ID");
            }
            return;
        }

        // 2. 异步执行任务查询
        mExecutor.execute(() -> queryAigcTask(taskId, callback));
    }

    /**
     * Cancels in three steps: it sets the flag, cancels the in-flight HTTP call if it is still
     * live, and removes a polling round that is still queued. A round that is already running is
     * stopped by the flag instead.
     */
    @Override
    public void cancelTextToImage(String taskId) {
        // 校验taskId
        if (TextUtils.isEmpty(taskId)) {
            SobLog.d(TAG, "cancelTextToImage: taskId为空");
            return;
        }

        // The flag is set before anything else, so a polling round that checks it while the steps
        // below run already stops.
        mIsCanceledMap.put(taskId, true);
        // Passed to onCanceled. It stays true unless an exception is thrown below, even when
        // nothing was in flight to cancel.
        boolean canceled = true;
        try {
            RequestCall requestCall = mTaskCallMap.get(taskId);
            if (requestCall != null && requestCall.getCall() != null
                    && !requestCall.getCall().isCanceled()) {
                // Whatever the request's callbacks do after this, any follow-up round from
                // scheduleNextPolling stops at its canceled check.
                requestCall.cancel();
                SobLog.d(TAG, "cancelTextToImage: 取消HTTP请求，taskId=" + taskId);
            }

            Runnable pollingRunnable = mPollingTaskMap.get(taskId);
            if (pollingRunnable != null) {
                // ThreadPoolExecutor.remove succeeds only while the Runnable is still queued. A
                // false result means it has started, has finished or was never queued.
                boolean removed = mExecutor.remove(pollingRunnable);
                SobLog.d(TAG, "cancelTextToImage: 移除轮询任务，result=" + removed + ", taskId=" + taskId);
            }
        } catch (Exception e) {
            SobLog.d(TAG, "cancelTextToImage: 异常，taskId=" + taskId + ", e=" + e.getMessage());
            canceled = false;
        } finally {
            // 清理前先取出回调，否则回调已被移除
            ITextToImageCallback callback = mTaskCallbackMap.get(taskId);
            // Clears every map entry for the task, including the canceled flag.
            clearTaskResource(taskId);
            // Kept set, so a round in flight or waiting for its delay stops at its cancel check.
            mIsCanceledMap.put(taskId, true);
            if (callback != null) {
                // If the task is no longer known here, for example because it already finished and
                // was cleared, no onCanceled is delivered.
                callback.onCanceled(taskId, canceled);
            }
        }
    }

    /**
     * 清理指定taskId的资源
     */
    public final void clearTaskResource(String taskId) {
        // Removing a missing key has no effect, so a second call for the same task, as cancel and
        // a stopping poll round may both make, changes nothing.
        mTaskCallMap.remove(taskId);
        mPollingTaskMap.remove(taskId);
        mTaskCallbackMap.remove(taskId);
        mPollCountMap.remove(taskId);
        mIsCanceledMap.remove(taskId);
    }

    /**
     * 创建AIGC任务
     */
    public final void createAigcTask(final String text, final int imgNum, final int imgWidth,
                                final int imgHeight, final ITextToImageCallback callback) {
        // 1. 获取鉴权信息
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfo) {
                // A null auth result ends creation with 401 before anything is registered in the
                // maps.
                if (authInfo == null) {
                    SobLog.d(TAG, "createAigcTask: 鉴权信息为空");
                    callback.onError("", AIGC_ERROR_UNAUTHORIZED,
                            "鉴权失败：未获取到有效鉴权信息");
                    return;
                }

                // 构建请求体
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("scene", "voice_to_picture");
                    jsonObject.put("prompt", text);
                    jsonObject.put("count", imgNum);
                    jsonObject.put("userId", "myUserId");
                    jsonObject.put("width", imgWidth);
                    jsonObject.put("height", imgHeight);
                } catch (Exception e) {
                    SobLog.d(TAG, "createAigcTask: 构建请求体失败");
                    callback.onError("", AIGC_ERROR_INVALID_PARAM,
                            "请求体构建失败：" + e.getMessage());
                    return;
                }

                // Rewrites the endpoint when a custom domain is set. String.replace swaps every
                // occurrence of the base URL text, so a URL that starts with HTTP_BASE_URL gets
                // CUSTOM_DOMAIN as its prefix instead.
                String url = NetworkConstants.FEED_AIGC_GEN_ASYNC_URL;
                if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) url = url.replace(NetworkConstants.HTTP_BASE_URL, NetworkConstants.CUSTOM_DOMAIN);
                // The request is built here but not sent until execute below, so it can be
                // registered in the maps first.
                final RequestCall requestCall = OkHttpUtils.postString()
                        .url(url)
                        .addCommonHeaders(authInfo)
                        .addPpeHeadersIfNeeded()
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(jsonObject.toString())
                        .build();

                // 使用临时taskId记录网络请求，创建成功后以真实taskId记录回调
                final String tempTaskId = "TEMP_" + NtpTimeSync.getAdjustedTime();
                // The temporary id lasts only until a response or error arrives. Callers never see
                // it, because onCreated receives the server's id.
                mTaskCallMap.put(tempTaskId, requestCall);
                mTaskCallbackMap.put(tempTaskId, callback);

                // The work happens in parseNetworkResponse, which returns null, and onResponse is
                // empty, so every callback for the create call comes from the parse step or
                // onError.
                requestCall.execute(new Callback() {

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws IOException {
                        // Temporary entries are dropped before the body is read, so they are gone
                        // whatever the outcome, including when reading throws.
                        mTaskCallMap.remove(tempTaskId);
                        mTaskCallbackMap.remove(tempTaskId);

                        if (response.isSuccessful() && response.body() != null) {
                            // A response body can be read only once, so this string is the only
                            // copy that gets parsed.
                            String json = response.body().string();
                            AigcCreateResponse createResponse = mGson.fromJson(json, AigcCreateResponse.class);

                            // Gson returns null for an empty body, which is reported as a parse
                            // failure.
                            if (createResponse == null) {
                                SobLog.d(TAG, "createAigcTask: 解析响应为空");
                                callback.onError("", AIGC_ERROR_QUERY_FAILED, "响应解析失败");
                                return null;
                            }

                            String taskId = createResponse.getTaskId();
                            // 判断是否成功
                            if (createResponse.isSuccess() && !TextUtils.isEmpty(taskId)) {
                                SobLog.d(TAG, "createAigcTask: 任务创建成功，taskId=" + taskId);
                                // 更新taskId映射
                                mTaskCallbackMap.put(taskId, callback);
                                // onCreated comes before polling starts, so the caller has the
                                // task id before any onProcessing for it and can already pass it
                                // to cancelTextToImage.
                                callback.onCreated(taskId);
                                // 开始轮询任务结果
                                startPolling(taskId, callback);
                            } else {
                                SobLog.d(TAG, "createAigcTask: 任务创建失败");
                                // A response that parses but lacks a success flag or a task id is
                                // reported with the server's message, and taskId may be null or
                                // empty here.
                                callback.onError(taskId, AIGC_ERROR_QUERY_FAILED,
                                        "任务创建失败：" + createResponse.getMsg());
                            }
                        } else {
                            // HTTP错误
                            int code = response.code();
                            String errMsg = "HTTP失败，状态码：" + code;
                            SobLog.d(TAG, "createAigcTask: " + errMsg);
                            // The raw HTTP status becomes the error code, so a 500 gives
                            // onError("", 500, ...). For a 401, the token is reported to
                            // AuthInfoManager after the caller is told.
                            callback.onError("", code, errMsg);
                            if (code == AIGC_ERROR_UNAUTHORIZED) {
                                AuthInfoManager.tokenError(mContext, authInfo);
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        mTaskCallMap.remove(tempTaskId);
                        mTaskCallbackMap.remove(tempTaskId);
                        SobLog.d(TAG, "createAigcTask: 网络异常");
                        // Transport failures report 9000 with an empty task id, because no server
                        // id exists yet.
                        callback.onError("", AIGC_ERROR_UNKNOWN, "网络异常：" + e.getMessage());
                    }

                    @Override
                    public void onResponse(Object response, int id) {

                    }
                });
            }

            @Override
            public void onLoadFailed() {
                // Creation ends if auth cannot be fetched, and nothing has been registered yet.
                SobLog.d(TAG, "createAigcTask: 拉取鉴权失败");
                callback.onError("", AIGC_ERROR_UNAUTHORIZED,
                        "鉴权失败：无法拉取鉴权信息");
            }
        });
    }

    /**
     * 按taskId查询一次任务结果
     */
    public final void queryAigcTask(final String taskId, final ITextToImageCallback callback) {
        // 获取鉴权信息
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfo) {
                // Every failure in a single query reports the caller's taskId, unlike creation,
                // which reports an empty id.
                if (authInfo == null) {
                    SobLog.d(TAG, "queryAigcTask: 鉴权信息为空，taskId=" + taskId);
                    callback.onError(taskId, AIGC_ERROR_UNAUTHORIZED,
                            "鉴权失败：未获取到有效鉴权信息");
                    return;
                }

                // 构建请求体
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("taskId", taskId);
                    jsonObject.put("userId", "myUserId");
                } catch (Exception e) {
                    SobLog.d(TAG, "queryAigcTask: 构建请求体失败，taskId=" + taskId);
                    callback.onError(taskId, AIGC_ERROR_INVALID_PARAM,
                            "请求体构建失败：" + e.getMessage());
                    return;
                }

                String url = NetworkConstants.FEED_AIGC_GEN_ASYNC_QUERY_URL;
                if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) url = url.replace(NetworkConstants.HTTP_BASE_URL, NetworkConstants.CUSTOM_DOMAIN);
                // The request is never stored in mTaskCallMap, so cancelTextToImage has no handle
                // on it.
                OkHttpUtils.postString()
                        .url(url)
                        .addCommonHeaders(authInfo)
                        .addPpeHeadersIfNeeded()
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(jsonObject.toString())
                        .build()
                        .execute(new Callback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                String errMsg = "网络异常：" + e.getMessage();
                                SobLog.d(TAG, "queryAigcTask: " + errMsg + ", taskId=" + taskId);
                                callback.onError(taskId, AIGC_ERROR_UNKNOWN, errMsg);
                            }

                            @Override
                            public Object parseNetworkResponse(Response response, int id) throws IOException {
                                if (response.isSuccessful() && response.body() != null) {
                                    String json = response.body().string();
                                    SobLog.d(TAG, "queryAigcTask: 响应数据，taskId=" + taskId + ", json=" + json);
                                    AigcQueryResponse queryResponse = mGson.fromJson(json, AigcQueryResponse.class);

                                    if (queryResponse == null) {
                                        SobLog.d(TAG, "queryAigcTask: 响应解析为空，taskId=" + taskId);
                                        callback.onError(taskId, AIGC_ERROR_QUERY_FAILED, "响应解析失败");
                                        return null;
                                    }

                                    // Processing is checked before success here, the reverse of
                                    // doPolling's order. A single query always reports round
                                    // number 1, because it keeps no counter.
                                    if (queryResponse.isProcessing()) {
                                        SobLog.d(TAG, "queryAigcTask: 任务处理中，taskId=" + taskId
                                                + ", status=" + queryResponse.getStatusDesc());
                                        callback.onProcessing(taskId, 1);
                                    } else if (queryResponse.isSuccess()
                                            && queryResponse.getImageList() != null
                                            && !queryResponse.getImageList().isEmpty()) {
                                        SobLog.d(TAG, "queryAigcTask: 任务成功，taskId=" + taskId
                                                + ", 图片数量=" + queryResponse.getImageList().size());
                                        callback.onSuccess(taskId, queryResponse.getImageList());
                                    } else {
                                        String errMsg;
                                        // Falls back to a fixed message when the server gives no
                                        // status description.
                                        if (TextUtils.isEmpty(queryResponse.getStatusDesc())) {
                                            errMsg = "任务查询失败";
                                        } else {
                                            errMsg = queryResponse.getStatusDesc();
                                        }
                                        // The server's own status code is passed through, not a
                                        // code defined by this class.
                                        int statusCode = queryResponse.getStatusCode();
                                        SobLog.d(TAG, "queryAigcTask: 任务失败，taskId=" + taskId
                                                + ", code=" + statusCode + ", msg=" + errMsg);
                                        callback.onError(taskId, statusCode, errMsg);
                                    }
                                } else {
                                    // HTTP错误
                                    int code = response.code();
                                    String errMsg = "HTTP请求失败，状态码：" + code;
                                    SobLog.d(TAG, "queryAigcTask: " + errMsg + ", taskId=" + taskId);
                                    // Here the token is reported before the caller's onError, the
                                    // opposite order from createAigcTask.
                                    if (code == AIGC_ERROR_UNAUTHORIZED) {
                                        AuthInfoManager.tokenError(mContext, authInfo);
                                    }
                                    callback.onError(taskId, code, errMsg);
                                }
                                return null;
                            }

                            @Override
                            public void onResponse(Object response, int id) {

                            }
                        });
            }

            @Override
            public void onLoadFailed() {
                // A failed auth load is final for a single query, while doPolling retries it.
                SobLog.d(TAG, "queryAigcTask: 拉取鉴权失败，taskId=" + taskId);
                callback.onError(taskId, AIGC_ERROR_UNAUTHORIZED,
                        "鉴权失败：无法拉取鉴权信息");
            }
        });
    }

    /**
     * 开始轮询任务结果
     */
    public final void startPolling(final String taskId, final ITextToImageCallback callback) {
        // Resets the round counter, so the first doPolling reads 0 and reports round 1.
        mPollCountMap.put(taskId, 0);

        // 提交第一次轮询任务
        java.lang.Runnable pollingRunnable = () -> doPolling(taskId, callback);
        // Registered before it is submitted, so a cancel that arrives right away finds it and can
        // remove it from the queue.
        mPollingTaskMap.put(taskId, pollingRunnable);
        mExecutor.execute(pollingRunnable);
    }

    /**
     * 执行轮询查询（在线程池线程执行）
     */
    public final void doPolling(final String taskId, final ITextToImageCallback callback) {
        // 检查是否已取消
        if (mIsCanceledMap.getOrDefault(taskId, false)) {
            // The cancel flag is checked first, so a round submitted before the flag was set stops
            // here with no query and no further callbacks.
            SobLog.d(TAG, "doPolling: 任务已取消，终止轮询，taskId=" + taskId);
            // Stops silently. cancelTextToImage delivers onCanceled itself.
            clearTaskResource(taskId);
            return;
        }

        // 检查轮询次数
        int retryCount = mPollCountMap.getOrDefault(taskId, 0);
        // Worked example: the first round reads 0, stores 1 and reports onProcessing(taskId, 1).
        // The 120th round reads 119 and still queries, and the round after that reads 120 and ends
        // with 9004.
        if (retryCount >= AIGC_MAX_POLLING_RETRY) {
            SobLog.d(TAG, "doPolling: 轮询超时，taskId=" + taskId);
            // The 120-second text follows from the count and the one-second delay, although each
            // round also spends time on auth and the request.
            callback.onError(taskId, AIGC_ERROR_QUERY_TIMEOUT, "轮询超时（120秒）");
            clearTaskResource(taskId);
            return;
        }

        // 更新轮询次数
        mPollCountMap.put(taskId, retryCount + 1);
        // Reported before the query, once per round, including rounds whose query later fails.
        callback.onProcessing(taskId, retryCount + 1);

        // 获取鉴权信息
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfo) {
                // Unlike creation and single queries, each auth or request failure here only
                // schedules another round, and those rounds still count toward the limit.
                if (authInfo == null) {
                    SobLog.d(TAG, "doPolling: 鉴权信息为空");
                    // 鉴权失败，延迟后继续轮询
                    scheduleNextPolling(taskId, callback);
                    return;
                }

                // 构建请求体
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("taskId", taskId);
                    jsonObject.put("userId", "myUserId");
                } catch (Exception e) {
                    SobLog.d(TAG, "doPolling: 构建请求体失败");
                    scheduleNextPolling(taskId, callback);
                    return;
                }

                String url = NetworkConstants.FEED_AIGC_GEN_ASYNC_QUERY_URL;
                if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) url = url.replace(NetworkConstants.HTTP_BASE_URL, NetworkConstants.CUSTOM_DOMAIN);
                // The request is stored under the real task id before it is sent, so
                // cancelTextToImage can cancel it while it is in flight.
                final RequestCall requestCall = OkHttpUtils.postString()
                        .url(url)
                        .addCommonHeaders(authInfo)
                        .addPpeHeadersIfNeeded()
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(jsonObject.toString())
                        .build();

                // 记录请求
                mTaskCallMap.put(taskId, requestCall);

                requestCall.execute(new Callback() {
                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws IOException {
                        // Dropped as soon as a response arrives, so the request can no longer be
                        // canceled through the map after this point.
                        mTaskCallMap.remove(taskId);

                        if (response.isSuccessful() && response.body() != null) {
                            String json = response.body().string();
                            AigcQueryResponse queryResponse = mGson.fromJson(json, AigcQueryResponse.class);

                            // A null parse is treated as transient and retried after the interval.
                            if (queryResponse == null) {
                                SobLog.d(TAG, "doPolling: 解析响应为空");
                                scheduleNextPolling(taskId, callback);
                                return null;
                            }

                            // 再次检查是否已取消
                            if (mIsCanceledMap.getOrDefault(taskId, false)) {
                                // A cancel that lands while the query is in flight stops here,
                                // even if the response carries images. cancelTextToImage
                                // delivers onCanceled itself.
                                clearTaskResource(taskId);
                                return null;
                            }

                            // 判断生图是否成功
                            if (queryResponse.isSuccess()
                                    && queryResponse.getImageList() != null
                                    && !queryResponse.getImageList().isEmpty()) {
                                // 生图成功
                                SobLog.d(TAG, "doPolling: 生图成功，taskId=" + taskId);
                                // The images are reported before the task's entries are cleared.
                                callback.onSuccess(taskId, queryResponse.getImageList());
                                clearTaskResource(taskId);
                            } else if (queryResponse.isProcessing()) {
                                // 任务处理中，继续轮询
                                SobLog.d(TAG, "doPolling: 任务处理中，taskId=" + taskId);
                                // Success is checked before the processing state. A response that
                                // is still processing schedules the next round.
                                scheduleNextPolling(taskId, callback);
                            } else {
                                // 生图失败
                                SobLog.d(TAG, "doPolling: 生图失败，taskId=" + taskId);
                                // A final failure always reports 9003 with the server's status
                                // description appended, and the server's status code is dropped,
                                // unlike in queryAigcTask.
                                callback.onError(taskId, AIGC_ERROR_QUERY_FAILED,
                                        "生图失败：" + queryResponse.getStatusDesc());
                                clearTaskResource(taskId);
                            }
                        } else {
                            // HTTP错误，延迟后继续轮询
                            SobLog.d(TAG, "doPolling: HTTP失败，状态码=" + response.code());
                            // HTTP errors, 401 included, do not end polling. Each one only uses up
                            // a round, so repeated failures end in the 9004 timeout.
                            if (response.code() == AIGC_ERROR_UNAUTHORIZED) {
                                // 鉴权失败，上报token异常
                                AuthInfoManager.tokenError(mContext, authInfo);
                            }
                            scheduleNextPolling(taskId, callback);
                        }
                        return null;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Network errors clear the stored request and retry after the interval,
                        // just like any other failed round.
                        mTaskCallMap.remove(taskId);
                        SobLog.d(TAG, "doPolling: 网络异常");
                        // 网络失败，延迟后继续轮询
                        scheduleNextPolling(taskId, callback);
                    }

                    @Override
                    public void onResponse(Object response, int id) {

                    }
                });
            }

            @Override
            public void onLoadFailed() {
                // Handled the same way as a null auth result: the round is spent and the next one
                // is scheduled.
                SobLog.d(TAG, "doPolling: 拉取鉴权失败");
                // 鉴权失败，延迟后继续轮询
                scheduleNextPolling(taskId, callback);
            }
        });
    }

    /**
     * 安排下次轮询（延迟1秒）
     */
    public final void scheduleNextPolling(final String taskId, final ITextToImageCallback callback) {
        // 在主线程使用Handler延迟
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // 再次检查是否已取消
            if (mIsCanceledMap.getOrDefault(taskId, false) || mExecutor.isShutdown()) {
                // Checked when the delay expires, not when it is set. A cancel or release during
                // the one-second wait stops the chain here, and the round is not submitted to a
                // pool that is already shut down.
                return;
            }

            // 提交下一次轮询
            java.lang.Runnable pollingRunnable = () -> doPolling(taskId, callback);
            // The timer runs on the main looper, but the query does not. The new Runnable goes
            // back to the pool and replaces the stored one that cancelTextToImage would remove.
            mPollingTaskMap.put(taskId, pollingRunnable);
            mExecutor.execute(pollingRunnable);
        }, AIGC_POLLING_INTERVAL);
    }

    /**
     * 释放资源
     */
    public void release() {
        // shutdown lets queued and running work finish but rejects new submissions, and
        // scheduleNextPolling checks isShutdown so pending delays end without submitting. A second
        // call to release has no further effect.
        if (!mExecutor.isShutdown()) {
            mExecutor.shutdown();
            SobLog.d(TAG, "TextToImageManager: 释放线程池");
        }
    }
}
