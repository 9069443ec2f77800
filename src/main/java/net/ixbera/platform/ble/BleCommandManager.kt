/*
 * Pairs each outgoing BLE command with the incoming notification that answers it. sendCommand
 * holds a mutex, registers a PendingCommand under a new id with its own CompletableDeferred and
 * timeout job, passes the command's header bytes to the caller's send function, then suspends on
 * the deferred. handleResponse is fed raw received bytes, finds a pending command whose type
 * accepts them, and runs extractPayload and parseResponse to build a BleCommandResult. The
 * deferred is completed by whichever comes first: a matching response, the timeout job with
 * Timeout, or cancelAllCommands with Error. Since the mutex stays held through the await, a second
 * sendCommand suspends until the first has its result.
 */
package net.ixbera.platform.ble

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.ixbera.platform.util.IxberaLogger

/**
 * BLE å‘½ä»¤ç®¡ç†å™¨
 *
 * âœ… åŸºäºè¯·æ±‚-å“åº”æ¨¡å¼ï¼Œæ¯ä¸ªå‘½ä»¤éƒ½æœ‰ç‹¬ç«‹çš„ CompletableDeferred
 * âœ… è‡ªåŠ¨å¤„ç†è¶…æ—¶
 */
class BleCommandManager {

    companion object {
        private const val TAG = "BleCommandManager"
        /**
         * Used when sendCommand is called without timeoutMs; each command then waits at most five
         * seconds for a match.
         */
        private const val DEFAULT_TIMEOUT_MS = 5000L
    }

    // å‘½ä»¤ç±»å‹å®šä¹‰
    sealed class BleCommandType(val header: ByteArray) {
        /**
         * Prefix test: the response must be at least as long as header and start with the same
         * bytes. For a two-byte header [A, B], data [A, B, C] matches and [A] does not.
         */
        open fun matchesResponse(data: ByteArray): Boolean {
            if (data.size < header.size) return false
            return header.indices.all { data[it] == header[it] }
        }

        /**
         * Returns everything after the header. With a 2-byte header and 5-byte data this is bytes
         * 2..4; data no longer than the header gives an empty array, which parseResponse turns
         * into an Error for the short-payload types.
         */
        open fun extractPayload(data: ByteArray): ByteArray {
            // ç§»é™¤headeråè¿”å›å®é™…æ•°æ®
            return if (data.size > header.size) {
                data.copyOfRange(header.size, data.size)
            } else {
                byteArrayOf()
            }
        }


        /**
         * Matches against its own responseHeader instead of the header it sends, and keeps exactly
         * two bytes after it as payload.
         */
        data class SetSpeakerMute(val muted: Boolean) : BleCommandType(
            byteArrayOf()
        ){
            private val responseHeader = byteArrayOf()

            override fun matchesResponse(data: ByteArray): Boolean {
                // 1. æ ¡éªŒå“åº”çš„å‰ç¼€
                if (data.size < responseHeader.size) return false
                return responseHeader.indices.all { data[it] == responseHeader[it] }
            }

            override fun extractPayload(data: ByteArray): ByteArray {
                // æå– payload éƒ¨åˆ†ï¼ˆè·³è¿‡å‰ç¼€ï¼‰
                return if (data.size >= responseHeader.size + 2) {
                    // Bytes beyond the first two are dropped: with data of responseHeader.size + 4
                    // bytes, only indices size and size + 1 are returned.
                    data.copyOfRange(responseHeader.size, responseHeader.size + 2)
                } else {
                    byteArrayOf()
                }
            }
        }

        /**
         * æŸ¥è¯¢éº¦å…‹é£çŠ¶æ€
         */
        object GetMicStatus : BleCommandType(
            byteArrayOf()
        )

        // éº¦å…‹é£é™éŸ³/éå¿™
        data class SetMicStatus(val muted: Boolean) : BleCommandType(
            byteArrayOf()
        ){
            private val responseHeader = byteArrayOf()

            /**
             * Stricter than the base prefix test: besides the prefix, it needs two more bytes, a
             * command code of 0x30 and a body of 0 or 1. A reply of 0x30 0x02 is rejected, so the
             * command stays pending until a valid reply or the timeout.
             */
            override fun matchesResponse(data: ByteArray): Boolean {
                if (data.size < responseHeader.size) return false
                if (!responseHeader.indices.all { data[it] == responseHeader[it] }) return false

                // æ£€æŸ¥å“åº”é•¿åº¦æ˜¯å¦è‡³å°‘ 2 å­—èŠ‚ï¼ˆheader + 2 å­—èŠ‚ï¼‰
                if (data.size < responseHeader.size + 2) return false

                // æ ¡éªŒ payload ä¸­çš„ä¸¤ä¸ªå­—èŠ‚ï¼š0x30ï¼ˆå‘½ä»¤ç ï¼‰+ muted(0/1)
                val commandCode = data[responseHeader.size].toInt() and 0xFF
                // Masking with 0xFF reads the byte as unsigned, so a byte of 0xFF compares as 255
                // rather than -1.
                val body = data[responseHeader.size + 1].toInt() and 0xFF

                return commandCode == 0x30 && (body == 1 ||body == 0 )
            }

            override fun extractPayload(data: ByteArray): ByteArray {
                // åªä¿ç•™å‰ 2 å­—èŠ‚ä½œä¸º payload
                return if (data.size >= responseHeader.size + 2) {
                    data.copyOfRange(responseHeader.size, responseHeader.size + 2)
                } else {
                    byteArrayOf()
                }
            }
        }

