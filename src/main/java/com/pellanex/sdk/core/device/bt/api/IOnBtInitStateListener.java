/*
 * Listener with two no-argument methods, one for success and one for failure.
 */
package com.pellanex.sdk.core.device.bt.api;

public interface IOnBtInitStateListener {

    void onSuccess();

    void onFail();
}
