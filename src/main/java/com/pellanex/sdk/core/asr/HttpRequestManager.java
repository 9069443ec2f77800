/*
 * Streams server-sent-event results for three text tasks (translation, travel info extraction and
 * summary) through one shared singleton. Each entry method stores the caller's callback and loads
 * auth info asynchronously. When that succeeds, it builds a JSON POST with the auth and debug
 * headers and passes it to doRequest. doRequest cancels any previous stream and opens a new one
 * whose listener forwards parsed events, close and failure to the stored callback. Reflection
 * helpers pick whichever OkHttp SSE factory and RequestBody.create signature exists at runtime.
 * init must run before any request so the client and context are set.
 */
package com.pellanex.sdk.core.asr;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.api.ISplitRequestCallback;
import com.pellanex.sdk.StringBuilderLogger;
import com.pellanex.sdk.StringConcatLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.req.AsrSse;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SobLog;
import com.pellanex.sdk.utils.StarburstConfig;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.sse.RealEventSource;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestManager {

    /**
     * Content type for every request body built here; addCommonHeaders also adds its own
     * Content-Type header.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json;charset=utf-8");
    public static HttpRequestManager instance;
    public final String TAG = "HttpRequestManager";
    public EventSource currentEventSource;
    private volatile int requestSeq;
    public OkHttpClient mOkHttpClient;
    public Context mContext;
    public ISplitRequestCallback splitRequestCallback;

    public HttpRequestManager() {
    }

    /**
     * Lazily creates the shared instance on the first call; callers still need init on it before
     * sending requests.
     */
    public static HttpRequestManager getInstance() {
        if (instance == null) {
            instance = new HttpRequestManager();
        }
        return instance;
    }

    /**
     * The context is later handed to AuthInfoManager and the client to the SSE helper, so a
     * request made before init passes null for both.
     */
    public void init(Context context) {
        this.mContext = context;
        mOkHttpClient = OkHttpUtils.getInstance().getOkHttpClient();
    }

    /**
     * Overwritten by every successful auth load in the entry methods and read by onFailure when a
     * 401 triggers a token refresh.
     */
    public AuthInfoRes authInfoRes;

    /**
     * add common headers
     *
     * @param builder request builder
     * @param res     authInfoRes
     */
    public final void addCommonHeaders(Request.Builder builder, AuthInfoRes res) {
        // Every value except the timestamp comes from res, so res must be non-null; the timestamp
        // is read from a static field of AliAgentImpl at call time.
        builder.addHeader("appId", res.getAppId())
                .addHeader("token", res.getToken())
                .addHeader("productKey", res.getProductKey())
                .addHeader("deviceName", res.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", res.getBusinessSign())
                .addHeader("Content-Type", "application/json")
                .addHeader("signMethod", "hmacsha256");

        // Debug entries are added after the standard headers; addHeader appends rather than
        // replaces, so a debug key equal to a standard name sends both values.
        if (StarburstConfig.debugConfig != null) {
            SobLog.d(TAG, "addHeader ==> " + new Gson().toJson(StarburstConfig.debugConfig));
            for (String key : StarburstConfig.debugConfig.keySet()) {
                String value = StarburstConfig.debugConfig.get(key);
                builder.addHeader(key, value);
                SobLog.d(TAG, "addHeader ==> " + key + "==>" + value);
            }
        }
    }

    /**
     * SSE connection compatibility layer - supports both OkHttp 4.x and 5.x
     *
     * @param client OkHttpClient instance
     * @param request HTTP request
     * @param listener SSE event listener
     * @return EventSource instance
     */
    public final EventSource newSseConnectionCompat(OkHttpClient client, Request request,
                                              EventSourceListener listener) {
        // If EventSources is missing, the RealEventSource path runs; any other reflective failure
        // is wrapped as "SSE init failed" and the fallback is never tried.
        try {
            // Try EventSources.createFactory(client).newEventSource(request, listener)
            Class<?> eventSourcesClass = Class.forName("okhttp3.sse.EventSources");

            // Create factory instance
            java.lang.reflect.Method createFactoryMethod = eventSourcesClass.getMethod(
                    "createFactory", OkHttpClient.class);
            // createFactory is static, so it is invoked with a null target.
            Object factory = createFactoryMethod.invoke(null, client);

            // Create EventSource instance
            java.lang.reflect.Method newEventSourceMethod = EventSource.Factory.class.getMethod(
                    "newEventSource", Request.class, EventSourceListener.class);
            // The returned EventSource is the handle doRequest stores so a later request or
            // cancelRequest can cancel it.
            return (EventSource) newEventSourceMethod.invoke(factory, request, listener);

        } catch (ClassNotFoundException e) {
            // Class not found - fall back to RealEventSource
            try {
                // On this path the constructor alone does not start the stream; the connect call
                // below opens it with the given client.
                Class<?> realEventSourceClass = RealEventSource.class;

                // Create RealEventSource instance
                java.lang.reflect.Constructor<?> constructor = realEventSourceClass.getConstructor(
                    Request.class, EventSourceListener.class);
                Object realEventSource = constructor.newInstance(request, listener);

                // Call connect method
                java.lang.reflect.Method connectMethod = realEventSourceClass.getMethod(
                    "connect", OkHttpClient.class);
                connectMethod.invoke(realEventSource, client);

                return (EventSource) realEventSource;

            } catch (Exception ex) {
                // This exception, like the one below, propagates out of doRequest into the auth
                // callback that called it.
                throw new RuntimeException("SSE init failed for OkHttp 4.x", ex);
            }

        } catch (Exception e) {
            throw new RuntimeException("SSE init failed", e);
        }
    }

    /**
     * RequestBody compatibility layer - supports both OkHttp 4.x and 5.x
     *
     * @param mediaType media type
     * @param content content string
     * @return RequestBody instance
     */
    public final RequestBody createRequestBodyCompat(MediaType mediaType, String content) {
        // The create(String, MediaType) signature is tried first; only NoSuchMethodException leads
        // to the create(MediaType, String) form, and other failures are wrapped and thrown.
        try {
            // Try OkHttp 5.x way: RequestBody.create(String, MediaType)
            SobLog.d(TAG, "RequestBody.create for OkHttp 5.x");
            // create is static, so both reflective invokes pass a null target.
            java.lang.reflect.Method method5x = RequestBody.class.getMethod("create",
                String.class, MediaType.class);
            return (RequestBody) method5x.invoke(null, content, mediaType);
        } catch (NoSuchMethodException e) {
            // Fall back to OkHttp 4.x way: RequestBody.create(MediaType, String)
            SobLog.d(TAG, "Exception RequestBody.create change to OkHttp 4.x");
            try {
                java.lang.reflect.Method method4x = RequestBody.class.getMethod("create",
                    MediaType.class, String.class);
                return (RequestBody) method4x.invoke(null, mediaType, content);
            } catch (Exception ex) {
                throw new RuntimeException("RequestBody.create failed", ex);
            }
        } catch (Exception e) {
            throw new RuntimeException("RequestBody.create failed", e);
        }
    }

    /**
     * Unified request processing
     *
     * @param request OkHttp Request
     */
    public final void doRequest(Request request) {
        // Each call takes a new sequence number that its listener captures. Example: the first
        // request gets 1 and the next raises requestSeq to 2, so a late failure from the first
        // stream sees 1 != 2 and is dropped in onFailure.
        final int seq = ++requestSeq;
        // Cancel duplicate connections
        if (currentEventSource != null) {
            currentEventSource.cancel();
            currentEventSource = null;
        }

        // Establish SSE connection using compatibility layer
        EventSource eventSource = newSseConnectionCompat(mOkHttpClient, request, new EventSourceListener() {
            @Override
            public void onOpen(EventSource eventSource, Response response) {
                SobLog.d(TAG, "onOpen--");
            }

            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                // Each data payload is logged, then parsed into AsrSse and forwarded only when a
                // callback is set; the callback is read at event time, not when the request was
                // made.
                StringConcatLogger.concatAndLog("onEvent--", data, TAG);
                if (splitRequestCallback != null) {

                    AsrSse asrSse = JsonUtils.stringToObject(data, AsrSse.class);
                    splitRequestCallback.onResult(asrSse);
                }
            }

            @Override
            public void onClosed(EventSource eventSource) {
                // A normal end of stream is passed on as onClose.
                SobLog.d(TAG, "onClosed--");
                if (splitRequestCallback != null) {
                    splitRequestCallback.onClose();
                }
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, Response response) {
                // Failures from a superseded connection, including one cancelled by a newer
                // doRequest, return here before any logging, token refresh or callback.
                if (seq != requestSeq) {
                    return;
                }
                // A 401 is recognised by the response status or by "401" in the exception message.
                // It triggers a token refresh with the last stored auth info and skips the log
                // line. onError(10001) below still fires in both cases.
                if ((response != null && response.code() == 401)
                        || (t != null && !TextUtils.isEmpty(t.getMessage()) && t.getMessage().contains("401"))) {
                    AuthInfoManager.tokenError(mContext, authInfoRes);
                } else {
                    StringBuilderLogger.appendAndLog(new StringBuilder("onFailure: t = "),
                            t != null ? t.getMessage() : "null", TAG);
                }

                String body;
                try {
                    // A response body can be read only once. A null response, a null body or an
                    // IOException all yield the text "request fail", which is the message passed
                    // to onError.
                    body = response != null && response.body() != null ? response.body().string() : "request fail";
                } catch (IOException e) {
                    body = "request fail";
                }

                if (splitRequestCallback != null) {
                    splitRequestCallback.onError(10001, body);
                }

                SobLog.d(TAG, "onFailure--" + body);
            }
        });

        // If newSseConnectionCompat throws, this line is never reached and currentEventSource
        // stays null because it was cleared above.
        currentEventSource = eventSource;
    }

    /**
     * 取消请求
     */
    public void cancelRequest() {
        // Cancelling here leaves requestSeq unchanged, so the cancelled stream's own listener
        // still passes the sequence check.
        if (currentEventSource != null) {
            currentEventSource.cancel();
            currentEventSource = null;
        }
    }

    /**
     * Replaces the callback that every live listener reads, including listeners of a stream that
     * is already running.
     */
    public void setSplitRequestCallback(ISplitRequestCallback splitRequestCallback) {
        this.splitRequestCallback = splitRequestCallback;
    }

    /**
     * Text-to-text translation with streaming response
     *
     * @param text existing content to translate
     * @param srcLang source language
     * @param dstLang target language
     * @param cb response callback for streaming results
     */
    public void translateBytextWithSplit(String text, LanguageType srcLang, LanguageType dstLang, ISplitRequestCallback cb) {
        // The callback is stored before validation so the empty-text error goes through it;
        // TextUtils.isEmpty treats null and "" alike, both giving error 1004.
        splitRequestCallback = cb;
        if (TextUtils.isEmpty(text)) {
            if (splitRequestCallback != null) {
                splitRequestCallback.onError(1004, "text is null");
            }
        } else {
            // The request is built only after auth info loads. On load failure cb gets error 10001.
            AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
                @Override
                public void onAuthInfoLoad(AuthInfoRes authInfoRes) {

                    // Kept so a later 401 in onFailure can refresh the token with this auth info.
                    HttpRequestManager.this.authInfoRes = authInfoRes;

                    String targetUrl = "https://ainf.tis.cn-beijing.volces.com/tis/ai/device/llm/stream";
                    // A non-empty CUSTOM_DOMAIN replaces the HTTP_BASE_URL substring in the fixed
                    // URL; if that substring is not present, replace leaves the URL unchanged.
                    if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) targetUrl = targetUrl.replace(NetworkConstants.HTTP_BASE_URL, NetworkConstants.CUSTOM_DOMAIN);
                    SobLog.d(TAG, "targetUrl ==> " + targetUrl);

                    String requestbodyjson = "";
                    // The body has the shape
                    // {"text":…,"scene":"translate","translateParam":{"language":…,"targetLanguage":…}};
                    // srcLang and dstLang are dereferenced, so both must be non-null.
                    JSONObject params = new JSONObject();
                    try {
                        params.put("text", text);
                        params.put("scene", "translate");

                        JSONObject translateParams = new JSONObject();
                        translateParams.put("language", srcLang.getLanguage());
                        translateParams.put("targetLanguage", dstLang.getLanguage());
                        params.put("translateParam", translateParams);
                        requestbodyjson = params.toString();
                        SobLog.d(TAG, "requestbody--" + requestbodyjson);
                    } catch (JSONException e) {
                        // The JSONException is rethrown as unchecked inside the auth callback, so
                        // no request is sent.
                        throw new RuntimeException(e);
                    }

                    // RequestBody compatibility handling
                    RequestBody requestBody = createRequestBodyCompat(JSON_MEDIA_TYPE, requestbodyjson);
                    Request.Builder builder = new Request.Builder()
                            .url(targetUrl);
                    // Headers are added from the auth info just loaded, then the body is posted
                    // and doRequest replaces any running stream.
                    addCommonHeaders(builder, authInfoRes);

                    builder.post(requestBody);
                    Request request = builder.build();

                    doRequest(request);
                }

                @Override
                public void onLoadFailed() {
                    SobLog.d(TAG, "AuthInfo load failed");
                    if (cb != null) {
                        cb.onError(10001, "AuthInfo load failed");
                    }
                }
            });
        }
    }

    /**
     * Travel info extraction from text with streaming response
     *
     * @param text text content to extract travel information from
     * @param cb response callback for streaming results
     */
    public void travelInfoExtractionByTextWithSplit(String text, ISplitRequestCallback cb) {
        // Unlike the translate and summary methods, text is not checked for emptiness here; the
        // auth load starts straight away.
        splitRequestCallback = cb;
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {

                HttpRequestManager.this.authInfoRes = authInfoRes;

                String targetUrl = "https://ainf.tis.cn-beijing.volces.com/tis/ai/device/llm/stream";
                if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) targetUrl = targetUrl.replace(NetworkConstants.HTTP_BASE_URL, NetworkConstants.CUSTOM_DOMAIN);
                SobLog.d(TAG, "targetUrl ==> " + targetUrl);

                String requestbodyjson = "";
                JSONObject params = new JSONObject();
                try {
                    params.put("text", text);
                    // The body holds only text and this scene value; there is no translateParam
                    // object.
                    params.put("scene", "travel_info_extraction");
                    requestbodyjson = params.toString();
                    SobLog.d(TAG, "requestbody--" + requestbodyjson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // RequestBody compatibility handling
                RequestBody requestBody = createRequestBodyCompat(JSON_MEDIA_TYPE, requestbodyjson);
                Request.Builder builder = new Request.Builder()
                    .url(targetUrl);
                // The same header set as the other tasks, built from the auth info just loaded.
                addCommonHeaders(builder, authInfoRes);

                builder.post(requestBody);
                Request request = builder.build();

                doRequest(request);
            }

            @Override
            public void onLoadFailed() {
                SobLog.d(TAG, "AuthInfo load failed");
                if (cb != null) {
                    cb.onError(10001, "AuthInfo load failed");
                }
            }
        });
    }

    /**
     * Text summarization with streaming response
     *
     * @param text existing content to summarize
     * @param cb response callback for streaming results
     */
    public void summerBytextWithSplit(String text, ISplitRequestCallback cb) {
        splitRequestCallback = cb;
        // Empty or null text is reported through the just-stored callback with code 1004 and no
        // network call.
        if (TextUtils.isEmpty(text)) {
            if (splitRequestCallback != null) {
                splitRequestCallback.onError(1004, "Text can't be empty!");
            }
        } else {
            AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
                @Override
                public void onAuthInfoLoad(AuthInfoRes authInfoRes) {

                    HttpRequestManager.this.authInfoRes = authInfoRes;

                    String targetUrl = "https://ainf.tis.cn-beijing.volces.com/tis/ai/device/llm/stream";
                    if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) targetUrl = targetUrl.replace(NetworkConstants.HTTP_BASE_URL, NetworkConstants.CUSTOM_DOMAIN);
                    SobLog.d(TAG, "targetUrl ==> " + targetUrl);

                    String requestbodyjson = "";
                    JSONObject params = new JSONObject();
                    try {
                        params.put("text", text);
                        // Only the scene value differs from the travel request; the URL, headers
                        // and streaming path are the same.
                        params.put("scene", "summary");
                        requestbodyjson = params.toString();
                        SobLog.d(TAG, "requestbody--" + requestbodyjson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // RequestBody compatibility handling
                    RequestBody requestBody = createRequestBodyCompat(JSON_MEDIA_TYPE, requestbodyjson);
                    Request.Builder builder = new Request.Builder()
                        .url(targetUrl);
                    addCommonHeaders(builder, authInfoRes);

                    builder.post(requestBody);
                    Request request = builder.build();

                    // This stream replaces any running stream, whichever entry method started it.
                    doRequest(request);
                }

                @Override
                public void onLoadFailed() {
                    SobLog.d(TAG, "AuthInfo load failed");
                    // The failed auth load is reported to cb directly, which is the same object
                    // just stored in splitRequestCallback.
                    if (cb != null) {
                        cb.onError(10001, "AuthInfo load failed");
                    }
                }
            });
        }
    }
}
