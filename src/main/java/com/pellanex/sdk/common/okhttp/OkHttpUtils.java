package com.pellanex.sdk.common.okhttp;

import com.pellanex.sdk.common.okhttp.request.RequestCall;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.StarburstConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Holds the SDK's shared okhttp client and builds requests on it.
 */
public class OkHttpUtils {

    private static volatile OkHttpUtils instance;

    private final OkHttpClient okHttpClient;

    public OkHttpUtils(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient == null ? new OkHttpClient() : okHttpClient;
    }

    /**
     * Only the first call creates the instance; later clients are ignored.
     */
    public static OkHttpUtils initClient(OkHttpClient okHttpClient) {
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils(okHttpClient);
                }
            }
        }
        return instance;
    }

    public static OkHttpUtils getInstance() {
        return initClient(null);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Params go into the query string.
     */
    public static RequestBuilder get() {
        return new RequestBuilder(RequestBuilder.GET);
    }

    /**
     * Params go into a form body; with files, into a multipart form before the files.
     */
    public static RequestBuilder post() {
        return new RequestBuilder(RequestBuilder.POST);
    }

    /**
     * The body is the content string with the given media type.
     */
    public static RequestBuilder postString() {
        return new RequestBuilder(RequestBuilder.POST_STRING);
    }

    public static class RequestBuilder {
        static final int GET = 0;
        static final int POST = 1;
        static final int POST_STRING = 2;
        static final MediaType TEXT_PLAIN = MediaType.parse("text/plain;charset=utf-8");
        static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

        private final int kind;
        private final Headers.Builder headers = new Headers.Builder();
        private final Map<String, String> params = new LinkedHashMap<>();
        private final List<String[]> fileNames = new ArrayList<>();
        private final List<File> files = new ArrayList<>();
        private String url;
        private String content;
        private MediaType mediaType;

        RequestBuilder(int kind) {
            this.kind = kind;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public RequestBuilder addParams(String name, String value) {
            params.put(name, value);
            return this;
        }

        public RequestBuilder addFile(String name, String fileName, File file) {
            fileNames.add(new String[]{name, fileName});
            files.add(file);
            return this;
        }

        public RequestBuilder content(String content) {
            this.content = content;
            return this;
        }

        public RequestBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * The auth headers every cloud call carries. The timestamp is the one the sign was made
         * with.
         */
        public RequestBuilder addCommonHeaders(AuthInfoRes res) {
            return addHeader("appId", res.getAppId())
                    .addHeader("token", res.getToken())
                    .addHeader("productKey", res.getProductKey())
                    .addHeader("deviceName", res.getDeviceName())
                    .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                    .addHeader("sign", res.getBusinessSign())
                    .addHeader("signMethod", "hmacsha256");
        }

        /**
         * Adds the debug headers set through StarBurstSdk.startDebugWithConfig, if any.
         */
        public RequestBuilder addPpeHeadersIfNeeded() {
            if (StarburstConfig.debugConfig != null) {
                for (Map.Entry<String, String> entry : StarburstConfig.debugConfig.entrySet()) {
                    addHeader(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        public RequestCall build() {
            Request.Builder builder = new Request.Builder().headers(headers.build());
            if (kind == GET) {
                HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
                builder.url(urlBuilder.build()).get();
            } else {
                builder.url(url).post(buildBody());
            }
            return new RequestCall(getInstance().getOkHttpClient(), builder.build());
        }

        private RequestBody buildBody() {
            if (kind == POST_STRING) {
                return RequestBody.create(content, mediaType == null ? TEXT_PLAIN : mediaType);
            }
            if (files.isEmpty()) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    form.add(entry.getKey(), entry.getValue());
                }
                return form.build();
            }
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (int i = 0; i < files.size(); i++) {
                multipart.addFormDataPart(fileNames.get(i)[0], fileNames.get(i)[1],
                        RequestBody.create(files.get(i), OCTET_STREAM));
            }
            return multipart.build();
        }
    }
}
