package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.resp.AuthInfoRes;

/**
 * Result of a token refresh.
 */
public interface IAuthInfoUpdateCallback {

    void onUpdateSuccess(AuthInfoRes authInfoRes);

    void onUpdateFailed();
}
