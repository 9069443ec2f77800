/*
 * Holds authorization fields that Gson fills, with a getter and a setter for each public field.
 * Some fields carry @SerializedName keys equal to their Java names; the others use Gson's default
 * field-name mapping.
 */
package com.pellanex.sdk.resp;

import com.google.gson.annotations.SerializedName;

public class AuthInfoRes {

    @SerializedName(value="appId")
    public String appId;
    public String businessSign;
    public String deviceName;
    @SerializedName(value="expireTime")
    public Long expireTime;
    @SerializedName(value="host")
    public String host;
    public String productKey;
    @SerializedName(value="token")
    public String token;
    @SerializedName(value="urlParams")
    public String urlParams;

    public String getAppId() {
        return appId;
    }

    public String getBusinessSign() {
        // Only this getter replaces null, returning an empty string; the other getters return null
        // as stored.
        if (businessSign == null)
            return "";
        return businessSign;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public String getHost() {
        return host;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getToken() {
        return token;
    }

    public String getUrlParams() {
        return urlParams;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBusinessSign(String businessSign) {
        this.businessSign = businessSign;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }
}
