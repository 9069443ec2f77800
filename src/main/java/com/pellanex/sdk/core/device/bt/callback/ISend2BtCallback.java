package com.pellanex.sdk.core.device.bt.callback;

/**
 * Passed along with each IAliBtSender.sendData call; nothing reports through it.
 */
public interface ISend2BtCallback {
}
