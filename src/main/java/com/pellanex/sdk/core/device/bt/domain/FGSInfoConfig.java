package com.pellanex.sdk.core.device.bt.domain;

/**
 * The device identity from the last successful registration (AuthApiImpl.doRegister).
 */
public class FGSInfoConfig {
    public static String sDeviceName;
    public static String sDeviceSecret;
    public static String sProductKey;
    public static String sTimeStamp;
    public static String sonce;
}
