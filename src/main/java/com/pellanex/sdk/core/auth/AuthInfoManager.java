package com.pellanex.sdk.core.auth;

import android.content.Context;
import android.text.TextUtils;

import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.auth.api.IAuthInfoUpdateCallback;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.SdkSpUtils;
import com.pellanex.sdk.utils.SobLog;

/**
 * Hands out the auth info (token and business sign) that every cloud request sends as headers.
 * It is built from the AuthApiImpl statics while the token there is valid, and refreshed through
 * AuthApiImpl.updateToken when the token is missing or expired.
 */
public class AuthInfoManager {
    public static final String TAG = "AuthInfoManager";

    public static AuthInfoRes sAuthInfoRes = null;

    public static void getAuthInfo(Context context, IAuthInfoGetCallback callback) {
        long now = NtpTimeSync.getAdjustedTime();
        if (AuthApiImpl.isAuthSuccess() && !TextUtils.isEmpty(AuthApiImpl.token) && AuthApiImpl.expireTime > now) {
            AuthInfoRes cache = sAuthInfoRes;
            if (cache == null || !TextUtils.equals(cache.getToken(), AuthApiImpl.token)
                    || !TextUtils.equals(cache.getBusinessSign(), AuthApiImpl.getInstance(context).getBusinessSign())) {
                cache = new AuthInfoRes();
                cache.setExpireTime(AuthApiImpl.expireTime);
                cache.setToken(AuthApiImpl.token);
                cache.setAppId(AuthApiImpl.appId);
                cache.setProductKey(AuthApiImpl.productKey);
                cache.setDeviceName(AuthApiImpl.deviceName);
                cache.setBusinessSign(AuthApiImpl.getInstance(context).getBusinessSign());
                sAuthInfoRes = cache;
            }
            callback.onAuthInfoLoad(cache);
            return;
        }
        if (AuthApiImpl.expireTime > now) {
            // The token is there but its sign has not come back yet.
            SobLog.d(TAG, "getAuthInfo ==> authentication in progress");
            callback.onLoadFailed();
            return;
        }
        SobLog.d(TAG, "getAuthInfo ==> token missing or expired, updateToken");
        AuthApiImpl.getInstance(context).updateToken(new IAuthInfoUpdateCallback() {
            @Override
            public void onUpdateSuccess(AuthInfoRes authInfoRes) {
                sAuthInfoRes = authInfoRes;
                callback.onAuthInfoLoad(authInfoRes);
            }

            @Override
            public void onUpdateFailed() {
                callback.onLoadFailed();
            }
        });
    }

    /**
     * The cloud refused authInfoRes: the cache is dropped and, when it holds the current token,
     * that token is marked expired (in memory and in the saved auth cache) and refreshed.
     */
    public static void tokenError(Context context, AuthInfoRes authInfoRes) {
        SobLog.d(TAG, "tokenError");
        sAuthInfoRes = null;
        if (authInfoRes != null && TextUtils.equals(authInfoRes.getToken(), AuthApiImpl.token)) {
            AuthApiImpl.expireTime = 0;
            SdkSpUtils.getInstance().saveValue(AuthApiImpl.productKey + "###" + AuthApiImpl.deviceName, "");
        }
        AuthApiImpl.getInstance(context).updateToken(null);
    }

    public static void clearAuthInfo(Context context) {
        SobLog.d(TAG, "clearAuthInfo");
        sAuthInfoRes = null;
        AuthApiImpl.token = null;
        AuthApiImpl.expireTime = 0;
        AuthApiImpl.businessSign = null;
        AuthApiImpl.setIsAuthSuccess(false);
    }
}
