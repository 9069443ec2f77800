/*
 * Plays PCM given as byte arrays or as whole files through a streaming AudioTrack driven by a
 * private looper thread. Each play() call appends one chunk to a concurrent queue and posts
 * MSG_PLAY. The handler polls a chunk, writes it fully and re-posts itself while isPlaying holds,
 * so chunks play in order, one per message. An empty queue schedules MSG_PLAY_OVER after 1000 ms,
 * which clears isPlaying and notifies the listener unless new data cancels it. stop() releases the
 * track and sets it to null, and the next play() recreates it through init().
 */
package com.pellanex.sdk.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pellanex.sdk.StringConcatLogger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class AudioPlayer {

    public final int MSG_PLAY = 101;
    public final int MSG_PLAY_OVER = 102;
    // 播放相关
    public AudioTrack audioTrack;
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
    public Queue<byte[]> queueMsg = new ConcurrentLinkedQueue<>();
    public byte[] cacheAudio =new byte[0];

    public int bufferSize;

    /**
     * The whole file becomes a single queued chunk. No header is parsed, so every byte is written
     * to the track as PCM.
     */
    synchronized public void play(String path) {
        if (audioTrack == null)
            init();
        StringConcatLogger.concatAndLog("play--",path,TAG);
        try {
            InputStream in = new FileInputStream(path);
            BufferedInputStream buffIn = new BufferedInputStream(in);
            int length = in.available();
            byte[] buff = new byte[length];
            buffIn.read(buff);
            in.close();
            buffIn.close();
            queueMsg.add(buff);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SobLog.d(TAG,"play--" + isPlaying);
        // Only the idle-to-playing transition notifies. MSG_PLAY is posted on every call, as the
        // drain may have ended with isPlaying still true during its 1000 ms wait.
        if (!isPlaying) {
            isPlaying = true;
            if (audioPlayStateChangeListener != null)
                audioPlayStateChangeListener.onStateChange(isPlaying);
        }
        audioHandler.sendEmptyMessage(MSG_PLAY);
    }

    public AudioPlayer(int sampleRateInHz, int channelConfig, int audioFormat) {
        bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
                audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        startLooperThread();
    }

    /**
     * Quits any previous looper, starts a new thread and blocks until audioHandler is assigned. An
     * interrupt during the wait is set again afterwards rather than ending the wait.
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

    /**
     * Synchronized together with the file overload, so the check-and-set of isPlaying and its
     * notice happen once per transition.
     */
    synchronized public void play(byte[] playData) {
        // If stop() released the track, it is rebuilt here together with a new looper thread
        // before the chunk is queued.
        if (audioTrack == null)
            init();
        queueMsg.add(playData);
        if (!isPlaying) {
            isPlaying = true;
            if (audioPlayStateChangeListener != null)
                audioPlayStateChangeListener.onStateChange(isPlaying);
        }
        audioHandler.sendEmptyMessage(MSG_PLAY);
    }

    /**
     * init() quits the previous looper and starts the looper thread that assigns audioHandler.
     */
    public AudioPlayer() {
        init();
    }

    public final void init() {
        /***
         * StreamType		指定前面提到的各种音频流类型之一
         * SampleRateInHz	表示示以赫兹为单位的音率。44100Hz 是目前所有设备都支持的频率
         * ChannelConfig	描述音频通道的，CHANNEL_CONFIGURATION_MONO或者CHANNEL_CONFIGURATION_STEREO
         * AudioFormat		指定音频缓存的数据格式，可以是 ENCODING_PCM_8BIT 或 ENCODING_PCM_16BIT
         * BufferSizeInBytes 指定数据缓存的容量大小
         * Mode				AudioTrack MODE_STREAM（默认值） 或 AudioTrack MODE_STATIC.
         * **/

        bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // The default format is 16 kHz mono 16-bit, i.e. 32000 bytes per second. bufferSize was
        // computed for stereo frames, which are twice the size of this track's mono frames.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setPositionNotificationPeriod(bufferSize);
        startLooperThread();
    }

    public boolean isPlaying() {
        // Returns the flag, which stays true for up to 1000 ms after the last chunk, until
        // MSG_PLAY_OVER runs.
        return isPlaying;
    }

    public void setAudioPlayStateChangeListener(AudioPlayStateChangeListener stateChangeListener) {
        this.audioPlayStateChangeListener = stateChangeListener;
    }

    public void setPlaying(boolean isPlaying) {
        // Setting false makes the drain stop writing at its next check and stop re-posting
        // MSG_PLAY, without notifying the listener.
        this.isPlaying = isPlaying;
    }

    /**
     * 停止播放
     */
    public void stop() {
        // Clearing the flag first makes the drain loop break and skip re-posting. The released
        // track is set to null, so the next play() rebuilds it and replaces the looper thread
        // through init().
        isPlaying = false;
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        audioHandler.removeMessages(MSG_PLAY);
        audioHandler.removeMessages(MSG_PLAY_OVER);
        SobLog.d(TAG,"stop--");
        queueMsg.clear();
        // Unlike the looper's end notice, this runs synchronously on the caller's thread.
        if (audioPlayStateChangeListener != null)
            audioPlayStateChangeListener.onStateChange(isPlaying);
    }

    /**
     * Runs the looper that owns audioHandler, and opens the latch only after the handler is
     * assigned.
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
                            // Each MSG_PLAY sets the flag again, so a message that runs after
                            // setPlaying(false) resumes draining.
                            isPlaying = true;
                            // New data is being handled, so an end notice left by an earlier empty
                            // poll is cancelled.
                            audioHandler.removeMessages(MSG_PLAY_OVER);
                            byte[] data = queueMsg.poll();
                            if (data == null) {
                                // No re-post is made, so draining halts until the next play().
                                audioHandler.sendEmptyMessageDelayed(MSG_PLAY_OVER, 1000);
                                return;
                            }
                            // After stop() the track is null and the polled chunk is dropped.
                            if (audioTrack != null) {
                                audioTrack.play();
                                int length = data.length;
                                // write() may accept only part of the chunk, so loop on the rest
                                // until it is used up, playback is stopped or write fails.
                                while (length > 0) {
                                    if (audioTrack == null || !isPlaying) {
                                        break;
                                    }
                                    try {
                                        // The offset is the count already written. For a 3200-byte
                                        // chunk, a write of 2048 leaves length 1152, and the next
                                        // write starts at offset 2048.
                                        int write = audioTrack.write(data, data.length - length, length);
                                        if (write < 0) break;
                                        length -= write;
                                    } catch (Exception e) {
                                        Log.e(TAG, "play---Exception---" + e.getMessage());
                                        break;
                                    }
                                }
                            }
                            // After a stop the drain ends here without MSG_PLAY_OVER, since stop()
                            // has already notified.
                            if (isPlaying) {
                                audioHandler.sendEmptyMessage(MSG_PLAY);
                            }
                            break;
                        case MSG_PLAY_OVER:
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
}
