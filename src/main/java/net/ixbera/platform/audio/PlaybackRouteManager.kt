/*
 * Steers audio playback toward a preferred Bluetooth media output and remembers which output
 * playback actually reached. Callers first set a preferred address, then bind an AudioTrack or
 * other AudioRouting to it with applyPreferredDevice, and later read routedDevice back through
 * captureActualPlaybackDevice into the single lastObservedRoute snapshot. The getters return that
 * snapshot as a map only while it is fresh and its device still appears among outputs, and they
 * clear it otherwise. System device-removal and media-route callbacks, registered at construction
 * and removed by dispose, also clear it.
 */
package net.ixbera.platform.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRouting
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import java.util.Locale
import kotlin.math.max

class PlaybackRouteManager(
    private val context: Context,
) {
    /**
     * Snapshot of the device a track was routed to. observedAtMs comes from elapsedRealtime, so
     * ageing is unaffected by wall-clock changes.
     */
    data class ObservedPlaybackRoute(
        val name: String,
        val address: String,
        val type: Int,
        val observedAtMs: Long,
    ) {
        /**
         * Uses the same key set as audioDeviceToMap, so observed and predicted devices look alike
         * to callers. connected, bonded and isCurrent are constant true, and both support flags
         * follow the A2DP/BLE media-type check.
         */
        fun toMap(): Map<String, Any?> = mapOf(
            "name" to name,
            "address" to address,
            "connected" to true,
            "bonded" to true,
            "supportsHfp" to isMediaPlaybackOutputType(type),
            "supportsSco" to isMediaPlaybackOutputType(type),
            "isPhoneRoute" to isPhonePlaybackOutputType(type),
            "audioDeviceType" to type,
            "isCurrent" to true,
        )
    }

    /**
     * Holds a trimmed, uppercased address or null. It is read once per bind, so a concurrent
     * change affects only later binds.
     */
    @Volatile
    private var preferredAddress: String? = null
    /**
     * Written by main-thread callbacks and by capture calls on whatever thread plays audio. Each
     * reader copies it to a local first, so a concurrent clear cannot split one check.
     */
    @Volatile
    private var lastObservedRoute: ObservedPlaybackRoute? = null
    /**
     * Device callbacks are delivered on the main looper through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * May be null. In that case device resolution yields null and availability checks treat the
     * snapshot as still present.
     */
    private val audioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /**
     * Clears the snapshot when any removed device matches it by address or name, so a disconnected
     * output stops being reported.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            val last = lastObservedRoute ?: return
            if (removedDevices.any { didDeviceMatchObservedRoute(last, it) }) {
                lastObservedRoute = null
            }
        }
    }

    private val mediaRouter by lazy {
        MediaRouter.getInstance(context)
    }

    /**
     * Any selection or unselection whose route name differs from the snapshot name discards the
     * snapshot.
     */
    private val mediaRouteCallback = object : MediaRouter.Callback() {
        override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
            invalidateObservedRouteOnSystemChange("onRouteSelected", route)
        }

        override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
            invalidateObservedRouteOnSystemChange("onRouteUnselected", route)
        }
    }

    /**
     * Registration failures are only logged, so construction does not fail. Without the callbacks,
     * the snapshot is dropped only by the TTL and availability checks.
     */
    init {
        runCatching {
            audioManager?.registerAudioDeviceCallback(audioDeviceCallback, mainHandler)
        }.onFailure { e ->
            Log.w(TAG, "注册音频设备回调失败: ${e.message}")
        }
        runCatching {
            // An empty selector combined with CALLBACK_FLAG_UNFILTERED_EVENTS asks for route
            // events without filtering by route category.
            val selector = MediaRouteSelector.Builder().build()
            mediaRouter.addCallback(
                selector,
                mediaRouteCallback,
                MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS,
            )
        }.onFailure { e ->
            Log.w(TAG, "注册 MediaRouter 路由变化回调失败: ${e.message}")
        }
    }

    fun setPreferredPlaybackDevice(address: String?) {
        // Example: " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF". Null or blank becomes null,
        // which makes the next bind clear any preferred device. Hyphens are left here;
        // normalizeAddress converts them when matching.
        preferredAddress = address?.trim()?.uppercase(Locale.ROOT)?.ifEmpty { null }
    }

    /**
     * Each unregister is wrapped separately, so a failure in one does not skip the other.
     */
    fun dispose() {
        runCatching { mediaRouter.removeCallback(mediaRouteCallback) }
        runCatching { audioManager?.unregisterAudioDeviceCallback(audioDeviceCallback) }
    }

    fun applyPreferredDevice(track: AudioTrack?): Boolean {
        track ?: return false
        return applyPreferredRoutingDevice(track, "AudioTrack")
    }

    fun applyPreferredDevice(player: AudioRouting?, owner: String): Boolean {
        player ?: return false
        return applyPreferredRoutingDevice(player, owner)
    }

    /**
     * Returns true only when setPreferredDevice completes without throwing. With no preference it
     * clears any earlier binding so the track follows the system route. With a preference but no
     * matching media output, the routing is left untouched and false is returned.
     */
    private fun applyPreferredRoutingDevice(routing: AudioRouting, owner: String): Boolean {
        val targetAddress = preferredAddress
        if (targetAddress == null) {
            return runCatching {
                routing.setPreferredDevice(null)
            }.onFailure { e ->
                Log.w(TAG, "清空 $owner 首选设备失败: ${e.message}")
            }.isSuccess
        }

        val audioDevice = resolveOutputDevice(targetAddress)
        if (audioDevice == null) {
            Log.w(TAG, "未匹配到首选播放设备，回退系统默认路由: $targetAddress")
            return false
        }

        return runCatching {
            routing.setPreferredDevice(audioDevice)
        }.onFailure { e ->
            Log.e(TAG, "设置 $owner 首选设备失败: ${e.message}", e)
        }.isSuccess
    }

    /**
     * routedDevice can be null before audio flows. Only a non-null result overwrites the snapshot,
     * so a failed read keeps the previous one.
     */
    fun captureActualPlaybackDevice(track: AudioTrack?) {
        track ?: return
        val routed = runCatching { track.routedDevice }.getOrNull()
        if (routed != null) {
            updateObservedRoute(routed, "routed")
        }
    }

    fun captureActualPlaybackDevice(player: AudioRouting?, owner: String) {
        player ?: return
        val actual = runCatching { player.routedDevice }.getOrNull() ?: return
        updateObservedRoute(actual, owner)
    }

    /**
     * The snapshot lives at most LAST_ROUTE_TTL_MS (30 s). Expiry or a vanished device clears the
     * field, so later calls return null immediately.
     */
    val lastKnownPlaybackDevice: Map<String, Any?>? get() {
        val snapshot = lastObservedRoute ?: return null
        val ageMs = SystemClock.elapsedRealtime() - snapshot.observedAtMs
        if (ageMs > LAST_ROUTE_TTL_MS) {
            lastObservedRoute = null
            return null
        }
        if (!isObservedRouteStillAvailable(snapshot)) {
            lastObservedRoute = null
            return null
        }
        return snapshot.toMap()
    }

    /**
     * A snapshot older than the window returns null but is kept, because the 5 s default is
     * shorter than the TTL other getters use. Only unavailability clears it here.
     */
    fun getRecentObservedPlaybackDevice(maxAgeMs: Long = RECENT_OBSERVED_ROUTE_WINDOW_MS): Map<String, Any?>? {
        val snapshot = lastObservedRoute ?: return null
        val ageMs = SystemClock.elapsedRealtime() - snapshot.observedAtMs
        if (ageMs > maxAgeMs) return null
        if (!isObservedRouteStillAvailable(snapshot)) {
            lastObservedRoute = null
            return null
        }
        return snapshot.toMap()
    }

    /**
     * Delegates to getLastKnownPlaybackDevice, so it shares that method's expiry and clearing side
     * effects.
     */
    fun resolveCurrentPlaybackDevice(): Map<String, Any?>? {
        lastKnownPlaybackDevice?.let { return it }
        return null
    }

    /**
     * Checks age but not availability, and never clears the field. A normalized address match wins
     * first, then a name match. Empty values never match, so null name and address give false.
     */
    fun matchesLastKnownPlaybackRoute(name: String?, address: String? = null): Boolean {
        val snapshot = lastObservedRoute ?: return false
        if (SystemClock.elapsedRealtime() - snapshot.observedAtMs > LAST_ROUTE_TTL_MS) {
            return false
        }
        val targetAddress = normalizeAddress(address)
        if (targetAddress.isNotEmpty() && targetAddress == normalizeAddress(snapshot.address)) {
            return true
        }
        val targetName = normalizeName(name)
        return targetName.isNotEmpty() && targetName == normalizeName(snapshot.name)
    }

    /**
     * Compares against the resolved map rather than the raw snapshot, so calling this can clear an
     * expired or vanished snapshot.
     */
    fun matchesResolvedPlaybackRoute(name: String?, address: String? = null): Boolean {
        val resolved = resolveCurrentPlaybackDevice() ?: return false
        val resolvedAddress = resolved["address"] as? String
        val targetAddress = normalizeAddress(address)
        if (targetAddress.isNotEmpty() && targetAddress == normalizeAddress(resolvedAddress)) {
            return true
        }
        val targetName = normalizeName(name)
        val resolvedName = resolved["name"] as? String
        return targetName.isNotEmpty() && targetName == normalizeName(resolvedName)
    }

    /**
     * Plays silence through the preferred device so the system settles a route, then records the
     * routed device. It blocks the calling thread for the blocking writes plus at least 120 ms of
     * sleep.
     */
    fun primePlaybackRoute(sampleRateInHz: Int = 16000, toneDurationMs: Int = 300): Boolean {
        val minBuffer = AudioTrack.getMinBufferSize(
            sampleRateInHz,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuffer <= 0) {
            Log.w(TAG, "创建静音路由探测失败: 无效 bufferSize=$minBuffer")
            return false
        }

        // Example with defaults: 16000 * 300 / 1000 = 4800 frames, which is 9600 bytes of mono
        // 16-bit PCM. There is a floor of 160 frames.
        val primeFrames = (sampleRateInHz * toneDurationMs / 1000).coerceAtLeast(160)
        val totalBytes = primeFrames * Short.SIZE_BYTES
        val audioTrack = runCatching {
            val builder = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRateInHz)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(max(minBuffer, totalBytes))
            // If the build throws, the failure is logged and false is returned before the try
            // block, so the teardown never sees a missing track.
            builder.build()
        }.getOrElse { e ->
            Log.e(TAG, "创建静音路由探测 AudioTrack 失败: ${e.message}", e)
            return false
        }

        val silence = ByteArray(totalBytes)
        var routeSeen = false
        return try {
            // The binding result is ignored, so the probe still runs on the system route when no
            // preferred device matches.
            applyPreferredDevice(audioTrack)
            audioTrack.play()

            var offset = 0
            // Loops to handle partial blocking writes. A zero or negative result, which is an
            // error code, stops writing, but capture still follows.
            while (offset < totalBytes) {
                val written = audioTrack.write(silence, offset, totalBytes - offset, AudioTrack.WRITE_BLOCKING)
                if (written <= 0) {
                    Log.w(TAG, "静音路由探测写入失败: written=$written")
                    break
                }
                offset += written
            }

            // Waits at least 120 ms (300 ms by default) so routedDevice has time to be reported,
            // then allows one extra 150 ms retry.
            SystemClock.sleep(toneDurationMs.toLong().coerceAtLeast(120L))
            val previousRoute = lastObservedRoute
            captureActualPlaybackDevice(audioTrack)
            if (lastObservedRoute == null || lastObservedRoute === previousRoute) {
                SystemClock.sleep(150L)
                captureActualPlaybackDevice(audioTrack)
            }
            val currentRoute = lastObservedRoute
            routeSeen = currentRoute != null && currentRoute !== previousRoute
            routeSeen
        } catch (e: Throwable) {
            Log.e(TAG, "静音路由探测失败: ${e.message}", e)
            false
        } finally {
            // Each teardown step is wrapped separately, so release is attempted even if pause,
            // flush or stop throws.
            runCatching { audioTrack.pause() }
            runCatching { audioTrack.flush() }
            runCatching { audioTrack.stop() }
            runCatching { audioTrack.release() }
        }
    }

    /**
     * Only A2DP and BLE outputs are binding candidates. An exact normalized address match comes
     * first, then the last four hex digits: for example, target "AA:BB:CC:DD:EE:FF" gives "EEFF",
     * which also matches "11:22:33:44:EE:FF". The first match in getDevices order wins.
     */
    private fun resolveOutputDevice(address: String): AudioDeviceInfo? {
        val audioManager = audioManager ?: return null
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val bluetoothOutputs = outputs.filter { it.isBluetoothOutput() }
        val bluetoothDevices = bluetoothOutputs.filter { it.isMediaPlaybackOutput() }
        if (bluetoothDevices.isEmpty()) {
            Log.w(TAG, "未发现可用于媒体播放的蓝牙输出设备，跳过首选设备绑定")
            return null
        }

        val targetAddress = normalizeAddress(address)
        val targetLast4 = last4(targetAddress)

        bluetoothDevices.firstOrNull { normalizeAddress(it.safeAddress()) == targetAddress }?.let { return it }
        if (targetLast4.isNotEmpty()) {
            bluetoothDevices.firstOrNull { last4(it.safeAddress()) == targetLast4 }?.let { return it }
        }

        // A matching SCO-only output is reported but never bound for media playback
        bluetoothOutputs.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO &&
                (normalizeAddress(it.safeAddress()) == targetAddress || (targetLast4.isNotEmpty() && last4(it.safeAddress()) == targetLast4))
        }?.let {
            Log.w(
                TAG,
                "匹配到的仅是 SCO 输出设备(type=${it.type})，媒体播放不强绑 SCO，回退系统默认路由: address=$address",
            )
        }

        return null
    }

    /**
     * On API 33 and above, asks which device media usage would reach. If that is the earpiece or
     * built-in speaker, it prefers any connected media Bluetooth output. A failed or empty query,
     * and older APIs, use only that fallback.
     */
    val predictedMediaPlaybackDevice: Map<String, Any?>? get() {
        val audioManager = audioManager ?: return null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val routedDevice = runCatching {
                audioManager.getAudioDevicesForAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
            }.onFailure { e ->
                Log.w(TAG, "获取当前媒体路由预测失败: ${e.message}")
            }.getOrNull()?.firstOrNull() ?: return fallbackConnectedBluetoothOutput(audioManager)

            if (isPhonePlaybackOutputType(routedDevice.type)) {
                fallbackConnectedBluetoothOutput(audioManager)?.let { fallback ->
                    return fallback
                }
            }

            return audioDeviceToMap(routedDevice, "predicted")
        }

        return fallbackConnectedBluetoothOutput(audioManager)
    }

    /**
     * Returns the first A2DP/BLE output in getDevices order, or null when none is connected.
     */
    private fun fallbackConnectedBluetoothOutput(audioManager: AudioManager): Map<String, Any?>? {
        val device = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.isMediaPlaybackOutput() }
            ?: return null
        return audioDeviceToMap(device, "fallback-bt-output")
    }

    /**
     * A missing or blank product name falls back to a fixed default label. The flags follow the
     * same rules as ObservedPlaybackRoute.toMap.
     */
    private fun audioDeviceToMap(device: AudioDeviceInfo, source: String): Map<String, Any?> {
        return mapOf(
            "name" to (sanitizeDeviceName(device.productName?.toString()) ?: "系统默认播放设备"),
            "address" to device.safeAddress(),
            "connected" to true,
            "bonded" to true,
            "supportsHfp" to isMediaPlaybackOutputType(device.type),
            "supportsSco" to isMediaPlaybackOutputType(device.type),
            "isPhoneRoute" to isPhonePlaybackOutputType(device.type),
            "audioDeviceType" to device.type,
            "isCurrent" to true,
        )
    }

    /**
     * Unconditionally replaces the previous snapshot and stamps it with the current
     * elapsedRealtime.
     */
    private fun updateObservedRoute(device: AudioDeviceInfo, source: String) {
        val rawName = device.productName?.toString()
        lastObservedRoute = ObservedPlaybackRoute(
            name = sanitizeDeviceName(rawName) ?: "未知播放设备",
            address = device.safeAddress(),
            type = device.type,
            observedAtMs = SystemClock.elapsedRealtime(),
        )
    }

    /**
     * A non-empty normalized address match decides first. Otherwise the sanitized, uppercased
     * names are compared.
     */
    private fun didDeviceMatchObservedRoute(
        observed: ObservedPlaybackRoute,
        device: AudioDeviceInfo,
    ): Boolean {
        val observedAddress = normalizeAddress(observed.address)
        val deviceAddress = normalizeAddress(device.safeAddress())
        if (observedAddress.isNotEmpty() && observedAddress == deviceAddress) return true
        return normalizeName(observed.name) == normalizeName(device.productName?.toString())
    }

    /**
     * Reports available when there is no AudioManager or no Bluetooth output at all. Once any
     * Bluetooth output exists, the snapshot must match one of them.
     */
    private fun isObservedRouteStillAvailable(observed: ObservedPlaybackRoute): Boolean {
        val audioManager = audioManager ?: return true
        val bluetoothOutputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.isBluetoothOutput() }
        if (bluetoothOutputs.isEmpty()) return true
        return bluetoothOutputs.any { didDeviceMatchObservedRoute(observed, it) }
    }

    /**
     * The stored name is already sanitized, so this compares trimmed, uppercased names. A route
     * with an empty name always clears the snapshot.
     */
    private fun invalidateObservedRouteOnSystemChange(
        source: String,
        route: MediaRouter.RouteInfo,
    ) {
        val observed = lastObservedRoute ?: return
        val routeName = route.name?.trim()?.uppercase(Locale.ROOT).orEmpty()
        val observedName = observed.name.trim().uppercase(Locale.ROOT)

        if (routeName.isEmpty() || routeName != observedName) {
            lastObservedRoute = null
        }
    }

    /**
     * Includes SCO, unlike isMediaPlaybackOutput. This lets SCO outputs count for availability and
     * be reported, but not be bound.
     */
    private fun AudioDeviceInfo.isBluetoothOutput(): Boolean {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            type == AudioDeviceInfo.TYPE_BLE_SPEAKER
    }

    private fun AudioDeviceInfo.isMediaPlaybackOutput(): Boolean {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            type == AudioDeviceInfo.TYPE_BLE_SPEAKER
    }

    /**
     * Example: " aa-bb " becomes "AA:BB", and null becomes an empty string.
     */
    private fun normalizeAddress(address: String?): String {
        return address.orEmpty().trim().uppercase(Locale.ROOT).replace('-', ':')
    }

    /**
     * Null, blank, or a name that is only the stripped prefix yields an empty string.
     */
    private fun normalizeName(name: String?): String {
        return sanitizeDeviceName(name)?.uppercase(Locale.ROOT).orEmpty()
    }

    /**
     * Colons are removed before taking the last four characters. Fewer than four characters yields
     * an empty string, which callers treat as no match.
     */
    private fun last4(address: String): String {
        val clean = normalizeAddress(address).replace(":", "")
        return when {
            clean.length < 4 -> ""
            else -> clean.takeLast(4)
        }
    }

    /**
     * Same precedence as the other matchers: a non-empty address first, then a non-empty name.
     */
    private fun sameDevice(map1: Map<String, Any?>, map2: Map<String, Any?>): Boolean {
        val addr1 = normalizeAddress(map1["address"] as? String)
        val addr2 = normalizeAddress(map2["address"] as? String)
        if (addr1.isNotEmpty() && addr1 == addr2) {
            return true
        }
        val name1 = normalizeName(map1["name"] as? String)
        val name2 = normalizeName(map2["name"] as? String)
        return name1.isNotEmpty() && name1 == name2
    }

    /**
     * Reading the address can throw. A failure yields an empty string, which address comparisons
     * treat as absent.
     */
    private fun AudioDeviceInfo.safeAddress(): String {
        return runCatching { address }.getOrDefault("")
    }

    companion object {
        private const val TAG = "PlaybackRouteManager"
        private const val LAST_ROUTE_TTL_MS = 30_000L
        private const val RECENT_OBSERVED_ROUTE_WINDOW_MS = 5_000L
        private val OEM_NAME_PREFIXES = listOf("dontapplycevolume")

        /**
         * Trims, removes at most one listed prefix case-insensitively, and trims again. The result
         * is null if nothing remains.
         */
        fun sanitizeDeviceName(name: String?): String? {
            var clean = name?.trim() ?: return null
            if (clean.isEmpty()) return null
            for (prefix in OEM_NAME_PREFIXES) {
                if (clean.startsWith(prefix, ignoreCase = true)) {
                    clean = clean.substring(prefix.length).trim()
                    break
                }
            }
            return clean.ifEmpty { null }
        }

        /**
         * A2DP and BLE headset or speaker are the only types counted as media playback outputs.
         */
        private fun isMediaPlaybackOutputType(type: Int): Boolean {
            return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                type == AudioDeviceInfo.TYPE_BLE_SPEAKER
        }

        /**
         * Built-in earpiece and speaker mark a route as playing on the phone itself.
         */
        private fun isPhonePlaybackOutputType(type: Int): Boolean {
            return type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ||
                type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        }
    }
}
