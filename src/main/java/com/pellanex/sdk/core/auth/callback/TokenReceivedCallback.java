/*
 * Callback a token request reports to: the parsed token response bean, or an error message on
 * failure.
 */
package com.pellanex.sdk.core.auth.callback;

import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;

/**
 * Outcome of a token request.
 */
public interface TokenReceivedCallback {

    void onTokenReceived(GetTokenResponseBean tokenResponseBean);

    void onTokenReceivedFailed(String errMsg);
}
