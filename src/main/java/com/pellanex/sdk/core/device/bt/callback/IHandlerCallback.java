/*
 * Same success and failure shape as IFgsStateCheckCallback, but the failure method is named
 * onFgsCheckFailed.
 */
package com.pellanex.sdk.core.device.bt.callback;

public interface IHandlerCallback {
    void onFgsCheckSuccess();

    void onFgsCheckFailed(String code, int status);


}
