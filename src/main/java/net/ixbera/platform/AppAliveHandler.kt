package net.ixbera.platform

import android.content.Context
import com.pellanex.sdk.core.keepalive.AutoStartPermissionChecker
import com.pellanex.sdk.core.keepalive.KeepAliveManager
import com.pellanex.sdk.core.keepalive.NotificationConfig
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Keep-alive calls ("appAlive.*") on the SDK's KeepAliveManager and AutoStartPermissionChecker.
 * Only the calls that need no Activity are offered; any other name answers notImplemented.
 */
class AppAliveHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    private val keepAliveManager = KeepAliveManager.getInstance()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "appAlive.isIgnoringBatteryOptimizations" ->
                result.success(keepAliveManager.isIgnoringBatteryOptimizations(context))
            "appAlive.isAutoStartEnabled" ->
                result.success(AutoStartPermissionChecker.isAutoStartEnabled(context))
            "appAlive.setNotificationConfig" -> {
                keepAliveManager.setNotificationConfig(notificationConfig(call))
                result.success(null)
            }
            "appAlive.startKeepAlive" -> {
                // KeepAliveService builds its notification from the config, so a default one is set
                // when Dart has set none.
                if (keepAliveManager.notificationConfig == null) {
                    keepAliveManager.setNotificationConfig(notificationConfig(call))
                }
                keepAliveManager.startKeepAlive(context)
                result.success(null)
            }
            "appAlive.stopKeepAlive" -> {
                keepAliveManager.stopKeepAlive(context)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** Unset fields keep the builder's defaults; the icon defaults to the app icon. */
    private fun notificationConfig(call: MethodCall): NotificationConfig {
        val builder = NotificationConfig.Builder()
            .setIconResId(call.argument<Int>("iconResId") ?: context.applicationInfo.icon)
        call.argument<String>("channelId")?.let { builder.setChannelId(it) }
        call.argument<String>("channelName")?.let { builder.setChannelName(it) }
        call.argument<Int>("importance")?.let { builder.setImportance(it) }
        call.argument<String>("title")?.let { builder.setTitle(it) }
        call.argument<String>("content")?.let { builder.setContent(it) }
        return builder.build()
    }
}
