package com.pellanex.sdk.core.feed.a2dp;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A2DP 播放器基类：设备请求内容音频时，经手机 A2DP 输出播放 url 对应的音频
 */
public abstract class BaseA2dpManager {

    public abstract void a2dpPlayStart(String contentId, String url, IA2dpCallback callback);

    public abstract void a2dpPlayStop();

    /**
     * Lets the audio already written finish playing before the track is released: waits until the
     * playback head stops moving, or until the play is stopped.
     */
    static void waitUntilPlayedOut(AudioTrack track, AtomicBoolean isPlaying, AtomicBoolean isStopped) {
        int head = -1;
        while (track != null && isPlaying.get() && !isStopped.get()
                && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                && track.getPlaybackHeadPosition() != head) {
            head = track.getPlaybackHeadPosition();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
