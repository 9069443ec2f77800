/*
 * Downloads raw PCM audio (16-bit, 16 kHz, mono) over HTTP and streams it into an AudioTrack on a
 * single-thread executor. a2dpPlayStart first stops any earlier playback through
 * waitAndStopPrevPlay, then saves the new context and starts a worker task. The task builds the
 * track, takes a wake lock, starts playback, reports start, writes the response body chunk by
 * chunk, and reports end. Its finally block calls releaseCurrentResources. The caller thread and
 * the worker share the track, stream, call, response and callback fields, and they coordinate
 * through three atomic flags. mIsStopped ends the read loops, and mIsReleasing keeps two releases
 * from running at once.
 */
package com.pellanex.sdk.core.feed.a2dp;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;

import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.request.RequestCall;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.SobLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

/**
 * 默认A2DP管理器实现（从URL下载PCM数据并通过AudioTrack播放）
 * <p>
 * 播放参数：16位/16K/单声道
 *
 */
public class DefaultA2dpManager extends BaseA2dpManager {

    public static final String TAG = "DefaultA2dpManager";

    public static final int PCM_SAMPLE_RATE = 16000;
    public static final int PCM_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    public static final int PCM_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int BUFFER_MULTIPLE = 16;

    /**
     * Compared with differences of NtpTimeSync.getAdjustedTime() values in waitAndStopPrevPlay, so
     * it is in the same units as that clock.
     */
    public static final long RELEASE_WAIT_TIMEOUT = 2000;

    // 核心播放依赖
    public AudioTrack mAudioTrack;
    public ExecutorService mPlayExecutor;
    public PowerManager.WakeLock mWakeLock;
    public RequestCall mOkHttpCall;

    // 状态标记
    public AtomicBoolean mIsPlaying = new AtomicBoolean(false);
    public AtomicBoolean mIsStopped = new AtomicBoolean(false);
    public InputStream mPcmInputStream;

    // 播放上下文
    public String mCurrentContentId;
    public String mCurrentUrl;
    public IA2dpCallback mCallback;
    public Response mOkHttpResponse;

    // 资源释放状态标记
    public AtomicBoolean mIsReleasing = new AtomicBoolean(false);

    /**
     * With 0 ms, preBufferValidPcmData targets 0 bytes, skips its read loop and returns an empty
     * array, leaving the whole body for continuePlayRemainingData.
     */
    public static final int PRE_BUFFER_MS = 0;
    public static final int START_SILENCE_MS = 300;

    @Override
    public void a2dpPlayStart(String contentId, String url, IA2dpCallback callback) {
        SobLog.d(TAG, "a2dpPlayStart: contentId=" + contentId + ", url=" + url);

        // 仅停止旧播放（不触发适配层回调，避免重复释放）
        waitAndStopPrevPlay();

        // 旧资源释放会清空播放上下文，因此在其之后再保存
        mCallback = callback;
        mCurrentContentId = contentId;
        mCurrentUrl = url;

        // a2dpPlayStop, run by waitAndStopPrevPlay, left mIsStopped true; without this reset the
        // new task would return at its first check.
        mIsPlaying.set(false);
        mIsStopped.set(false);

        initWakeLock();
        // A fresh executor is needed each time, because releaseCurrentResources shuts down the
        // previous one and sets the field to null.
        mPlayExecutor = Executors.newSingleThreadExecutor();
        mPlayExecutor.execute(() -> {
            try {
                // 检查停止标志，避免初始化过程中被停止后继续执行
                if (mIsStopped.get()) {
                    SobLog.d(TAG, "播放任务已停止，跳过初始化");
                    return;
                }
                boolean audioTrackInitSuccess = initAudioTrack();
                // mWakeLock is null when initWakeLock failed. When initAudioTrack fails, it has
                // already released the track and set it to null.
                if (audioTrackInitSuccess && mWakeLock != null) {
                    // The lock is held for at most 600000 ms, so it ends even if
                    // releaseCurrentResources never runs.
                    mWakeLock.acquire(10 * 60 * 1000L);    // 10分钟超时
                    // Must be set before streaming, because continuePlayRemainingData reads only
                    // while mIsPlaying is true.
                    mIsPlaying.set(true);

                    downloadPreBufferAndStartPlay(url);

                } else {
                    notifyPlayFail("AudioTrack 或唤醒锁初始化失败");
                }
            } catch (Exception e) {
                // 中断异常单独处理，其余异常按播放失败处理
                if (e instanceof InterruptedException) {
                    SobLog.d(TAG, "播放任务被中断: " + e.getMessage());
                    Thread.currentThread().interrupt();
                } else {
                    String errorMsg = "播放异常: " + e.getMessage();
                    SobLog.d(TAG, errorMsg);
                    notifyPlayFail(errorMsg);
                }
            } finally {
                // 仅释放当前资源，不触发适配层回调
                releaseCurrentResources();
            }
        });
    }

