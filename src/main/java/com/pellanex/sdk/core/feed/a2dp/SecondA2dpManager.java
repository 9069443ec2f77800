/*
 * Plays 16 kHz mono 16-bit PCM audio, fetched over HTTP, through a streaming AudioTrack, keeping a
 * local copy of the file for reuse. a2dpPlayStart first waits for the previous play to stop, then
 * resets the flags and submits one task to a new single-thread executor. That task builds the
 * track and wake lock, calls checkCacheAndPlay to reuse or download the cached file, and streams
 * the file into the track with readCacheAndPlay and continuePlayRemainingData. The caller's thread
 * and the worker share the atomic flags: a2dpPlayStop only sets those flags, and the worker polls
 * them between reads. The task's finally block releases everything, but only while its executor is
 * still the current one.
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
import com.pellanex.sdk.StringConcatLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.request.RequestCall;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.SobLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

/**
 * Play state lives in mutable public fields that the caller's thread and the single worker thread
 * both read and write, so the atomic flags are the only coordination between them.
 */
public class SecondA2dpManager extends BaseA2dpManager {
    public static final String TAG = "SecondA2dpManager";

    /**
     * 16000 samples per second × 1 channel × 2 bytes gives 32000 bytes per second. Every
     * millisecond-to-byte conversion below assumes this.
     */
    public static final int PCM_SAMPLE_RATE = 16000;
    public static final int PCM_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    public static final int PCM_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int PRE_BUFFER_MS = 0;


    /**
     * At 32000 bytes per second, 300 ms becomes 32000 × 300 / 1000 = 9600 zero bytes, written
     * before the first real data.
     */
    public static final int START_SILENCE_MS = 300;
    /**
     * Scales the platform minimum for both the AudioTrack buffer and the read buffer in
     * continuePlayRemainingData, so one read fills about one track buffer.
     */
    public static final int BUFFER_MULTIPLE = 16;
    public static final String CACHE_PREFIX = "";
    public static final String CACHE_SUFFIX = ".pcm";
    /**
     * Milliseconds, compared against differences of NtpTimeSync.getAdjustedTime() in
     * waitAndStopPrevPlay.
     */
    public static final long RELEASE_WAIT_TIMEOUT = 2000L;


    /**
     * Cleared by a2dpPlayStop, waitAndStopPrevPlay and releaseCurrentResources, so a finishing
     * task can no longer report through notifyPlayFail.
     */
    public IA2dpCallback mCallback;
    public String mCurrentContentId;
    public String mCurrentUrl;

    /**
     * Owned by the current play and freed by releaseCurrentResources. waitAndStopPrevPlay treats a
     * non-null track as a play that is still running.
     */
    public AudioTrack mAudioTrack;
    public InputStream mPcmInputStream;
    public RequestCall mOkHttpCall;
    public Response mOkHttpResponse;

    /**
     * mIsStopped is the cancel signal polled by every read loop. mIsPlaying must be true for
     * continuePlayRemainingData to keep reading.
     */
    public AtomicBoolean mIsPlaying = new AtomicBoolean(false);
    public AtomicBoolean mIsStopped = new AtomicBoolean(false);
    public ExecutorService mPlayExecutor;
    /**
     * Set only while releaseCurrentResources runs. It blocks a second concurrent release, silences
     * failure callbacks and holds waitAndStopPrevPlay in its loop.
     */
    public AtomicBoolean mIsReleasing = new AtomicBoolean(false);

    /**
     * True for the whole of downloadToCache, including its early returns, so a new start waits for
     * a download to end.
     */
    public AtomicBoolean mIsDownloading = new AtomicBoolean(false);
    public PowerManager.WakeLock mWakeLock;


