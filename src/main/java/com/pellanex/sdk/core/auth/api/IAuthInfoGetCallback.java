package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.resp.AuthInfoRes;

/**
 * Result of loading the auth info (token and signatures) that requests send as headers.
 */
public interface IAuthInfoGetCallback {

    void onAuthInfoLoad(AuthInfoRes authInfoRes);

    void onLoadFailed();
}
