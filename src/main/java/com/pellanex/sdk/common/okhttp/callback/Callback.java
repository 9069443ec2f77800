package com.pellanex.sdk.common.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * parseNetworkResponse runs on the okhttp thread for every response, successful or not; its
 * result goes to onResponse on the main thread. Transport failures and exceptions thrown by
 * parseNetworkResponse go to onError on the main thread.
 */
public abstract class Callback<T> {

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
