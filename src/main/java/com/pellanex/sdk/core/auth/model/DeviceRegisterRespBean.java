/*
 * Holds the reply to a device registration request: a result code, a message and failure reason, a
 * request id, and the product key, device name and device secret of the registered device. Each
 * field is public and also has a plain getter and setter, so a JSON mapper or caller can use
 * either form. toString writes all seven fields, under the label DeviceResponse, for logging.
 */
package com.pellanex.sdk.core.auth.model;

public class DeviceRegisterRespBean {

    /**
     * Numeric result of the registration; nothing in this class interprets it, so callers decide
     * which values mean success.
     */
    public int code;

    public String msg;

    public String failReason;

    public String requestId;

    public String productKey;

    public String deviceName;

    /**
     * Device secret from the reply; unlike the other fields it is printed by toString but has no
     * entry in the callback's failure path.
     */
    public String deviceSecret;


    public int getCode() {
        return code;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    public String getFailReason() {
        return failReason;
    }

    public String getMsg() {
        return msg;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceSecret(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "DeviceResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", failReason='" + failReason + '\'' +
                ", requestId='" + requestId + '\'' +
                ", productKey='" + productKey + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceSecret='" + deviceSecret + '\'' +
                '}';
    }


}