    /**
     * Returns true only with mAudioTrack created and initialized but not yet playing. On any
     * failure it returns false and leaves mAudioTrack null.
     */
    private boolean initAudioTrack() {
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(
                    PCM_SAMPLE_RATE, PCM_CHANNEL_CONFIG, PCM_AUDIO_FORMAT
            );
            // getMinBufferSize signals an unsupported format or a query failure with a negative
            // error code, so a value of zero or less is treated as failure.
            if (minBufferSize <= 0) {
                SobLog.d(TAG, "计算最小缓冲区失败: " + minBufferSize);
                return false;
            }

            // For example, a platform minimum of 1280 bytes gives 20480 bytes, about 640 ms of
            // audio at 32000 bytes per second.
            int bufferSize = minBufferSize * BUFFER_MULTIPLE;

            // 构建 AudioAttributes
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA) // 媒体播放场景
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH) // 语音内容类型
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC) // 兼容旧版流类型
                    .build();

            // 构建 AudioFormat
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setSampleRate(PCM_SAMPLE_RATE)
                    .setChannelMask(PCM_CHANNEL_CONFIG)
                    .setEncoding(PCM_AUDIO_FORMAT)
                    .build();

            // 适配高版本的AudioTrack构造函数
            mAudioTrack = new AudioTrack(
                    audioAttrs,
                    audioFormat,
                    bufferSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE
            );

            // The constructor can return an uninitialized track instead of throwing. Releasing it
            // nulls the field, so waitAndStopPrevPlay does not wait on it.
            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                SobLog.d(TAG, "AudioTrack 初始化失败: 状态异常");
                releaseAudioTrack();
                return false;
            }

            SobLog.d(TAG, "AudioTrack 初始化完成（未启动）: 缓冲区大小=" + bufferSize);
            return true;
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("AudioTrack 初始化异常: "), TAG);
            releaseAudioTrack();
            return false;
        }
    }

    /**
     * Only creates the lock; the play task acquires it. If the lock is null afterwards, the task
     * reports a failure rather than playing without it.
     */
    private void initWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) StarBurstSdk.getInstance().getSdkContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // A partial wake lock keeps the CPU running with the screen off, so the writes can
                // continue in the background.
                mWakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        TAG + ":A2dpPlayWakeLock"
                );
                SobLog.d(TAG, "唤醒锁初始化成功");
            } else {
                SobLog.d(TAG, "PowerManager 获取失败，无法后台播放");
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("唤醒锁初始化异常: "), TAG);
            mWakeLock = null;
        }
    }


    @Override
    public void a2dpPlayStart(String contentId, String url, IA2dpCallback callback) {
        SobLog.d(TAG, "a2dpPlayStart: contentId=" + contentId + ", url=" + url);
        // Must run before the resets below. It sets mIsStopped and clears mCallback to end the old
        // task, and the lines that follow then re-arm the flags for this play.
        waitAndStopPrevPlay(); // 等待并停止上一个播放
        mCallback = callback;
        mCurrentContentId = contentId;
        mCurrentUrl = url;
        mIsPlaying.set(false);
        mIsStopped.set(false);
        mIsDownloading.set(false);
        initWakeLock();
        // Each play gets its own executor. The local copy is captured by the task so that its
        // finally block can tell whether a newer play has replaced it.
        final ExecutorService playExecutor = Executors.newSingleThreadExecutor();
        mPlayExecutor = playExecutor;

        // 异步执行播放逻辑
        playExecutor.execute(() -> {
            try {
                // Covers an a2dpPlayStop that arrives between submitting the task and the task
                // starting.
                if (mIsStopped.get()) {
                    SobLog.d(TAG, "播放任务已停止，跳过初始化");
                    return;
                }

                // 1. 初始化 AudioTrack
                if (!initAudioTrack() || mWakeLock == null) {
                    // notifyPlayFail still releases nothing; the finally block below does the
                    // cleanup.
                    notifyPlayFail("AudioTrack 或唤醒锁初始化失败");
                    return;
                }
                // The 600000 ms (10 minute) timeout releases the lock by itself if
                // releaseCurrentResources is never reached.
                mWakeLock.acquire(600000L);
                // 2. 下载到本地
                checkCacheAndPlay(contentId, url, callback);

            } catch (Exception e) {
                SobLog.d(TAG, "播放异常: " + e.getMessage());
                notifyPlayFail("播放异常: " + e.getMessage());
            } finally {
                SobLog.d(TAG, "结束播放 ");
                // If a later a2dpPlayStart has already stored its own executor, the shared fields
                // now belong to that play, so this task leaves them alone.
                if (playExecutor == mPlayExecutor) {
                    releaseCurrentResources();
                }
            }
        });
    }

    /**
     * Frees no resources itself. It raises the flags that the worker's loops poll, and the
     * worker's finally block does the release. onPlayEnd runs here, on the caller's thread.
     */
    @Override
    public void a2dpPlayStop() {
        SobLog.d(TAG, "a2dpPlayStop");
        mIsStopped.set(true);
        mIsPlaying.set(false);

        // 直接回调 onPlayEnd（触发上层状态重置）
        if (mCallback != null) {
            mCallback.onPlayEnd(mCurrentContentId, mCurrentUrl);
            // Nulling the callback stops notifyPlayFail from reporting afterwards.
            // continuePlayRemainingData holds its own callback reference and skips onPlayEnd by
            // checking mIsStopped instead.
            mCallback = null;
        }
    }

    /**
     * 预缓存检查与播放
     */
    public final void checkCacheAndPlay(String contentId, String url, IA2dpCallback callback) throws IOException {
        // Throws only from readCacheAndPlay. Download errors come back as a false result from
        // downloadToCache.
        File cacheFile = getCacheFile(contentId);
        // 1. 检查缓存是否存在且有效
        if (checkCacheValid(cacheFile)) {
            SobLog.d(TAG, "缓存存在且有效，直接播放: " + cacheFile.getAbsolutePath());
            readCacheAndPlay(cacheFile, callback, contentId, url);
            return;
        }

        // 2. 下载到缓存
        StringConcatLogger.concatAndLog("缓存不存在，开始下载: ", url, TAG);
        boolean downloadSuccess = downloadToCache(url, contentId);

        // Checked before the success flag, so a download cut short by a stop is not reported as a
        // failure.
        if (mIsStopped.get()) {
            SobLog.d(TAG, "下载过程中收到停止指令，放弃播放");
            return;
        }
        if (!downloadSuccess) {
            notifyPlayFail("PCM文件下载失败");
            return;
        }

        // 3. 检查下载后的缓存
        if (checkCacheValid(cacheFile)) {
            SobLog.d(TAG, "下载成功，开始播放: " + cacheFile.getAbsolutePath());
            readCacheAndPlay(cacheFile, callback, contentId, url);
        } else {
            // Catches a download that succeeded but wrote zero bytes, which checkCacheValid
            // rejects.
            notifyPlayFail("下载文件无效");
        }
    }

    /**
     * 使用FeedManager的缓存目录获取缓存文件
     */
    public final File getCacheFile(String contentId) {
        // 初始化SDK上下文
        Context sdkContext = StarBurstSdk.getInstance().getSdkContext();
        // Resolves the directory from the feed path. It falls back to the app cache directory when
        // the path has no usable directory or the lookup throws.
        String cacheDirPath;

        try {
            // 1. 获取FeedManager的资源存储路径
            FeedManager.getInstance();
            FeedManager.getInstance();
            String feedA2dpRootPath = FeedManager.getFeedPathByType(261, true, 0);
            SobLog.d(TAG, "从FeedManager获取的完整路径: " + feedA2dpRootPath);

            // 2. 提取路径中的有效目录（移除末尾的文件名部分，保留目录）
            int lastSlashIdx = feedA2dpRootPath.lastIndexOf("/");
            // Requiring the slash past index 0 turns a path such as "/a/b/x" into "/a/b". A path
            // like "x" or "/x" falls back instead.
            if (lastSlashIdx > 0) {
                cacheDirPath = feedA2dpRootPath.substring(0, lastSlashIdx);
            } else {
                // 兜底：路径无有效目录，使用默认缓存目录
                cacheDirPath = sdkContext.getCacheDir().getAbsolutePath();
                SobLog.d(TAG, "FeedManager返回路径无有效目录，降级使用默认缓存目录: " + cacheDirPath);
            }
        } catch (Exception e) {
            // 异常兜底：获取FeedManager路径失败，使用默认缓存目录
            cacheDirPath = sdkContext.getCacheDir().getAbsolutePath();
            ExceptionLogger.logException(e, new StringBuilder("获取FeedManager路径异常，降级使用默认缓存目录: "), TAG);
        }

        // 3. 拼接缓存文件名
        String cacheFileName = CACHE_PREFIX + contentId + CACHE_SUFFIX;
        File cacheDir = new File(cacheDirPath);

        // 4. 创建缓存目录（确保目录存在）
        if (!cacheDir.exists()) {
            // The result is only logged. If creation failed, the error shows up later, when
            // FileOutputStream throws in downloadToCache.
            boolean isCreateSuccess = cacheDir.mkdirs();
            SobLog.d(TAG, "缓存目录创建结果: " + isCreateSuccess + "，目录路径: " + cacheDirPath);
        }

        // 5. 最终缓存文件路径
        File finalCacheFile = new File(cacheDir, cacheFileName);
        SobLog.d(TAG, "最终缓存文件路径: " + finalCacheFile.getAbsolutePath());
        return finalCacheFile;
    }


    /**
     * 检查缓存有效性
     */
    public final boolean checkCacheValid(File cacheFile) {
        // A zero-length file counts as missing, so an empty download is reported as invalid and
        // never played.
        return cacheFile != null && cacheFile.exists() && cacheFile.length() > 0;
    }

    /**
     * 核心：下载到缓存文件（支持中断）
     */
    public final boolean downloadToCache(String url, String contentId) {
        // A partly written file is deleted on stop and on IOException, so it is never taken for a
        // valid cache on a later start.
        mIsDownloading.set(true);
        File cacheFile = getCacheFile(contentId);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            if (cacheFile.getParentFile() != null && !cacheFile.getParentFile().exists()) {
                cacheFile.getParentFile().mkdirs();
            }
            // 1. 初始化HTTP请求
            if (mOkHttpCall != null) mOkHttpCall.cancel();
            if (mOkHttpResponse != null) mOkHttpResponse.close();
            mOkHttpCall = OkHttpUtils.get().url(url).build();
            // A blocking request on the worker thread. This method must not be called from the
            // main thread.
            mOkHttpResponse = mOkHttpCall.execute();

            // 2. 验证响应有效性
            if (mIsStopped.get() || !mOkHttpResponse.isSuccessful() || mOkHttpResponse.body() == null) {
                SobLog.d(TAG, "下载响应无效或已停止");
                return false;
            }

            inputStream = mOkHttpResponse.body().byteStream();
            outputStream = new FileOutputStream(cacheFile);

            // 3. 直接流式拷贝（无切片逻辑）
            byte[] buffer = new byte[4096];
            int len;
            // The stop flag is checked between 4096-byte reads, so a stop takes effect once the
            // current read returns.
            while (!mIsStopped.get() && (len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            // 4. 处理下载结果
            if (mIsStopped.get()) {
                SobLog.d(TAG, "下载被中断，删除不完整文件");
                if (cacheFile.exists()) cacheFile.delete();
                return false;
            }

            SobLog.d(TAG, "下载完成，文件大小: " + cacheFile.length() + " bytes");
            return true;

        } catch (IOException e) {
            // A cancelled call also arrives here as an IOException. The partial file is deleted in
            // the same way.
            SobLog.d(TAG, "下载异常: " + e.getMessage());
            if (cacheFile.exists()) cacheFile.delete();
            return false;
        } finally {
            // Nulling the call and response after closing them means releaseCurrentResources will
            // not close them a second time.
            mIsDownloading.set(false);
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException e) { SobLog.d(TAG, "输出流关闭异常: " + e.getMessage()); }
            }
            if (mOkHttpResponse != null) { mOkHttpResponse.close(); }
            mOkHttpCall = null;
            mOkHttpResponse = null;
        }
    }


    /**
     * 读取缓存文件并播放
     */
    public final void readCacheAndPlay(File cacheFile, IA2dpCallback callback, String contentId, String url) throws IOException {
        FileInputStream pcmInputStream = null;
        try {
            pcmInputStream = new FileInputStream(cacheFile);
            // Exposed through the field so continuePlayRemainingData reads from it and
            // releaseCurrentResources can close it if the play is torn down early.
            mPcmInputStream = pcmInputStream;
            // 1. 启动AudioTrack
            mAudioTrack.flush();
            mAudioTrack.play();
            fillSilenceToAudioTrack(START_SILENCE_MS); // 覆盖启动噪声
            // Set before onPlayStart and before the loop, which reads only while this flag is
            // true.
            mIsPlaying.set(true);
            SobLog.d(TAG, "AudioTrack 启动（播放缓存文件）");
            // 回调播放开始
            if (callback != null) {
                callback.onPlayStart(contentId, url);
            } else {
                SobLog.d(TAG, "onPlayStart callback 为空");
            }
            // 2. 继续播放剩余数据
            continuePlayRemainingData(callback, contentId, url);

        } finally {
            // 关闭流
            if (pcmInputStream != null) {
                try { pcmInputStream.close(); } catch (IOException e) { SobLog.d(TAG, "文件输入流关闭异常: " + e.getMessage()); }
            }
        }
    }

    /**
     * 播放预缓冲数据（读取有效数据填满AudioTrack）
     */
    private byte[] preBufferValidPcmData(String url, int preBufferMs) throws IOException {

        // 计算目标字节数（16kHz×单声道×2字节/采样）
        int targetBytes = PCM_SAMPLE_RATE * 2 * preBufferMs / 1000;
        // Target size example: a preBufferMs of 300 gives 32000 × 2 … sizing uses PCM_SAMPLE_RATE
        // × 2 bytes per millisecond / 1000.
        ByteArrayOutputStream preBufferStream = new ByteArrayOutputStream(targetBytes);
        byte[] readBuffer = new byte[2048]; // 小缓冲，避免阻塞
        int readLen;

        // 重新初始化HTTP请求
        if (mOkHttpCall != null) mOkHttpCall.cancel();
        if (mOkHttpResponse != null) mOkHttpResponse.close();
        mOkHttpCall = OkHttpUtils.get().url(url).build();
        mOkHttpResponse = mOkHttpCall.execute();

        // Returns null when stopped or when the response is unusable. In that case mPcmInputStream
        // is left unchanged.
        if (mIsStopped.get() || !mOkHttpResponse.isSuccessful() || mOkHttpResponse.body() == null) {
            return null;
        }

        // Replaces mPcmInputStream with the HTTP body stream, which then becomes the stream that
        // releaseCurrentResources closes.
        mPcmInputStream = mOkHttpResponse.body().byteStream();
        while (targetBytes > 0 && (readLen = mPcmInputStream.read(readBuffer)) != -1) {
            if (mIsStopped.get()) return null;
            mAudioTrack.write(readBuffer, 0, readLen);
        }

        byte[] preBuffer = preBufferStream.toByteArray();
        // Returns the collected bytes only if they reach targetBytes; otherwise it returns null.
        return preBuffer.length >= targetBytes ? preBuffer : null;
    }

    /**
     * 持续播放剩余数据（核心调整：仅写入有效数据）
     */
    public final void continuePlayRemainingData(IA2dpCallback callback, String contentId, String url) throws IOException {
        // Returns without calling onPlayEnd when either resource has already been released.
        if (mPcmInputStream == null || mAudioTrack == null) return;

        // The read buffer has the same size as the track buffer, so each read can fill about one
        // track buffer's worth of audio.
        int audioBufferSize = AudioTrack.getMinBufferSize(PCM_SAMPLE_RATE, PCM_CHANNEL_CONFIG, PCM_AUDIO_FORMAT);
        byte[] audioBuffer = new byte[audioBufferSize * BUFFER_MULTIPLE];
        int readLen;

        // The loop ends at EOF, on stop, or when mIsPlaying is cleared; onPlayEnd below runs at EOF
        // only, since a stop (which also clears mIsPlaying) has a2dpPlayStop call it.
        while ((mIsPlaying.get() && !mIsStopped.get()) && (readLen = mPcmInputStream.read(audioBuffer)) != -1) {
            // 仅写入有效长度数据，且AudioTrack已启动时才写入
            if (readLen > 0 && mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // In MODE_STREAM a blocking write waits for free space in the buffer, which paces
                // this loop to the playback rate. A read that returns data while the track is not
                // playing is dropped.
                mAudioTrack.write(audioBuffer, 0, readLen);
                SobLog.d(TAG, "继续播放有效数据: " + readLen + " bytes");
            }
        }

        // Lets the audio already written finish playing before the task releases the track.
        waitUntilPlayedOut(mAudioTrack, mIsPlaying, mIsStopped);

        // 播放结束回调
        StringConcatLogger.concatAndLog("播放完成，准备回调 onPlayEnd: ", contentId, TAG);
        // On a stop, a2dpPlayStop has already sent onPlayEnd, so skipping it here avoids a second
        // end callback.
        if (callback != null && !mIsStopped.get()) {
            callback.onPlayEnd(contentId, url);
        } else {
            SobLog.d(TAG, "callback 为空，无法回调 onPlayEnd");
        }
    }

    // 填充静音数据（覆盖启动噪声）
    private void fillSilenceToAudioTrack(int durationMs) {
        // Returns without writing if the track is missing or not playing, or if the play was
        // stopped.
        if (mAudioTrack == null || mIsStopped.get() || mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return;
        // 计算静音字节数（16kHz×单声道×2字节/采样×毫秒）
        int silenceBytes = PCM_SAMPLE_RATE * 2 * durationMs / 1000;
        // Zero-valued 16-bit samples are silence. For 300 ms this is 9600 bytes, or 4800 samples.
        byte[] silenceData = new byte[silenceBytes]; // 全0数据=静音
        mAudioTrack.write(silenceData, 0, silenceBytes);
        SobLog.d(TAG, "已填充 " + durationMs + "ms 静音，覆盖启动噪声");
    }


    /**
     * 过滤数据首尾的0字节
     */
    private byte[] filterZeroBytes(byte[] rawData, int len) {
        // Trims zero bytes at both ends. For example, [0,0,5,0,7,0] with len 6 gives start 2 and
        // end 4, and so returns [5,0,7]. Input that is all zeros, null or empty gives null.
        if (rawData == null || len <= 0) return null;

        int start = 0;
        int end = len - 1;

        // 过滤首部0字节
        while (start < len && rawData[start] == 0) start++;
        // 过滤尾部0字节
        while (end >= start && rawData[end] == 0) end--;

        // 无有效数据（全0）
        if (start > end) return null;

        // 截取有效数据
        byte[] validData = new byte[end - start + 1];
        System.arraycopy(rawData, start, validData, 0, validData.length);
        return validData;
    }

    /**
     * 统一失败回调（带状态判断，避免无效回调）
     */
    private void notifyPlayFail(String errorMsg) {
        // Failure callbacks are dropped after a stop or during a release, because the caller has
        // already been told the play ended or is being replaced.
        SobLog.d(TAG, errorMsg);
        // 仅当未停止、未释放中、callback不为空时，才触发失败回调
        if (mCallback != null && !mIsStopped.get() && !mIsReleasing.get()) {
            mCallback.onPlayFail(mCurrentContentId, mCurrentUrl);
        }
    }


    // ========== 资源释放逻辑 ==========
    private void waitAndStopPrevPlay() {
        // Runs on the caller's thread and blocks it. It polls every 50 ms, for at most
        // RELEASE_WAIT_TIMEOUT, until the old task has released its track, finished releasing and
        // stopped downloading.
        SobLog.d(TAG, "waitAndStopPrevPlay start");
        // 1. 标记当前播放任务为停止（通知旧线程终止）
        mIsStopped.set(true);
        // 2. 清空旧回调引用（避免旧线程继续调用）
        mCallback = null;
        long waitStart = NtpTimeSync.getAdjustedTime();
        // 3. 等待旧资源释放（兼容AudioTrack为null的情况）
        while (mIsReleasing.get() || mAudioTrack != null || mIsDownloading.get()) {
            // After 2000 ms it stops waiting and tears the old resources down directly, so a stuck
            // old task cannot block a new play forever.
            if (NtpTimeSync.getAdjustedTime() - waitStart > RELEASE_WAIT_TIMEOUT) {
                SobLog.d(TAG, "资源释放超时，强制终止旧资源");
                forceReleaseResources();
                mAudioTrack = null;
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt status and stops waiting, leaving the old task's finally
                // block to free its own resources.
                Thread.currentThread().interrupt();
                break;
            }
        }
        SobLog.d(TAG, "旧资源已彻底释放（等待时长：" + (NtpTimeSync.getAdjustedTime() - waitStart) + "ms）");
    }

    /**
     * 强制释放资源（兜底）
     */
    private void forceReleaseResources() {
        // A fallback that stops the track, interrupts the old worker and cancels its request. It
        // does not touch the wake lock, the streams or the callback.
        try {
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.flush();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            if (mPlayExecutor != null) {
                // shutdownNow interrupts the old worker thread, which can break a blocking read or
                // sleep in that task.
                mPlayExecutor.shutdownNow();
                mPlayExecutor = null;
            }
            if (mOkHttpCall != null) {
                mOkHttpCall.cancel();
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("强制释放资源异常: "), TAG);
        }
    }

    /**
     * 核心：释放Audio，兼容AudioTrack为null的情况
     */
    private void releaseCurrentResources() {
        // 防并发释放
        if (!mIsReleasing.compareAndSet(false, true)) {
            // compareAndSet lets only one caller release at a time. A concurrent second call
            // returns at once without waiting.
            SobLog.d(TAG, "资源正在释放中，跳过重复调用");
            return;
        }

        try {
            // 1. 中断下载请求
            if (mOkHttpCall != null) {
                // Cancelling first unblocks a download read before the streams it feeds are
                // closed.
                mOkHttpCall.cancel();
                SobLog.d(TAG, "下载请求已中断");
            }
            // 2. 释放PCM流
            if (mPcmInputStream != null) {
                try {
                    mPcmInputStream.close();
                } catch (IOException e) {
                    SobLog.d(TAG, "输入流关闭异常: " + e.getMessage());
                }
            }
            if (mOkHttpResponse != null) {
                mOkHttpResponse.close();
            }

            // 3. 释放AudioTrack
            releaseAudioTrack();

            // 4. 释放唤醒锁
            if (mWakeLock != null && mWakeLock.isHeld()) {
                // The lock is released and nulled only if it is still held. A lock whose 10-minute
                // timeout has already expired keeps its reference.
                mWakeLock.release();
                mWakeLock = null;
                SobLog.d(TAG, "唤醒锁已释放");
            }

            // 5. 释放线程池
            if (mPlayExecutor != null && !mPlayExecutor.isShutdown()) {
                // shutdown refuses new tasks. awaitTermination then allows up to 500 ms before
                // shutdownNow interrupts whatever is still running.
                mPlayExecutor.shutdown();
                try {
                    if (!mPlayExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        mPlayExecutor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    mPlayExecutor.shutdownNow();
                }
                mPlayExecutor = null;
                SobLog.d(TAG, "线程池已关闭");
            }
            // 6. 清空引用
            mCurrentContentId = null;
            mCurrentUrl = null;
            mCallback = null;
            mOkHttpCall = null;
            mPcmInputStream = null;
            mOkHttpResponse = null;
        } finally {
            // Reset in finally, so a step that throws cannot leave mIsReleasing stuck, which would
            // hold waitAndStopPrevPlay until its timeout.
            mIsReleasing.set(false);
        }
    }

    /**
     * 释放AudioTrack（防空指针+状态判断）
     */
    private void releaseAudioTrack() {
        // stop() is called only on a playing track, because calling it on an uninitialized track
        // throws IllegalStateException. The field is nulled in every case, which
        // waitAndStopPrevPlay relies on.
        if (mAudioTrack != null) {
            try {
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    mAudioTrack.stop();
                    SobLog.d(TAG, "AudioTrack 已停止播放");
                }
                mAudioTrack.flush();
                SobLog.d(TAG, "AudioTrack 缓冲区已清空");
                mAudioTrack.release();
                SobLog.d(TAG, "AudioTrack 已释放");
            } catch (IllegalStateException e) {
                SobLog.d(TAG, "AudioTrack 释放异常: " + e.getMessage());
            } finally {
                mAudioTrack = null; // 置null避免重复释放
            }
        }
    }


}
