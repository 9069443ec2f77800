/*
 * Holds the reply to a token request: result code, message, failure reason and request id, plus
 * the app id, the token and its expiry time. Fields are public with matching getters and setters,
 * and toString prints them all under the label AuthResponse.
 */
package com.pellanex.sdk.core.auth.model;

import com.google.gson.annotations.SerializedName;

public class GetTokenResponseBean {

    public int code;

    public String msg;

    public String failReason;

    public String requestId;

    public String appId;

    /**
     * Gson fills this field from the JSON key "Token" with a capital T; every other field is
     * matched by its own Java name.
     */
    @SerializedName("Token")
    public String token;

    /**
     * Expiry as a long; its unit and clock are set by the server and are not converted here.
     */
    public long expireTime;


    public String getAppId() {
        return appId;
    }

    public int getCode() {
        return code;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getFailReason() {
        return failReason;
    }

    public String getMsg() {
        return msg;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getToken() {
        return token;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // Prints the token in full along with the other fields, so the output carries the
        // credential itself.
        return "AuthResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", failReason='" + failReason + '\'' +
                ", requestId='" + requestId + '\'' +
                ", appId='" + appId + '\'' +
                ", token='" + token + '\'' +
                ", expireTime=" + expireTime +
                '}';
    }
}
