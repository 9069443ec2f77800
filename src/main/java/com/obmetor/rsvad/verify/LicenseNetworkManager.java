package com.obmetor.rsvad.verify;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends activation requests through ModernLicenseRequest and checks granted licences.
 */
public class LicenseNetworkManager {

    public interface LicenseCallback extends ModernLicenseRequest.LicenseCallback {
    }

    private static LicenseNetworkManager instance;
    private ModernLicenseRequest request;

    public static synchronized LicenseNetworkManager getInstance() {
        if (instance == null) {
            instance = new LicenseNetworkManager();
        }
        return instance;
    }

    /** The request gets the application context of the SDKLicenseManager that starts it. */
    public synchronized void activateLicense(String appKey, String deviceId, String requestId, LicenseCallback callback) {
        if (request == null) {
            request = new ModernLicenseRequest(SDKLicenseManager.instance.appContext);
        }
        request.requestLicense(appKey, deviceId, android.os.Build.MODEL, "vad", requestId, callback);
    }

    /** A licence is valid while it has a code and a name and its expiry date has not passed. */
    public boolean validateLicense(LicenseResponse.Data data, String deviceId) {
        if (data == null || deviceId == null || isEmpty(data.licCode) || isEmpty(data.licName) || isEmpty(data.expiredDate)) {
            return false;
        }
        try {
            Date expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(data.expiredDate);
            return expiry != null && expiry.getTime() + 24L * 3600 * 1000 > System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    public synchronized void cancelCurrentRequest() {
        if (request != null) {
            request.cancel();
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
