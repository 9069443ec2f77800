/*
 * Collects statistics about BLE characteristic writes. Callers pass each attempt to
 * recordWriteAttempt, each completion to recordWriteComplete and each retry to recordRetry.
 * Attempts update atomic counters, per-reason failure tallies and a bounded queue of the most
 * recent WriteRecords. Completions add up the time since the last successful attempt. The read
 * methods derive the success rate, average completion delay, a suggested write interval and a
 * queue-full guess from this shared state, and generateReport formats it as text; reset returns
 * all of it to the starting state.
 */
package net.ixbera.platform.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Android BLE 写入诊断工具
 * 用于收集和分析写入问题
 */
class BleWriteDiagnostics {

    // 写入统计计数器
    internal val totalWriteAttempts = AtomicInteger(0)
    private val successfulWrites = AtomicInteger(0)
    private val failedWrites = AtomicInteger(0)
    private val retriedWrites = AtomicInteger(0)

    // 写入时间统计
    private val lastWriteTime = AtomicLong(0L)
    /**
     * A zero in lastWriteTime or lastWriteCompleteTime means no value yet, and recordWriteAttempt
     * turns that into -1 in the record's interval fields.
     */
    private val lastWriteCompleteTime = AtomicLong(0L)
    /**
     * Only recordWriteComplete adds to this sum and to writeDelayCount, and getAverageWriteDelay
     * divides one by the other.
     */
    private val writeDelaySum = AtomicLong(0L)
    private val writeDelayCount = AtomicInteger(0)

    // 错误分类统计
    private val failureReasons = ConcurrentHashMap<String, AtomicInteger>()

    // 最近的写入记录（用于分析）
    private val recentWrites = ConcurrentLinkedQueue<WriteRecord>()
    /**
     * Caps recentWrites: the oldest records are dropped after each offer, so at most this many
     * stay.
     */
    private val MAX_RECENT_WRITES = 50

    /**
     * 写入记录
     */
    data class WriteRecord(
        val timestamp: Long,
        val success: Boolean,
        val dataSize: Int,
        val writeType: Int,
        val gattState: Int,
        val mtuSize: Int,
        val timeSinceLastWrite: Long,
        val timeSinceLastComplete: Long,
        val reason: String? = null
    )

    /**
     * 记录写入尝试
     */
    fun recordWriteAttempt(
        success: Boolean,
        dataSize: Int,
        writeType: Int,
        gatt: BluetoothGatt?,
        mtuSize: Int,
        reason: String? = null
    ): WriteRecord {
        val currentTime = System.currentTimeMillis()
        /**
         * Both timestamps are read before this attempt updates lastWriteTime, so the record's
         * intervals measure from the previous write, not from this one.
         */
        val lastWrite = lastWriteTime.get()
        val lastComplete = lastWriteCompleteTime.get()

        totalWriteAttempts.incrementAndGet()

        if (success) {
            successfulWrites.incrementAndGet()
            // Only successful attempts move lastWriteTime, so failures are timed against the last
            // success and completion delays start from it.
            lastWriteTime.set(currentTime)
        } else {
            failedWrites.incrementAndGet()
            // A failure without a reason still counts in failedWrites but adds no entry to
            // failureReasons.
            if (reason != null) {
                failureReasons.computeIfAbsent(reason) { AtomicInteger(0) }.incrementAndGet()
            }
        }

        // 获取 GATT 状态
        val gattState = try {
            gatt?.let {
                // 使用反射访问私有字段 mClientIf (0 表示断开，非 0 表示已连接)
                val clientIfField = BluetoothGatt::class.java.getDeclaredField("mClientIf")
                clientIfField.isAccessible = true
                val clientIf = clientIfField.getInt(it)
                // A nonzero mClientIf is reported as BluetoothProfile.STATE_CONNECTED and anything
                // else as -1, so no other state value is ever produced.
                if (clientIf != 0) BluetoothProfile.STATE_CONNECTED else -1
            } ?: -1
        } catch (e: Exception) {
            // If the reflective lookup throws, the record reports -1, the same value as no gatt
            // or a zero mClientIf, since the state is not known.
            -1 // 无法获取状态
        }

        val record = WriteRecord(
            timestamp = currentTime,
            success = success,
            dataSize = dataSize,
            writeType = writeType,
            gattState = gattState,
            mtuSize = mtuSize,
            timeSinceLastWrite = if (lastWrite > 0) currentTime - lastWrite else -1,
            timeSinceLastComplete = if (lastComplete > 0) currentTime - lastComplete else -1,
            reason = reason
        )

        // 保留最近的记录
        recentWrites.offer(record)
        /**
         * Trimming happens after adding, so the 51st record evicts the oldest one.
         */
        while (recentWrites.size > MAX_RECENT_WRITES) {
            recentWrites.poll()
        }

        return record
    }

    /**
     * 记录写入完成
     */
    fun recordWriteComplete() {
        val currentTime = System.currentTimeMillis()
        val lastWrite = lastWriteTime.get()

        // A completion before any successful attempt, or after reset, records nothing and leaves
        // lastWriteCompleteTime unchanged.
        if (lastWrite > 0) {
            // Example: a success logged at 1000 ms and a completion at 1035 ms add 35 ms to the
            // sum.
            val delay = currentTime - lastWrite
            writeDelaySum.addAndGet(delay)
            writeDelayCount.incrementAndGet()
            lastWriteCompleteTime.set(currentTime)
        }
    }

    /**
     * 记录重试
     */
    fun recordRetry() {
        retriedWrites.incrementAndGet()
    }

