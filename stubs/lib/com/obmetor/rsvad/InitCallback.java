// Stand-in for the vendor VAD library's InitCallback (com.obmetor.rsvad), which no registry serves.
package com.obmetor.rsvad;

public interface InitCallback {
    void onSuccess(int statusCode, Object data);

    void onFailure(int errorCode, String message);
}
