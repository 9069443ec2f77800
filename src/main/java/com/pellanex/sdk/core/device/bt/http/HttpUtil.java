/*
 * CallHttp builds an OkHttp request from an HttpRequestBean, picking the method by its dataType,
 * the headers from its JSON head and a body when one is needed, and runs it on the shared OkHttp
 * client. Every outcome goes through reply, with code -1 when the request cannot be built or
 * carried out. DoDownLoad streams a response to a file and reports progress to the single static
 * listener. Results are posted to the handler the caller passes in, so they reach the caller on
 * that handler's thread rather than on OkHttp's callback thread.
 */
package com.pellanex.sdk.core.device.bt.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.utils.SobLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs the HTTP requests and downloads the device asks for and replies to the handler of
 * HttpClientManage. A response is Message{what, arg1 = request id, arg2 = the request's
 * dataType, obj = hex of [HTTP status LE4, body length LE2, body]}. A download ends with
 * arg2 = 3001 and obj = the saved path, or arg2 = 3002 and a "reqAck" hex answer
 * [dataType, 3002 LE4, message length LE2, message].
 */
public class HttpUtil {
    public static String TAG = "HttpUtil";

    /**
     * Indexed by dataType: 0 GET, 1 POST, 2 PUT, 3 HEAD, 4 OPTIONS, 5 PATCH, 6 DELETE; any other
     * value throws inside the try and is replied with -1.
     */
    public static final String[] METHODS = {HttpRequestBean.METHOD_GET, HttpRequestBean.METHOD_POST,
            HttpRequestBean.METHOD_PUT, HttpRequestBean.METHOD_HEAD, HttpRequestBean.METHOD_OPTIONS,
            HttpRequestBean.METHOD_PATCH, HttpRequestBean.METHOD_DELETE};

    /**
     * One listener shared by all downloads.
     */
    public static OnDownloadProgress sOnDownloadProgress;

    public interface OnDownloadProgress {
        void onProgressChange(int percent);
    }

    public static void setOnDownloadProgress(OnDownloadProgress onDownloadProgress) {
        sOnDownloadProgress = onDownloadProgress;
    }

