/*
 * The Flutter host that PrivacyConsentActivity opens. Its engine gets the app's platform plugin.
 */
package com.ixbera.bluetoothaudioassistant

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import net.ixbera.platform.IxberaPlatformPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(IxberaPlatformPlugin())
    }
}