        /**
         * æŸ¥è¯¢æ‰¬å£°å™¨çŠ¶æ€
         */
        object GetSpeakerStatus : BleCommandType(
            byteArrayOf()
        )

        /**
         * è·å–ç”µæ± ç”µé‡
         */
        object GetBatteryLevel : BleCommandType(
            byteArrayOf()
        )

        /**
         * è·å–è®¾å¤‡ç‰ˆæœ¬å·
         */
        object GetDeviceVersion : BleCommandType(
            byteArrayOf()
        )

    }

    /**
     * å‘½ä»¤æ‰§è¡Œç»“æœ
     */
    sealed class BleCommandResult {
        object Success : BleCommandResult()

        data class MicStatus(
            val muted: Boolean,
            val rawStatus: Int
        ) : BleCommandResult()

        data class SpeakerStatus(
            val muted: Boolean,
            val volumeLevel: Int
        ) : BleCommandResult()

        /**
         * Carries both the raw device level and that level times ten, e.g. level 7 with percentage
         * 70.
         */
        data class BatteryLevel(
            val level: Int,  // 0-10 (0=0%, 10=100%)
            val percentage: Int  // 0-100%
        ) : BleCommandResult()

        data class DeviceVersion(
            val versionData: ByteArray,
            val versionString: String
        ) : BleCommandResult() {
            /**
             * Overridden because a data class compares ByteArray properties by reference;
             * contentEquals compares the bytes, so two results with equal version bytes are equal.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is DeviceVersion) return false
                if (!versionData.contentEquals(other.versionData)) return false
                return versionString == other.versionString
            }
            /**
             * Built from contentHashCode so that equal results by the equals above also share a
             * hash code.
             */
            override fun hashCode(): Int {
                return versionData.contentHashCode() * 31 + versionString.hashCode()
            }
        }

        data class Error(
            val message: String,
            val cause: Throwable? = null
        ) : BleCommandResult()

        data class Timeout(val message: String) : BleCommandResult()
    }

    // å¾…å¤„ç†çš„å‘½ä»¤
    data class PendingCommand(
        val commandType: BleCommandType,
        val deferred: CompletableDeferred<BleCommandResult>,
        val timeoutJob: Job
    )

    /**
     * Keyed by command id; a concurrent map because the timeout jobs run on Dispatchers.IO and
     * handleResponse may run on another thread than sendCommand.
     */
    private val pendingCommands = ConcurrentHashMap<Int, PendingCommand>()
    /**
     * Only incremented while commandMutex is held; as an Int it wraps to negative values after
     * Int.MAX_VALUE, which still works as a map key.
     */
    private var nextCommandId = 1
    private val commandMutex = Mutex()

