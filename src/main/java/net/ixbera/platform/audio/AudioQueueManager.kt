/*
 * Plays queued 16-bit mono PCM clips, each from a file or a byte array, one at a time through a
 * single reused AudioTrack. enqueue validates a request and offers it to a bounded queue, and
 * starts playNextFromQueue only if no playback chain is running. Each launched coroutine plays one
 * request through playAudioRequest, then in its finally polls the next, so the chain ends only
 * when the queue is empty. isQueueActive and pendingCount track the chain and the waiting count,
 * audioTrackMutex serializes track use between playback and the stop methods, and
 * shouldStopPlayback lets write and wait loops exit early.
 */
package net.ixbera.platform.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.PlaybackParams
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 音频播放队列管理器
 * 基于 AudioTrack 实现，输出设备由 PlaybackRouteManager 管理
 */
class AudioQueueManager(
    private var listener: Listener? = null,
    private val bleConnectionChecker: (() -> Boolean)? = null,
    private val playbackRouteManager: PlaybackRouteManager? = null
) {
    
    /**
     * A request is usable if its file exists or its byte array is non-empty. When both are set,
     * playAudioRequest plays the file. The queue plays requests in arrival order, and priority and
     * metadata take no part in equals or hashCode.
     */
    data class AudioRequest(
        val id: String,
        val audioFilePath: String? = null,  // 音频文件路径（优先使用）
        val audioData: ByteArray? = null,   // 或者直接使用字节数组
        val sampleRate: Int = DEFAULT_SAMPLE_RATE,
        val priority: Int = 0,
        val metadata: Map<String, Any>? = null
    ) {
        /**
         * 检查请求是否有效
         */
        fun isValid(): Boolean {
            // The file is checked only at enqueue time, so playFromFile checks again in case the
            // file is gone by playback. A missing file is still valid if non-empty audioData is
            // present.
            return (audioFilePath != null && File(audioFilePath).exists()) || 
                   (audioData != null && audioData.isNotEmpty())
        }

        // 仅比较 id、文件路径、音频内容和采样率
        override fun equals(other: Any?): Boolean {
            // Overridden because a data class compares ByteArray by reference; here the bytes are
            // compared by content. Two requests differing only in priority or metadata are equal.
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as AudioRequest
            if (id != other.id) return false
            if (audioFilePath != other.audioFilePath) return false
            if (audioData != null) {
                if (other.audioData == null) return false
                if (!audioData.contentEquals(other.audioData)) return false
            } else if (other.audioData != null) return false
            return sampleRate == other.sampleRate
        }

        /**
         * Uses the same fields as equals, with contentHashCode for the array, so equal requests
         * hash alike.
         */
        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + (audioFilePath?.hashCode() ?: 0)
            result = 31 * result + (audioData?.contentHashCode() ?: 0)
            result = 31 * result + sampleRate
            return result
        }
    }

    // 内部状态
    private val audioQueue = LinkedBlockingQueue<AudioRequest>(MAX_QUEUE_SIZE)
    /**
     * True while a playback chain owns the queue. compareAndSet(false, true) lets exactly one
     * caller start a chain.
     */
    private val isQueueActive = AtomicBoolean(false)
    /**
     * Counts requests offered but not yet polled. It excludes the clip now playing and is reset to
     * 0 whenever the queue is cleared.
     */
    private val pendingCount = AtomicInteger(0)
    /**
     * SupervisorJob keeps one failed child from cancelling the others. IO suits the blocking track
     * writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var currentPlayJob: Job? = null
    /**
     * Sample rate the current audioTrack was built for. ensureAudioTrack rebuilds the track when a
     * request differs, and applyFadeOutEffect reads it.
     */
    private var currentSampleRate = DEFAULT_SAMPLE_RATE
    private var currentRequest: AudioRequest? = null
    /**
     * Kept within MIN_SPEED..MAX_SPEED by setPlaybackSpeed. It is applied when a track is built
     * and again before each clip.
     */
    private var playbackSpeed: Float = 1f

    // AudioTrack 播放
    private var audioTrack: AudioTrack? = null
    /**
     * Held by playAudioRequest for the whole write-and-wait stretch. The stop methods therefore
     * wait at most 50 ms for it before touching the track without it.
     */
    private val audioTrackMutex = Mutex()
    /**
     * Cooperative stop flag read by the write and wait loops. It is cleared before each launch and
     * at the end of each stop.
     */
    private val shouldStopPlayback = AtomicBoolean(false)

    /**
     * Callbacks from playback are posted on Dispatchers.Main, but enqueue's rejection errors
     * arrive on the caller's thread. onQueueStateChanged has an empty default, so implementers may
     * skip it.
     */
    interface Listener {
        fun onPlaybackStart(request: AudioRequest)
        fun onPlaybackComplete(request: AudioRequest)
        fun onPlaybackError(request: AudioRequest, error: String)
        fun onQueueStateChanged(queueSize: Int, isPlaying: Boolean) {}
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }
    
    /**
     * 添加音频到队列
     */
    fun enqueue(request: AudioRequest): Boolean {
        // Invalid requests never enter the queue. The listener hears about them synchronously
        // before false is returned.
        if (!request.isValid()) {
            Log.e(TAG, "❌ 无效的音频请求: ${request.id}")
            listener?.onPlaybackError(request, "无效的音频数据")
            return false
        }

        // offer does not block. It fails once MAX_QUEUE_SIZE (10) requests are waiting; the clip
        // being played was already polled and does not count.
        if (!audioQueue.offer(request)) {
            Log.w(TAG, "⚠️ 队列已满，无法添加: ${request.id}")
            listener?.onPlaybackError(request, "队列已满")
            return false
        }

        pendingCount.incrementAndGet()
        notifyQueueStateChanged()

        // 如果当前未在播放，立即开始
        if (isQueueActive.compareAndSet(false, true)) {
            // Later enqueues made while a chain runs only leave their request in the queue. The
            // running chain's finally step picks it up.
            playNextFromQueue()
        }

        return true
    }

    /**
     * 从队列中取出下一个音频开始播放
     */
    private fun playNextFromQueue() {
        // poll does not block, and null means the queue has drained.
        val request = audioQueue.poll()
        if (request == null) {
            currentRequest = null
            isQueueActive.set(false)
            notifyQueueStateChanged()
            // Covers an enqueue that offered between the poll and set(false). That caller's
            // compareAndSet may have failed while the flag was still true, and without this
            // re-check its request would wait for the next enqueue.
            if (audioQueue.isNotEmpty() && isQueueActive.compareAndSet(false, true)) {
                playNextFromQueue()
            }
            return
        }

        pendingCount.decrementAndGet()
        currentRequest = request
        // Needed when the chain was started from a finally block rather than from enqueue's
        // compareAndSet.
        isQueueActive.set(true)
        notifyQueueStateChanged()

        // 在协程中播放，避免阻塞主线程
        shouldStopPlayback.set(false)

        // Kept so the stop methods can cancel the job.
        currentPlayJob = scope.launch {
            try {
                playAudioRequest(request)
            } catch (e: Exception) {
                Log.e(TAG, "❌ 播放异常: ${request.id}", e)
                withContext(Dispatchers.Main) {
                    listener?.onPlaybackError(request, e.message ?: "未知错误")
                }
            } finally {
                // Runs after success, error or cancellation alike, so the next queued request
                // starts in each case. A chain ends only when poll finds the queue empty.
                playNextFromQueue()
            }
        }
    }

    /**
     * 播放单个音频请求
     * 蓝牙设备未连接时不播放，并清空队列
     */
    private suspend fun playAudioRequest(request: AudioRequest) {
        // Sent before the connection check, so a rejected request receives a start callback
        // followed by an error.
        withContext(Dispatchers.Main) {
            listener?.onPlaybackStart(request)
        }

        // Only an explicit false blocks playback, so with no checker playback always proceeds.
        if (bleConnectionChecker?.invoke() == false) {
            Log.e(TAG, "❌ " + "蓝牙设备未连接，无法播放音频（需要A2DP连接）")
            // 清空队列（所有已生成的音频都被清空）
            var clearedCount = audioQueue.size
            // With the queue emptied, the finally step's poll returns null and the chain ends. The
            // request gets no completion callback.
            audioQueue.clear()
            pendingCount.set(0)
            isQueueActive.set(false)
            if (clearedCount > 0) {
                Log.w(TAG, "⚠️ 已清空 $clearedCount 个待播放音频（BLE未连接）")
            }
            withContext(Dispatchers.Main) {
                listener?.onPlaybackError(request, "蓝牙设备未连接，无法播放音频（需要A2DP连接）")
                listener?.onQueueStateChanged(0, false)
            }
            return
        }

        audioTrackMutex.withLock {
            val targetSampleRate = request.sampleRate

            // May release and rebuild the track when the sample rate changed. Doing this inside
            // the lock keeps the stop methods from seeing a half-swapped track.
            val track = ensureAudioTrack(targetSampleRate)
            try {
                if (track.playState != AudioTrack.PLAYSTATE_STOPPED) {
                    // 只有在播放状态下才需要停止，避免 IllegalStateException
                    track.stop()
                }
                // Drops any leftover data from the previous clip before new writes begin.
                track.flush()

                // 播放前应用设备策略，开始写数据后再捕获路由状态
                playbackRouteManager?.applyPreferredDevice(track)

                // Reapplied for every clip because setPlaybackSpeed may have changed the speed
                // between clips.
                applyPlaybackSpeed(track, playbackSpeed)

                // 注入 100ms 预缓冲静音帧
                track.play()

                // Example: 16000 Hz gives 1600 frames and 3200 bytes, at 2 bytes per mono 16-bit
                // frame. A zero-filled array is silence in signed PCM.
                val prebufferFrames = (request.sampleRate * 100L / 1000).toInt()
                val prebufferBytes = prebufferFrames * 2
                val silenceBuffer = ByteArray(prebufferBytes)
                var silenceWritten = 0
                while (silenceWritten < prebufferBytes && !shouldStopPlayback.get()) {
                    // Writes in chunks of at most 4096 bytes. A write result of 0 ends the
                    // prebuffer early instead of spinning.
                    val toWrite = (prebufferBytes - silenceWritten).coerceAtMost(4096)
                    val result = track.write(silenceBuffer, silenceWritten, toWrite)
                    if (result < 0) {
                        Log.e(TAG, "❌ 写入静音数据失败: $result")
                        throw IllegalStateException("AudioTrack write 静音数据失败: $result")
                    }
                    if (result == 0) break
                    silenceWritten += result
                }

                // 静音写入完成后再捕获路由状态
                playbackRouteManager?.captureActualPlaybackDevice(track)

                // The file branch wins when both sources are set.
                val writtenBytes = when {
                    request.audioFilePath != null -> {
                        playFromFile(track, request.audioFilePath)
                    }
                    request.audioData != null -> {
                        playFromBytes(track, request.audioData)
                    }
                    else -> 0
                }
                // The wait runs only if some bytes were written; otherwise the code goes straight
                // to stopping the track.
                if (writtenBytes > 0) {
                    val samples = writtenBytes / 2
                    // Example: 32000 bytes is 16000 samples, which at 16000 Hz is 1000 ms. Speeds
                    // above 1 are coerced to 1, so faster playback never shortens the limit, while
                    // 0.5 doubles it to 2000 ms. The loop below adds 500 ms of slack.
                    val expectedDurationMs =
                        ((samples * 1000L) / request.sampleRate / playbackSpeed.coerceAtMost(1f)).toLong()
                    val startTime = System.currentTimeMillis()

                    while (System.currentTimeMillis() - startTime < expectedDurationMs + 500 &&
                           !shouldStopPlayback.get() &&
                           coroutineContext.isActive) {

                        // 检查播放头位置
                        val playbackHead = track.playbackHeadPosition
                        // Mono output means head position in frames equals samples. The loop polls
                        // it every 10 ms until it reaches the written count or the time limit.
                        if (playbackHead >= samples - 100) { // 留100个样本的余量
                            break
                        }

                        delay(10)
                    }

                    // 如果不是中断，等待剩余缓冲区
                    if (!shouldStopPlayback.get()) {
                        delay(100) // 短暂等待AudioTrack缓冲区播放完毕
                    }
                }

                // 停止AudioTrack
                try {
                    // 先暂停，再flush和stop
                    track.pause()

                    // 短暂延迟，让AudioTrack内部缓冲区播放完毕
                    if (!shouldStopPlayback.get()) {
                        delay(50) // 等待50ms让剩余数据播放完
                    }

                    // 现在可以安全地清空缓冲区和停止
                    track.flush()
                    track.stop()
                } catch (e: Exception) {
                    Log.w(TAG, "停止AudioTrack时出错", e)
                }
            } catch (e: Exception) {
                Log.e(TAG, "播放AudioTrack时出错", e)
                // Rethrown so the launching coroutine's catch reports onPlaybackError. withLock
                // still releases the mutex on the way out.
                throw e
            }
        }

        // 通知播放完成
        withContext(Dispatchers.Main) {
            // Callback exceptions are logged here and not rethrown. Otherwise the launch's catch
            // would also send onPlaybackError for a clip that did play.
            try {
                listener?.onPlaybackComplete(request)
            } catch (e: Exception) {
                Log.e(TAG, "❌ onPlaybackComplete 回调异常: ${request.id}", e)
            }
        }
    }
    
    /**
     * 从文件播放音频
     */
    private suspend fun playFromFile(track: AudioTrack, filePath: String): Int = withContext(Dispatchers.IO) {
        // Bytes are written exactly as read, without parsing any container header, so the file
        // must hold raw 16-bit mono PCM at the request's rate.
        val file = File(filePath)
        if (!file.exists()) {
            Log.e(TAG, "❌ 文件不存在: $filePath")
            throw FileNotFoundException("音频文件不存在: $filePath")
        }
        
        var totalBytesWritten = 0
        try {
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(BUFFER_SIZE)
                
                while (!shouldStopPlayback.get()) {
                    val bytesRead = fis.read(buffer)
                    // read returns -1 at end of file.
                    if (bytesRead <= 0) break
                    
                    var bytesWritten = 0
                    // A streaming write may accept fewer bytes than offered, so the rest of each
                    // read is retried.
                    while (bytesWritten < bytesRead) {
                        val written = track.write(buffer, bytesWritten, bytesRead - bytesWritten)
                        when {
                            written < 0 -> {
                                Log.e(TAG, "❌ 写入 AudioTrack 失败: $written")
                                throw IllegalStateException("AudioTrack write 失败: $written")
                            }
                            written == 0 -> {
                                // Zero accepted bytes leaves the inner loop instead of spinning.
                                // The partial-write check below then ends the whole file.
                                break
                            }
                            else -> {
                                bytesWritten += written
                            }
                        }
                    }
                    
                    // The total counts only bytes the track accepted. playAudioRequest derives the
                    // wait time from it.
                    totalBytesWritten += bytesWritten
                    
                    // 如果写入不完整，停止播放
                    if (bytesWritten < bytesRead) {
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 读取音频文件失败: $filePath", e)
            // Rethrown after logging so playAudioRequest and the launch's catch see the failure.
            // The missing-file exception above is thrown outside this try.
            throw e
        }
        
        totalBytesWritten
    }
    
    /**
     * 从字节数组播放音频
     */
    private fun playFromBytes(track: AudioTrack, audioData: ByteArray): Int {
        if (audioData.isEmpty()) {
            Log.e(TAG, "❌ 音频数据为空")
            throw IllegalArgumentException("音频数据不能为空")
        }
        
        // 应用渐出效果
        val processedData = applyFadeOutEffect(audioData, currentSampleRate)
        
        // processedData is a faded copy of the input. currentSampleRate equals request.sampleRate
        // here, because ensureAudioTrack set it just before.
        var offset = 0
        while (offset < processedData.size) {
            if (shouldStopPlayback.get()) break
            
            // Chunks of at most BUFFER_SIZE * 2 = 4096 bytes, so the stop flag is checked between
            // chunks.
            val toWrite = (processedData.size - offset).coerceAtMost(BUFFER_SIZE * 2)
            val written = track.write(processedData, offset, toWrite)
            
            when {
                written < 0 -> {
                    Log.e(TAG, "❌ 写入 AudioTrack 失败: $written")
                    throw IllegalStateException("AudioTrack write 失败: $written")
                }
                written == 0 -> break
            }
            
            offset += written
        }
        
        // Returns the bytes accepted. This is less than the array size when stopped or when a
        // write returned 0.
        return offset
    }

    /**
     * 应用渐出效果（最后 50ms）
     */
    private fun applyFadeOutEffect(audioData: ByteArray, sampleRate: Int): ByteArray {
        try {
            // Works on a clone so the request's own bytes, which equals and hashCode depend on,
            // stay unchanged.
            val data = audioData.clone()
            // Example: 16000 Hz gives 800 samples and 1600 bytes. A clip shorter than that is
            // faded over its whole length through coerceAtMost.
            val fadeOutSamples = (sampleRate * 50) / 1000
            val fadeOutBytes = (fadeOutSamples * BYTES_PER_FRAME).coerceAtMost(data.size)
            val startIndex = data.size - fadeOutBytes
            
            for (i in startIndex until data.size step 2) {
                // 16-bit PCM 处理
                val sample = ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xFF)).toShort()
                // Falls linearly from 1.0 at startIndex toward 0. Example: with 800 fade samples,
                // the byte offset 1598 is sample 799, giving a factor of 0.00125.
                val fadeFactor = 1.0f - ((i - startIndex) / 2f / fadeOutSamples)
                val newSample = (sample * fadeFactor).toInt().toShort()
                data[i] = (newSample.toInt() and 0xFF).toByte()
                data[i + 1] = ((newSample.toInt() shr 8) and 0xFF).toByte()
            }
            
            return data
        } catch (e: Exception) {
            Log.w(TAG, "应用渐出效果失败", e)
            // On any failure the original data plays unfaded.
            return audioData
        }
    }

    /**
     * 确保 AudioTrack 已初始化
     */
    private fun ensureAudioTrack(sampleRate: Int): AudioTrack {
        // The track is reused while the rate stays the same; a new rate releases the old track
        // first.
        if (audioTrack == null || sampleRate != currentSampleRate) {
            audioTrack?.release()
            currentSampleRate = sampleRate

            val minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )

            // The buffer holds at least sampleRate bytes: at 16000 Hz that is 16000 bytes, or 0.5
            // s of mono 16-bit audio.
            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize.coerceAtLeast(sampleRate), // 确保缓冲区大小合理
                AudioTrack.MODE_STREAM
            ).also { track ->
                playbackRouteManager?.applyPreferredDevice(track)
                applyPlaybackSpeed(track, playbackSpeed)
            }
        }
        // Always non-null here, since the branch above creates the track when it is missing.
        return audioTrack!!
    }

    fun setPlaybackSpeed(speed: Float) {
        // Example: 3.0 is stored as 2.0. It applies at once to any existing track and is reapplied
        // to later clips.
        playbackSpeed = speed.coerceIn(MIN_SPEED, MAX_SPEED)
        applyPlaybackSpeed(audioTrack, playbackSpeed)
    }

    private fun applyPlaybackSpeed(track: AudioTrack?, speed: Float) {
        if (track == null) return
        // Clamped again so any caller's value stays in range.
        val target = speed.coerceIn(MIN_SPEED, MAX_SPEED)
        try {
            // The setter throws when a speed is unsupported. Catching Throwable logs it and leaves
            // the track's previous speed in place.
            track.playbackParams = (track.playbackParams ?: PlaybackParams()).setSpeed(target)
        } catch (t: Throwable) {
            Log.w(TAG, "设置播放速度失败: $target", t)
        }
    }

    /**
     * 立即停止当前播放的音频
     */
    suspend fun stopCurrent() {
        // The flag is set first so write and wait loops exit at their next check, even before
        // cancellation reaches a delay.
        shouldStopPlayback.set(true)
        // Cancellation interrupts the suspended delay calls. The job's finally step still starts
        // the next queued request.
        currentPlayJob?.cancel()
        currentPlayJob = null

        // 立即暂停
        try {
            // Pausing without the lock silences output at once, even while playback still holds
            // the mutex.
            audioTrack?.let { track ->
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    track.pause()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "立即暂停时出错: ${e.message}")
        }

        // 获取锁超时（50ms）后强制停止
        try {
            // Waits up to 50 ms for the playing coroutine to leave its locked section.
            withTimeout(50) { // 50ms超时
                audioTrackMutex.withLock {
                    val track = audioTrack
                    if (track != null) {
                        try {
                            if (track.playState != AudioTrack.PLAYSTATE_STOPPED) {
                                // 在后台线程执行，避免阻塞调用
                                withContext(Dispatchers.IO) {
                                    track.flush()
                                    track.stop()
                                }
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "停止AudioTrack时出错", e)
                        }
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            // 获取锁超时，但仍然尝试立即停止
            Log.w(TAG, "⏰ 获取锁超时，强制停止 AudioTrack")
            // After a timeout, flush and stop run without the lock.
            val track = audioTrack
            if (track != null) {
                try {
                    track.flush()
                    track.stop()
                    Log.d(TAG, "✅ AudioTrack 已强制停止")
                } catch (e: Exception) {
                    Log.w(TAG, "强制停止时出错: ${e.message}")
                }
            }
        }

        currentRequest = null
        // Cleared again so the next clip is not cut short.
        shouldStopPlayback.set(false)
    }

    /**
     * 立即停止当前播放并返回（非阻塞版本）
     * 用于 UI 线程，不会阻塞调用方
     */
    fun stopCurrentAsync() {
        // Returns right after the pause; flush and stop happen later on IO.
        shouldStopPlayback.set(true)
        currentPlayJob?.cancel()
        currentPlayJob = null

        // 立即暂停
        try {
            audioTrack?.let { track ->
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    track.pause()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "立即暂停时出错: ${e.message}")
        }

        // 后台异步停止（不阻塞 UI）
        scope.launch(Dispatchers.IO) {
            try {
                withTimeout(50) {
                    audioTrackMutex.withLock {
                        val track = audioTrack
                        if (track != null && track.playState != AudioTrack.PLAYSTATE_STOPPED) {
                            track.flush()
                            track.stop()
                        }
                        currentRequest = null
                    }
                }
            } catch (_: TimeoutCancellationException) {
                Log.w(TAG, "⏰ 获取锁超时，强制停止 AudioTrack")
                val track = audioTrack
                if (track != null) {
                    try {
                        track.flush()
                        track.stop()
                        Log.d(TAG, "✅ AudioTrack 已强制停止")
                    } catch (e: Exception) {
                        Log.w(TAG, "强制停止时出错: ${e.message}")
                    }
                }
                currentRequest = null
            } catch (e: Exception) {
                Log.e(TAG, "停止播放时出错", e)
            } finally {
                // Cleared in finally so an error during the stop does not leave later clips
                // stopped.
                shouldStopPlayback.set(false)
            }
        }
    }

    /**
     * 清空队列（同步停止当前播放，不推荐在 UI 线程使用）
     */
    @Throws(InterruptedException::class)
    fun clearQueue() {
        // The queue is emptied before stopping, so the cancelled job's finally step finds nothing
        // to poll.
        audioQueue.clear()
        pendingCount.set(0)
        // Blocks the calling thread until stopCurrent returns: about the 50 ms lock timeout at
        // most, plus the stop itself.
        runBlocking {
            stopCurrent()
        }
        // Set after the stop so the listener update below reports an idle queue.
        isQueueActive.set(false)
        notifyQueueStateChanged()
    }

    /**
     * 清空队列（非阻塞版本）
     */
    fun clearQueueAsync() {
        // The queue is cleared first, so the stopped clip starts no next one; the stop runs in
        // the background.
        audioQueue.clear()
        // Reset together with the queue so getQueueSize matches the now-empty queue.
        pendingCount.set(0)
        stopCurrentAsync()

        // Set right away, even though the background stop may still be running.
        isQueueActive.set(false)

        notifyQueueStateChanged()
    }

    /**
     * 获取队列大小
     */
    fun getQueueSize(): Int = pendingCount.get()

    /**
     * 是否正在播放
     */
    fun isPlaying(): Boolean = isQueueActive.get()

    /**
     * 通知队列状态变化
     */
    private fun notifyQueueStateChanged() {
        // The values are read when the main-thread coroutine runs, not when it is scheduled, so
        // the listener gets the latest counts.
        scope.launch(Dispatchers.Main) {
            listener?.onQueueStateChanged(pendingCount.get(), isQueueActive.get())
        }
    }

    /**
     * 释放资源
     */
    @Throws(InterruptedException::class)
    fun release() {
        audioQueue.clear()
        pendingCount.set(0)
        runBlocking {
            stopCurrent()
        }
        // clearQueue clears the queue again and calls stopCurrent again.
        clearQueue()
        // The track is released only after the stops, so no write runs against a released track.
        audioTrack?.release()
        audioTrack = null
        // After cancellation, launches in this scope never run their blocks, so the instance
        // cannot play again.
        scope.cancel()
    }

    companion object {
        private const val TAG = "AudioQueueManager"
        /**
         * Capacity of audioQueue. Extra enqueues are rejected rather than waiting.
         */
        private const val MAX_QUEUE_SIZE = 10
        private const val PLAYBACK_TIMEOUT_MS = 30000L // 30秒超时
        /**
         * Bytes per file read; byte-array writes use twice this.
         */
        private const val BUFFER_SIZE = 2048
        private const val DEFAULT_SAMPLE_RATE = 16000 // 默认16kHz
        private const val BYTES_PER_FRAME = 2 // 16-bit PCM
        /**
         * Bounds shared by setPlaybackSpeed and applyPlaybackSpeed.
         */
        const val MIN_SPEED = 0.5f
        const val MAX_SPEED = 2.0f
    }
}
