/*
 * Drives one BLE link to the earbuds: it scans by name prefix, opens an LE GATT connection, finds
 * the vendor service, turns on notifications and asks for a larger MTU. Only when all of those
 * steps are done does it declare the link ready. Each GATT callback is posted to a one-at-a-time
 * dispatcher, and the handlers set volatile flags that finalizeConnectionReady checks together.
 * Outgoing bytes pass through a write queue whose executor is writeCharacteristic, which waits on
 * a mutex-guarded deferred for the write callback. Incoming notifications are sorted into audio,
 * command replies or key/volume/mic events. detachGatt clears all per-link state, fails the ready
 * deferred and emits State(false).
 */
package net.ixbera.platform.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import net.ixbera.platform.ble.BleCommandManager.BleCommandResult
import net.ixbera.platform.ble.BleCommandManager.BleCommandType
import net.ixbera.platform.ble.BleWriteQueue.WriteRequest.Priority
import net.ixbera.platform.device.DeviceIdentity
import net.ixbera.platform.util.AtomicDeviceInfo
import net.ixbera.platform.util.IxberaLogger

/**
 * BLE 客户端：扫描、连接耳机的 GATT 服务，订阅通知，写入指令与 OTA 数据。
 *
 * Ready means services found, notifications on and the MTU settled; only then is State(connected)
 * sent. Writes go through [BleWriteQueue], command replies through [BleCommandManager].
 */
@SuppressLint("MissingPermission")
class BleClient(private val context: Context) {

    companion object {
        private const val TAG = "BleClient"

        /** The earbud's GATT layout: one service, a write and a notify characteristic, FF15 for OTA. */
        val SERVICE_UUID: UUID = UUID.fromString("0000FF10-0000-1000-8000-00805F9B34FB")
        val DATA_OUT_UUID: UUID = UUID.fromString("0000FF11-0000-1000-8000-00805F9B34FB")
        val DATA_IN_UUID: UUID = UUID.fromString("0000FF12-0000-1000-8000-00805F9B34FB")
        val OTA_UUID: UUID = UUID.fromString("0000FF15-0000-1000-8000-00805F9B34FB")
        /**
         * Standard Client Characteristic Configuration Descriptor (0x2902); writing
         * ENABLE_NOTIFICATION_VALUE to it on DATA_IN turns notifications on.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        /**
         * Used in three places: the connect timeout job, the wait in awaitReady, and the attempt
         * timeout passed to scanAndConnectAdvanced.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000L
        /**
         * Requested once notifications are on. 247 leaves 244 payload bytes per write after the
         * 3-byte ATT header. If no MTU callback arrives, mtu stays at 23.
         */
        private const val REQUESTED_MTU = 247
        /**
         * Pause between disconnect() and close() in destroyGattDeferred.
         */
        private const val GATT_CLOSE_DELAY_MS = 200L
        /**
         * The attempt count and the RSSI floor below are handed only to scanAndConnectAdvanced.
         */
        private const val MAX_CONNECT_ATTEMPTS = 3
        private const val MIN_RSSI = -100
        /**
         * Initial value of scanPrefix until prepareScan replaces it with the caller's prefix.
         */
        private const val DEFAULT_PREFIX = "I1"

        /** Audio notifications (and the mic-start command) begin with these four bytes. */
        private val AUDIO_HEADER = byteArrayOf(0x55, 0xAA.toByte(), 0xA5.toByte(), 0x59)
        /**
         * A 2-byte notification [0x30, s] with s of 0 or 1 becomes MicStatusEvent; for example
         * [0x30, 0x01] means muted. [0x30, 0x02] matches no case and goes out as Data.
         */
        private const val MIC_STATUS_CODE = 0x30

        /** Manual candidates: known address, then name match, then service match, then RSSI. */
        private val MANUAL_ORDER = ManualCandidateRssiComparator(
            ServiceMatchedDescending<Any>(NameMatchedDescending<Any>(AddressMatchedDescending<Any>()))
        )
    }

    /**
     * Carried in Event.Error beside the message and a status code.
     */
    enum class ErrorType {
        CONNECTION_FAILED, CONNECTION_TIMEOUT, SCAN_FAILED, PERMISSION_DENIED, DEVICE_NOT_FOUND,
        SERVICE_DISCOVERY_FAILED, NOTIFICATION_FAILED, WRITE_FAILED, UNKNOWN
    }

    /** Events of the client. Not sealed: collectors handle only the kinds they need. */
    abstract class Event {
        /**
         * Audio packets and any notification that matches no other shape. It is not a data class,
         * so two instances are never equal by content.
         */
        class Data(val bytes: ByteArray) : Event()
        /**
         * connected=true is emitted only by finalizeConnectionReady; connected=false is emitted by
         * detachGatt on every teardown, even if the link never became ready.
         */
        data class State(val connected: Boolean, val name: String, val address: String) : Event()
        data class Connecting(val address: String) : Event()
        data class ServiceDiscovering(val address: String) : Event()
        data class Subscribing(val channel: String) : Event()
        /**
         * Built from a 5-byte notification, one unsigned byte per field in order: device, button,
         * action, function, scene.
         */
        class KeyEvent(
            val deviceType: Int, val buttonType: Int, val actionType: Int, val functionType: Int,
            val scene: Int, val raw: ByteArray
        ) : Event()
        /**
         * Built from a 2-byte notification whose first byte is 0 or 1. For example, [0x01, 0x0A]
         * gives muted=true and volumeLevel=10.
         */
        class VolumeEvent(val muted: Boolean, val volumeLevel: Int, val raw: ByteArray) : Event()
        class MicStatusEvent(val muted: Boolean, val rawStatus: Int, val raw: ByteArray) : Event()
        /**
         * code is -1 when emitError is called without one.
         */
        data class Error(val message: String, val type: ErrorType, val code: Int) : Event()
    }

