/*
 * Tracks whether the SDK license is active and coordinates one activation at a time. activate
 * returns a cached license when LicenseStorageManager says it is still valid for the appKey and
 * deviceId. Otherwise, under activationLock, it marks activating with a new request id and hands
 * the work to LicenseNetworkManager with an ActivationCallback. That callback clears the state and
 * caches the license when the matching result arrives. cancelActivation clears the same state, so
 * a late result no longer matches and is dropped.
 */
package com.obmetor.rsvad.verify;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class SDKLicenseManager {

    /**
     * Immutable result of getActivationStatus, pairing the validity flag with a short user-facing
     * message.
     */
    public static class ActivationStatus {
        public final boolean isActivated;
        public final String message;

        public ActivationStatus(boolean isActivated, String message) {
            this.isActivated = isActivated;
            this.message = message;
        }
    }

    public static SDKLicenseManager instance;
    public Context appContext;
    public LicenseStorageManager storageManager;
    /**
     * Set at construction from the cached license and set to true by ActivationCallback.onSuccess.
     * It stays false when no license is cached.
     */
    public boolean activated = false;

    // Activation state management
    public final Object activationLock = new Object();
    public volatile boolean activating = false;
    public volatile String currentRequestId = null;

    public interface LicenseCallback {
        void onSuccess(LicenseResponse.Data data);
        void onError(int code, String message);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls ignore
     * their context argument.
     */
    public static synchronized SDKLicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new SDKLicenseManager(context);
        }
        return instance;
    }

    public SDKLicenseManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.storageManager = LicenseStorageManager.getInstance(context);
        // Runs during construction, so storageManager and appContext must be assigned before this
        // call.
        refreshActivationState();
    }

    public final void refreshActivationState() {
        LicenseResponse.Data license = storageManager.loadLicense();
        // With no cached license, activated keeps its initial false. Otherwise the license is
        // checked against this device's identifier.
        if (license != null) {
            String deviceId = DeviceIdentifierGenerator.getDeviceUniqueId(appContext);
            activated = LicenseNetworkManager.getInstance().validateLicense(license, deviceId);
        }
    }

    public void activate(String appKey, String deviceId, LicenseCallback callback) {
        LicenseResponse.Data cachedLicense = storageManager.loadLicense();

        // A valid cached license short-circuits the network. The callback then runs on the
        // caller's thread before activate returns, and activating is never touched.
        boolean hasCachedValidLicense = storageManager.isCacheValid(appKey, deviceId, cachedLicense);

        if (hasCachedValidLicense) {
            if (callback != null) {
                callback.onSuccess(cachedLicense);
            }
            return;
        }

        // Generate unique request ID
        final String requestId = appKey + "_" + deviceId + "_" + System.currentTimeMillis();

        // The check and the update of activating happen under one lock, so two concurrent activate
        // calls cannot both start a network request. The second one gets code -1.
        synchronized (activationLock) {
            // Check if activation is already in progress
            if (activating) {
                Log.w("SDKLicenseManager", "Activation already in progress, rejecting duplicate request");
                if (callback != null) {
                    callback.onError(-1, "Activation already in progress");
                }
                return;
            }

            // Check if this is a duplicate of the current request
            if (requestId.equals(currentRequestId)) {
                Log.w("SDKLicenseManager", "Duplicate activation request detected, ignoring");
                if (callback != null) {
                    callback.onError(-1, "Duplicate request");
                }
                return;
            }

            // Mark activation as in progress
            activating = true;
            currentRequestId = requestId;
        }

        // Request license from server
        LicenseNetworkManager networkManager = LicenseNetworkManager.getInstance();
        // Called outside the lock, so the network layer can deliver its result on any thread and
        // ActivationCallback can take the lock without deadlock.
        networkManager.activateLicense(appKey, deviceId, requestId, new ActivationCallback(this, requestId, appKey, deviceId, callback));
    }

    public void cancelActivation() {
        synchronized (activationLock) {
            if (activating) {
                // Cancel the ongoing request
                LicenseNetworkManager.getInstance().cancelCurrentRequest();
                activating = false;
                currentRequestId = null;
            }
        }
    }

    public ActivationStatus getActivationStatus() {
        LicenseResponse.Data license = storageManager.loadLicense();

        if (license == null) {
            // The messages are Chinese for "license not found", "license valid" and "license
            // invalid".
            return new ActivationStatus(false, "未找到许可证");
        }

        String deviceId = DeviceIdentifierGenerator.getDeviceUniqueId(appContext);
        LicenseNetworkManager networkManager = LicenseNetworkManager.getInstance();

        boolean isValid = networkManager.validateLicense(license, deviceId);

        return new ActivationStatus(isValid, isValid ? "许可证有效" : "许可证无效");
    }

    public boolean hasStoragePermission() {
        // TIRAMISU is API 33, where this returns true with no check. API 29 to 32 checks
        // READ_EXTERNAL_STORAGE, and older versions check WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return appContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isActivating() {
        synchronized (activationLock) {
            return activating;
        }
    }
}
