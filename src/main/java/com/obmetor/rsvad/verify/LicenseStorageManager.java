package com.obmetor.rsvad.verify;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

/**
 * Keeps the granted licence, and which app key and device it was granted to, in private preferences.
 */
public class LicenseStorageManager {
    private static final String PREFS = "rsvad_license";
    private static final String KEY_LICENSE = "license";
    private static final String KEY_GRANTED_TO = "granted_to";

    private static LicenseStorageManager instance;
    private final SharedPreferences prefs;

    private LicenseStorageManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized LicenseStorageManager getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseStorageManager(context);
        }
        return instance;
    }

    public LicenseResponse.Data loadLicense() {
        String json = prefs.getString(KEY_LICENSE, null);
        if (json == null) {
            return null;
        }
        try {
            return LicenseResponse.Data.fromJson(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The stored licence serves only the app key and device it was granted to, and only while valid. */
    public boolean isCacheValid(String appKey, String deviceId, LicenseResponse.Data data) {
        return data != null
                && (appKey + "#" + deviceId).equals(prefs.getString(KEY_GRANTED_TO, null))
                && LicenseNetworkManager.getInstance().validateLicense(data, deviceId);
    }

    public void recordSuccessfulRequest(String appKey, String deviceId) {
        prefs.edit().putString(KEY_GRANTED_TO, appKey + "#" + deviceId).apply();
    }

    public void saveLicense(String json) {
        prefs.edit().putString(KEY_LICENSE, json).apply();
    }
}