    @Override
    public void a2dpPlayStop() {
        SobLog.d(TAG, "a2dpPlayStop");
        // The flags are set first, so the worker's read loops stop at their next check, even
        // before the release below.
        mIsStopped.set(true);
        mIsPlaying.set(false);

        // 应答适配层（唯一一次停止回调）
        if (mCallback != null) {
            // The callback is cleared after reporting, so a later notifyPlayFail or the end check
            // in continuePlayRemainingData finds null and reports nothing more.
            mCallback.onPlayEnd(mCurrentContentId, mCurrentUrl);
            mCallback = null;
        }

        // 仅释放当前资源，不释放旧单例（避免误销毁）
        releaseCurrentResources();
    }

    /**
     * 核心：先启动AudioTrack，再下载并写入PCM数据
     */
    public final void downloadPreBufferAndStartPlay(String url) throws IOException {
        // 播放模式：启动AudioTrack并通知适配层播放开始
        mAudioTrack.flush();
        // The track is started while still empty, and onPlayStart fires before any byte has been
        // downloaded.
        mAudioTrack.play();
        SobLog.d(TAG, "AudioTrack 启动（已有有效数据）");
        if (mCallback != null) {
            mCallback.onPlayStart(mCurrentContentId, mCurrentUrl);
        }

        byte[] preBufferData = preBufferValidPcmData(url, PRE_BUFFER_MS);
        // preBufferValidPcmData returns null only on stop, an unsuccessful response, a missing
        // body, or too little pre-buffered data; with PRE_BUFFER_MS 0 it returns an empty array,
        // and writing zero bytes is harmless.
        if (preBufferData != null) {
            mAudioTrack.write(preBufferData, 0, preBufferData.length);
        } else {
            notifyPlayFail("预缓冲无有效数据");
        }

        // Keeps reading the same mPcmInputStream that preBufferValidPcmData opened; if no stream
        // was opened, this returns at once.
        continuePlayRemainingData();
    }

    /**
     * 继续播放剩余数据
     */
    public final void continuePlayRemainingData() throws IOException {
        if (mPcmInputStream == null || mAudioTrack == null) {
            return;
        }

        // Same size as the track buffer built in initAudioTrack; for example, a 1280-byte minimum
        // gives 20480-byte reads.
        int bufferSize = AudioTrack.getMinBufferSize(PCM_SAMPLE_RATE, PCM_CHANNEL_CONFIG, PCM_AUDIO_FORMAT) * BUFFER_MULTIPLE;
        byte[] buffer = new byte[bufferSize];
        int readBytes;

        // The flags are checked before each read, so a stop ends the loop after at most one more
        // chunk; read returns -1 at the end of the body. An IOException here reaches the task's
        // catch, where notifyPlayFail stays silent once stopped.
        while (mIsPlaying.get() && !mIsStopped.get() && (readBytes = mPcmInputStream.read(buffer)) != -1) {
            // In MODE_STREAM, write blocks until the track has room, which paces the download to
            // the playback rate.
            if (readBytes > 0 && mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.write(buffer, 0, readBytes);
                SobLog.d(TAG, "继续播放有效数据: " + readBytes + " bytes");
            }
        }

        // Lets the audio already written finish playing before the worker releases the track.
        waitUntilPlayedOut(mAudioTrack, mIsPlaying, mIsStopped);

        // Reports only a natural end: after a stop, a2dpPlayStop has already reported onPlayEnd
        // and cleared the callback.
        if (mIsPlaying.get() && !mIsStopped.get() && mCallback != null) {
            mCallback.onPlayEnd(mCurrentContentId, mCurrentUrl);
        }
    }