    /**
     * 获取平均写入延迟
     */
    fun getAverageWriteDelay(): Long {
        val count = writeDelayCount.get()
        return if (count > 0) {
            // Integer division truncates: a sum of 100 over 3 completions gives 33. With no
            // completions the method returns -1.
            writeDelaySum.get() / count
        } else {
            -1
        }
    }

    /**
     * 获取成功率
     */
    fun getSuccessRate(): Float {
        val total = totalWriteAttempts.get()
        return if (total > 0) {
            // Example: 7 successes in 10 attempts give 0.7; with no attempts it returns 0 instead
            // of dividing by zero.
            successfulWrites.get().toFloat() / total.toFloat()
        } else {
            0f
        }
    }

    /**
     * 生成诊断报告
     */
    fun generateReport(): String {
        val sb = StringBuilder()
        sb.appendLine("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        sb.appendLine("📊 BLE 写入诊断报告")
        sb.appendLine("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

        // 基础统计
        sb.appendLine("总写入次数: ${totalWriteAttempts.get()}")
        sb.appendLine("成功次数: ${successfulWrites.get()}")
        sb.appendLine("失败次数: ${failedWrites.get()}")
        sb.appendLine("重试次数: ${retriedWrites.get()}")
        sb.appendLine("成功率: ${String.format("%.2f", getSuccessRate() * 100)}%")

        // 时间统计
        val avgDelay = getAverageWriteDelay()
        // An average of 0 ms fails this check, so it is left out of the report just like having no
        // data.
        if (avgDelay > 0) {
            sb.appendLine("平均写入延迟: ${avgDelay}ms")
        }

        // 失败原因分析
        if (failureReasons.isNotEmpty()) {
            sb.appendLine("\n失败原因统计:")
            // Reasons are listed by count, highest first.
            failureReasons.entries.sortedByDescending { it.value.get() }.forEach { (reason, count) ->
                sb.appendLine("  • $reason: ${count.get()} 次")
            }
        }

        // 最近失败的记录
        val recentFailures = recentWrites.toList()
            .filter { !it.success }
            .takeLast(5)

        // These are the last 5 failures among the retained records, listed oldest first.
        if (recentFailures.isNotEmpty()) {
            sb.appendLine("\n最近失败记录:")
            recentFailures.forEach { record ->
                val writeTypeName = when (record.writeType) {
                    /**
                     * Unmatched write types print as UNKNOWN with the raw number.
                     */
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT -> "WRITE_TYPE_DEFAULT"
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE -> "WRITE_TYPE_NO_RESPONSE"
                    BluetoothGattCharacteristic.WRITE_TYPE_SIGNED -> "WRITE_TYPE_SIGNED"
                    else -> "UNKNOWN(${record.writeType})"
                }
                sb.appendLine("  • 时间: ${record.timestamp}")
                sb.appendLine("    数据大小: ${record.dataSize} bytes")
                sb.appendLine("    写入类型: ${writeTypeName}")
                sb.appendLine("    MTU: ${record.mtuSize}")
                sb.appendLine("    距上次写入: ${record.timeSinceLastWrite}ms")
                sb.appendLine("    距上次完成: ${record.timeSinceLastComplete}ms")
                sb.appendLine("    原因: ${record.reason ?: "未知"}")
            }
        }

        sb.appendLine("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        return sb.toString()
    }

    /**
     * 分析是否存在队列满问题
     */
    fun analyzeQueueFull(): Boolean {
        // 检查最近的写入模式
        val recent = recentWrites.toList().takeLast(5)
        // At least 3 of the last 5 records are needed before making a judgment.
        if (recent.size < 3) return false

        // 如果最近至少两次写入失败，可能是队列满
        val failures = recent.filter { !it.success }
        if (failures.size >= 2) {
            // 检查是否在短时间内连续失败
            val intervals = failures.zipWithNext { a, b ->
                b.timestamp - a.timestamp
            }
            // Every gap between consecutive failures in the window must be under 100 ms, and
            // successes between them are ignored. Example: failures at 1000, 1050 and 1120 ms give
            // gaps of 50 and 70, so this returns true; a 150 ms gap anywhere makes it false.
            if (intervals.all { it < 100 }) {  // 100ms 内的连续失败
                return true
            }
        }

        return false
    }

    /**
     * 获取建议的写入间隔
     */
    fun getSuggestedDelay(): Long {
        val avgDelay = getAverageWriteDelay()
        // Worked values: no data (-1) gives 50, an average of 10 gives 30, 35 gives 55 and 80
        // gives 110; averages of exactly 20 and 50 give 40 and 80.
        return when {
            avgDelay < 0 -> 50L  // 默认 50ms
            avgDelay < 20 -> 30L // 如果系统快，可以减少到 30ms
            avgDelay < 50 -> avgDelay + 20L // 在平均延迟上增加 20ms
            else -> avgDelay + 30L // 如果系统慢，增加延迟
        }
    }

    /**
     * 重置统计
     */
    fun reset() {
        // Because the timestamps are cleared too, the next record shows -1 intervals, and
        // completions are ignored until the next successful attempt.
        totalWriteAttempts.set(0)
        successfulWrites.set(0)
        failedWrites.set(0)
        retriedWrites.set(0)
        writeDelaySum.set(0)
        writeDelayCount.set(0)
        lastWriteTime.set(0)
        lastWriteCompleteTime.set(0)
        failureReasons.clear()
        recentWrites.clear()
    }
}
