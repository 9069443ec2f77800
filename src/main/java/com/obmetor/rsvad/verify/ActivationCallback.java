/*
 * Carries a network activation result back into SDKLicenseManager. Under the manager's
 * activationLock it drops any result whose requestId no longer matches currentRequestId. Otherwise
 * it clears the in-progress state, and on success it also caches the license, before forwarding
 * the result to the caller's callback outside the lock.
 */
package com.obmetor.rsvad.verify;

import android.util.Log;

/**
 * Callback wrapper for license activation
 */
public final class ActivationCallback implements LicenseNetworkManager.LicenseCallback {
    public final SDKLicenseManager manager;
    public final String requestId;
    public final String appKey;
    public final String deviceId;
    public final SDKLicenseManager.LicenseCallback callback;

    public ActivationCallback(SDKLicenseManager manager, String requestId, String appKey, String deviceId, SDKLicenseManager.LicenseCallback callback) {
        this.manager = manager;
        this.requestId = requestId;
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    public final void onError(int code, String message) {
        synchronized (manager.activationLock) {
            // Check if this is still the current request
            if (!requestId.equals(manager.currentRequestId)) {
                Log.w("SDKLicenseManager", "Request ID mismatch, ignoring stale error");
                return;
            }
            manager.activating = false;
            manager.currentRequestId = null;
            Log.e("SDKLicenseManager", "Activation failed for requestId: " + requestId + ", error: " + message);
        }
        // Notify callback
        if (callback != null) {
            callback.onError(code, message);
        }
    }

    @Override
    public final void onSuccess(LicenseResponse.Data data) {
        // Save the license data to cache
        synchronized (manager.activationLock) {
            // Check if this is still the current request
            if (!requestId.equals(manager.currentRequestId)) {
                Log.w("SDKLicenseManager", "Request ID mismatch, ignoring stale response");
                return;
            }
            // The license and the appKey/deviceId pair are recorded while the lock is still held.
            // As a result, isActivating and a new activate call only see activating as false after
            // the cache has been written.
            manager.storageManager.saveLicense(data.toJsonString());
            manager.activated = true;
            manager.storageManager.recordSuccessfulRequest(appKey, deviceId);
            manager.activating = false;
            manager.currentRequestId = null;
        }

        // Notify callback outside synchronized block
        if (callback != null) {
            callback.onSuccess(data);
        }
    }
}