    /**
     * 填充静音数据到AudioTrack
     * @param durationMs 静音时长
     */
    public final void fillSilenceToAudioTrack(int durationMs) {
        if (mAudioTrack == null || mIsStopped.get() || mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return;

        // 16000 samples/s × 2 bytes × 1 channel / 1000 = 32 bytes per ms, so 300 ms of silence
        // needs 9600 bytes.
        int bytesPerMs = (PCM_SAMPLE_RATE * 2 * (PCM_CHANNEL_CONFIG == AudioFormat.CHANNEL_OUT_MONO ? 1 : 2)) / 1000;
        int silenceByteSize = durationMs * bytesPerMs;

        // Java zero-fills new arrays, and zero samples are silence in signed 16-bit PCM.
        byte[] silenceData = new byte[silenceByteSize];

        mAudioTrack.write(silenceData, 0, silenceData.length);

        SobLog.d(TAG, "已填充 " + durationMs + "ms 静音，覆盖启动噪声");
    }

    public final byte[] preBufferValidPcmData(final String url, int targetBufferMs) throws IOException {
        int bytesPerMs = (PCM_SAMPLE_RATE * 2 * (PCM_CHANNEL_CONFIG == AudioFormat.CHANNEL_OUT_MONO ? 1 : 2)) / 1000;
        int targetBufferBytes = targetBufferMs * bytesPerMs;
        ByteArrayOutputStream preBufferStream = new ByteArrayOutputStream(targetBufferBytes);

        // Any earlier call and response are cancelled and closed before the fields are replaced,
        // so the old connection is not left open.
        if (mOkHttpCall != null) {
            mOkHttpCall.cancel();
        }
        
        if (mOkHttpResponse != null) {
            mOkHttpResponse.close();
        }

        mOkHttpCall = OkHttpUtils.get()
                .url(url)
                .build();

        // Synchronous, so the worker blocks here until the headers arrive, or until
        // releaseCurrentResources cancels the call.
        mOkHttpResponse = mOkHttpCall.execute();
        if (mIsStopped.get() || !mOkHttpResponse.isSuccessful() || mOkHttpResponse.body() == null) {
            return null;
        }

        int readBytes;
        byte[] buffer = new byte[2048];
        // Kept in a field so continuePlayRemainingData can read the rest of the body and
        // releaseCurrentResources can close it.
        mPcmInputStream = mOkHttpResponse.body().byteStream();
        // Chunks are written straight to the track, and preBufferStream receives nothing; with a
        // target of 0 bytes the loop never reads.
        while (targetBufferBytes > 0 && (readBytes = mPcmInputStream.read(buffer)) != -1) {
            if (mIsStopped.get()) {
                return null;
            }
            mAudioTrack.write(buffer, 0, readBytes);
        }

        byte[] finalData = preBufferStream.toByteArray();
        // With a 0-byte target, 0 < 0 is false, so an empty array is returned instead of null.
        if (finalData.length < targetBufferBytes) {
            return null;
        }
        return finalData;
    }

    /**
     * 初始化AudioTrack（PCM原始流播放配置）
     */
    public final boolean initAudioTrack() {
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(PCM_SAMPLE_RATE, PCM_CHANNEL_CONFIG, PCM_AUDIO_FORMAT);
            // getMinBufferSize returns a negative error code when the platform rejects the rate,
            // channel or encoding combination.
            if (minBufferSize <= 0) {
                SobLog.d(TAG, "计算最小缓冲区失败: " + minBufferSize);
                return false;
            }

            int actualBufferSize = minBufferSize * BUFFER_MULTIPLE;

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setSampleRate(PCM_SAMPLE_RATE)
                    .setChannelMask(PCM_CHANNEL_CONFIG)
                    .setEncoding(PCM_AUDIO_FORMAT)
                    .build();

            // 创建AudioTrack，使用MODE_STREAM模式支持后续写入
            mAudioTrack = new AudioTrack(
                    audioAttributes,
                    audioFormat,
                    actualBufferSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE
            );

            // The constructor can finish without throwing yet leave the track uninitialized, so
            // its state is checked before use.
            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                SobLog.d(TAG, "AudioTrack 初始化完成（未启动）: 缓冲区大小="+ actualBufferSize);
                return true;
            } else {
                SobLog.d(TAG, "AudioTrack 初始化失败: 状态异常");
                releaseAudioTrack();
                return false;
            }

        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("AudioTrack 初始化异常: "), "DefaultA2dpManager");
            releaseAudioTrack();
            return false;
        }
    }

    /**
     * 释放AudioTrack资源
     */
    public final void releaseAudioTrack() {
        if (mAudioTrack != null) {
            try {
                // 安全停止播放
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    mAudioTrack.stop();
                    SobLog.d(TAG, "AudioTrack 已停止播放");
                }
                // 清空缓冲区
                mAudioTrack.flush();
                SobLog.d(TAG, "AudioTrack 缓冲区已清空");
                // 释放资源
                mAudioTrack.release();
                SobLog.d(TAG, "AudioTrack 已释放");
            } catch (IllegalStateException e) {
                SobLog.d(TAG, "AudioTrack 释放异常: " + e.getMessage());
            } finally {
                // Set to null even when stop, flush or release throws, because waitAndStopPrevPlay
                // polls this field to tell that release has finished.
                mAudioTrack = null;
            }
        }
    }

    /**
     * 仅释放当前播放资源（不触发适配层回调）
     */
    public final void releaseCurrentResources() {
        // 1. 防重复释放：检查释放标记，避免重复执行
        if (!mIsReleasing.compareAndSet(false, true)) { // 标记为正在释放，锁定状态
            SobLog.d(TAG, "资源正在释放中，跳过重复调用");
            return;
        }

        try {
            // 2. 强制中断所有未完成的IO操作（核心！终止网络下载和流读取）
            if (mOkHttpCall != null) {
                mOkHttpCall.cancel(); // 中断OkHttp请求，终止下载
                SobLog.d(TAG, "下载请求已中断");
            }
            if (mPcmInputStream != null) {
                try {
                    mPcmInputStream.close(); // 关闭输入流，终止阻塞的read()调用
                } catch (IOException e) {
                    SobLog.d(TAG, "输入流关闭异常: " + e.getMessage());
                }
            }

            if (mOkHttpResponse != null) {
                mOkHttpResponse.close();
            }

            // 3. 释放AudioTrack（先暂停再释放，避免硬件残留）
            releaseAudioTrack();

            // 4. 释放唤醒锁
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                mWakeLock = null; // 置空避免后续误用
                SobLog.d(TAG, "唤醒锁已释放");
            }

            // 5. 关闭线程池（优雅关闭+强制终止超时线程）
            if (mPlayExecutor != null && !mPlayExecutor.isShutdown()) {
                // 先尝试优雅关闭
                mPlayExecutor.shutdown();
                try {
                    // 等待最多500ms，超时则强制关闭所有线程
                    if (!mPlayExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        mPlayExecutor.shutdownNow(); // 强制中断所有线程（包括阻塞线程）
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    mPlayExecutor.shutdownNow(); // 被中断时立即强制关闭
                }
                mPlayExecutor = null; // 置空避免后续误用
                SobLog.d(TAG, "线程池已关闭");
            }

            // 6. 清空资源引用（断开依赖，防止内存泄漏）
            mCurrentContentId = null;
            mCurrentUrl = null;
            // With the callback cleared, any failure the worker hits after this point is reported
            // to nobody.
            mCallback = null;
            mOkHttpCall = null;
            mPcmInputStream = null;
            mOkHttpResponse = null;

        } finally {
            // 7. 释放完成，重置标记（允许下次调用）
            mIsReleasing.set(false);
        }
    }

    /**
     * 停止旧播放（仅停止，不触发适配层回调）
     */
    public final void waitAndStopPrevPlay() {
        // a2dpPlayStop reports onPlayEnd only when mCallback is non-null, so clearing it first
        // keeps the old content's end unreported.
        mCallback = null;
        a2dpPlayStop();

        // 轮询等待资源彻底释放（循环条件加【强制超时判断】，绝对避免死循环）
        long waitStartTime = NtpTimeSync.getAdjustedTime(); // 记录开始等待时间
        // 循环条件：1. 释放标记未清空（!=false） 或 2. AudioTrack未释放（!=null） → 任一为true继续等
        while (mIsReleasing.get() || mAudioTrack != null) {
            // 检查是否超超时：等待时间超过单次调用超时时间（如2000ms）
            long waitDuration = NtpTimeSync.getAdjustedTime() - waitStartTime;
            if (waitDuration > RELEASE_WAIT_TIMEOUT) {
                // 超时：强制重置状态（认为旧资源已释放）
                SobLog.d(TAG, "资源释放超时，强制终止旧资源");
                // 强制释放残留的AudioTrack（确保旧资源彻底清理）
                forceReleaseResources();
                mAudioTrack = null;
                break; // 退出循环，避免死循环
            }

            // 未超时：间隔50ms轮询，避免过度占用CPU
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Interruption stops the wait early, even if the old resources may still be in
                // use.
                Thread.currentThread().interrupt(); // 被中断时跳出循环
                break;
            }
        }
        SobLog.d(TAG, "旧资源已彻底释放（等待时长：" +  (NtpTimeSync.getAdjustedTime() - waitStartTime) + "ms）");
    }

    /**
     * 强制释放残留的播放器资源（仅当旧资源长时间占用时触发）
     */
    public final void forceReleaseResources() {
        try {
            // 强制释放AudioTrack
            if (mAudioTrack != null) {
                // stop throws IllegalStateException on a track that is not initialized; the catch
                // below logs it and skips the rest.
                mAudioTrack.stop();
                mAudioTrack.flush(); // 清空缓冲区，避免残留数据
                mAudioTrack.release();
                mAudioTrack = null;
            }
            // 强制终止线程池
            if (mPlayExecutor != null) {
                mPlayExecutor.shutdownNow();
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("强制释放资源异常: "), "DefaultA2dpManager");
        }
    }

    /**
     * 初始化唤醒锁（确保后台播放存活）
     */
    public final void initWakeLock() {
        try {
            // The system service is looked up through the SDK's context. Each call creates a new
            // lock object, replacing the field.
            PowerManager powerManager = (PowerManager) StarBurstSdk.getInstance().getSdkContext().getSystemService(Context.POWER_SERVICE);

            if (powerManager != null) {
                // PARTIAL_WAKE_LOCK：仅保持CPU唤醒，不点亮屏幕
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DefaultA2dpManager:A2dpPlayWakeLock");
                SobLog.d(TAG, "唤醒锁初始化成功");
            } else {
                SobLog.d(TAG, "PowerManager 获取失败，无法后台播放");
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("唤醒锁初始化异常: "), "DefaultA2dpManager");
            mWakeLock = null;
        }
    }

    /**
     * 过滤全0字节（开头+结尾的0字节，保留有效数据）
     * @param data 原始数据
     * @param readLen 实际读取长度
     * @return 过滤后的有效数据（数据为空或全0则返回null）
     */
    public final byte[] filterZeroBytes(byte[] data, int readLen) {
        // Only the first readLen bytes are examined. For example, {0,0,5,0,7,0} with readLen 6
        // gives startIdx 2, endIdx 4, length 3, and so {5,0,7}: inner zeros are kept. All-zero
        // input returns null.
        if (data == null || readLen <= 0) {
            return null;
        }

        // 1. 找到第一个非0字节的位置（跳过开头0）
        int startIdx = 0;
        while (startIdx < readLen && data[startIdx] == 0) {
            startIdx++;
        }

        // 2. 找到最后一个非0字节的位置（跳过结尾0）
        int endIdx = readLen - 1;
        while (endIdx >= startIdx && data[endIdx] == 0) {
            endIdx--;
        }

        // 3. 判断是否存在有效数据
        if (startIdx > endIdx) {
            // 全是0，无有效数据
            return null;
        }

        // 4. 截取有效数据
        int validLen = endIdx - startIdx + 1;
        byte[] validData = new byte[validLen];
        System.arraycopy(data, startIdx, validData, 0, validLen);

        return validData;
    }

    /**
     * 通用播放失败回调方法（已停止或正在释放时不回调）
     * @param message 错误描述（用于日志记录）
     */
    public final void notifyPlayFail(String message) {
        SobLog.d(TAG, message);
        // Nothing is reported after a stop or during a release, so a failure caused by closing the
        // stream is not reported as a playback error.
        if (mCallback != null && !mIsStopped.get() && !mIsReleasing.get()) {
            mCallback.onPlayFail(mCurrentContentId, mCurrentUrl);
        }
    }
}
