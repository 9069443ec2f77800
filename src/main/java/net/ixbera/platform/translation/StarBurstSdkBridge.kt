package net.ixbera.platform.translation

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.IConnectionCallback
import com.pellanex.sdk.core.AiAgentSdk
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener
import com.pellanex.sdk.core.network.NetworkConstants
import java.io.File
import kotlin.concurrent.thread
import net.ixbera.platform.device.StarburstConfig

/**
 * 插件访问 StarBurst SDK 的唯一入口：SDK 初始化、云端鉴权，以及经 BLE 与耳机交换 SDK 消息的链路
 */
class StarBurstSdkBridge(private val context: Context) {

    interface Listener {
        fun onSdkInitialized(success: Boolean, message: String?)
        fun onIotConnectionChanged(connected: Boolean)
        fun onConnectionStateChanged(state: String)
        fun onConnected()
        fun onConnectionFailed(message: String)
        fun onIotConnectFailure(reason: String?, errorCode: Int)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pending = mutableListOf<(Boolean, String) -> Unit>()
    private var listener: Listener? = null
    private var bleReadyProvider: () -> Boolean = { false }
    private var bleDataSender: ((ByteArray) -> Unit)? = null
    private var bleAuthTrigger: (() -> Boolean)? = null

    @Volatile
    private var config: StarburstConfig? = null

    @Volatile
    private var btReceiver: IBtReceiverCallback? = null

    @Volatile
    private var btMsgOpen = false

    // Both auth paths (stored credentials, earbud handshake) end here; the first result answers
    // every waiting ensureConnected caller.
    private val connectionCallback = object : IConnectionCallback {
        override fun onAuthentication() {
            listener?.onConnected()
            finishPending(true, "")
        }

        override fun onIotConnectFailure(msg: String?, code: Int) {
            Log.w(TAG, "StarBurst 鉴权失败: code=$code, msg=$msg")
            listener?.onIotConnectFailure(msg, code)
            finishPending(false, msg ?: "StarBurst connect failed ($code)")
        }

        override fun onIotConnected() {
            listener?.onIotConnectionChanged(true)
        }

        override fun onIotDisconnected() {
            listener?.onIotConnectionChanged(false)
        }
    }

