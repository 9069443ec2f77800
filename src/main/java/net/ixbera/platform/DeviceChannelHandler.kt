package net.ixbera.platform

import android.content.Context
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.ixbera.platform.device.StarburstConfig
import net.ixbera.platform.util.IxberaLogger
import net.ixbera.platform.util.CredentialsManager

/**
 * Channel handler for device operations.
 *
 * Handled methods:
 * - device.activate (not implemented yet)
 * - device.setCredentials
 * - device.clearCredentials
 * - device.queryStatus (not implemented yet)
 * - device.getCredentials
 */
class DeviceChannelHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    /**
     * Dispatchers.Main runs each call's coroutine on the main thread, where Flutter results are
     * replied to. SupervisorJob keeps one failed child from cancelling the scope, so later calls
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The manager is looked up once from the constructor's context and then shared by all the
     * credential branches below.
     */
    private val credentialsManager = CredentialsManager.getInstance(context)

    /**
     * The coroutine is launched and onMethodCall returns at once. Each branch, and the catch
     * block, replies to result a single time on its path.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        scope.launch {
            try {
                when (call.method) {
                    "device.activate" -> {
                        // Both arguments are required. If either is missing, the caller gets
                        // INVALID_ARGUMENT and activateDevice is never reached.
                        val deviceId = call.argument<String>("deviceId")
                        val activationCode = call.argument<String>("activationCode")

                        if (deviceId == null || activationCode == null) {
                            result.error("INVALID_ARGUMENT", "deviceId and activationCode are required", null)
                            // return@launch only ends this coroutine; onMethodCall itself has
                            // already returned.
                            return@launch
                        }

                        activateDevice(deviceId, activationCode, result)
                    }

                    "device.setCredentials" -> {
                        // Unlike the other methods, setCredentials reads the whole arguments
                        // object as the credentials map. A null or non-map argument becomes
                        // INVALID_ARGUMENT. The unchecked cast does not verify that the keys are
                        // Strings.
                        @Suppress("UNCHECKED_CAST")
                        val credentialsMap = call.arguments as? Map<String, Any?> ?: run {
                            result.error("INVALID_ARGUMENT", "credentials is required", null)
                            return@launch
                        }

                        // Each of the four required fields takes its fallback when its key is
                        // absent or holds another type. For example, a projectId sent as the
                        // number 42 fails the String cast and is not stored as "42". customDomain
                        // and prompt stay null in that case.
                        val credentials = StarburstConfig(
                            deviceName = credentialsMap["deviceName"] as? String ?: "",
                            productKey = credentialsMap["productKey"] as? String ?: "",
                            productSecret = credentialsMap["productSecret"] as? String ?: "",
                            projectId = credentialsMap["projectId"] as? String ?: "",
                            customDomain = credentialsMap["customDomain"] as? String,
                            prompt = credentialsMap["prompt"] as? String
                        )

                        // The manager's return value is passed back to Dart unchanged as the
                        // reply.
                        val success = credentialsManager.saveCredentials(credentials)
                        result.success(success)
                    }

                    "device.clearCredentials" -> {
                        // Clearing replies the same way, with whatever the manager returns.
                        val success = credentialsManager.clearCredentials()
                        result.success(success)
                    }

                    "device.queryStatus" -> {
                        val deviceId = call.argument<String>("deviceId")
                        if (deviceId == null) {
                            result.error("INVALID_ARGUMENT", "deviceId is required", null)
                            return@launch
                        }

                        queryDeviceStatus(deviceId, result)
                    }

                    "device.getCredentials" -> {
                        // Returns the stored credentials, or null if none are saved
                        val credentials = credentialsManager.getCredentials()
                        // The reply is null when nothing is stored. Otherwise its keys match those
                        // that setCredentials reads, so a returned map can be sent back to
                        // setCredentials as is.
                        result.success(
                            credentials?.let {
                                mapOf(
                                    "deviceName" to it.deviceName,
                                    "productKey" to it.productKey,
                                    "productSecret" to it.productSecret,
                                    "projectId" to it.projectId,
                                    "customDomain" to it.customDomain,
                                    "prompt" to it.prompt
                                )
                            }
                        )
                    }

                    else -> {
                        // Unknown method names get an error reply that includes the name that was
                        // received.
                        result.error("UNSUPPORTED_METHOD", "Unsupported device method: ${call.method}", null)
                    }
                }
            } catch (e: Exception) {
                // Any exception from a branch is logged here and reported as DEVICE_ERROR. Its
                // message may be null.
                IxberaLogger.e("DeviceChannelHandler", "Error: ${e.message}", e)
                result.error("DEVICE_ERROR", e.message, null)
            }
        }
    }

    private fun activateDevice(deviceId: String, activationCode: String, result: MethodChannel.Result) {
        result.error(
            "UNSUPPORTED_OPERATION",
            "device.activate is not implemented in ixbera_platform yet",
            null
        )
    }

    private fun queryDeviceStatus(deviceId: String, result: MethodChannel.Result) {
        result.error(
            "UNSUPPORTED_OPERATION",
            "device.queryStatus is not implemented in ixbera_platform yet",
            null
        )
    }

    fun setEventSink(sink: EventChannel.EventSink?) {
        // No events from device channel
    }

    /**
     * Cancelling stops any coroutine still running, and it may not have replied yet. New launches
     * on a cancelled scope do not run, so this handler should stop receiving calls after dispose.
     */
    fun dispose() {
        scope.cancel()
    }
}
