/*
 * Buffers TTS PCM and turns it into a queue of Opus frames. enqueuePcm appends incoming bytes to a
 * carry-over cache, cuts off whole frames, hands each to the SDK's shared Opus encoder, and keeps
 * the remainder for the next call. Encoded frames reach opusFrameQueue only through the listener
 * registered in the constructor, and are read back oldest first by the dequeue methods. cacheLock
 * serializes clear, enqueue, dequeue and size calls; the listener's offer does not take it.
 */
package com.pellanex.sdk.core.feed.tts;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.StringConcatLogger;
import com.pellanex.sdk.core.opus.BaseOpusEncoder;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 职责：管理TTS PCM原始数据缓存与Opus帧队列，提供线程安全的数据出入队操作
 * 核心能力：PCM按帧长切割并编码为Opus（结果通过回调入队）、线程安全队列操作、缓存状态查询
 */
public class TtsCacheQueue {
    public String TAG = "TtsCacheQueue";

    // PCM帧字节数（采样点数×2）
    public int pcmFrameByteSize;

    // PCM编码后的Opus帧队列
    public Queue<byte[]> opusFrameQueue;

    // PCM数据缓存（用于拼接不完整的PCM帧）
    public byte[] pcmCache;

    // 缓存读写锁（保证多线程操作安全）
    public Lock cacheLock = new ReentrantLock();

    public TtsCacheQueue(int pcmFrameSampleNum) {
        this.pcmCache = new byte[0];
        this.opusFrameQueue = new LinkedList<>();
        // With 2 bytes per sample, 320 samples give 640 bytes per frame.
        pcmFrameByteSize = pcmFrameSampleNum * 2; // 2字节/采样点
        // 初始化Opus编码联动：设置数据回调，自动入队编码结果
        StarBurstSdk.getInstance().getOpusEncoder().setOpusDataListener(new BaseOpusEncoder.OpusDataListener() {
            @Override
            public void onOpusDataSuccess(String requestId, byte[] opusData) {
                // Runs on the thread the encoder calls back on, without cacheLock; frames are
                // queued in callback order.
                opusFrameQueue.offer(opusData);
            }

            @Override
            public void onOpusDataError(String requestId, int errorType, String errorMsg) {
                // A failed frame is only logged, so the queue can end up shorter than the number
                // of frames submitted.
                StringConcatLogger.concatAndLog("Opus encoding error: ", errorMsg, TAG);
            }
        });
    }

    /**
     * 清空所有缓存数据（PCM原始数据+Opus编码队列）
     */
    public void clear() {
        cacheLock.lock();
        try {
            pcmCache = new byte[0];
            opusFrameQueue.clear();
        } finally {
            cacheLock.unlock();
        }
    }

    public void enqueuePcm(byte[] pcmData, boolean isTtsLastPackage) {
        // Null or empty input returns without touching the cache, so it cannot trigger tail
        // padding even when the last-package flag is set.
        if (pcmData == null || pcmData.length == 0) {
            return;
        }

        cacheLock.lock();
        try {
            // 1. 合并PCM数据到缓存
            pcmCache = concatBytes(pcmCache, pcmData);
            // 2. 分割PCM帧（按帧大小）并触发编码
            processPcmToOpus(isTtsLastPackage);
        } finally {
            cacheLock.unlock();
        }

    }

    public byte[] dequeueOpus() {
        cacheLock.lock();
        try {
            return opusFrameQueue.poll(); // 出队（为空返回null）
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Takes the smaller of maxCount and the queue size, oldest first; asking for 10 with 4 queued
     * returns a 4-element array and empties the queue.
     */
    public byte[][] dequeueOpusBatch(int maxCount) {
        if (maxCount <= 0) {
            return new byte[0][];
        }
        cacheLock.lock();
        try {
            // 实际出队数量（取最大期望值和队列实际大小的最小值）
            int actualCount = Math.min(maxCount, opusFrameQueue.size());
            byte[][] result = new byte[actualCount][];
            // 循环出队填充结果数组
            for (int i = 0; i < actualCount; i++) {
                result[i] = opusFrameQueue.poll(); // 依次取出最早的帧（FIFO）
            }
            return result;
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * 获取当前PCM原始数据缓存长度（单位：字节）
     */
    public int getPcmCacheSize() {
        cacheLock.lock();
        try {
            return pcmCache.length;
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * 获取当前Opus帧队列长度（单位：帧）
     */
    public int getOpusQueueSize() {
        cacheLock.lock();
        try {
            return opusFrameQueue.size();
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * PCM分帧切割（按pcmFrameByteSize）并处理尾包
     */
    public final void processPcmToOpus(boolean isTtsLastPackage) {
        // The caller must hold cacheLock, as enqueuePcm does. Example: a 1500-byte cache yields
        // two 640-byte frames and keeps 220 bytes; on the last package those 220 bytes are copied
        // into a zeroed 640-byte frame and encoded, leaving the cache empty.
        int pcmDataLength = pcmCache.length;
        // 循环切割完整PCM帧（长度>=帧大小时）
        while (pcmDataLength >= pcmFrameByteSize) {
            // 1. 提取当前完整PCM帧
            byte[] currentPcmFrame = new byte[pcmFrameByteSize];
            System.arraycopy(pcmCache, 0, currentPcmFrame, 0, pcmFrameByteSize);
            // 2. 触发Opus编码（结果通过回调入队）
            StarBurstSdk.getInstance().getOpusEncoder().encode(TAG, currentPcmFrame);
            // 3. 更新缓存（移除已处理的帧数据）
            pcmCache = subBytes(pcmCache, pcmFrameByteSize);
            pcmDataLength = pcmCache.length;
        }

        // 处理尾包（数据传输完毕且缓存剩余不足一帧时补全编码）
        if (isTtsLastPackage && pcmDataLength > 0) {
            // 补全最后不完整的PCM帧（末尾填充0）
            byte[] lastPcmFrame = new byte[pcmFrameByteSize];
            System.arraycopy(pcmCache, 0, lastPcmFrame, 0, pcmDataLength);
            StarBurstSdk.getInstance().getOpusEncoder().encode(TAG, lastPcmFrame);
            pcmCache = new byte[0]; // 清空处理后的尾包缓存
        }
    }

    /**
     * 合并两个字节数组
     */
    public final byte[] concatBytes(byte[] dest, byte[] src) {
        byte[] result = new byte[dest.length + src.length];
        System.arraycopy(dest, 0, result, 0, dest.length);
        System.arraycopy(src, 0, result, dest.length, src.length);
        return result;
    }

    /**
     * 截取字节数组（从offset位置到末尾）
     */
    public final byte[] subBytes(byte[] src, int offset) {
        // An offset at or past the end returns an empty array instead of failing in arraycopy.
        int len = src.length - offset;
        if (len <= 0) {
            return new byte[0];
        }
        byte[] result = new byte[len];
        System.arraycopy(src, offset, result, 0, len);
        return result;
    }
}
