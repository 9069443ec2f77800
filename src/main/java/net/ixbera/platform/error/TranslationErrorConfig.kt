/*
 * Turns error codes into ErrorInfo records, each holding a developer message, a user-facing
 * message, a category and a retry flag. A fixed map holds the predefined records and is read
 * through getErrorInfo. fromBleErrorType turns BleClient error types into codes, looks them up,
 * and builds a generic record when the lookup fails. StarBurst integer codes are given a "9"
 * prefix and wrapped in a newly built record instead of being looked up. The object holds no
 * mutable state, so its methods can be called in any order.
 */
package net.ixbera.platform.error

import net.ixbera.platform.ble.BleClient

object TranslationErrorConfig {

    /**
     * A message in `message` is for logs, while `userMessage` is what is shown to the user.
     * `retryable` defaults to true, so an entry that omits it counts as retryable.
     */
    data class ErrorInfo(
        val code: String,
        val message: String,
        val userMessage: String,
        val type: ErrorType,
        val suggestedAction: String? = null,
        val retryable: Boolean = true
    )

    /**
     * Each ErrorInfo has one category from this list, which lets callers group codes without
     * parsing their digits.
     */
    enum class ErrorType {
        BLE_DEVICE,
        NETWORK,
        CONFIGURATION,
        PERMISSION,
        SESSION_STATE,
        SERVER_BUSINESS,
        SDK_INTERNAL,
        UNKNOWN
    }

    /**
     * Built once when the object is first used and never changed afterwards. It only has entries
     * for 1001, 1003–1006, 2001–2004 and 3001–3003. Any other code, including most of the
     * constants declared below, has no record here.
     */
    private val errorMap = mapOf(
        "1001" to ErrorInfo(
            code = "1001",
            message = "蓝牙设备未连接",
            userMessage = "请连接蓝牙设备后再试",
            type = ErrorType.BLE_DEVICE,
            suggestedAction = "检查蓝牙设备连接状态",
            retryable = true
        ),
        "1003" to ErrorInfo(
            code = "1003",
            message = "BLE 连接失败",
            userMessage = "蓝牙设备连接失败，请重试",
            type = ErrorType.BLE_DEVICE,
            suggestedAction = "断开并重新连接蓝牙设备",
            retryable = true
        ),
        "1004" to ErrorInfo(
            code = "1004",
            message = "BLE 鉴权超时",
            userMessage = "设备认证超时，请重试或重启设备",
            type = ErrorType.BLE_DEVICE,
            suggestedAction = "重启蓝牙设备或重新连接",
            retryable = true
        ),
        "1005" to ErrorInfo(
            code = "1005",
            message = "启动录音失败",
            userMessage = "无法启动录音，请检查设备或重试",
            type = ErrorType.BLE_DEVICE,
            suggestedAction = "重启设备或检查设备麦克风状态",
            retryable = true
        ),
        "1006" to ErrorInfo(
            code = "1006",
            message = "录音数据传输中断",
            userMessage = "蓝牙信号中断，请靠近设备",
            type = ErrorType.BLE_DEVICE,
            suggestedAction = "确保设备在蓝牙有效范围内",
            retryable = true
        ),
        "2001" to ErrorInfo(
            code = "2001",
            message = "StarBurst 连接失败",
            userMessage = "网络异常，无法连接到 StarBurst 服务，请检查网络后重试",
            type = ErrorType.NETWORK,
            suggestedAction = "检查网络连接或切换网络环境",
            retryable = true
        ),
        "2002" to ErrorInfo(
            code = "2002",
            message = "StarBurst WebSocket 连接断开",
            userMessage = "与服务器连接中断，请稍后重试",
            type = ErrorType.NETWORK,
            suggestedAction = "检查网络连接",
            retryable = true
        ),
        "2003" to ErrorInfo(
            code = "2003",
            message = "StarBurst SDK 初始化失败",
            userMessage = "服务初始化失败，请稍后重试",
            type = ErrorType.SDK_INTERNAL,
            suggestedAction = "重启应用或重试",
            retryable = true
        ),
        "2004" to ErrorInfo(
            code = "2004",
            message = "StarBurst 认证失败",
            userMessage = "设备认证失败，请检查设备配置或重新激活",
            type = ErrorType.SERVER_BUSINESS,
            suggestedAction = "检查设备激活状态或联系管理员",
            retryable = false
        ),

        "3001" to ErrorInfo(
            code = "3001",
            message = "不支持的语言",
            userMessage = "当前选定的语言暂不支持，请更换语言后重试",
            type = ErrorType.CONFIGURATION,
            suggestedAction = "选择 SDK 支持的语种组合",
            retryable = false
        ),
        "3002" to ErrorInfo(
            code = "3002",
            message = "无效的请求参数",
            userMessage = "请求参数异常，请重试或更新应用",
            type = ErrorType.CONFIGURATION,
            suggestedAction = "重试或联系技术支持",
            retryable = false
        ),
        "3003" to ErrorInfo(
            code = "3003",
            message = "ProjectId 无效",
            userMessage = "设备配置异常，请联系管理员处理",
            type = ErrorType.CONFIGURATION,
            suggestedAction = "检查设备配置或重新激活",
            retryable = false
        )
    )

