package com.pellanex.sdk.common.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.pellanex.sdk.common.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One built request. The okhttp call is created up front, so cancel works before execution.
 */
public class RequestCall {

    private static Handler mainHandler;

    private final Call call;

    public RequestCall(OkHttpClient client, Request request) {
        this.call = client.newCall(request);
    }

    public Call getCall() {
        return call;
    }

    /**
     * Blocking; the caller closes the response.
     */
    public Response execute() throws IOException {
        return call.execute();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(final Callback callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final Object result = callback.parseNetworkResponse(response, 0);
                    runOnMain(() -> callback.onResponse(result, 0));
                } catch (Exception e) {
                    postError(callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    public void cancel() {
        call.cancel();
    }

    private static void postError(final Callback<?> callback, final Call call, final Exception e) {
        runOnMain(() -> callback.onError(call, e, 0));
    }

    private static synchronized void runOnMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
