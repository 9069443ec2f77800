/*
 * Keeps the consent flag in the SharedPreferences file and the "flutter."-prefixed keys used by
 * Flutter's shared_preferences plugin.
 */
package com.ixbera.bluetoothaudioassistant

import android.content.Context

object PrivacyConsentStore {
    const val FLUTTER_PREFS_NAME = "FlutterSharedPreferences"
    const val PRIVACY_CONSENT_KEY = "flutter.permission_guide_shown"
    const val REJECT_COUNT_KEY = "flutter.permission_guide_reject_count"

    fun hasConsent(context: Context): Boolean =
        context.getSharedPreferences(FLUTTER_PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(PRIVACY_CONSENT_KEY, false)

    /**
     * commit writes synchronously and returns false on failure. Granting consent also resets the
     * reject count to 0.
     */
    fun grantConsent(context: Context): Boolean =
        context.getSharedPreferences(FLUTTER_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PRIVACY_CONSENT_KEY, true)
            .putInt(REJECT_COUNT_KEY, 0)
            .commit()
}
