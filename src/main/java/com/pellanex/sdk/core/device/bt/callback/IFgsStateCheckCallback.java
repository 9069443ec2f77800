/*
 * Reports a check result: success carries no data, and an error carries a string code and an int
 * status.
 */
package com.pellanex.sdk.core.device.bt.callback;

public interface IFgsStateCheckCallback {

    void onFgsCheckSuccess();

    void onFgsCheckError(String code, int status);
}
