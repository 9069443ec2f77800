package com.pellanex.sdk.common.okhttp.log;

import com.pellanex.sdk.utils.SobLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs each request (method, url, headers, text body) and, with showResponse, each response
 * (code, url and a text body up to 64 KB). Event streams and binary bodies are not read.
 */
public class LoggerInterceptor implements Interceptor {

    private static final long MAX_BODY = 64 * 1024;

    private final String tag;
    private final boolean showResponse;

    public LoggerInterceptor(String tag, boolean showResponse) {
        this.tag = tag;
        this.showResponse = showResponse;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        StringBuilder sb = new StringBuilder("request: ").append(request.method()).append(' ')
                .append(request.url()).append(" headers: ").append(request.headers().names());
        if (request.body() != null && isText(request.body().contentType())) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            sb.append(" body: ").append(buffer.readUtf8());
        }
        SobLog.d(tag, sb.toString());

        Response response = chain.proceed(request);
        if (showResponse) {
            sb = new StringBuilder("response: ").append(response.code()).append(' ')
                    .append(response.request().url());
            if (response.body() != null && isText(response.body().contentType())) {
                sb.append(" body: ").append(response.peekBody(MAX_BODY).string());
            }
            SobLog.d(tag, sb.toString());
        }
        return response;
    }

    private static boolean isText(MediaType type) {
        if (type == null) {
            return false;
        }
        String subtype = type.subtype();
        if ("event-stream".equals(subtype)) {
            return false;
        }
        return "text".equals(type.type()) || subtype.contains("json") || subtype.contains("xml")
                || subtype.equals("x-www-form-urlencoded");
    }
}
