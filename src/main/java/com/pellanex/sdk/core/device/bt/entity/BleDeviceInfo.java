/*
 * Plain mutable bean for device information. It has five strings (VID, subtype, product key, Dn,
 * BLE version), one boolean OTA flag and nine int fields. It holds values only: nothing here
 * reads, derives or validates them. Fields that are never set keep 0, false or null. Callers fill
 * and read it through the public fields or the matching setters and getters.
 */
package com.pellanex.sdk.core.device.bt.entity;

public class BleDeviceInfo {

    /**
     * Several fields repeat BleAD's manufacturer fields under a deviceInfo prefix. Nothing in
     * either class copies values from one to the other, so each must be filled on its own.
     */
    public String deviceInfoVID;
    public String deviceInfoSubtype;
    public String deviceInfoProductKey;
    public String deviceInfoDn;
    public String deviceInfoBleVersion;
    /**
     * This is the only boolean field, so its accessor is isDeviceInfoSupportOta. The similar
     * secret-key field below is an int and uses a get accessor.
     */
    public boolean deviceInfoSupportOta;
    public int deviceInfoHasDeviceSecretKey;
    public int deviceInfoBleConnectState;
    public int deviceInfoBleBindState;
    /**
     * Stored as a raw int with no bounds and no default, so it reads 0 until set. Code that sizes
     * chunks from it has to handle 0 and negative values itself.
     */
    public int deviceInfoBleDeviceMtu;
    public int deviceInfoBleDeviceBlock;
    public int deviceConnectInterval;
    /**
     * deviceVersion is an int while deviceInfoBleVersion is a String. They are separate fields,
     * and nothing here converts between them.
     */
    public int deviceVersion;
    public int deviceMemory;
    /**
     * Spelled deviceStoryage here and in its getter, setter and toString key. Any code or
     * serialized name keyed on this field must use that same spelling.
     */
    public int deviceStoryage;

    public String getDeviceInfoVID() {
        return deviceInfoVID;
    }

    public String getDeviceInfoSubtype() {
        return deviceInfoSubtype;
    }

    public String getDeviceInfoProductKey() {
        return deviceInfoProductKey;
    }

    public String getDeviceInfoDn() {
        return deviceInfoDn;
    }

    public String getDeviceInfoBleVersion() {
        return deviceInfoBleVersion;
    }

    public int getDeviceInfoHasDeviceSecretKey() {
        return deviceInfoHasDeviceSecretKey;
    }

    public int getDeviceInfoBleConnectState() {
        return deviceInfoBleConnectState;
    }

    public int getDeviceInfoBleBindState() {
        return deviceInfoBleBindState;
    }

    public int getDeviceInfoBleDeviceMtu() {
        return deviceInfoBleDeviceMtu;
    }

    public int getDeviceInfoBleDeviceBlock() {
        return deviceInfoBleDeviceBlock;
    }

    public int getDeviceConnectInterval() {
        return deviceConnectInterval;
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }

    public int getDeviceMemory() {
        return deviceMemory;
    }

    public int getDeviceStoryage() {
        return deviceStoryage;
    }

    public boolean isDeviceInfoSupportOta() {
        return deviceInfoSupportOta;
    }

    public void setDeviceInfoVID(String deviceInfoVID) {
        this.deviceInfoVID = deviceInfoVID;
    }

    public void setDeviceInfoSubtype(String deviceInfoSubtype) {
        this.deviceInfoSubtype = deviceInfoSubtype;
    }

    public void setDeviceInfoProductKey(String deviceInfoProductKey) {
        this.deviceInfoProductKey = deviceInfoProductKey;
    }

    public void setDeviceInfoDn(String deviceInfoDn) {
        this.deviceInfoDn = deviceInfoDn;
    }

    public void setDeviceInfoBleVersion(String deviceInfoBleVersion) {
        this.deviceInfoBleVersion = deviceInfoBleVersion;
    }

    public void setDeviceInfoSupportOta(boolean deviceInfoSupportOta) {
        this.deviceInfoSupportOta = deviceInfoSupportOta;
    }

    public void setDeviceInfoHasDeviceSecretKey(int deviceInfoHasDeviceSecretKey) {
        this.deviceInfoHasDeviceSecretKey = deviceInfoHasDeviceSecretKey;
    }

    public void setDeviceInfoBleConnectState(int deviceInfoBleConnectState) {
        this.deviceInfoBleConnectState = deviceInfoBleConnectState;
    }

    public void setDeviceInfoBleBindState(int deviceInfoBleBindState) {
        this.deviceInfoBleBindState = deviceInfoBleBindState;
    }

    public void setDeviceInfoBleDeviceMtu(int deviceInfoBleDeviceMtu) {
        this.deviceInfoBleDeviceMtu = deviceInfoBleDeviceMtu;
    }

    public void setDeviceInfoBleDeviceBlock(int deviceInfoBleDeviceBlock) {
        this.deviceInfoBleDeviceBlock = deviceInfoBleDeviceBlock;
    }

    public void setDeviceConnectInterval(int deviceConnectInterval) {
        this.deviceConnectInterval = deviceConnectInterval;
    }

    public void setDeviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setDeviceMemory(int deviceMemory) {
        this.deviceMemory = deviceMemory;
    }

    public void setDeviceStoryage(int deviceStoryage) {
        this.deviceStoryage = deviceStoryage;
    }

    @Override
    public String toString() {
        // Every string field is wrapped in single quotes and every int and boolean prints bare.
        // All fifteen fields appear in declaration order.
        return "BleDeviceInfo{" +
                "deviceInfoVID='" + deviceInfoVID + '\'' +
                ", deviceInfoSubtype='" + deviceInfoSubtype + '\'' +
                ", deviceInfoProductKey='" + deviceInfoProductKey + '\'' +
                ", deviceInfoDn='" + deviceInfoDn + '\'' +
                ", deviceInfoBleVersion='" + deviceInfoBleVersion + '\'' +
                ", deviceInfoSupportOta=" + deviceInfoSupportOta +
                ", deviceInfoHasDeviceSecretKey=" + deviceInfoHasDeviceSecretKey +
                ", deviceInfoBleConnectState=" + deviceInfoBleConnectState +
                ", deviceInfoBleBindState=" + deviceInfoBleBindState +
                ", deviceInfoBleDeviceMtu=" + deviceInfoBleDeviceMtu +
                ", deviceInfoBleDeviceBlock=" + deviceInfoBleDeviceBlock +
                ", deviceConnectInterval=" + deviceConnectInterval +
                ", deviceVersion=" + deviceVersion +
                ", deviceMemory=" + deviceMemory +
                ", deviceStoryage=" + deviceStoryage +
                '}';
    }
}
