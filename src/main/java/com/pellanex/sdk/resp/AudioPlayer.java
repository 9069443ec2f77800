/*
 * Streams PCM chunks to an AudioTrack from a dedicated looper thread. play() appends a chunk to a
 * concurrent queue and posts MSG_PLAY. The handler polls one chunk per message, writes all of it
 * while holding lock, and then posts MSG_PLAY again, so chunks play in queue order. When the queue
 * is empty it schedules MSG_PLAY_OVER 1000 ms later, which clears isPlaying and notifies the
 * listener unless new data cancels it first. stop() empties the queue, drops pending messages and
 * releases the track; the next play() then rebuilds the track through init() with the stored
 * context.
 */
package com.pellanex.sdk.resp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class AudioPlayer {

    public final int MSG_PLAY = 101;
    public final int MSG_PLAY_OVER = 102;
    public int bufferSize;
    // 播放相关
    public AudioTrack audioTrack;
    /**
     * Called with true when play() moves from idle to playing, and with false from MSG_PLAY_OVER
     * or stop().
     */
    public AudioPlayStateChangeListener audioPlayStateChangeListener;
    public interface AudioPlayStateChangeListener {
        void onStateChange(boolean isPlaying);
    }
    public String TAG = AudioPlayer.class.getSimpleName();
    public List<byte[]> playList = new ArrayList<>();
    public boolean isPlaying = false;
    //播放
    public AudioLooperThread audioLooperThread;
    public Handler audioHandler;
    public Context context;
    public Queue<byte[]> queueMsg = new ConcurrentLinkedQueue<>();
    /**
     * The handler holds this for a whole MSG_PLAY step and stop() holds it while releasing, so the
     * track cannot be released between the write loop's null check and a write.
     */
    public final Object lock = new Object();

    /**
     * Builds the track and starts the looper thread that assigns audioHandler.
     */
    public AudioPlayer(int sampleRateInHz, int channelConfig, int audioFormat) {
        bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
                audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        startLooperThread();
    }

    /**
     * Quits any previous looper, starts a fresh thread and blocks until that thread has assigned
     * audioHandler, so callers can post to it right away. An interrupt during the wait is
     * remembered and set again afterwards, rather than cutting the wait short.
     */
    private void startLooperThread() {
        if (audioHandler != null)
            audioHandler.getLooper().quit();
        audioLooperThread = new AudioLooperThread();
        audioLooperThread.start();
        boolean interrupted = false;
        while (true) {
            try {
                audioLooperThread.ready.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    public void play(byte[] playData) {
        // After stop() has released the track, it is rebuilt here with the context kept by the
        // Context constructor.
        if (audioTrack == null)
            init(context);
        queueMsg.add(playData);
        // Only the change from idle to playing notifies. MSG_PLAY is posted on every call, because
        // a drain that found the queue empty has stopped re-posting and is only waiting out its
        // 1000 ms end notice.
        if (!isPlaying) {
            isPlaying = true;
            if (audioPlayStateChangeListener != null)
                audioPlayStateChangeListener.onStateChange(isPlaying);
        }
        audioHandler.sendEmptyMessage(MSG_PLAY);
    }

    public AudioPlayer(Context context) {
        // The application context is kept for later rebuilds in play(), while the passed context
        // serves this first init().
        this.context = context.getApplicationContext();
        init(context);
    }

    public final void init(Context ctx) {
        /***
         * StreamType		指定前面提到的各种音频流类型之一
         * SampleRateInHz	表示示以赫兹为单位的音率。44100Hz 是目前所有设备都支持的频率
         * ChannelConfig	描述音频通道的，CHANNEL_CONFIGURATION_MONO或者CHANNEL_CONFIGURATION_STEREO
         * AudioFormat		指定音频缓存的数据格式，可以是 ENCODING_PCM_8BIT 或 ENCODING_PCM_16BIT
         * BufferSizeInBytes 指定数据缓存的容量大小
         * Mode				AudioTrack MODE_STREAM（默认值） 或 AudioTrack MODE_STATIC.
         * **/

        bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
        // The track format is fixed at 16 kHz mono 16-bit, i.e. 32000 bytes per second. The buffer
        // size above was computed for stereo 8-bit, whose frames are also 2 bytes.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setPositionNotificationPeriod(bufferSize);
        // Every init() quits the previous looper and starts a new looper thread, which reassigns audioHandler.
        startLooperThread();
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reads the track's play state rather than the isPlaying field. The handler never pauses or
     * stops the track, so this stays true after the queue drains, until stop() releases the track.
     */
    public boolean isPlaying() {
        if(audioTrack == null)return false;
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public void setAudioPlayStateChangeListener(AudioPlayStateChangeListener stateChangeListener) {
        this.audioPlayStateChangeListener = stateChangeListener;
    }

    /**
     * 停止播放
     */
    public void stop() {
        // Clearing the flag and the queue makes a running write loop leave at its next check.
        // Removing both message kinds cancels further draining and the delayed end notice.
        isPlaying = false;
        queueMsg.clear();
        audioHandler.removeMessages(MSG_PLAY);
        audioHandler.removeMessages(MSG_PLAY_OVER);
        isPlaying = false;
        // The listener runs on a new thread, so stop() does not wait for it; it is passed false.
        new Thread() {
            @Override
            public void run() {
                if (audioPlayStateChangeListener != null)
                    audioPlayStateChangeListener.onStateChange(isPlaying);
            }
        }.start();
        // audioTrack.stop() runs outside the lock so that a blocking write can return. The release
        // then waits for the lock, which the handler holds through its whole MSG_PLAY step.
        if (audioTrack != null)
            audioTrack.stop();
        synchronized (lock) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    /**
     * Runs the looper that owns audioHandler. The latch opens only after the handler is assigned,
     * and startLooperThread() waits for that.
     */
    public class AudioLooperThread extends Thread {
        final CountDownLatch ready = new CountDownLatch(1);

        private AudioLooperThread() {
        }

        @Override
        public void run() {
            super.run();
            Looper.prepare();
            //实例化Handler，实现handleMessage方法
            audioHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_PLAY:
                            synchronized (lock) {
                                // New data is being handled, so an end notice scheduled by an
                                // earlier empty poll is cancelled.
                                audioHandler.removeMessages(MSG_PLAY_OVER);
                                byte[] data = queueMsg.poll();
                                if (data == null) {
                                    // On an empty queue there is no re-post, so draining halts
                                    // until the next play(). The end notice fires after 1000 ms
                                    // unless a MSG_PLAY removes it first.
                                    audioHandler.sendEmptyMessageDelayed(MSG_PLAY_OVER, 1000);
                                    return;
                                }
                                // When playback has been stopped or the track released, the polled
                                // chunk is dropped without being written.
                                if (audioTrack != null && isPlaying) {
                                    audioTrack.play();
                                    int length = data.length;
                                    // write() may accept fewer bytes than offered, so loop on the
                                    // rest until the chunk is used up. Exit early if stop() cleared
                                    // the flag or released the track, or write fails.
                                    while (length > 0) {
                                        if (audioTrack == null || !isPlaying) break;
                                        try {
                                            // The offset is the count already written. For a
                                            // 3200-byte chunk, a write of 2048 leaves length 1152,
                                            // and the next write starts at offset 2048.
                                            int write = audioTrack.write(data, data.length - length, length);
                                            if (write < 0) break;
                                            length -= write;
                                        } catch (Exception e) {
                                            Log.e(TAG, "play---Exception---" + e.getMessage());
                                            break;
                                        }
                                    }
                                }
                                // Each message handles one chunk, so the next poll runs in a fresh
                                // message after any other queued messages.
                                audioHandler.sendEmptyMessage(MSG_PLAY);
                            }

                            break;
                        case MSG_PLAY_OVER:
                            // This runs on the looper thread, so the listener is called there.
                            isPlaying = false;
                            if (audioPlayStateChangeListener != null)
                                audioPlayStateChangeListener.onStateChange(isPlaying);
                            break;
                        default:
                            break;
                    }
                }
            };
            ready.countDown();
            Looper.loop();
        }
    }
    //===播放end

}
