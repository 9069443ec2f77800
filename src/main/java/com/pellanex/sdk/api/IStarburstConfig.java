package com.pellanex.sdk.api;

/**
 * Switches for what the SDK mirrors to the earbuds.
 */
public interface IStarburstConfig {

    boolean getEnableEarbudsSwitchSync();

    boolean getEnableTextSync();

    boolean getEnableEmotionSync();

    void setEnableEarbudsSwitchSync(boolean enableEarbudsSwitchSync);

    void setEnableEmotionSync(boolean enableEmotionSync);

    void setEnableTextSync(boolean enableTextSync);
}
