/*
 * Reports a bare success or failure, with no code or message.
 */
package com.pellanex.sdk.api;

public interface IVadStatusCallback {
    void onSuccess();

    void onFailed();
}
