/*
 * Keeps the SDK's device authentication state and reports its changes to registered connect
 * callbacks. The state (token, expiry, ids, device secret, business sign and the auth flag) lives
 * in static fields, so every instance shares it. doRegister registers the device and publishes the
 * result to FGSInfoConfig and AliAgentImpl. doConnect either restores an AES-CBC encrypted cache
 * record from SdkSpUtils or fetches a token and asks the agent for a sign, and onSignUpdated then
 * stores that sign. updateToken reports the current info, triggers deviceConnect when no device
 * secret is held, or signs locally with HMAC-SHA256, and each path that stores a sign also
 * rewrites the cache.
 */
package com.pellanex.sdk.core.auth;

import android.content.Context;
import android.text.TextUtils;

import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.StringBuilderLogger;
import com.pellanex.sdk.StringConcatLogger;
import com.pellanex.sdk.utils.AesCbcTools;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.common.utils.SignUtils;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.auth.api.IAuthApi;
import com.pellanex.sdk.core.auth.api.IAuthInfoUpdateCallback;
import com.pellanex.sdk.core.auth.api.IConnectCallback;
import com.pellanex.sdk.core.auth.callback.IDeviceRegisterCallback;
import com.pellanex.sdk.core.auth.callback.IRegisterCallback;
import com.pellanex.sdk.core.auth.callback.TokenReceivedCallback;
import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;
import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;
import com.pellanex.sdk.core.device.bt.domain.FGSInfoConfig;
import com.pellanex.sdk.core.device.bt.entity.AuthCache;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SdkSpUtils;
import com.pellanex.sdk.utils.SobLog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class AuthApiImpl implements IAuthApi {
    /**
     * Set by the first getInstance call; the constructor is public too, but any instance reads and
     * writes the same static auth fields.
     */
    public static AuthApiImpl sInstance;

    public static final String TAG = "AliLpImpl";

    public Context mContext;

    /**
     * Notified in insertion order, except that onSignUpdated moves callbacks whose simple class
     * name is AliAgentImpl to the front.
     */
    public final List<IConnectCallback> mConnectCallbacks = new ArrayList<>();

    /**
     * doConnect resets these fields, the token callback and hasAuth fill them, and updateToken
     * reads them; expireTime is compared with NtpTimeSync.getAdjustedTime() and doConnect treats
     * it as milliseconds.
     */
    public static String token = null;
    public static String appId = null;
    public static long expireTime = 0;
    public static String deviceSecret = null;
    public static String productSecret = null;
    public static String businessSign = null;
    public static boolean isAuthSuccess = false;
    public static String productKey = null;
    public static String deviceName = null;

    /**
     * Pending caller saved by updateToken when no device secret is held; onSignUpdated answers it
     * once and then clears it.
     */
    public IAuthInfoUpdateCallback authInfoUpdateCallback = null;

    public AuthApiImpl(Context context) {
        mContext = context;
    }

    /**
     * Double-checked creation; only the first caller's context is kept and later contexts are
     * ignored.
     */
    public static AuthApiImpl getInstance(Context context){
        if (sInstance == null){
            synchronized (AuthApiImpl.class){
                if (sInstance == null){
                    sInstance = new AuthApiImpl(context);
                }
           }
        }
        return sInstance;
    }

    public static boolean isAuthSuccess() {
        return isAuthSuccess;
    }

    public static void setIsAuthSuccess(boolean isSuccess) {
        isAuthSuccess = isSuccess;
    }

    @Override
    public void addLpConnectStateCallback(IConnectCallback callback) {
        SobLog.d(TAG,"addLpConnectStateCallback");
        // contains() goes by equals(), so registering the same callback twice leaves one entry and
        // one notification per event.
        if (!mConnectCallbacks.contains(callback)){
            mConnectCallbacks.add(callback);
        }
    }

    @Override
    public void disconnect() {
        // Only notifies; the token, secret and isAuthSuccess are left as they are.
        for (IConnectCallback callback : mConnectCallbacks){
            callback.onIotDisconnected();
        }
    }

    @Override
    public void doRegister(String productKey, String deviceName, String sign, String timeStamp, String sonce, IRegisterCallback registerCallback) {
        StarBurstAuthImpl.getInstance().registerDevice(productKey, deviceName, timeStamp, sign, "hmacsha1", new IDeviceRegisterCallback() {
            @Override
            public void onDeviceRegisterSuccess(DeviceRegisterRespBean registerBean) {
                SobLog.d(TAG, "register success ==> " + registerBean.toString());
                // doConnect later runs Long.parseLong on AliAgentImpl.sAuthTimestamp, so the
                // timeStamp given here must be a decimal number for a later connect to reach the
                // token request.
                FGSInfoConfig.sDeviceName = registerBean.getDeviceName();
                FGSInfoConfig.sDeviceSecret = registerBean.getDeviceSecret();
                FGSInfoConfig.sProductKey = registerBean.getProductKey();
                FGSInfoConfig.sTimeStamp = timeStamp;
                FGSInfoConfig.sonce = sonce;
                AliAgentImpl.sAuthTimestamp = timeStamp;
                if (registerCallback != null){
                    // Reports the caller's productKey, but the device name and secret come from
                    // the server response.
                    registerCallback.onRegisterSuccess(productKey, registerBean.getDeviceName(), registerBean.getDeviceSecret(),timeStamp, sonce);
                }
            }

            @Override
            public void onDeviceRegisterFailed(String msg) {
                StringConcatLogger.concatAndLog("register error ==> ", msg, TAG);
                if (registerCallback != null){
                    // Every registration failure reaches the caller with the fixed code -100.
                    registerCallback.onRegisterFailed(msg, -100);
                }
            }
        });
    }

    @Override
    public void updateToken(IAuthInfoUpdateCallback callback) {
        final long now = NtpTimeSync.getAdjustedTime();
        // Strict comparison on NTP-adjusted time; after doConnect's reset expireTime is 0, so any
        // positive now counts as expired.
        final boolean notExpired = (expireTime > now);
        com.pellanex.sdk.business.BizLog.log(
                new StringBuilder("updateToken() ENTER callbackNull=").append(callback == null)
                        .append(" now=").append(now)
                        .append(" expireTime=").append(expireTime)
                        .append(" notExpired=").append(notExpired)
                        .append(" appId=").append(appId)
                        .append(" productKey=").append(productKey)
                        .append(" deviceName=").append(deviceName)
                        .append(" tokenNull=").append(token == null)
                        .append(" tokenLen=").append(token == null ? -1 : token.length())
                        .append(" deviceSecretEmpty=").append(TextUtils.isEmpty(deviceSecret))
                        .append(" deviceSecretLen="),
                deviceSecret == null ? -1 : deviceSecret.length(),
                    TAG);

        if (notExpired){
            SobLog.d(TAG,"updateToken ==> token is not expired, report current auth info");
            // The token is still valid, so the held info and the last business sign are reported
            // without signing again.
            if (callback != null) {
                callback.onUpdateSuccess(currentAuthInfo());
            }
            SobLog.d(TAG,"updateToken() EXIT (not expired)");
        }else {
            SobLog.d(TAG,"updateToken ==> token is expired");
            // With no secret the sign cannot be made here, so the callback is parked and
            // deviceConnect is started. A second call before onSignUpdated runs replaces the first
            // parked callback.
            if (TextUtils.isEmpty(deviceSecret)) {
                SobLog.d(TAG,
                        "deviceSecret is empty => save callback and call deviceConnect() agentSdk=" + AiAgentSdk.getInstance()
                                + " agent=" + (AiAgentSdk.getInstance() != null ? AiAgentSdk.getInstance().getAgent() : null));
                authInfoUpdateCallback = callback;
                try {
                    AiAgentSdk.getInstance().getAgent().deviceConnect();
                    SobLog.d(TAG, "deviceConnect() called");
                } catch (Throwable th) {
                    SobLog.d(TAG, "deviceConnect() threw: " + th);
                    authInfoUpdateCallback = null;
                    if (callback != null) {
                        callback.onUpdateFailed();
                    }
                }
                SobLog.d(TAG, "updateToken() EXIT (deviceConnect path)");
            }else {
                SobLog.d(TAG, "deviceSecret present => generate businessSign and callback onUpdateSuccess");
                long updateTimestamp = NtpTimeSync.getAdjustedTime();
                // Example: appId a1, token t, productKey pk, deviceName dn and time 12345 give
                // "appId=a1&token=t&productKey=pk&deviceName=dn&timestamp=12345"; null fields
                // appear as "null".
                String signStr  = String.format("appId=%s&token=%s&productKey=%s&deviceName=%s&timestamp=%d", appId, token, productKey, deviceName, updateTimestamp);

                StringBuilderLogger.appendAndLog(new StringBuilder("sign input: timestamp=").append(updateTimestamp).append(" signContentLen=").append(signStr.length()).append(" sGetSignTimestamp="), AliAgentImpl.sGetSignTimestamp, TAG);
                try {
                    businessSign = SignUtils.hmacSHA256(deviceSecret, signStr);
                    // Updated only after the HMAC succeeds, so the cached timestamp2 always
                    // belongs to the stored businessSign.
                    AliAgentImpl.sGetSignTimestamp = String.valueOf(updateTimestamp);
                    SobLog.d(TAG,"businessSign generated businessSignNull=" + (businessSign == null) + " businessSignLen=" + (businessSign == null ? -1 : businessSign.length()));
                }catch (Throwable interE){
                    SobLog.d(TAG,"hmacSHA256 failed: " + interE);
                    SobLog.d(TAG,"updateToken() EXIT (sign failed)");
                    return;
                }
                AuthInfoRes authInfoRes = currentAuthInfo();
                com.pellanex.sdk.business.BizLog.log(new StringBuilder("authInfoRes prepared: expireTime=").append(authInfoRes.getExpireTime())
                                .append(" tokenNull=").append(authInfoRes.getToken() == null).append(" tokenLen=").append(authInfoRes.getToken() == null ? -1 : authInfoRes.getToken().length())
                                .append(" appId=").append(authInfoRes.getAppId()).append(" productKey=").append(authInfoRes.getProductKey())
                                .append(" deviceName=").append(authInfoRes.getDeviceName())
                                .append(" businessSignNull=").append(authInfoRes.getBusinessSign() == null).append(" businessSignLen="),
                        authInfoRes.getBusinessSign() == null ? -1 : authInfoRes.getBusinessSign().length(),
                        TAG);
                if (callback != null){
                    SobLog.d(TAG, "invoke callback.onUpdateSuccess(authInfoRes)");
                    // Exceptions from the caller are swallowed so that the cache below is still
                    // written.
                    try {
                        callback.onUpdateSuccess(authInfoRes);
                        SobLog.d(TAG, "callback.onUpdateSuccess done");
                    } catch (Throwable th) {
                        SobLog.d(TAG, "callback.onUpdateSuccess threw: " + th);
                    }
                }else {
                    SobLog.d(TAG, "callback is null, skip onUpdateSuccess");
                }
                // Holds the secret, expiry, token, sign and sign timestamp that doConnect reads
                // back through hasAuth.
                AuthCache authCache = new AuthCache();
                authCache.setDs(deviceSecret);
                authCache.setExpiretime(expireTime);
                authCache.setToken(token);
                authCache.setSign2(businessSign);
                authCache.setTimestamp2(AliAgentImpl.sGetSignTimestamp);
                String value = JsonUtils.objectToString(authCache);
                SobLog.d(TAG,"authCache json ready: valueNull=" + (value == null) + " valueLen=" + (value == null ? -1 : value.length()));
                // save authCache
                String key = productKey + "###" + deviceName;
                StringConcatLogger.concatAndLog("save cache start: spKey=", key, TAG);
                try {
                    // The 16-byte MD5 of productKey serves as both the AES key and the CBC IV,
                    // which fits AES-128; doConnect derives the same bytes to decrypt.
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    md5.update(productKey.getBytes());
                    byte[] md5Bytes = md5.digest();
                    SobLog.d(TAG,"md5(productKey) generated: keyLen=" + (md5Bytes == null ? -1 : md5Bytes.length));
                    byte[] saveValue = AesCbcTools.encodeByCBC(md5Bytes, md5Bytes, value.getBytes());
                    String saveValueStr = ByteTools.byteArrToHex(saveValue);
                    SobLog.d(TAG,"aes encode done: saveValueLen=" + (saveValue == null ? -1 : saveValue.length) + " hexLen=" + (saveValueStr == null ? -1 : saveValueStr.length()));
                    SdkSpUtils.getInstance().saveValue(key,saveValueStr);
                    SobLog.d(TAG, "save cache success");
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionLogger.logException(e, new StringBuilder("save cache failed: "), TAG);
                }
                SobLog.d(TAG, "updateToken() EXIT");
            }
        }
    }

    @Override
    public String getBusinessSign() {
        // Returns "" instead of null, so AuthInfoRes never carries a null sign.
        if (businessSign == null) {
            return "";
        }
        return businessSign;
    }

    /** The auth info held now: token, expiry, ids and the business sign. */
    private AuthInfoRes currentAuthInfo() {
        AuthInfoRes authInfoRes = new AuthInfoRes();
        authInfoRes.setExpireTime(expireTime);
        authInfoRes.setToken(token);
        authInfoRes.setAppId(appId);
        authInfoRes.setProductKey(productKey);
        authInfoRes.setDeviceName(deviceName);
        authInfoRes.setBusinessSign(getBusinessSign());
        return authInfoRes;
    }

    @Override
    public void onSignUpdated(String sign) {
        StringConcatLogger.concatAndLog("(onSignUpdated) sign ==> ", sign,TAG);
        // Stores the sign as it arrives. Unlike updateToken, AliAgentImpl.sGetSignTimestamp is not
        // set here, so the cache keeps whatever timestamp it already held.
        businessSign = sign;
        StringBuilderLogger.appendAndLog(new StringBuilder("expireTime = ").append(expireTime).append(", token = ").append(token)
                .append(", appId = ").append(appId)
                .append(", productKey = ").append(productKey)
                .append(", deviceName = ").append(deviceName)
                .append(", businessSign = "), businessSign,TAG);
        if (authInfoUpdateCallback != null) {
            // Answers the request parked by updateToken exactly once.
            authInfoUpdateCallback.onUpdateSuccess(currentAuthInfo());
            authInfoUpdateCallback = null;
        }

        AuthCache authCache = new AuthCache();
        authCache.setDs(deviceSecret);
        authCache.setExpiretime(expireTime);
        authCache.setToken(token);
        authCache.setSign2(businessSign);
        authCache.setTimestamp2(AliAgentImpl.sGetSignTimestamp);
        String value = JsonUtils.objectToString(authCache);
        // save authCache
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(productKey.getBytes());
            byte[] md5Bytes = md5.digest();
            byte[] saveValue = AesCbcTools.encodeByCBC(md5Bytes, md5Bytes, value.getBytes());
            // Written under the same productKey###deviceName key and encryption as in updateToken.
            SdkSpUtils.getInstance().saveValue(productKey+"###"+deviceName,ByteTools.byteArrToHex(saveValue));
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.logException(e, new StringBuilder("onSignUpdated--"), TAG);
        }

        // Callbacks hear onIotConnected and onAuthentication only on the change from not
        // authenticated to authenticated; later sign updates do not notify again.
        if (!isAuthSuccess){
            isAuthSuccess = true;

            // First pass serves callbacks whose simple class name is AliAgentImpl, the second pass
            // serves all others, so those agents always hear the connect event first.
            for (IConnectCallback lpConnectStateCallback : mConnectCallbacks){
                if (lpConnectStateCallback.getClass().getSimpleName().equals("AliAgentImpl")){
                    SobLog.d(TAG, "IConnectCallback ==> AliAgentImpl--"+lpConnectStateCallback.getClass().getSimpleName());
                    lpConnectStateCallback.onIotConnected();
                    lpConnectStateCallback.onAuthentication();
                }
            }
            for (IConnectCallback lpConnectStateCallback : mConnectCallbacks){
                SobLog.d(TAG, "IConnectCallback ==> "+lpConnectStateCallback.getClass().getSimpleName());
                if (!lpConnectStateCallback.getClass().getSimpleName().equals("AliAgentImpl")){
                    lpConnectStateCallback.onIotConnected();
                    lpConnectStateCallback.onAuthentication();
                }
            }
        }
    }

    @Override
    public void doConnect(String productKey, String deviceName, String sign) {
        SobLog.d(TAG,"doConnect==" + deviceName + "==" + AuthApiImpl.deviceName);
        // Looks for a record saved by updateToken or onSignUpdated for this product and device
        // pair.
        String value = SdkSpUtils.getInstance().getStringValue(productKey + "###" + deviceName);
        SobLog.d(TAG,"value==" + value);
        if (!TextUtils.isEmpty(value)){
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(productKey.getBytes());
                byte[] md5Bytes = md5.digest();
                // Reverses the save path: hex to bytes, AES-CBC decrypt with the MD5 of productKey
                // as key and IV, then UTF-8 JSON to AuthCache.
                byte[] cacheValue = AesCbcTools.decodeByCBC(md5Bytes, md5Bytes, ByteTools.hexToByteArr(value));
                String cacheStr = ByteTools.getString(cacheValue,"UTF8");
                AuthCache authCache = JsonUtils.stringToObject(cacheStr, AuthCache.class);
                // the decrypted cache holds the device secret and token, so only its size is logged
                SobLog.d(TAG,"cacheData--" + (cacheStr == null ? -1 : cacheStr.length()));
                // Keeps an 8-hour margin: an expiry 10 hours ahead gives outtime 2 hours ahead and
                // the cache is used, while an expiry 6 hours ahead gives outtime in the past and a
                // new token is fetched.
                long outtime = authCache.getExpiretime()-8*3600*1000;
                SobLog.d(TAG,"outtime--" + outtime);
                SobLog.d(TAG,"Systime--" + NtpTimeSync.getAdjustedTime());
                // A usable record restores state through hasAuth and skips the network request
                // entirely.
                if (!TextUtils.isEmpty(authCache.getToken()) && outtime > NtpTimeSync.getAdjustedTime()){
                    hasAuth(productKey,deviceName,authCache.getDs(),authCache.getExpiretime(),authCache.getSign2(),authCache.getToken(),authCache.getTimestamp2());
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
                ExceptionLogger.logException(e, new StringBuilder("doConnect--"), TAG);
            }
        }
            // Clears the previous auth before the request; appId and businessSign keep their
            // earlier values.
            isAuthSuccess = false;
            token = null;
            expireTime = 0;
            deviceSecret = null;
            productSecret = null;
            AuthApiImpl.deviceName = deviceName;
            AuthApiImpl.productKey = productKey;
            SobLog.d(TAG,"doConnect ==> productKey " + productKey + " deviceName ==> " + deviceName + " AliAgentImpl.sAuthTimestamp ==> " + AliAgentImpl.sAuthTimestamp + " password == > " + (sign == null ? "null" : "***"));
            // Long.parseLong throws NumberFormatException when sAuthTimestamp is null or not
            // numeric, and that exception leaves doConnect before any callback is notified.
            StarBurstAuthImpl.getInstance().getTokenInfo(productKey, deviceName, sign, "hmacsha1", Long.parseLong(AliAgentImpl.sAuthTimestamp), new TokenReceivedCallback() {
                @Override
                public void onTokenReceived(GetTokenResponseBean tokenInfo) {
                    SobLog.d(TAG, "getTokenInfo = " + tokenInfo.toString());
                    // An empty token is treated as a failure, and every callback receives code -1.
                    if (!TextUtils.isEmpty(tokenInfo.getToken())) {
                        token = tokenInfo.getToken();
                        expireTime = tokenInfo.getExpireTime();
                        // appId is overwritten only by a non-empty value, but the raw value from
                        // the response is passed to the agent below.
                        if (!TextUtils.isEmpty(tokenInfo.getAppId())) {
                            appId = tokenInfo.getAppId();
                        }
                        // Auth is not complete yet: isAuthSuccess stays false until onSignUpdated
                        // stores a sign.
                        AiAgentSdk.getInstance().getAgent().getSignByTokenFromDevice(tokenInfo.getToken(), String.valueOf(NtpTimeSync.getAdjustedTime()), tokenInfo.getAppId());
                    } else {
                        for (IConnectCallback lpConnectStateCallback : mConnectCallbacks){
                            lpConnectStateCallback.onIotConnectFailure("empty token", -1);
                        }
                    }
                }

                @Override
                public void onTokenReceivedFailed(String msg) {
                    // Failure text from the token request reaches every callback with code -1.
                    for (IConnectCallback lpConnectStateCallback : mConnectCallbacks){
                        lpConnectStateCallback.onIotConnectFailure(msg, -1);
                    }
                }
            });

    }

    /**
     * Loads the cached auth into the shared fields; appId is not part of the cache and keeps its
     * earlier value. On the first success every callback gets onIotConnected and onAuthentication
     * in list order. When auth is already set, only AliAgentImpl callbacks get onIotConnected, and
     * nothing gets onAuthentication.
     */
    public void hasAuth(String productKey,String deviceName, String deviceSecret, long expire,String sign, String token, String timestamp){
        AuthApiImpl.productKey = productKey;
        AuthApiImpl.deviceName = deviceName;
        AuthApiImpl.deviceSecret = deviceSecret;
        AuthApiImpl.expireTime = expire;
        businessSign = sign;
        AuthApiImpl.token = token;
        AliAgentImpl.sGetSignTimestamp = timestamp;
        SobLog.d(TAG,"hasAuth");
        if (!isAuthSuccess){
            isAuthSuccess = true;
            for (IConnectCallback lpConnectStateCallback : mConnectCallbacks){
                lpConnectStateCallback.onIotConnected();
                lpConnectStateCallback.onAuthentication();
            }
        }else {
            for (IConnectCallback lpConnectStateCallback : mConnectCallbacks){
                if (lpConnectStateCallback.getClass().getSimpleName().equals("AliAgentImpl")){
                    SobLog.d(TAG, "IConnectCallback ==> AliAgentImpl--"+lpConnectStateCallback.getClass().getSimpleName());
                    lpConnectStateCallback.onIotConnected();
                }
            }
        }
    }
}
