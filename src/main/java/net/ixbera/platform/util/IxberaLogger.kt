package net.ixbera.platform.util

import android.util.Log

/**
 * Starburst Platform 统一日志工具
 *
 *
 * 功能：
 * - 封装 Android Log API，提供统一的日志接口
 * - WARN/ERROR 日志输出，DEBUG/INFO/VERBOSE 日志不输出
 * - 支持开发环境开关控制
 * - 提供格式化输出工具
 *
 *
 * 使用示例：
 * ```
 * // 普通日志
 * IxberaLogger.w("BLE", "连接失败")
 *
 * // 敏感信息使用 lambda 延迟计算
 * IxberaLogger.debugSensitive("Auth") { "Key: ${key.toHexString()}" }
 * ```
 */
object IxberaLogger {
    // ========== 开发环境开关（支持动态控制）==========

    /**
     * DEBUG 日志开关（默认关闭，可通过代码动态控制）
     */
    @JvmStatic
    var isDebugEnabled: Boolean = false

    /**
     * VERBOSE 日志开关（默认关闭，可通过代码动态控制）
     */
    @JvmStatic
    var isVerboseEnabled: Boolean = false

    // ========== 常用日志接口 ==========

    /**
     * DEBUG 日志（调试信息）
     * 不输出
     */
    @JvmStatic
    fun d(
            tag: String,
            message: String,
    ) {
    }

    /**
     * INFO 日志（关键信息）
     * 不输出
     */
    @JvmStatic
    fun i(
            tag: String,
            message: String,
    ) {
    }

    /**
     * WARN 日志（警告信息）
     * 所有环境输出
     */
    @JvmStatic
    fun w(
            tag: String,
            message: String,
            throwable: Throwable? = null,
    ) {
        // Unlike d, i and v, this always writes to Logcat, whatever isDebugEnabled says. With a
        // throwable, its stack trace is appended to the entry; otherwise the two-argument overload
        // is used.
        if (throwable != null) {
            Log.w(tag, message, throwable)
        } else {
            Log.w(tag, message)
        }
    }

    /**
     * ERROR 日志（错误信息）
     * 所有环境输出
     */
    @JvmStatic
    fun e(
            tag: String,
            message: String,
            throwable: Throwable? = null,
    ) {
        // Always written, like w. A non-null throwable adds its stack trace to the entry.
        if (throwable != null) {
            Log.e(tag, message, throwable)
        } else {
            Log.e(tag, message)
        }
    }

    /**
     * VERBOSE 日志（详细信息）
     * 不输出
     */
    @JvmStatic
    fun v(
            tag: String,
            message: String,
    ) {
    }

    // ========== 敏感信息日志（使用 lambda 延迟计算）==========

    /**
     * 敏感信息日志（延迟计算）
     *
     * 适用场景：
     * - 加密密钥、签名、token
     * - 验证码、密码
     * - 字节数组转 hex 字符串的场景
     *
     * 优势：
     * - 只在调试开关打开时才执行 lambda 中的代码
     * - 计算出的消息不会写入日志
     * - 使用 inline 优化，无额外开销
     *
     * 使用示例：
     * ```
     * IxberaLogger.debugSensitive("Auth") { "签名: ${sig.toHexString()}" }
     * IxberaLogger.debugSensitive("Auth") {
     * "本地密钥: ${Arrays.copyOf(key, 16).toHexString()}" }
     * ```
     *
     * @param tag 日志标签
     * @param message lambda 函数，返回日志消息
     */
    @JvmStatic
    inline fun debugSensitive(
            tag: String,
            message: () -> String,
    ) {
        // The lambda runs only when isDebugEnabled is true, so formatting keys as hex costs
        // nothing otherwise. Its result is never passed to Log.
        if (isDebugEnabled) {
            message()
        }
    }

    // ========== 格式化工具 ==========

    /**
     * 将字节数组转换为 hex 字符串
     *
     * @return hex 格式字符串，如 "A1 B2 C3 D4"
     */
    @JvmStatic
    fun ByteArray.toHexString(): String = joinToString(" ") { "%02X".format(it) }
}