    /**
     * å‘é€å‘½ä»¤å¹¶ç­‰å¾…å“åº”
     *
     * @param type å‘½ä»¤ç±»å‹
     * @param sendCommand å‘é€å‘½ä»¤çš„å‡½æ•°
     * @param timeoutMs è¶…æ—¶æ—¶é—´ï¼ˆæ¯«ç§’ï¼‰
     * @return å‘½ä»¤æ‰§è¡Œç»“æœ
     */
    suspend fun sendCommand(
        type: BleCommandType,
        sendCommand: (ByteArray) -> Unit,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ): BleCommandResult = commandMutex.withLock {

        // Post-increment: the first command gets id 1, the next 2.
        val commandId = nextCommandId++
        val deferred = CompletableDeferred<BleCommandResult>()

        IxberaLogger.d(TAG,"\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
        IxberaLogger.d(TAG,"${commandId}]")
        IxberaLogger.d(TAG,"${type::class.java.simpleName}")
        IxberaLogger.d(TAG,"${type.header.joinToString(" ") { "".format(it) }}")
        IxberaLogger.d(TAG,"${timeoutMs}")

        // è®¾ç½®è¶…æ—¶
        val timeoutJob = CoroutineScope(Dispatchers.IO).launch {
            // The job runs in its own scope, not the caller's, so it is stopped only by the
            // explicit cancel calls here, in handleResponse or in cancelAllCommands.
            delay(timeoutMs)
            if (!deferred.isCompleted) {
                IxberaLogger.w(TAG,"${commandId}]")
                // Removed before completing so a late matching response no longer finds this
                // entry. If a response completes the deferred in between, complete returns false
                // and the first result stays.
                pendingCommands.remove(commandId)
                deferred.complete(BleCommandResult.Timeout("\u547d\u4ee4\u6267\u884c\u8d85\u65f6\uff08${timeoutMs}"))
            }
        }

        // Registered before the send so that a response arriving right after sendCommand returns
        // can already be matched by handleResponse.
        pendingCommands[commandId] = PendingCommand(type, deferred, timeoutJob)

        // The value of this try is the method's result: whatever completes the deferred, or an
        // Error built from any exception thrown by the send function or the await.
        try {
            // å‘é€å‘½ä»¤
            sendCommand(type.header)
            IxberaLogger.d(TAG,"\u2705 \u547d\u4ee4\u5df2\u53d1\u9001\uff0c\u7b49\u5f85\u54cd\u5e94...")
            IxberaLogger.d(TAG,"\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")

            // ç­‰å¾…å“åº”
            deferred.await()

        } catch (e: Exception) {
            IxberaLogger.e(TAG,"\u274c \u547d\u4ee4\u6267\u884c\u5f02\u5e38 [ID:${commandId}]", e)
            // Without these two steps the timeout would still fire later and the entry would stay
            // in the map for handleResponse to match.
            timeoutJob.cancel()
            pendingCommands.remove(commandId)
            BleCommandResult.Error("\u547d\u4ee4\u6267\u884c\u5f02\u5e38: ${e.message}", e)
        }
    }

    /**
     * å¤„ç†æ”¶åˆ°çš„æ•°æ®
     */
    fun handleResponse(data: ByteArray): Boolean {
        // âœ… æ£€æŸ¥æ˜¯å¦åŒ¹é…å¾…å¤„ç†çš„å‘½ä»¤
        for ((commandId, pending) in pendingCommands) {
            // Only the first matching entry found in the map's iteration order is completed; the
            // map does not keep insertion order.
            if (pending.commandType.matchesResponse(data)) {
                IxberaLogger.d(TAG,"\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
                IxberaLogger.d(TAG,"${commandId}]")
                IxberaLogger.d(TAG,"${pending.commandType::class.java.simpleName}")
                IxberaLogger.d(TAG,"${data.joinToString(" ") { "".format(it) }}")

                // å–æ¶ˆè¶…æ—¶ä»»åŠ¡
                pending.timeoutJob.cancel()

                // æå– payload
                val payload = pending.commandType.extractPayload(data)
                IxberaLogger.d(TAG,"   Payload: ${payload.joinToString(" ") { "".format(it) }}")

                // è§£æå“åº”
                val result = parseResponse(pending.commandType, payload)
                IxberaLogger.d(TAG,"$result")
                IxberaLogger.d(TAG,"\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")

                // Removal comes before complete so the resumed caller, and any next sendCommand,
                // never sees this entry. Returning true tells the caller the bytes were consumed;
                // false means no pending command took them.
                pendingCommands.remove(commandId)
                pending.deferred.complete(result)
                return true
            }
        }

        // ä¸åŒ¹é…ä»»ä½•å¾…å¤„ç†å‘½ä»¤
        return false
    }

    /**
     * è§£æå“åº”ç»“æœ
     */
    private fun parseResponse(commandType: BleCommandType, payload: ByteArray): BleCommandResult {
        // Each branch but GetDeviceVersion needs a payload of at least two bytes; shorter payloads
        // return an Error that carries the size.
        return when (commandType) {
            is BleCommandType.GetMicStatus -> {
                if (payload.size < 2) {
                    return BleCommandResult.Error("${payload.size}")
                }

                // For GetMicStatus, byte 0 must be 0x30 and byte 1 is the state: 0x30 0x01 gives
                // MicStatus(muted = true, rawStatus = 1), and 0x30 0x02 gives muted = false with
                // rawStatus 2.
                val responseType = payload[0].toInt() and 0xFF
                val statusByte = payload[1].toInt() and 0xFF

                when (responseType) {
                    0x30 -> BleCommandResult.MicStatus(
                        muted = statusByte == 1,
                        rawStatus = statusByte
                    )
                    else -> BleCommandResult.Error(String.format("", responseType))
                }
            }

            is BleCommandType.SetMicStatus -> {
                if (payload.size < 2) {
                    return BleCommandResult.Error("${payload.size}")
                }

                val responseType = payload[0].toInt() and 0xFF
                val statusByte = payload[1].toInt() and 0xFF

                when (responseType) {
                    0x30 -> {
                        // âœ… éªŒè¯çŠ¶æ€äºŒä¹‰æ€§æ ‡å¿—æ˜¯å¦ä¸è¯·æ±‚çŠ¶æ€ä¸€è‡´
                        val expectedMuted = commandType.muted
                        // Success only when the reported state equals the requested one:
                        // SetMicStatus(true) with 0x30 0x01 succeeds, with 0x30 0x00 it is an
                        // Error.
                        if (expectedMuted == (statusByte == 1)) {
                            BleCommandResult.Success
                        } else {
                            BleCommandResult.Error("")
                        }
                    }
                    else -> BleCommandResult.Error(String.format("", responseType))
                }
            }

            is BleCommandType.GetSpeakerStatus -> {
                if (payload.size < 2) {
                    return BleCommandResult.Error("${payload.size}")
                }

                // No response-code byte is checked here: byte 0 is the mute flag, where only 1
                // means muted, and byte 1 is passed on unchanged as the volume level.
                val statusByte = payload[0].toInt() and 0xFF
                val endByte = payload[1].toInt() and 0xFF

                BleCommandResult.SpeakerStatus(
                    muted = statusByte == 1,
                    volumeLevel = endByte
                )
            }

            is BleCommandType.SetSpeakerMute -> {
                if (payload.size < 2) {
                    return BleCommandResult.Error("${payload.size}")
                }

                val statusByte = payload[0].toInt() and 0xFF
                val endByte = payload[1].toInt() and 0xFF

                val expectedMuted = commandType.muted
                val actualMuted = statusByte == 1

                // On a match this returns SpeakerStatus rather than Success, so callers also
                // receive the reported volume byte.
                if (expectedMuted == actualMuted) {
                    BleCommandResult.SpeakerStatus(muted = actualMuted, volumeLevel = endByte)
                } else {
                    BleCommandResult.Error("")
                }
            }

            is BleCommandType.GetBatteryLevel -> {
                if (payload.size < 2) {
                    return BleCommandResult.Error("${payload.size}")
                }

                val responseType = payload[0].toInt() and 0xFF
                val batteryLevel = payload[1].toInt() and 0xFF

                // Byte 0 must be 0x40 and byte 1 at most 0x0A: 0x40 0x07 gives level 7 and 70
                // percent, while 0x40 0x0B gives an Error with the value 11.
                when (responseType) {
                    0x40 -> {
                        // éªŒè¯ç”µé‡èŒƒå›´ (0-10)
                        if (batteryLevel > 0x0A) {
                            BleCommandResult.Error("$batteryLevel")
                        } else {
                            BleCommandResult.BatteryLevel(
                                level = batteryLevel,
                                percentage = batteryLevel * 10  // è½¬æ¢ä¸ºç™¾åˆ†æ¯”
                            )
                        }
                    }
                    else -> BleCommandResult.Error(String.format("", responseType))
                }
            }

            is BleCommandType.GetDeviceVersion -> {
                // An empty payload yields the placeholder version "Unknown"
                val versionString = if (payload.isEmpty()) "Unknown" else payload.decodeToString().trim()
                // Non-empty payloads are decoded as UTF-8 and trimmed of surrounding whitespace;
                // versionData keeps the raw bytes.
                BleCommandResult.DeviceVersion(
                    versionData = payload,
                    versionString = versionString
                )
            }

        }
    }

    /**
     * æ¸…ç©ºæ‰€æœ‰å¾…å¤„ç†å‘½ä»¤
     */
    fun cancelAllCommands() {
        IxberaLogger.d(TAG,"\ud83e\uddf9 \u53d6\u6d88\u6240\u6709\u7b49\u5f85\u4e2d\u7684\u547d\u4ee4\uff08\u5171 ${pendingCommands.size}")

        // Cancelling each timeout first keeps a later Timeout from being logged for a command that
        // already ended; completing with Error resumes every suspended sendCommand.
        pendingCommands.values.forEach { pending ->
            pending.timeoutJob.cancel()
            pending.deferred.complete(BleCommandResult.Error(""))
        }

        // Cleared after the loop, so responses arriving later find no entry and handleResponse
        // returns false.
        pendingCommands.clear()
    }

    /**
     * è·å–å¾…å¤„ç†å‘½ä»¤æ•°é‡
     */
    fun getPendingCommandCount(): Int = pendingCommands.size
}
