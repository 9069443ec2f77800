/*
 * Plain mutable bean for manufacturer fields: length, type and CID as ints; VID, subtype, product
 * key, MAC and BLE version as strings; an OTA flag as a boolean; and three int state fields. It
 * parses nothing. Callers fill it through the public fields or the setters and read it back the
 * same way. Fields that are never set keep Java defaults: 0 for ints, false for the boolean and
 * null for strings.
 */
package com.pellanex.sdk.core.device.bt.entity;

public class BleAD {

    public int manufacturerLength;
    public int manufacturerType;
    public int manufacturerCID;
    public String manufacturerVID;
    public String manufacturerSubtype;
    public String manufacturerProductKey;
    public String manufacturerMAC;
    public String manufacturerBleVersion;
    /**
     * This is the only boolean field, so its getter is isManufacturerSupportOta rather than a get
     * accessor. The secret-key field below is an int and keeps a get accessor.
     */
    public boolean manufacturerSupportOta;
    /**
     * Held as an int, not a boolean, so it can carry values other than 0 and 1. The bean does not
     * restrict its range.
     */
    public int manufacturerHasDeviceSecretKey;
    public int manufacturerBleConnectState;
    public int manufacturerBleBindState;


    /**
     * Getters return the stored value as is; no default or conversion is applied.
     */
    public int getManufacturerLength() {
        return manufacturerLength;
    }

    public int getManufacturerType() {
        return manufacturerType;
    }

    public int getManufacturerCID() {
        return manufacturerCID;
    }

    public String getManufacturerVID() {
        return manufacturerVID;
    }

    public String getManufacturerSubtype() {
        return manufacturerSubtype;
    }

    public String getManufacturerProductKey() {
        return manufacturerProductKey;
    }

    public String getManufacturerMAC() {
        return manufacturerMAC;
    }

    public String getManufacturerBleVersion() {
        return manufacturerBleVersion;
    }

    public int getManufacturerHasDeviceSecretKey() {
        return manufacturerHasDeviceSecretKey;
    }

    public int getManufacturerBleConnectState() {
        return manufacturerBleConnectState;
    }

    public int getManufacturerBleBindState() {
        return manufacturerBleBindState;
    }

    public boolean isManufacturerSupportOta() {
        return manufacturerSupportOta;
    }


    /**
     * Setters only assign, so any value is kept, including negative ints or null strings.
     */
    public void setManufacturerLength(int manufacturerLength) {
        this.manufacturerLength = manufacturerLength;
    }

    public void setManufacturerType(int manufacturerType) {
        this.manufacturerType = manufacturerType;
    }

    public void setManufacturerCID(int manufacturerCID) {
        this.manufacturerCID = manufacturerCID;
    }

    public void setManufacturerVID(String manufacturerVID) {
        this.manufacturerVID = manufacturerVID;
    }

    public void setManufacturerSubtype(String manufacturerSubtype) {
        this.manufacturerSubtype = manufacturerSubtype;
    }

    public void setManufacturerProductKey(String manufacturerProductKey) {
        this.manufacturerProductKey = manufacturerProductKey;
    }

    public void setManufacturerMAC(String manufacturerMAC) {
        this.manufacturerMAC = manufacturerMAC;
    }

    public void setManufacturerBleVersion(String manufacturerBleVersion) {
        this.manufacturerBleVersion = manufacturerBleVersion;
    }

    public void setManufacturerSupportOta(boolean manufacturerSupportOta) {
        this.manufacturerSupportOta = manufacturerSupportOta;
    }

    public void setManufacturerHasDeviceSecretKey(int manufacturerHasDeviceSecretKey) {
        this.manufacturerHasDeviceSecretKey = manufacturerHasDeviceSecretKey;
    }

    public void setManufacturerBleConnectState(int manufacturerBleConnectState) {
        this.manufacturerBleConnectState = manufacturerBleConnectState;
    }

    public void setManufacturerBleBindState(int manufacturerBleBindState) {
        this.manufacturerBleBindState = manufacturerBleBindState;
    }


    @Override
    public String toString() {
        // Only ProductKey and MAC are wrapped in single quotes. VID, Subtype and BleVersion print
        // bare, so a null shows as null for those three and as 'null' for the quoted two.
        return "BleAD{" +
                "manufacturerLength=" + manufacturerLength +
                ", manufacturerType=" + manufacturerType +
                ", manufacturerCID=" + manufacturerCID +
                ", manufacturerVID=" + manufacturerVID +
                ", manufacturerSubtype=" + manufacturerSubtype +
                ", manufacturerProductKey='" + manufacturerProductKey + '\'' +
                ", manufacturerMAC='" + manufacturerMAC + '\'' +
                ", manufacturerBleVersion=" + manufacturerBleVersion +
                ", manufacturerSupportOta=" + manufacturerSupportOta +
                ", manufacturerHasDeviceSecretKey=" + manufacturerHasDeviceSecretKey +
                ", manufacturerBleBindState=" + manufacturerBleBindState +
                '}';
    }
}
