/*
 * Holds SDK settings in static fields, so every instance and all direct static access share one
 * set of values. The IStarburstConfig getters and setters only read and write the three sync
 * flags, which start out false.
 */
package com.pellanex.sdk.utils;

import com.pellanex.sdk.api.IStarburstConfig;

import java.util.HashMap;

public class StarburstConfig implements IStarburstConfig {

    public static String HOST = "mqtt-broker.example"; //硬件对接mqtt
    /**
     * Built once when the class loads, so assigning HOST later does not change TCP_HOST.
     */
    public static String TCP_HOST = "tcp://" + HOST;

    public static String customPrompt;
    /**
     * Stays null until some code assigns it.
     */
    public static HashMap<String,String> debugConfig;
    public static boolean enableEarbudsSwitchSync;
    public static boolean enableTextSync;
    public static boolean enableEmotionSync;

    @Override
    public boolean getEnableEarbudsSwitchSync() {
        return enableEarbudsSwitchSync;
    }

    @Override
    public  boolean getEnableTextSync() {
        return enableTextSync;
    }

    @Override
    public boolean getEnableEmotionSync() {
        return enableEmotionSync;
    }

    @Override
    public void setEnableEarbudsSwitchSync(boolean enableEarbudsSwitchSync) {
        StarburstConfig.enableEarbudsSwitchSync = enableEarbudsSwitchSync;
    }

    @Override
    public void setEnableEmotionSync(boolean enableEmotionSync) {
        StarburstConfig.enableEmotionSync = enableEmotionSync;
    }

    @Override
    public void setEnableTextSync(boolean enableTextSync) {
        StarburstConfig.enableTextSync = enableTextSync;
    }

}