    // The SDK's message layer writes through the plugin's BLE sender and reads what feedBleRawData
    // hands to the receiver it registers here.
    private val btMsgCallback = object : IBtMsgCallback {
        override fun setReceivedCallBack(callBack: IBtReceiverCallback?) {
            btReceiver = callBack
        }

        override fun toSend(data: ByteArray) {
            bleDataSender?.invoke(data)
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setBleReadyProvider(provider: () -> Boolean) {
        bleReadyProvider = provider
    }

    fun setBleDataSender(sender: (ByteArray) -> Unit) {
        bleDataSender = sender
    }

    fun setBleAuthTrigger(trigger: () -> Boolean) {
        bleAuthTrigger = trigger
    }

    /**
     * The SDK is process-wide and started once; later calls only apply the domain, prompt and
     * credentials again.
     */
    fun initializeSdk(config: StarburstConfig): Boolean {
        return try {
            NetworkConstants.CUSTOM_DOMAIN = config.customDomain.orEmpty()
            val sdk = StarBurstSdk.getInstance()
            if (sdk.mContext == null) {
                sdk.init(context, false, config.projectId)
            }
            sdk.user_custom_prompt_init(config.prompt)
            sdk.clientApi.setConnectionCallback(connectionCallback)
            this.config = config
            listener?.onSdkInitialized(true, null)
            if (bleReadyProvider()) openBtMsg()
            true
        } catch (e: Exception) {
            Log.e(TAG, "StarBurst SDK 初始化失败", e)
            listener?.onSdkInitialized(false, e.message)
            false
        }
    }

    fun isInitialized(): Boolean = config != null

    fun isAuthenticated(): Boolean = config != null && StarBurstSdk.getInstance().clientApi.hasAuthentication()

    fun ensureConnected(callback: (Boolean) -> Unit) = ensureConnected { connected, _ -> callback(connected) }

    /**
     * Answers at once when not initialized or already authenticated. Otherwise the caller waits
     * for the login with the stored credentials that the first waiter starts.
     */
    fun ensureConnected(callback: (Boolean, String) -> Unit) {
        val config = config
        if (config == null) {
            callback(false, "StarBurst SDK not initialized")
            return
        }
        if (isAuthenticated()) {
            callback(true, "")
            return
        }
        val first = synchronized(pending) {
            pending.add(callback)
            pending.size == 1
        }
        if (!first) return
        listener?.onConnectionStateChanged("connecting")
        // The SDK keeps one device secret file per folder, so each device name gets its own.
        val authDir = File(context.filesDir, "starburst/${config.deviceName}").apply { mkdirs() }
        StarBurstSdk.getInstance().clientApi.connect(
            config.deviceName,
            config.productKey,
            config.productSecret,
            authDir.absolutePath
        )
    }

    fun abortPendingAuthentication(reason: String) {
        if (synchronized(pending) { pending.isEmpty() }) return
        listener?.onConnectionFailed(reason)
        finishPending(false, reason)
    }

    /**
     * The engine stays up; a login lost with the session is renewed for the next one.
     */
    fun recoverAfterSessionError(reason: String, errorCode: Any?, msg: String? = null) {
        Log.w(TAG, "会话异常后恢复 StarBurst: reason=$reason, code=$errorCode, msg=$msg")
        ensureConnected { connected, message ->
            if (!connected) Log.w(TAG, "恢复鉴权失败: $message")
        }
    }

    fun release() {
        finishPending(false, "released")
        btMsgOpen = false
        StarBurstSdk.getInstance().clientApi.release()
        config = null
    }

    fun feedBleRawData(bytes: ByteArray) {
        // 55 AA frames are the plugin's own commands and mic audio, not SDK messages.
        if (bytes.size >= 2 && bytes[0] == 0x55.toByte() && bytes[1] == 0xAA.toByte()) return
        if (btMsgOpen) btReceiver?.onReceicerData(bytes)
    }

    fun onBleConnected(reason: String) {
        Log.i(TAG, "BLE 已就绪($reason)")
        openBtMsg()
    }

    fun onBleDisconnected(reason: String) {
        Log.i(TAG, "BLE 已断开($reason)")
        if (!btMsgOpen) return
        btMsgOpen = false
        mainHandler.post { AiAgentSdk.getInstance().closeBtMsg() }
    }

    /**
     * Opens the SDK's earbud message link; once the earbud has answered the init, the auth trigger
     * starts the earbud's own handshake with the SDK.
     */
    private fun openBtMsg() {
        if (config == null || btMsgOpen) return
        btMsgOpen = true
        // initBtMsg needs a Looper thread.
        mainHandler.post {
            AiAgentSdk.getInstance().setBtMsgCallback(btMsgCallback)
            AiAgentSdk.getInstance().initBtMsg(object : IOnBtInitStateListener {
                override fun onSuccess() {
                    if (isAuthenticated()) return
                    // The trigger waits for the earbud's answer, so it runs off the SDK's threads.
                    thread(name = "StarBurstAuthTrigger") {
                        if (bleAuthTrigger?.invoke() != true) Log.w(TAG, "耳机鉴权触发未确认")
                    }
                }

                override fun onFail() {
                    Log.w(TAG, "耳机 SDK 消息链路初始化失败")
                    btMsgOpen = false
                }
            })
        }
    }

    private fun finishPending(success: Boolean, message: String) {
        val callbacks = synchronized(pending) { pending.toList().also { pending.clear() } }
        callbacks.forEach { it(success, message) }
    }

    companion object {
        private const val TAG = "StarBurstSdkBridge"
    }
}
