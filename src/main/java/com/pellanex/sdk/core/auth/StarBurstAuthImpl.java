/*
 * Sends device registration and token requests to the cloud. Each public method puts its fields in
 * an insertion-ordered map and passes it to post. post serialises the map to a JSON body, sends it
 * and parses the reply into the given bean type. A bean with code 200 and a non-empty deviceSecret
 * or token goes to the success callback. Any other reply, and any error routed to onError, goes to
 * the failed callback as a text message. The class is a lazily built singleton sharing one Gson.
 */
package com.pellanex.sdk.core.auth;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.core.auth.callback.IDeviceRegisterCallback;
import com.pellanex.sdk.core.auth.callback.TokenReceivedCallback;
import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;
import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.utils.SobLog;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * Device registration and token requests to the cloud: JSON POSTs whose fields are the ones the
 * sign was made over. A reply counts only with code 200.
 */
public class StarBurstAuthImpl {
    public static final String TAG = "StarBurstAuthImpl";

    /**
     * volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    public static volatile StarBurstAuthImpl sInstance;

    public final Gson mGson = new Gson();

    /**
     * Double-checked locking: the lock is only taken while no instance exists yet.
     */
    public static StarBurstAuthImpl getInstance() {
        if (sInstance == null) {
            synchronized (StarBurstAuthImpl.class) {
                if (sInstance == null) {
                    sInstance = new StarBurstAuthImpl();
                }
            }
        }
        return sInstance;
    }

    /**
     * sign is over "deviceName%sproductKey%srandom%s", timestamp being the random.
     */
    public void registerDevice(String productKey, String deviceName, String timestamp, String sign, String signMethod, IDeviceRegisterCallback callback) {
        // LinkedHashMap keeps put order, so the JSON fields appear in this order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("productKey", productKey);
        body.put("deviceName", deviceName);
        // The cloud field named random carries the timestamp string.
        body.put("random", timestamp);
        body.put("sign", sign);
        body.put("signMethod", signMethod);
        post(NetworkConstants.TIS_DEVICE_REGISTER_URL, body, DeviceRegisterRespBean.class, bean -> {
            // A 200 reply without a deviceSecret still fails; the message is code and msg joined
            // by a space, e.g. code 401 with msg "bad sign" gives "401 bad sign".
            if (bean.getCode() == 200 && !TextUtils.isEmpty(bean.getDeviceSecret())) {
                callback.onDeviceRegisterSuccess(bean);
            } else {
                callback.onDeviceRegisterFailed(bean.getCode() + " " + bean.getMsg());
            }
        }, callback::onDeviceRegisterFailed);
    }

    /**
     * sign is over "clientId%s.%sdeviceName%sproductKey%stimestamp%d".
     */
    public void getTokenInfo(String productKey, String deviceName, String sign, String signMethod, long timestamp, TokenReceivedCallback callback) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("productKey", productKey);
        body.put("deviceName", deviceName);
        // timestamp is a long here, so Gson writes it as a JSON number, whereas registerDevice
        // sends its random as a string.
        body.put("timestamp", timestamp);
        body.put("sign", sign);
        body.put("signMethod", signMethod);
        post(NetworkConstants.TIS_GET_TOKEN_URL, body, GetTokenResponseBean.class, bean -> {
            // Same rule as registration: code 200 alone is not enough, the token must be
            // non-empty.
            if (bean.getCode() == 200 && !TextUtils.isEmpty(bean.getToken())) {
                callback.onTokenReceived(bean);
            } else {
                callback.onTokenReceivedFailed(bean.getCode() + " " + bean.getMsg());
            }
        }, callback::onTokenReceivedFailed);
    }

    /**
     * onReply gets the parsed reply (on the main thread); onFail a transport, HTTP or parse error.
     */
    public final <T> void post(String url, Map<String, Object> body, Class<T> type, Consumer<T> onReply, Consumer<String> onFail) {
        // String.replace swaps every occurrence of the base URL for the custom domain; a URL
        // without the base stays as it is.
        if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
            url = url.replace(NetworkConstants.HTTP_BASE_URL, NetworkConstants.CUSTOM_DOMAIN);
        }
        SobLog.d(TAG, "post ==> " + url);
        OkHttpUtils.postString()
                .url(url)
                .addPpeHeadersIfNeeded()
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(mGson.toJson(body))
                .build()
                .execute(new Callback<T>() {
                    @Override
                    public T parseNetworkResponse(Response response, int id) throws IOException {
                        // Non-2xx statuses and a missing body become an IOException, so they end
                        // in onError instead of reaching onReply.
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new IOException("HTTP " + response.code());
                        }
                        // The whole body is read as one string, which a response body allows only
                        // once.
                        T bean = mGson.fromJson(response.body().string(), type);
                        // Gson returns null for an empty body; that is treated as an error rather
                        // than passing null to onReply.
                        if (bean == null) {
                            throw new IOException("empty reply");
                        }
                        return bean;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Only the exception message is passed on, which can be null.
                        onFail.accept(e.getMessage());
                    }

                    @Override
                    public void onResponse(T response, int id) {
                        onReply.accept(response);
                    }
                });
    }
}
