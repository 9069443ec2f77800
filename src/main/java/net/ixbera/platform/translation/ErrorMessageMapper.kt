/*
 * Turns numeric error codes and BLE error types into user-facing Chinese messages through three
 * fixed lookup tables built once when the object initializes. An integer code is looked up in the
 * service table first and then in the SDK-internal table, so the service table wins if both hold
 * the same code. BLE error types use their own enum-keyed table. Both lookups return null on a
 * miss, which leaves the fallback text to the caller.
 */
package net.ixbera.platform.translation

import net.ixbera.platform.ble.BleClient

object ErrorMessageMapper {

    /**
     * Service-side codes matched exactly, with no range logic, so 40003 has no entry and misses.
     */
    private val starburstErrorMessages: Map<Int, String> = mapOf(
        -1001 to "WebSocket 连接断开，请检查网络后重试",
        -1002 to "结果解析失败，请稍后再试",
        1099 to "ASR 会话长时间无数据，已断开",

        30001 to "请求数据格式异常，请检查输入",
        30002 to "请求参数不符合要求",
        30003 to "设备标识缺失，请检查产品/设备信息",
        30004 to "ASR 网络断开，请检查网络",
        30005 to "网络连接异常，请检查网络",
        4001 to "额度不足，请联系管理员",
        40002 to "设备信息不存在，请检查配置",
        40004 to "未指定配置或音色资源不存在",
        40006 to "设备状态异常，请检查设备",
        40008 to "设备使用频率超出安全限制",
        40009 to "设备已停用，请联系管理员",
        40010 to "安全验证未通过，请重新登录",
        40011 to "获取设备凭证失败",
        40100 to "可用额度不足",
        44001 to "系统繁忙，请稍后重试或联系技术支持",
        50001 to "服务间通信异常，请稍后重试",
        50002 to "未找到可用资源套餐",
        50003 to "未查询到绑定套餐",
        51001 to "语音识别连接异常",
        51002 to "识别结果解析失败",
        51099 to "语音数据流异常中断",

        6000 to "服务端返回格式错误",
        6001 to "服务端返回类型错误",
        60001 to "系统忙线中，请稍后重试",
        60004 to "操作过于频繁，请稍后再试",
        6101 to "识别启动失败",
        6102 to "重复启动识别",
        6103 to "火山连接为空",
        6104 to "停止识别失败",

        6201 to "音频数据解码失败",
        6202 to "音频数据发送失败",
        62010 to "音频解码失败",
        62020 to "数据发送异常",
        6400 to "未识别到语音内容",
        70002 to "剩余配额未被使用"
    )

    /**
     * Negative codes for local SDK failures, read only after the service table misses.
     */
    private val sdkInternalErrorMessages: Map<Int, String> = mapOf(
        -1 to "SDK 内部错误，请查看日志",
        -100 to "BLE 未连接，无法执行此操作",
        -101 to "缺少关键权限，请授予蓝牙/录音权限",
        -102 to "音频录音器繁忙，请稍后重试",
        -103 to "StarBurst SDK 初始化失败",
        -104 to "StarBurst 连接失败，请检查网络",
        -105 to "VoiceChat 会话已在运行中",
        -106 to "VoiceChat 启动失败，请重试",
        -107 to "翻译会话启动失败，请重试"
    )

    /**
     * A constant without an entry here yields null from the enum overload.
     */
    private val bleErrorTypeMessages: Map<BleClient.ErrorType, String> = mapOf(
        BleClient.ErrorType.CONNECTION_FAILED to "BLE 连接失败，请确认设备已配对并在附近",
        BleClient.ErrorType.CONNECTION_TIMEOUT to "BLE 连接超时，请稍后重试",
        BleClient.ErrorType.SCAN_FAILED to "BLE 扫描失败，请检查蓝牙状态",
        BleClient.ErrorType.PERMISSION_DENIED to "缺少蓝牙扫描/连接权限，请在设置中授予",
        BleClient.ErrorType.DEVICE_NOT_FOUND to "未找到目标 BLE 设备，请确认已配对",
        BleClient.ErrorType.SERVICE_DISCOVERY_FAILED to "设备不支持所需服务，请更新固件",
        BleClient.ErrorType.NOTIFICATION_FAILED to "BLE 特征订阅失败，请重试",
        BleClient.ErrorType.WRITE_FAILED to "BLE 写入失败，请稍后重试",
        BleClient.ErrorType.UNKNOWN to "未知 BLE 错误，请查看日志"
    )

    /**
     * For example, 6102 hits the first table, -105 falls through to the second, and 12345 misses
     * both and returns null.
     */
    fun messageFor(code: Int): String? {
        val commonMessage = starburstErrorMessages[code]
        return commonMessage ?: sdkInternalErrorMessages[code]
    }

    fun messageFor(errorType: BleClient.ErrorType): String? {
        return bleErrorTypeMessages[errorType]
    }
}