    public static void CallHttp(int what, HttpRequestBean bean, Handler handler) {
        Request request;
        try {
            String method = METHODS[bean.getDataType()];
            Request.Builder builder = new Request.Builder().url(bean.getUrl());
            // JSON unless the head sets Content-Type, matched without regard to case.
            String contentType = "application/json";
            if (!TextUtils.isEmpty(bean.getHead())) {
                // Malformed head JSON throws into the catch below, so the request is not sent.
                JSONObject head = new JSONObject(bean.getHead());
                for (Iterator<String> keys = head.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    builder.addHeader(key, head.getString(key));
                    if (key.equalsIgnoreCase("Content-Type")) {
                        contentType = head.getString(key);
                    }
                }
            }
            RequestBody body = null;
            // POST, PUT and PATCH always get a body, empty when none is given, because OkHttp
            // rejects these methods without one.
            if (!TextUtils.isEmpty(bean.getBody()) || method.equals(HttpRequestBean.METHOD_POST)
                    || method.equals(HttpRequestBean.METHOD_PUT) || method.equals(HttpRequestBean.METHOD_PATCH)) {
                body = RequestBody.create(bean.getBody() == null ? "" : bean.getBody(), MediaType.parse(contentType));
            }
            // GET and HEAD get no body even when one was given, because OkHttp rejects a body on
            // them.
            request = builder.method(method, method.equals(HttpRequestBean.METHOD_GET)
                    || method.equals(HttpRequestBean.METHOD_HEAD) ? null : body).build();
        } catch (Exception e) {
            SobLog.e(TAG, "CallHttp--" + e.getMessage());
            // String.valueOf turns a null exception message into "null".
            reply(what, bean, handler, -1, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                reply(what, bean, handler, -1, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is closed whatever happens; a failure reading it becomes code -1.
                try (ResponseBody body = response.body()) {
                    // Non-2xx statuses are replied with their own code and body like any other.
                    reply(what, bean, handler, response.code(), body == null ? new byte[0] : body.bytes());
                } catch (IOException e) {
                    reply(what, bean, handler, -1, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }

    /**
     * For example, status 200 and body "abc" give the bytes C8 00 00 00, 03 00, 61 62 63; a
     * failure starts with FF FF FF FF for -1.
     */
    public static void reply(int what, HttpRequestBean bean, Handler handler, int code, byte[] body) {
        SobLog.d(TAG, "reply--" + bean.getId() + "--" + code + "--" + body.length);
        String hex = ByteTools.byteArrToHex(ByteTools.concatAll(ByteTools.little_intToByte(code, 4),
                ByteTools.little_intToByte(body.length, 2), body));
        // arg1 carries the request id and arg2 its dataType, so the handler can match the reply to
        // the device's request.
        handler.sendMessage(handler.obtainMessage(what, bean.getId(), bean.getDataType(), hex));
    }

    public static void DoDownLoad(int what, HttpRequestBean bean, Handler handler) {
        Request request;
        try {
            // Only the URL is used; a URL OkHttp rejects becomes a 3002 failure.
            request = new Request.Builder().url(bean.getUrl()).build();
        } catch (Exception e) {
            downloadFailed(what, bean, handler, String.valueOf(e.getMessage()));
            return;
        }
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                downloadFailed(what, bean, handler, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Without a filePath, the name is the bean's fileName or else the last path
                // segment of the URL that answered, e.g. ".../files/a.mp3" gives "a.mp3", placed
                // in the SDK path with any directory part dropped.
                String path = bean.getFilePath();
                if (TextUtils.isEmpty(path)) {
                    List<String> segments = response.request().url().pathSegments();
                    String name = TextUtils.isEmpty(bean.getFileName())
                            ? segments.get(segments.size() - 1) : bean.getFileName();
                    path = AiAgentSdk.getInstance().getSdkPath() + new File(name).getName();
                }
                try (ResponseBody body = response.body()) {
                    // A non-2xx status or a missing body fails with "HTTP " and the status code.
                    if (!response.isSuccessful() || body == null) {
                        downloadFailed(what, bean, handler, "HTTP " + response.code());
                        return;
                    }
                    // contentLength is -1 when the length is unknown, and then progress stays at
                    // 0.
                    long total = body.contentLength();
                    long done = 0;
                    int percent = -1;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(new File(path))) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            int now = total > 0 ? (int) (done * 100 / total) : 0;
                            // The listener hears only changes of the whole percent, so at most one
                            // call per step from 0 to 100.
                            if (now != percent && sOnDownloadProgress != null) {
                                sOnDownloadProgress.onProgressChange(now);
                            }
                            percent = now;
                        }
                    }
                    SobLog.d(TAG, "download--" + path + "--" + done);
                    // Success is posted with arg2 3001 and the saved path as obj.
                    handler.sendMessage(handler.obtainMessage(what, bean.getId(), 3001, path));
                } catch (IOException e) {
                    downloadFailed(what, bean, handler, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * The failure answer goes in the Bundle under "reqAck", not in obj; e.g. reason "HTTP 404"
     * gives [dataType, BA 0B 00 00, 08 00, the 8 UTF-8 bytes].
     */
    public static void downloadFailed(int what, HttpRequestBean bean, Handler handler, String reason) {
        SobLog.e(TAG, "download failed--" + reason);
        byte[] reasonBytes = reason.getBytes(StandardCharsets.UTF_8);
        byte[] answer = ByteTools.concatAll(new byte[]{(byte) bean.getDataType()}, ByteTools.little_intToByte(3002, 4),
                ByteTools.little_intToByte(reasonBytes.length, 2), reasonBytes);
        Message message = handler.obtainMessage(what, bean.getId(), 3002);
        Bundle data = new Bundle();
        data.putString("reqAck", ByteTools.byteArrToHex(answer));
        message.setData(data);
        handler.sendMessage(message);
    }
}