    /**
     * Returns null for any code that is not a key in errorMap. For example, "1002" returns null
     * even though ERROR_BLE_NOT_IN_WHITELIST names it.
     */
    fun getErrorInfo(code: String): ErrorInfo? {
        return errorMap[code]
    }

    /**
     * Never returns null, because every path ends either in a map record or in the fallback built
     * below.
     */
    fun fromBleErrorType(errorType: BleClient.ErrorType): ErrorInfo {
        // Codes 1009, 1008 and 1007 have no entry in errorMap, so only CONNECTION_FAILED gets a
        // stored record. The other three types, and every type handled by `else`, get the fallback
        // with code "1003", and its message includes the enum name.
        val errorInfo = when (errorType) {
            BleClient.ErrorType.DEVICE_NOT_FOUND -> getErrorInfo("1009")
            BleClient.ErrorType.SCAN_FAILED -> getErrorInfo("1008")
            BleClient.ErrorType.CONNECTION_TIMEOUT -> getErrorInfo("1007")
            BleClient.ErrorType.CONNECTION_FAILED -> getErrorInfo("1003")
            else -> null
        }

        // Codes without a map entry fall back to a generic BLE error
        return errorInfo ?: ErrorInfo(
            code = "1003",
            message = "未知 BLE 错误: $errorType",
            userMessage = "蓝牙连接失败，请重试",
            type = ErrorType.BLE_DEVICE,
            suggestedAction = "检查蓝牙状态并重试",
            retryable = true
        )
    }

    /**
     * The code is joined to "9" as a string, not added as a number. For example, 42 gives "942"
     * and -5 gives "9-5". Because the result starts with 9, it cannot match the 1xxx–5xxx keys
     * used in this object.
     */
    fun mapStarburstErrorCode(starburstCode: Int): String {
        return "9$starburstCode"
    }

    /**
     * Always builds a new record and never reads errorMap. A null message falls back to a text
     * that includes the raw code. The user message shows the original StarBurst code, not the
     * mapped one. Every record made here is SERVER_BUSINESS and retryable.
     */
    fun createStarburstErrorInfo(starburstCode: Int, message: String?): ErrorInfo {
        val mappedCode = mapStarburstErrorCode(starburstCode)
        return ErrorInfo(
            code = mappedCode,
            message = message ?: "StarBurst 错误: $starburstCode",
            userMessage = "服务出现异常，请稍后重试（错误码: $starburstCode）",
            type = ErrorType.SERVER_BUSINESS,
            suggestedAction = "检查网络或稍后重试",
            retryable = true
        )
    }

    /**
     * The first digit gives the group: codes starting with 1 are about the BLE device and its
     * recording.
     */
    const val ERROR_BLE_NOT_CONNECTED = "1001"
    const val ERROR_BLE_NOT_IN_WHITELIST = "1002"
    const val ERROR_BLE_CONNECTION_FAILED = "1003"
    const val ERROR_BLE_AUTH_TIMEOUT = "1004"
    const val ERROR_BLE_RECORDING_START_FAILED = "1005"
    const val ERROR_BLE_RECORDING_INTERRUPTED = "1006"
    const val ERROR_BLE_CONNECTION_TIMEOUT = "1007"
    const val ERROR_BLE_SCAN_FAILED = "1008"
    const val ERROR_BLE_DEVICE_NOT_FOUND = "1009"
    const val ERROR_BLE_SERVICE_DISCOVERY_FAILED = "1010"
    const val ERROR_BLE_NOTIFICATION_FAILED = "1011"
    const val ERROR_BLE_WRITE_FAILED = "1012"

    /**
     * Codes starting with 2 cover the StarBurst connection, its setup and authentication, and
     * network availability.
     */
    const val ERROR_STARBURST_CONNECTION_FAILED = "2001"
    const val ERROR_STARBURST_WEBSOCKET_DISCONNECTED = "2002"
    const val ERROR_STARBURST_INIT_FAILED = "2003"
    const val ERROR_STARBURST_AUTH_FAILED = "2004"
    const val ERROR_NETWORK_UNAVAILABLE = "2005"

    /**
     * Codes starting with 3 are configuration problems. Their map records are marked not
     * retryable.
     */
    const val ERROR_UNSUPPORTED_LANGUAGE = "3001"
    const val ERROR_INVALID_PARAMETERS = "3002"
    const val ERROR_PROJECT_ID_INVALID = "3003"

    /**
     * Codes starting with 4 cover Bluetooth audio devices and denied permissions.
     */
    const val ERROR_BLUETOOTH_AUDIO_NOT_AVAILABLE = "4001"
    const val ERROR_NO_PAIRED_DEVICES = "4002"
    const val ERROR_NO_CONNECTED_DEVICES = "4003"
    const val ERROR_DEVICE_NOT_SUPPORT_AUDIO = "4004"
    const val ERROR_PERMISSION_DENIED = "4005"
    const val ERROR_BLUETOOTH_PERMISSION_DENIED = "4006"
    const val ERROR_RECORDING_PERMISSION_DENIED = "4007"

    /**
     * Codes starting with 5 describe the state of the translation session.
     */
    const val ERROR_SESSION_ALREADY_RUNNING = "5001"
    const val ERROR_SESSION_STOPPING = "5002"
    const val ERROR_SESSION_TIMEOUT = "5003"
}