    /**
     * One entry per device address in scanCandidates; toMap puts the address under both "id" and
     * "address".
     */
    data class BleCandidate(
        val address: String,
        val rssi: Int,
        val nameMatched: Boolean,
        val addressMatched: Boolean,
        val serviceMatched: Boolean,
        val name: String,
    ) {
        fun toMap(): Map<String, Any?> = mapOf(
            "id" to address, "address" to address, "name" to name, "rssi" to rssi,
            "nameMatched" to nameMatched, "addressMatched" to addressMatched, "serviceMatched" to serviceMatched
        )
    }

    /** The write in flight, for matching its callback. */
    internal data class WriteTrace(
        val id: Long,
        val dispatchedAtMs: Long,
        val characteristicUuid: UUID?,
        val commandTag: String?,
    )

    /**
     * SupervisorJob keeps one failing child (a timeout, a reconnect or a queued send) from
     * cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** GATT callbacks are handled one at a time, in arrival order. */
    private val gattEvents = Dispatchers.IO.limitedParallelism(1)

    // Audio arrives at about 25 packets/s; the buffer lets the slowest of the collectors lag ~40 s.
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 1024)
    /**
     * tryEmit never suspends. When the 1024-event buffer is full behind a slow collector, the
     * event is dropped and logged in emit.
     */
    val events: SharedFlow<Event> = _events.asSharedFlow()

    /**
     * Null if the system service is missing. adapter is read again on each access, so every path
     * tolerates a null adapter.
     */
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter: BluetoothAdapter? get() = bluetoothManager?.adapter

    /**
     * The current link. Each callback handler compares the GATT it receives against this by
     * identity and ignores callbacks from a GATT that has been replaced or detached.
     */
    @Volatile internal var gatt: BluetoothGatt? = null
    /**
     * dataIn and dataOut are set only in onServicesDiscoveredInternal and cleared in detachGatt;
     * writes to dataOut fail while it is null.
     */
    @Volatile internal var dataIn: BluetoothGattCharacteristic? = null
    @Volatile internal var dataOut: BluetoothGattCharacteristic? = null
    @Volatile private var otaChar: BluetoothGattCharacteristic? = null
    /**
     * Read by AutoScanCallback so that it starts no connection after stopScan.
     */
    @Volatile internal var scanning = false
    internal val deviceInfo = AtomicDeviceInfo()
    @Volatile internal var connectTimeoutJob: Job? = null
    @Volatile private var mtuTimeoutJob: Job? = null
    /**
     * 23 is the default ATT MTU before negotiation; resetReadiness restores it for each new link.
     */
    @Volatile internal var mtu = 23
    /**
     * Set true when any MTU callback arrives, even a failed one, so readiness does not depend on
     * the MTU actually growing.
     */
    @Volatile internal var mtuNegotiated = false
    @Volatile internal var isReadyEventSent = false
    @Volatile private var notificationsEnabled = false
    /**
     * Read when a connection-state callback arrives and passed on with it.
     */
    @Volatile private var autoConnecting = false
    /**
     * Starts out already completed with false. resetReadiness completes the current one with false
     * and replaces it, so anyone waiting on an earlier link gets false instead of hanging.
     */
    @Volatile private var readyDeferred = CompletableDeferred(false)
    /**
     * While true, send drops bytes, sendAndWait returns false and sendCheckedCommand throws.
     * sendOtaData does not check it.
     */
    @Volatile private var otaExclusiveMode = false
    /**
     * If this returns false, a recoverable disconnect is not retried. A null provider means no
     * check.
     */
    @Volatile private var classicConnectedProvider: (() -> Boolean)? = null
    /**
     * Unlike deviceInfo, this survives detachGatt and gives handleRecoverableError the address to
     * reconnect to.
     */
    @Volatile private var lastAddress: String? = null

    /**
     * Serialises the setup part of connectInternal and the detach part of disconnect.
     */
    internal val connectionMutex = Mutex()
    /**
     * Guards writeCompletion and activeWriteTrace, which describe the single write whose callback
     * is awaited.
     */
    internal val writeCompletionMutex = Mutex()
    @Volatile internal var writeCompletion: CompletableDeferred<Boolean>? = null
    @Volatile internal var activeWriteTrace: WriteTrace? = null
    /**
     * Incremented before use, so the first trace id is 1.
     */
    private val writeTraceIds = AtomicLong(0)
    internal val diagnostics = BleWriteDiagnostics()

    private val commandManager = BleCommandManager()
    private val writeQueue = BleWriteQueue(scope)
    private val retryManager = ConnectionRetryManager()
    /**
     * Recoverable GATT statuses waiting for a reconnect. tryEmit drops a status once 16 are
     * buffered.
     */
    private val recoverableErrors = MutableSharedFlow<Int>(extraBufferCapacity = 16)

    /**
     * Guarded by synchronized(candidates). AutoScanCallback keeps one entry per address, and the
     * latest result for an address replaces the earlier one.
     */
    internal val candidates: MutableList<Pair<ScanResult, Int>> = mutableListOf()
    @Volatile private var scanPrefix = DEFAULT_PREFIX
    /**
     * The scanner and callback of the running scan, kept so stopScan can stop exactly that scan.
     */
    @Volatile private var activeScan: Pair<BluetoothLeScanner, ScanCallback>? = null

    init {
        // Every queued write goes to dataOut. OTA data bypasses the queue through sendOtaData.
        writeQueue.setWriteExecutor { bytes -> writeCharacteristic(dataOut, bytes, "dataOut") }
        // Runs for the life of scope, handing each recoverable status to the collector.
        scope.launch { recoverableErrors.collect(RecoverableErrorCollector(this@BleClient)) }
    }

    // ---------------------------------------------------------------- connection

    /**
     * Connects to [address]; a link already up or coming up on it is kept unless [force].
     * [syncDeviceTime] has no effect here: no BLE command for the device clock is defined in this layer.
     */
    suspend fun connect(address: String, force: Boolean = false, syncDeviceTime: Boolean = false) {
        // Uses direct connect (autoConnect=false) and no caller-supplied name, so the name comes
        // from stored info or the device.
        connectInternal(address, force, autoConnect = false, name = null)
    }

    suspend fun connectCandidate(id: String, name: String?, preferAutoConnect: Boolean): Boolean {
        // Returns the result of awaitReady: false on a 15 s timeout or when the link is torn down
        // before it is ready.
        connectInternal(id, force = false, autoConnect = preferAutoConnect, name = name)
        return awaitReady()
    }

    private suspend fun connectInternal(rawAddress: String, force: Boolean, autoConnect: Boolean, name: String?) {
        if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            emitError("缺少蓝牙连接权限", ErrorType.PERMISSION_DENIED)
            return
        }
        // If normalising fails, the raw string is tried as is.
        val address = DeviceIdentity.normalizeMac(rawAddress) ?: rawAddress
        // getRemoteDevice throws on a malformed address; runCatching turns that into null and the
        // DEVICE_NOT_FOUND error.
        val device = runCatching { adapter?.getRemoteDevice(address) }.getOrNull()
        if (device == null) {
            emitError("无效的设备地址: $rawAddress", ErrorType.DEVICE_NOT_FOUND)
            return
        }
        if (gatt != null) {
            if (deviceInfo.get().address == address && !force) {
                // Healthy means ready, or still inside its connect timeout.
                if (isConnectionReady() || connectTimeoutJob?.isActive == true) return
                // Same address, but neither ready nor still inside its connect timeout: the old
                // link is torn down before a new attempt.
                disconnectForHealthCheck(this)
            } else {
                // A different address, or force on the same one: the current link is dropped
                // first.
                disconnect()
            }
        }
        // With force, a link the system still holds for this device is dropped as well.
        if (force) disconnectSystemLevel(device, CleanupTempGattCallback(device))
        connectionMutex.withLock {
            stopScan()
            // Keeps the name already known for this address when the caller gives none; the
            // device's own name is the last fallback.
            val known = deviceInfo.get().takeIf { it.address == address }?.name
            deviceInfo.set(name ?: known ?: runCatching { device.name }.getOrNull(), address)
            lastAddress = address
            // Must run before connectGatt so flags left from an earlier link cannot satisfy the
            // ready gate.
            resetReadiness()
            autoConnecting = autoConnect
            emit(Event.Connecting(address))
            // connectGatt can return null; that case reports CONNECTION_FAILED and fails the ready
            // deferred straight away.
            gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
            if (gatt == null) {
                emitError("BLE 连接失败", ErrorType.CONNECTION_FAILED)
                readyDeferred.complete(false)
                return
            }
            // Started only after gatt is assigned; finalizeConnectionReady and detachGatt cancel
            // it.
            connectTimeoutJob = scope.launch { startConnectTimeoutJob(CONNECT_TIMEOUT_MS, this@BleClient) }
        }
    }

    suspend fun disconnect() {
        // Detach happens under the lock; the system-level disconnect below runs after it is
        // released. With no gatt, device is null and that step is skipped.
        val device = connectionMutex.withLock {
            stopScan()
            val g = detachGatt() ?: return@withLock null
            destroyGattDeferred(g, true)
            g.device
        }
        device?.let { disconnectSystemLevel(it, TempGattCallback(it)) }
    }

    /**
     * isReadyEventSent alone is not enough, because gatt may already have been cleared.
     */
    fun isConnectionReady(): Boolean = isReadyEventSent && gatt != null

    /** (name, address) of the linked device, once its services are found. */
    fun getConnectedDevice(): Pair<String, String>? {
        // Non-null as soon as services are found, which can be before the link is ready.
        if (gatt == null || dataIn == null || dataOut == null) return null
        val info = deviceInfo.get()
        // Returns null if no address is stored; a missing name becomes an empty string.
        return Pair(info.name.orEmpty(), info.address ?: return null)
    }

    val currentConnectedAddress: String?
        get() = if (gatt != null) deviceInfo.get().address else null

    fun debugReadySnapshot(): String = readyGateSnapshot().also { IxberaLogger.d(TAG, "ready gate: $it") }

    fun setClassicConnectedProvider(provider: () -> Boolean) {
        classicConnectedProvider = provider
    }

    internal fun readyGateSnapshot(): String =
        "gatt=${gatt != null} services=${dataIn != null && dataOut != null} notify=$notificationsEnabled " +
            "mtu=$mtu mtuNegotiated=$mtuNegotiated ready=$isReadyEventSent address=${deviceInfo.get().address}"

    /**
     * Called from several callbacks; whichever call finds all five conditions met sends the single
     * ready event for this link. Earlier calls only log the snapshot and return.
     */
    internal fun finalizeConnectionReady(reason: String) {
        if (isReadyEventSent) return
        if (gatt == null || dataIn == null || dataOut == null || !notificationsEnabled || !mtuNegotiated) {
            IxberaLogger.w(TAG, "READY 条件未满足 ($reason): ${readyGateSnapshot()}")
            return
        }
        // The flag is set first so any later call returns at the top.
        isReadyEventSent = true
        // The timeout is cancelled before State(true) is emitted, so a ready link is not torn down
        // by its own timeout.
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        retryManager.reset()
        // detachGatt clears the queue; it is restarted here, only once the link is usable.
        writeQueue.restart()
        val info = deviceInfo.get()
        IxberaLogger.i(TAG, "✅ BLE READY ($reason) mtu=$mtu")
        emit(Event.State(true, info.name.orEmpty(), info.address.orEmpty()))
        readyDeferred.complete(true)
    }

    internal fun emitError(msg: String, type: ErrorType, code: Int? = null) {
        emit(Event.Error(msg, type, code ?: -1))
    }

    /** Drops the current GATT (it is closed shortly after) and reports the disconnect. */
    internal fun cleanupGattInternal() {
        detachGatt()?.let { destroyGattDeferred(it, true) }
    }

    /**
     * Returns a GATT for the caller to destroy, or null to keep it. For example, status 0 with
     * STATE_CONNECTED starts discovery and returns null, while status 8 with STATE_DISCONNECTED
     * reports the status and returns the detached GATT.
     */
    internal fun handleConnectionStateChangeLocked(
        gatt: BluetoothGatt,
        status: Int,
        newState: Int,
        autoConnecting: Boolean,
    ): BluetoothGatt? {
        // Callbacks of a GATT that is no longer ours only get it destroyed.
        if (gatt !== this.gatt) return gatt
        val address = deviceInfo.get().address.orEmpty()
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            emit(Event.ServiceDiscovering(address))
            if (!gatt.discoverServices()) {
                emitError("服务发现启动失败", ErrorType.SERVICE_DISCOVERY_FAILED)
                // If discovery cannot be started, the link is detached at once instead of waiting
                // for the timeout.
                return detachGatt()
            }
            return null
        }
        // Intermediate states such as connecting or disconnecting, when reported with success, are
        // ignored.
        if (newState != BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) return null
        logRecoverable("BLE 连接断开 status=$status state=$newState autoConnect=$autoConnecting")
        // A clean disconnect (status 0) is only logged. Other statuses are either queued for
        // reconnect or reported as errors.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (retryManager.isRecoverable(status)) {
                recoverableErrors.tryEmit(status)
            } else {
                emitError("BLE 连接失败（status=$status）", ErrorType.CONNECTION_FAILED, status)
            }
        }
        return detachGatt()
    }

    /**
     * Runs in the background so callers are never delayed by the close pause. Failures of
     * disconnect() and close() are ignored.
     */
    internal fun destroyGattDeferred(gatt: BluetoothGatt, disconnectFirst: Boolean) {
        scope.launch {
            if (disconnectFirst) runCatching { gatt.disconnect() }
            delay(GATT_CLOSE_DELAY_MS)
            runCatching { gatt.close() }
        }
    }

    /**
     * Runs from the recoverable-error collector. It needs an address from an earlier connect
     * attempt and retries only while retryManager returns a plan.
     */
    internal suspend fun handleRecoverableError(status: Int) {
        val address = lastAddress ?: return
        if (classicConnectedProvider?.invoke() == false) {
            logRecoverable("经典蓝牙未连接，不重连 BLE (status=$status)")
            return
        }
        val plan = retryManager.planNext(status)
        if (plan == null) {
            logFatal("BLE 重连次数已用尽 (status=$status)")
            emitError("BLE 连接失败（status=$status）", ErrorType.CONNECTION_FAILED, status)
            return
        }
        logRecoverable("BLE 第 ${plan.attempt} 次重连，${plan.delayMs}ms 后 (status=$status)")
        delay(plan.delayMs)
        // Reconnects only if nothing else has connected during the delay.
        if (gatt == null) connect(address)
    }

    internal fun logRecoverable(msg: String) = IxberaLogger.w(TAG, msg)

    internal fun logFatal(msg: String) = IxberaLogger.e(TAG, msg)

    /**
     * Also resets mtu to 23; it is called only from connectInternal under connectionMutex.
     */
    private fun resetReadiness() {
        isReadyEventSent = false
        notificationsEnabled = false
        mtuNegotiated = false
        mtu = 23
        readyDeferred.complete(false)
        readyDeferred = CompletableDeferred()
    }

    /**
     * Returns null when there is no link. Otherwise it clears all per-link state, cancels both
     * timeouts, fails pending commands and queued writes, and emits State(false) with the last
     * name and address.
     */
    private fun detachGatt(): BluetoothGatt? {
        val g = gatt ?: return null
        val info = deviceInfo.get()
        gatt = null
        dataIn = null
        dataOut = null
        otaChar = null
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        mtuTimeoutJob?.cancel()
        mtuTimeoutJob = null
        isReadyEventSent = false
        notificationsEnabled = false
        mtuNegotiated = false
        readyDeferred.complete(false)
        commandManager.cancelAllCommands()
        writeQueue.clear()
        emit(Event.State(false, info.name.orEmpty(), info.address.orEmpty()))
        return g
    }

    /** A link the system still holds (no GATT of ours) is dropped through a short-lived client. */
    private fun disconnectSystemLevel(device: BluetoothDevice, callback: BluetoothGattCallback) {
        // Uses the hidden isConnected method by reflection; any failure counts as not connected,
        // so nothing is done.
        val connected = runCatching { device.javaClass.getMethod("isConnected").invoke(device) as Boolean }.getOrDefault(false)
        if (!connected) return
        // Opens a throwaway GATT to the device only so that it can be disconnected and closed.
        val temp = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE) ?: return
        destroyGattDeferred(temp, true)
    }

    /**
     * Reads readyDeferred when called, so it waits on the link set up by the latest
     * connectInternal.
     */
    private suspend fun awaitReady(): Boolean =
        withTimeoutOrNull(CONNECT_TIMEOUT_MS) { awaitPendingCompletion(readyDeferred) } ?: false

    /**
     * Android 12 (S) and later require BLUETOOTH_CONNECT and BLUETOOTH_SCAN at runtime; earlier
     * versions count them as granted.
     */
    private fun hasPermission(permission: String): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    // ---------------------------------------------------------------- GATT callbacks

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // autoConnecting is captured before the job is queued, because a later connect may
            // change it.
            val auto = autoConnecting
            scope.launch(gattEvents) { ConnectionStateChangeJob(this@BleClient, g, status, newState, auto).run() }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            scope.launch(gattEvents) { onServicesDiscoveredInternal(g, status) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            scope.launch(gattEvents) { onDescriptorWriteInternal(g, status) }
        }

        // Only a successful callback updates mtu; a failed one still ends the wait and lets
        // readiness go ahead with the old value.
        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            scope.launch(gattEvents) {
                if (g !== gatt) return@launch
                if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu
                mtuNegotiated = true
                mtuTimeoutJob?.cancel()
                finalizeConnectionReady("mtu_changed")
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Everything the job needs, including the characteristic's value, is read now on the
            // callback thread, before the job runs later on gattEvents.
            val channel = if (c.uuid == OTA_UUID) "ota" else "dataOut"
            val clientIf = runCatching {
                // Reads a hidden field by reflection for diagnostics; -1 if it cannot be read.
                BluetoothGatt::class.java.getDeclaredField("mClientIf").apply { isAccessible = true }.getInt(g)
            }.getOrDefault(-1)
            val job = OnCharacteristicWriteJob(this@BleClient, c, status, hex(c.value), clientIf, g.device.address, channel)
            scope.launch(gattEvents) { job.run() }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // The older callback supplies the bytes only through c.value; a null value is skipped.
            handleNotification(c.value ?: return)
        }

        // API 33+ callback that passes the value directly. Both overloads handle notifications on
        // the binder thread, not on gattEvents.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            handleNotification(value)
        }
    }

    /**
     * Runs on gattEvents. A failed discovery status is treated like a missing service: it reports
     * SERVICE_DISCOVERY_FAILED and disconnects.
     */
    private suspend fun onServicesDiscoveredInternal(g: BluetoothGatt, status: Int) {
        if (g !== gatt) return
        val service = if (status == BluetoothGatt.GATT_SUCCESS) g.getService(SERVICE_UUID) else null
        val notifyChar = service?.getCharacteristic(DATA_IN_UUID)
        val writeChar = service?.getCharacteristic(DATA_OUT_UUID)
        if (notifyChar == null || writeChar == null) {
            emitError("设备缺少所需的 BLE 服务", ErrorType.SERVICE_DISCOVERY_FAILED, status)
            ServicesDiscoveredDisconnectJob(this).run()
            return
        }
        dataIn = notifyChar
        dataOut = writeChar
        // OTA characteristic is optional; if absent, sendOtaData writes fail.
        otaChar = service.getCharacteristic(OTA_UUID)
        emit(Event.Subscribing(DATA_IN_UUID.toString()))
        val cccd = notifyChar.getDescriptor(CCCD_UUID)
        val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // Short-circuits in order: the local notification flag, then the descriptor's presence,
        // then the descriptor write. The first failure skips the rest.
        val started = g.setCharacteristicNotification(notifyChar, true) && cccd != null &&
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33+ writeDescriptor takes the value and returns a status code instead of
                // a Boolean.
                g.writeDescriptor(cccd, enable) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                cccd.setValue(enable) && g.writeDescriptor(cccd)
            }
        if (!started) {
            emitError("BLE 特征订阅失败", ErrorType.NOTIFICATION_FAILED)
            DescriptorWriteDisconnectJob(this).run()
        }
    }

    /**
     * Success enables the MTU step; a failure status disconnects with NOTIFICATION_FAILED.
     */
    private suspend fun onDescriptorWriteInternal(g: BluetoothGatt, status: Int) {
        if (g !== gatt) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            emitError("BLE 特征订阅失败", ErrorType.NOTIFICATION_FAILED, status)
            DescriptorWriteDisconnectJob(this).run()
            return
        }
        notificationsEnabled = true
        // The MTU timeout is started before the request, so readiness is not left waiting if no
        // MTU callback ever comes.
        mtuTimeoutJob = scope.launch { MtuTimeoutJob(this@BleClient).run() }
        if (!g.requestMtu(REQUESTED_MTU)) logRecoverable("MTU 请求未发出，等待超时后使用默认值")
    }

    /** Audio goes straight out; a reply to a pending command completes it; key/volume/mic become their events. */
    private fun handleNotification(bytes: ByteArray) {
        // A packet counts as audio only if it is longer than the 4-byte header and starts with it;
        // the bare header falls through to the other checks.
        if (bytes.size > AUDIO_HEADER.size && AUDIO_HEADER.indices.all { bytes[it] == AUDIO_HEADER[it] }) {
            emit(Event.Data(bytes))
            return
        }
        // Replies to pending commands are consumed here and never reach events.
        if (commandManager.handleResponse(bytes)) return
        // Bytes are widened to unsigned 0..255 before comparing, so 0xFF reads as 255, not -1.
        val b = bytes.map { it.toInt() and 0xFF }
        val event = when {
            // Checked before the volume case. [0x30, 0x00] gives an unmuted MicStatusEvent; any
            // 2-byte packet whose first byte is not 0, 1 or 0x30 becomes Data.
            b.size == 2 && b[0] == MIC_STATUS_CODE && b[1] <= 1 -> Event.MicStatusEvent(b[1] == 1, b[1], bytes)
            b.size == 2 && b[0] <= 1 -> Event.VolumeEvent(b[0] == 1, b[1], bytes)
            b.size == 5 -> Event.KeyEvent(b[0], b[1], b[2], b[3], b[4], bytes)
            else -> Event.Data(bytes)
        }
        emit(event)
    }

    private fun emit(event: Event) {
        if (!_events.tryEmit(event)) IxberaLogger.w(TAG, "事件缓冲已满，丢弃 ${event.javaClass.simpleName}")
    }

    // ---------------------------------------------------------------- writes

    private suspend fun writeCharacteristic(c: BluetoothGattCharacteristic?, data: ByteArray, channel: String): Boolean {
        // gatt is read once so the rest of the write uses one link even if a teardown clears the
        // field meanwhile.
        val g = gatt
        if (g == null || c == null) {
            logRecoverable("写入失败：$channel 不可用")
            return false
        }
        val completion = CompletableDeferred<Boolean>()
        // The completion is registered before the write starts, so a quick onCharacteristicWrite
        // already finds it.
        writeCompletionMutex.withLock {
            writeCompletion = completion
            // The trace records at most the first 4 bytes of the data, as hex.
            activeWriteTrace = WriteTrace(writeTraceIds.incrementAndGet(), System.currentTimeMillis(), c.uuid, hex(data.copyOf(minOf(data.size, 4))))
        }
        // Uses write-with-response when the characteristic allows it, else write-without-response.
        val writeType = if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        val start = System.currentTimeMillis()
        val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(c, data, writeType)
        } else {
            @Suppress("DEPRECATION")
            c.value = data
            c.writeType = writeType
            @Suppress("DEPRECATION")
            if (g.writeCharacteristic(c)) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            writeCompletionMutex.withLock {
                // Clears the registration only if it is still this write's, so a newer write's
                // completion is left alone.
                if (writeCompletion === completion) {
                    writeCompletion = null
                    activeWriteTrace = null
                }
            }
            diagnostics.recordWriteAttempt(false, data.size, writeType, g, mtu, "WRITE_REJECTED_$status")
            logRecoverable("写入被拒绝: $channel status=$status")
            return false
        }
        return if (channel == "ota") {
            // OTA writes wait for their acknowledgement; any exception there counts as failure.
            runCatching { awaitOtaAck(completion) }.getOrDefault(false)
        } else {
            awaitWriteCallback(completion, start, this, data, writeType, g)
        }
    }

    /** Queued write, not awaited. */
    fun send(bytes: ByteArray, priority: Priority) {
        // Dropped, not queued, while OTA is exclusive, so these bytes are lost rather than
        // delayed.
        if (otaExclusiveMode) {
            logRecoverable("OTA 进行中，丢弃写入 ${hex(bytes)}")
            return
        }
        scope.launch {
            // Fire and forget: a failed queued write is only logged.
            writeQueue.enqueue(bytes, priority).onFailure { logRecoverable("写入失败: ${it.message}") }
        }
    }

    suspend fun sendAndWait(bytes: ByteArray, priority: Priority, timeoutMs: Long): Boolean {
        if (otaExclusiveMode) return false
        // A timeout and a failed enqueue both give false; on timeout the wait is cancelled.
        return withTimeoutOrNull(timeoutMs) { writeQueue.enqueue(bytes, priority).isSuccess } ?: false
    }

    /** Writes [bytes] and waits; throws IllegalStateException when not ready or the write fails. */
    suspend fun sendCheckedCommand(bytes: ByteArray) {
        // Throws at once if not ready or if OTA is exclusive, before anything is queued.
        check(isConnectionReady()) { "BLE not ready" }
        check(!otaExclusiveMode) { "OTA in progress" }
        val result = writeQueue.enqueue(bytes, Priority.HIGH)
        check(result.isSuccess) { result.exceptionOrNull()?.message ?: "BLE write failed" }
    }

    /** Blocking FF15 write for the OTA library; true once the write is acknowledged (≤400 ms). */
    fun sendOtaData(bytes: ByteArray): Boolean = runBlocking(Dispatchers.IO) {
        // runBlocking blocks the calling thread until the write finishes or fails.
        writeCharacteristic(otaChar, bytes, "ota")
    }

    fun setOtaExclusiveMode(enabled: Boolean) {
        // While enabled, all queued traffic is refused; sendOtaData is unaffected.
        otaExclusiveMode = enabled
    }

    // ---------------------------------------------------------------- commands

    suspend fun getBatteryLevel(timeoutMs: Long) = runCommand(BleCommandType.GetBatteryLevel, timeoutMs)

    suspend fun getDeviceVersion(timeoutMs: Long) = runCommand(BleCommandType.GetDeviceVersion, timeoutMs)

    suspend fun getMicStatus(timeoutMs: Long) = runCommand(BleCommandType.GetMicStatus, timeoutMs)

    suspend fun getSpeakerStatus(timeoutMs: Long) = runCommand(BleCommandType.GetSpeakerStatus, timeoutMs)

    suspend fun setSpeakerMute(muted: Boolean, timeoutMs: Long) = runCommand(BleCommandType.SetSpeakerMute(muted), timeoutMs)

    suspend fun setMicStatus(muted: Boolean, timeoutMs: Long) = runCommand(BleCommandType.SetMicStatus(muted), timeoutMs)

    /**
     * Not-ready gives an Error result without sending. Command bytes go through send at HIGH
     * priority, so in OTA mode they are dropped and the command can only end by its timeout.
     */
    private suspend fun runCommand(type: BleCommandType, timeoutMs: Long): BleCommandResult {
        if (!isConnectionReady()) return BleCommandResult.Error("BLE 未就绪")
        return commandManager.sendCommand(type, { bytes -> send(bytes, Priority.HIGH) }, timeoutMs)
    }

    // ---------------------------------------------------------------- scanning

    /** Scans for a device whose name starts with [prefix] and connects: a bonded one at once, else the best found. */
    suspend fun scanAndConnect(prefix: String, timeoutMs: Long): Boolean {
        // An already-ready link counts as success without scanning.
        if (isConnectionReady()) return true
        val scanner = prepareScan(prefix) ?: return false
        // Clears results of a previous scan; AutoScanCallback refills the list.
        synchronized(candidates) { candidates.clear() }
        startScan(scanner, AutoScanCallback())
        // Stops the scan after timeoutMs even if this function returns early; it is cancelled in
        // finally.
        val stopJob = scope.launch { stopScanAfterTimeout(timeoutMs) }
        try {
            // Polls every 100 ms until the callback has started a connection, then waits for
            // readiness. Both steps share the one timeout.
            val quick = withTimeoutOrNull(timeoutMs) {
                while (gatt == null) delay(100)
                awaitPendingCompletion(readyDeferred)
            }
            if (quick == true) return true
            stopScan()
            // No connection was started during the scan: no matching device means
            // DEVICE_NOT_FOUND; otherwise the fallback connect runs.
            if (gatt == null) {
                if (synchronized(candidates) { candidates.isEmpty() }) {
                    emitError("未找到名称以 $prefix 开头的设备", ErrorType.DEVICE_NOT_FOUND)
                    return false
                }
                scanAndConnectAdvanced(this, 0L, MAX_CONNECT_ATTEMPTS, CONNECT_TIMEOUT_MS, MIN_RSSI)
            }
            // Waits up to another CONNECT_TIMEOUT_MS for whichever connection was started.
            return awaitReady()
        } finally {
            stopJob.cancel()
        }
    }

    /**
     * Always scans for the full timeoutMs, then returns the collected devices as maps, sorted by
     * MANUAL_ORDER.
     */
    suspend fun scanCandidates(prefix: String, timeoutMs: Long, includeAll: Boolean): List<Map<String, Any?>> {
        val scanner = prepareScan(prefix) ?: return emptyList()
        val found = LinkedHashMap<String, BleCandidate>()
        startScan(scanner, ManualScanCallback(this, prefix, includeAll, found))
        try {
            stopScanAfterTimeout(timeoutMs)
        } finally {
            stopScan()
        }
        // The copy is taken under the map's lock; sorting happens outside it.
        return synchronized(found) { found.values.toList() }.sortedWith(MANUAL_ORDER).map { it.toMap() }
    }

    /**
     * Safe to call repeatedly: with no active scan it only clears the flag.
     */
    internal fun stopScan() {
        val active = activeScan
        activeScan = null
        scanning = false
        if (active != null) runCatching { active.first.stopScan(active.second) }
    }

    /**
     * Case-insensitive; compared against the prefix of the latest prepareScan.
     */
    internal fun matchesAllowedPrefix(name: String): Boolean = name.startsWith(scanPrefix, ignoreCase = true)

    /** Bonded earbuds, by their BLE address. */
    internal fun isInPriorityList(address: String): Boolean {
        // Bonded addresses are converted to BLE addresses before comparison, case-insensitively;
        // if the bonded set cannot be read, the result is false.
        val bonded = runCatching { adapter?.bondedDevices }.getOrNull() ?: return false
        return bonded.any { DeviceIdentity.toBleAddress(it.address).equals(address, ignoreCase = true) }
    }

    internal fun buildBleCandidate(result: ScanResult, prefix: String): BleCandidate? {
        val device = result.device ?: return null
        // Prefers the device's cached name, then the advertised name, then an empty string.
        val name = runCatching { device.name }.getOrNull() ?: result.scanRecord?.deviceName.orEmpty()
        return BleCandidate(
            address = device.address,
            rssi = result.rssi,
            nameMatched = name.startsWith(prefix, ignoreCase = true),
            addressMatched = isInPriorityList(device.address),
            serviceMatched = result.scanRecord?.serviceUuids?.contains(ParcelUuid(SERVICE_UUID)) == true,
            name = name,
        )
    }

    /**
     * includeAll keeps any device with a non-blank name; otherwise at least one match flag must be
     * set.
     */
    internal fun shouldKeepManualCandidate(candidate: BleCandidate, includeAll: Boolean): Boolean =
        if (includeAll) candidate.name.isNotBlank() else candidate.nameMatched || candidate.addressMatched || candidate.serviceMatched

    internal fun scanErrorMessage(code: Int): String = when (code) {
        ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "BLE 扫描已在进行中"
        ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "BLE 扫描注册失败"
        ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "BLE 扫描内部错误"
        ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "设备不支持 BLE 扫描"
        ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "BLE 扫描硬件资源不足"
        ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> "BLE 扫描过于频繁"
        else -> "BLE 扫描失败 (code=$code)"
    }

    /**
     * Returns null after emitting the reason: missing permission, or Bluetooth off or absent. Any
     * earlier scan is stopped before the prefix is replaced.
     */
    private fun prepareScan(prefix: String): BluetoothLeScanner? {
        if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
            emitError("缺少蓝牙扫描权限", ErrorType.PERMISSION_DENIED)
            return null
        }
        val a = adapter
        val scanner = if (a != null && a.isEnabled) a.bluetoothLeScanner else null
        if (scanner == null) {
            emitError("蓝牙未开启，无法扫描", ErrorType.SCAN_FAILED)
            return null
        }
        stopScan()
        scanPrefix = prefix
        return scanner
    }

    /**
     * No scan filters are given, so every advertisement arrives and the prefix check happens in
     * the callback.
     */
    private fun startScan(scanner: BluetoothLeScanner, callback: ScanCallback) {
        activeScan = scanner to callback
        scanning = true
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(null, settings, callback)
    }

    /** Collects matching devices; a bonded one is connected at once, another after a grace period. */
    private inner class AutoScanCallback : ScanCallback() {
        /**
         * One connection attempt of each kind per scan: at most one for a bonded device and one
         * fallback.
         */
        @Volatile private var priorityStarted = false
        @Volatile private var fallbackStarted = false

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val name = runCatching { device.name }.getOrNull() ?: result.scanRecord?.deviceName.orEmpty()
            if (!matchesAllowedPrefix(name)) return
            synchronized(candidates) {
                // The older entry for the same address is removed first, so the list keeps one
                // entry per address with its latest RSSI.
                candidates.removeAll { it.first.device?.address == device.address }
                candidates.add(result to result.rssi)
            }
            // Results are still recorded after the scan stops or a link exists, but they start no
            // connection.
            if (!scanning || gatt != null) return
            if (isInPriorityList(device.address)) {
                if (!priorityStarted) {
                    priorityStarted = true
                    // A bonded device is connected even if a fallback attempt has already begun.
                    scope.launch { connectScannedDevice(device) }
                }
            } else if (!fallbackStarted) {
                fallbackStarted = true
                scope.launch { connectIfNoPriorityDevice(name, device) }
            }
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            // Batch results go through the same path as single results.
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            val msg = scanErrorMessage(errorCode)
            logFatal(msg)
            emitError(msg, ErrorType.SCAN_FAILED, errorCode)
        }
    }

    /**
     * Space-separated uppercase hex, for example [0x55, 0xAA] gives "55 AA"; null gives an empty
     * string.
     */
    private fun hex(bytes: ByteArray?): String = bytes?.joinToString(" ") { "%02X".format(it) }.orEmpty()
}
