/*
 * Serializes BLE writes: callers put a byte array into a bounded Channel and suspend on that
 * request's CompletableDeferred until one background coroutine has written it through the executor
 * supplied from outside, retried it, or rejected it. setWriteExecutor starts that consumer, while
 * stop, clear and restart shut it down and fail every pending deferred, and restart then installs
 * a fresh Channel. A generation counter ties each consumer coroutine to the call that launched it,
 * so an old consumer that exits late cannot reset state owned by a newer one. Atomic counters
 * record what was enqueued, processed, failed and dropped, and getStats reports them.
 */
package net.ixbera.platform.ble

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException

import net.ixbera.platform.util.IxberaLogger

/**
 * BLE 写入请求队列
 *
 * 按顺序逐个执行写入（使用 Channel，线程安全），支持重试、超时和统计信息。
 *
 * @param scope 协程作用域
 * @param maxSize 队列最大容量（默认 64）
 */
class BleWriteQueue(
    private val scope: CoroutineScope,
    private val maxSize: Int = 64
) {
    companion object {
        private const val TAG = "BleWriteQueue"
    }

    /**
     * 写入请求数据类
     */
    data class WriteRequest(
        /** 数据内容 */
        val data: ByteArray,

        /** 优先级 */
        val priority: Priority = Priority.NORMAL,

        /** 最大重试次数 */
        val maxRetries: Int = 2,

        /** 超时时间（毫秒） */
        val timeoutMs: Long = 3000L,

        /** 完成回调（返回 Result：成功或失败原因） */
        val completion: CompletableDeferred<Result<Unit>> = CompletableDeferred()
    ) {
        /**
         * 优先级枚举
         */
        enum class Priority(val value: Int) {
            /**
             * Only the numeric value is compared, in the full-queue branch of enqueue; the
             * consumer receives requests in arrival order whatever their priority.
             */
            LOW(0),
            NORMAL(1),
            HIGH(2),
            CRITICAL(3)
        }

        /**
         * Equality looks only at the byte content and priority, so two requests with the same
         * bytes and priority are equal even though their timeouts, retries and deferreds differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WriteRequest) return false
            return data.contentEquals(other.data) && priority == other.priority
        }

        /**
         * Uses the same two fields as equals, keeping equal requests on equal hashes: content hash
         * h with NORMAL gives h * 31 + NORMAL.hashCode().
         */
        override fun hashCode(): Int {
            return data.contentHashCode() * 31 + priority.hashCode()
        }
    }

    /**
     * 写入执行器（由外部设置，负责实际写入）
     */
    private var writeExecutor: (suspend (ByteArray) -> Boolean)? = null

    /**
     * 写入队列（容量为 maxSize，队列满时 trySend 返回失败）
     */
    @Volatile
    private var queue = Channel<WriteRequest>(capacity = maxSize)

    /**
     * 当前处理中的请求
     */
    @Volatile
    private var currentRequest: WriteRequest? = null

    /**
     * 是否正在处理队列
     */
    @Volatile
    private var isProcessing = false

    /**
     * 队列处理协程
     */
    @Volatile
    private var processorJob: Job? = null

    // 统计计数器（使用 AtomicInteger 保证线程安全）
    private val enqueuedCount = AtomicInteger(0)   // 入队总数
    /**
     * processedCount and failedCount are incremented only by the consumer coroutine; droppedCount
     * also counts requests rejected because the Channel was closed.
     */
    private val processedCount = AtomicInteger(0)  // 处理成功数
    private val droppedCount = AtomicInteger(0)    // 被丢弃数
    private val failedCount = AtomicInteger(0)     // 处理失败数

    // 为避免 restart 语义下重复启动旧 Channel 消费协程，引入代际 ID
    private val processorGeneration = AtomicInteger(0)

    /**
     * 设置写入执行器
     *
     * @param executor 挂起函数，接收 ByteArray，返回是否成功
     */
    fun setWriteExecutor(executor: suspend (ByteArray) -> Boolean) {
        // executeWithRetry reads this field once per request, so a replacement takes effect from
        // the next request, not mid-retry.
        writeExecutor = executor
        // ✅ 设置执行器后自动启动队列处理（如果尚未启动）
        if (!isProcessing) {
            // startProcessing repeats the check against the job's isActive, so calling this again
            // while a consumer runs only swaps the executor.
            startProcessing()
        }
    }

    /**
     * 入队写入请求（挂起函数，等待执行完成）
     *
     * @param data 数据内容
     * @param priority 优先级
     * @param maxRetries 最大重试次数
     * @return 成功返回 Result.success(Unit)，失败返回 Result.failure(Exception)
     */
    suspend fun enqueue(
        data: ByteArray,
        priority: WriteRequest.Priority = WriteRequest.Priority.NORMAL,
        maxRetries: Int = 2
    ): Result<Unit> {
        // enqueue passes no timeout, so every request uses the 3000 ms default.
        val request = WriteRequest(
            data = data,
            priority = priority,
            maxRetries = maxRetries
        )

        // 尝试入队
        val result = queue.trySend(request)

        // trySend never suspends; it fails when maxSize requests are already buffered or when stop
        // or clear has closed the Channel.
        if (result.isSuccess) {
            enqueuedCount.incrementAndGet()
            IxberaLogger.d(TAG, "✅ 请求已入队 (priority=${priority.name}, size=${data.size}, queue=$queue)")
        } else {
            droppedCount.incrementAndGet()
            if (result.isClosed) {
                // Channel 已关闭，请求被忽略
                IxberaLogger.d(TAG, "⏹️ 队列已关闭，请求被忽略 (priority=${priority.name}) - BLE 可能已断开")
                // Completing here lets the await at the end return at once instead of waiting for
                // a consumer.
                request.completion.complete(Result.failure(Exception("BLE连接已断开")))
            } else {
                // 队列满
                IxberaLogger.w(TAG, "⚠️ 队列已满 (max=$maxSize), 请求被丢弃 (priority=${priority.name})")

                // HIGH (2) and CRITICAL (3) take this branch, but the request is still failed just
                // below like any other.
                if (priority.value >= WriteRequest.Priority.HIGH.value) {
                    IxberaLogger.w(TAG, "🔄 尝试为高优先级请求腾出空间...")
                    // 注意：Channel 不支持优先级插队，这里只是记录
                    // 新请求仍被丢弃
                }

                request.completion.complete(Result.failure(Exception("队列已满, 请求被丢弃")))
            }
        }

        // ✅ 等待执行完成
        return request.completion.await()
    }

    /**
     * 启动队列处理协程
     */
    private fun startProcessing() {
        // Prevents two consumers from receiving from the same Channel concurrently.
        val previous = processorJob
        if (previous?.isActive == true) {
            IxberaLogger.w(TAG, "⚠️ 队列处理已在运行中")
            return
        }

        // stop, clear and any later start bump this counter; the loop condition and the finally
        // block compare against the captured value.
        val generation = processorGeneration.incrementAndGet()
        isProcessing = true

        // Launched in the supplied scope, so cancelling that scope also ends this consumer.
        processorJob = scope.launch(Dispatchers.IO) {
            try {
                IxberaLogger.d(TAG, "🚀 队列处理协程已启动 (generation=$generation)")

                // The loop ends on job cancellation, on stop or clear clearing isProcessing, or
                // once a newer generation exists.
                while (isActive && isProcessing && processorGeneration.get() == generation) {
                    try {
                        // 等待新请求
                        val request = queue.receive()

                        // 标记为处理中
                        currentRequest = request

                        // currentRequest is set before the write so stop and clear can fail its
                        // deferred while it is in flight.
                        IxberaLogger.d(TAG, "📤 处理请求: priority=${request.priority.name}, size=${request.data.size}")

                        // 执行写入（带重试）
                        val success = executeWithRetry(request)

                        // 标记为完成
                        if (success) {
                            processedCount.incrementAndGet()
                            request.completion.complete(Result.success(Unit))
                            IxberaLogger.d(TAG, "✅ 请求处理成功")
                        } else {
                            failedCount.incrementAndGet()
                            // If stop or clear already failed this deferred, complete returns
                            // false and the caller keeps that earlier result.
                            request.completion.complete(Result.failure(Exception("写入失败")))
                            IxberaLogger.e(TAG, "❌ 请求处理失败 (已重试 ${request.maxRetries} 次)")
                        }

                        currentRequest = null

                    } catch (e: Exception) {
                        // Cancellation from stop or clear surfaces from receive or the executor;
                        // breaking lets the finally block run.
                        if (e is CancellationException) {
                            IxberaLogger.d(TAG, "⏹️ 队列处理协程被取消")
                            break
                        }
                        // receive throws this once the Channel is closed and its buffer is empty.
                        if (e is ClosedReceiveChannelException) {
                            IxberaLogger.d(TAG, "⏹️ 队列 Channel 已关闭，停止处理")
                            break
                        }
                        // Any other exception is logged and the loop moves on to the next request.
                        IxberaLogger.e(TAG, "❌ 队列处理异常: ${e.message}", e)
                    }
                }

                IxberaLogger.d(TAG, "⏹️ 队列处理协程已停止 (generation=$generation)")
            } finally {
                // 仅当协程退出时仍是“最新代”，才重置状态，避免误伤新代
                if (processorGeneration.get() == generation) {
                    // Only the newest generation may reset state; stop and clear bump the counter
                    // first, so their own assignments stand.
                    isProcessing = false
                    processorJob = null
                    IxberaLogger.d(TAG, "✅ 队列状态已重置 (generation=$generation)")
                } else {
                    IxberaLogger.d(TAG, "ℹ️ 旧队列协程退出，保留新 generation 状态 (old=$generation)")
                }
            }
        }
    }

    /**
     * 执行写入（带重试）
     *
     * @param request 写入请求
     * @return 成功返回 true
     */
    private suspend fun executeWithRetry(request: WriteRequest): Boolean {
        val executor = writeExecutor
        if (executor == null) {
            IxberaLogger.e(TAG, "❌ 写入执行器未设置")
            // Without an executor the request fails immediately with no attempts, and the consumer
            // counts it as failed.
            return false
        }

        // 重试循环
        repeat(request.maxRetries + 1) { attempt ->
            try {
                // The request makes maxRetries + 1 attempts: with the default 2 that is three
                // attempts, each limited to timeoutMs.
                IxberaLogger.d(TAG, "📤 执行写入 (尝试 ${attempt + 1}/${request.maxRetries + 1})...")

                // 带超时的写入
                val success = withTimeout(request.timeoutMs) {
                    executor(request.data)
                }

                if (success) {
                    if (attempt > 0) {
                        IxberaLogger.d(TAG, "✅ 写入成功 (重试 $attempt 次后成功)")
                    }
                    return true
                } else {
                    IxberaLogger.w(TAG, "⚠️ 写入返回 false (尝试 ${attempt + 1}/${request.maxRetries + 1})")
                }

            } catch (e: TimeoutCancellationException) {
                // TimeoutCancellationException is a CancellationException, so it has to be caught
                // before the general handler rethrows cancellations; a timeout then counts as one
                // failed attempt.
                IxberaLogger.w(TAG, "⏰ 写入超时 (${request.timeoutMs}ms, 尝试 ${attempt + 1}/${request.maxRetries + 1})")

            } catch (e: Exception) {
                // Genuine cancellation propagates up to the consumer loop rather than being
                // retried.
                if (e is CancellationException) throw e
                IxberaLogger.e(TAG, "❌ 写入异常 (尝试 ${attempt + 1}/${request.maxRetries + 1}): ${e.message}")
            }

            // 如果不是最后一次尝试，等待后重试
            if (attempt < request.maxRetries) {
                // With maxRetries = 2 the pauses are 100 then 200 ms, so a fully timed-out request
                // takes about 3 × 3000 + 300 = 9300 ms.
                val delayMs = 100L * (attempt + 1)  // 递增延迟：100ms, 200ms, 300ms...
                IxberaLogger.d(TAG, "⏳ ${delayMs}ms 后重试...")
                delay(delayMs)
            }
        }

        // 所有重试都失败
        return false
    }

    /**
     * 停止队列处理（取消协程）
     */
    fun stop() {
        IxberaLogger.d(TAG, "⏹️ 停止队列处理...")
        isProcessing = false
        // Bumping the generation before cancelling makes the old consumer's finally block leave
        // isProcessing and processorJob as set here.
        processorGeneration.incrementAndGet()
        processorJob?.cancel()
        processorJob = null
        // Fails the in-flight request now so its caller returns at once; the consumer's later
        // complete call is ignored.
        currentRequest?.let {
            if (!it.completion.isCompleted) {
                it.completion.complete(Result.failure(Exception("BLE 连接已断开，当前写入被取消")))
            }
        }
        currentRequest = null
        // Closing first makes further trySend calls report isClosed, while buffered requests can
        // still be received and are drained below.
        queue.close()
        while (true) {
            // tryReceive fails once the buffer is empty, getOrNull turns that into null, and the
            // loop ends.
            val request = queue.tryReceive().getOrNull() ?: break
            request.completion.complete(Result.failure(Exception("BLE 连接已断开")))
        }
        IxberaLogger.d(TAG, "✅ 队列已停止")
    }

    /**
     * 重新启动队列（创建新的 Channel）
     */
    fun restart() {
        IxberaLogger.d(TAG, "🔄 重新启动队列...")
        // The old Channel is closed by stop and cannot be reopened, hence the new one; the
        // counters carry over, so the statistics stay cumulative.
        stop()  // ✅ stop() 会调用 close()，关闭旧 Channel
        queue = Channel(capacity = maxSize)  // ✅ 创建新 Channel
        IxberaLogger.d(TAG, "📊 队列历史统计: 成功=${processedCount.get()}, 失败=${failedCount.get()}, 丢弃=${droppedCount.get()}")

        // ✅ 重新启动处理协程
        if (writeExecutor != null) {
            // Without an executor the consumer starts later, when setWriteExecutor is called.
            startProcessing()
            IxberaLogger.d(TAG, "✅ 队列已重新启动")
        } else {
            IxberaLogger.w(TAG, "⚠️ 写入执行器未设置，队列将在设置执行器后启动")
        }
    }

    /**
     * 清空队列（取消所有待处理请求，停止处理协程并关闭 Channel）
     */
    fun clear() {
        IxberaLogger.d(TAG, "🧹 开始清空队列...")
        // getPendingCount reports only 0 or 1, for the in-flight request, not the number buffered.
        IxberaLogger.d(TAG, "   待清空请求数: ${getPendingCount()}")

        // 停止队列处理协程
        if (isProcessing) {
            IxberaLogger.d(TAG, "   停止队列协程...")
            isProcessing = false
        }
        // As in stop, the generation bump keeps the cancelled consumer's finally block from
        // touching state.
        processorGeneration.incrementAndGet()
        processorJob?.cancel()
        processorJob = null

        // 取消队列中的所有请求
        var cleared = 0
        // Buffered requests are failed before the Channel is closed; cleared counts them, not the
        // in-flight one.
        while (true) {
            val request = queue.tryReceive().getOrNull() ?: break
            if (!request.completion.isCompleted) {
                request.completion.complete(Result.failure(Exception("BLE 连接已断开")))
            }
            cleared++
        }

        // 取消当前处理中的请求
        currentRequest?.let {
            if (!it.completion.isCompleted) {
                it.completion.complete(Result.failure(Exception("BLE 连接已断开，当前写入被取消")))
            }
            currentRequest = null
        }

        // 安全关闭 Channel，防止外部继续发送请求
        try {
            queue.close()
            IxberaLogger.d(TAG, "   Channel 已关闭")
        } catch (e: Exception) {
            // Channel 可能已经关闭，忽略异常
            IxberaLogger.d(TAG, "   Channel 关闭时发生异常（可能已关闭）: ${e.message}")
        }

        IxberaLogger.d(TAG, "✅ 队列已清空，共清除 $cleared 个请求")
    }

    /**
     * 获取待处理请求数
     */
    private fun getPendingCount(): Int {
        // Channel 不暴露大小，这里只统计当前处理中的请求
        return if (currentRequest != null) 1 else 0
    }

    /**
     * 获取统计信息（用于监控）
     */
    fun getStats(): String {
        // Each counter is read separately, so while the consumer runs the four values need not
        // form one consistent snapshot.
        val enqueued = enqueuedCount.get()
        val processed = processedCount.get()
        val failed = failedCount.get()
        val dropped = droppedCount.get()

        // trimMargin removes the indentation up to each leading '|', leaving one left-aligned
        // report line per row.
        return """
            |━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
            |📊 BLE 写入队列统计
            |━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
            |入队总数: $enqueued
            |处理成功: $processed
            |处理失败: $failed
            |被丢弃数: $dropped
            |队列状态: ${if (isProcessing) "运行中" else "已停止"}
            |当前请求: ${currentRequest?.let { "priority=${it.priority.name}" } ?: "无"}
            |━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
        """.trimMargin()
    }
}
