/*
 * Serves audio content to a BLE-connected device as numbered split packets, plus two small A2DP
 * control packets on the same channel. A split request either queues behind a load already in
 * progress for that content ID, loads a local opus file, or downloads the source audio, encodes it
 * to opus if needed and then loads it. Loading cuts the file into MTU-sized splits kept in one
 * shared list, and every queued request for that ID is answered from it. processingContentIds
 * marks IDs being loaded and pendingRequests holds their waiting requests; both are edited under
 * the processingContentIds lock.
 */
package com.pellanex.sdk.core.feed.bt;

import android.text.TextUtils;
import android.util.Log;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.feed.utils.OkHttpDownloader;
import com.pellanex.sdk.utils.SobLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AudioSplitSender {
    public static final String TAG = "devuser";
    /**
     * Subtracted from currentMtu in calculateSplitSize before the result is rounded down to a
     * multiple of 80.
     */
    public static final int MTU_SAFE_OFFSET = 40;
    /**
     * First byte of every audio split packet. The A2DP packets below start with 'E' or 'F'
     * instead, and all three kinds go out as message type 75.
     */
    public static final byte HEADER = 'A';
    public static volatile AudioSplitSender instance;

    // 文件分片相关
    public List<byte[]> splits = new ArrayList<>();

    // 下载队列和状态管理
    public final ConcurrentHashMap<String, LinkedList<SplitRequest>> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Presence of a key means a load for that ID is in progress, so new requests are only queued.
     * The stored value is always true and is never read.
     */
    public final ConcurrentHashMap<String, Boolean> processingContentIds = new ConcurrentHashMap<>();
    /**
     * Read once when the instance is constructed; calculateSplitSize uses this stored value.
     */
    public int currentMtu = BleMsgManager.getInstance().getMsgMtu();

    /**
     * 音频数据请求处理（文件准备好后自动发送）
     *
     * @param contentId  内容ID
     * @param splitIndex 分片索引（从0开始）
     */
    public synchronized boolean requestAudioData(byte fileType, String tagId, String contentId, int splitIndex) {
        // Runs under the instance lock, which the download callback also takes before rebuilding
        // splits, so one request cannot read splits while another replaces them. Returns true once
        // the request is accepted, even if its download later fails.
        SobLog.d(TAG, "Requesting audio data for contentId: " + contentId + ", splitIndex: " + splitIndex);

        if (TextUtils.isEmpty(contentId)) {
            SobLog.d(TAG, "Content ID is empty");
            return false;
        }

        // contentId is pasted into file paths, so IDs whose .opus or .pcm path resolves outside
        // the downloader base dir are refused here.
        if (!isInsideBaseDir(contentId)) {
            SobLog.d(TAG, "Content ID resolves outside base dir: " + contentId);
            return false;
        }

        // The check and the mark happen under one lock, so two callers cannot both start a load
        // for the same ID.
        synchronized (processingContentIds) {
            if (!processingContentIds.containsKey(contentId)) {
                if (!checkLocalFile(contentId)) { // 检查本地文件
                    SobLog.d(TAG, "File not found for contentId: " + contentId + ", splitIndex: " + splitIndex);
                    // The ID is marked before the download starts, so requests arriving meanwhile
                    // take the queue-only branch. This request is queued too and is answered with
                    // the rest once the file is ready.
                    processingContentIds.put(contentId, true);
                    pendingRequests
                            .computeIfAbsent(contentId, k -> new LinkedList<>())
                            .add(new SplitRequest(fileType, tagId, splitIndex));
                    startDownloadAndConvert(contentId, fileType, tagId, splitIndex);
                } else {
                    SobLog.d(TAG, "File exists for contentId: " + contentId + ", splitIndex: " + splitIndex);
                    processingContentIds.put(contentId, true);
                    pendingRequests
                            .computeIfAbsent(contentId, k -> new LinkedList<>())
                            .add(new SplitRequest(fileType, tagId, splitIndex));
                    // Runs synchronously while this thread still holds processingContentIds, which
                    // is reentrant. It sends every queued request, this one included, then clears
                    // the mark.
                    processExistingFile(contentId); // 直接处理现有文件
                }
            } else {
                // Load already in progress: the request waits in the list. It is answered on
                // success and dropped by cleanupAfterFailure on failure.
                SplitRequest request = new SplitRequest(fileType, tagId, splitIndex);
                pendingRequests.computeIfAbsent(contentId, k -> new LinkedList<>()).add(request);
                SobLog.d(TAG, "Queued request for contentId: " + contentId);
                return true;
            }
        }
        return true;
    }

    /**
     * 检查本地是否存在已编码的opus文件
     */
    public final boolean checkLocalFile(String contentId) {
        String opusPath = getOpusFilePath(contentId);
        return new File(opusPath).exists();
    }

    /**
     * 处理已存在的opus文件
     */
    public final void processExistingFile(String contentId) {
        SobLog.d(TAG, "Processing existing file for contentId: " + contentId);
        String opusPath = getOpusFilePath(contentId);
        
        // Queued requests are sent only if the file loaded into splits.
        if (prepareAudioData(new File(opusPath))) {
            processQueuedRequests(contentId); // 处理队列中的请求
        }

        // Clearing the mark last means the next request for this ID goes through checkLocalFile
        // and reloads the file from disk.
        synchronized (processingContentIds) {
            processingContentIds.remove(contentId);
        }
    }

    /**
     * 处理队列中的所有请求
     */
    public final void processQueuedRequests(String contentId) {
        List<SplitRequest> queued;
        synchronized (processingContentIds) {
            // The whole list is taken under the lock, so a request arriving later starts a new
            // list. Sending then happens outside the lock.
            queued = pendingRequests.remove(contentId);
        }
        if (queued != null) {
            SobLog.d(TAG, "Processing " + queued.size() + " queued requests for " + contentId);
            // Requests are answered in arrival order, each from splits as built by the latest
            // prepareAudioData.
            for (SplitRequest request : queued) {
                SobLog.d(TAG, "Sending audio packet for contentId: " + contentId + ", splitIndex: " + request.splitIndex);
                sendAudioPacket(request.fileType, request.tagId, contentId, request.splitIndex);
            }
        }
    }

    /**
     * 将音频数据分割成MTU安全大小的分片
     */
    public final void splitAudioData(byte[] audioData) {
        // Example: MTU 247 gives 247-40=207, rounded down to 160, so a 500-byte file becomes
        // splits of 160, 160, 160 and 20. Empty data adds no splits.
        final int splitSize = calculateSplitSize();
        SobLog.d(TAG, "Calculated split size: " + splitSize);
        int offset = 0;

        while (offset < audioData.length) {
            int end = Math.min(offset + splitSize, audioData.length);
            splits.add(Arrays.copyOfRange(audioData, offset, end));
            offset = end;
        }
    }

    /**
     * 计算安全分片大小（保持是80的整数倍）
     */
    public final int calculateSplitSize() {
        // The floor of 80 means any MTU below 120 still gives 80-byte splits.
        int safeMtu = Math.max(currentMtu - MTU_SAFE_OFFSET, 80);
        return (safeMtu / 80) * 80; // 向下取整到80的倍数
    }

    public final void startDownloadAndConvert(String contentId, byte fileType, String tagId, int splitIndex) {
        SobLog.d(TAG, "Starting download for contentId: " + contentId);

        // A null URL means there is nothing to download for this type and ID.
        String audioUrl = FeedManager.getInstance().getAudioUrl(fileType, contentId);
        if (audioUrl == null) {
            SobLog.d(TAG, "No URL mapping for contentId: " + contentId);
            // 释放处理状态，避免后续请求一直排队
            cleanupAfterFailure(contentId);
            return;
        }
        SobLog.d(TAG, "URL mapping for contentId: " + contentId + " is " + audioUrl);

        // The name matches the .pcm path that isInsideBaseDir checked.
        String fileName = contentId + ".pcm";
        OkHttpDownloader downloader = OkHttpDownloader.getInstance(StarBurstSdk.getInstance().getSdkContext(), null);

        downloader.downloadUrgent(audioUrl, fileName, new OkHttpDownloader.DownloadListener() {
            @Override
            public void onStart(String url, File saveFile) {
            }

            @Override
            public void onProgress(String url, long downloaded, long total) {
            }

            @Override
            public void onSuccess(String url, File saveFile) {
                // 检查Opus文件
                String opusPath = getOpusFilePath(contentId);
                File opusFile = new File(opusPath);
                if (!opusFile.exists()) {
                    // Encoding is skipped when an opus file for this ID already exists.
                    StarBurstSdk.getInstance().getOpusEncoder().encodeFile(contentId, saveFile.getAbsolutePath(), opusPath);
                }
                // Takes the instance lock that requestAudioData holds, so splits is not rebuilt
                // while a request reads it.
                synchronized (AudioSplitSender.this) {
                    if (prepareAudioData(opusFile)) {
                        processQueuedRequests(contentId);
                    }
                }

                synchronized (processingContentIds) {
                    processingContentIds.remove(contentId);
                }
            }

            @Override
            public void onFailure(String url, File saveFile, Throwable throwable) {
                SobLog.d(TAG, "Download failed: " + contentId);
                cleanupAfterFailure(contentId);
            }

            @Override
            public void onCancel(String url, File saveFile) {
                SobLog.d(TAG, "Download cancelled: " + contentId);
                cleanupAfterFailure(contentId);
            }
        });
    }

    /**
     * Clears both state entries so a later request starts fresh. It deletes the opus file so a
     * partly encoded file is not later taken as ready by checkLocalFile.
     */
    public final void cleanupAfterFailure(String contentId) {
        synchronized (processingContentIds) {
            processingContentIds.remove(contentId);
            pendingRequests.remove(contentId);
        }
        // 删除对应的opus文件
        File partialFile = new File(getOpusFilePath(contentId));
        partialFile.delete();
    }

    public final void sendAudioPacket(byte fileType, String tagId, String contentId, int splitIndex) {
        // The index is checked against the current splits, which belong to whichever content was
        // prepared last.
        if (splitIndex >= 0 && splitIndex < splits.size()) {
            byte[] packet = buildAudioPacket(fileType, tagId, contentId, splits.size(), splitIndex, splits.get(splitIndex));
            BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, packet);
        } else {
            Log.e(TAG, "Invalid splitIndex: " + splitIndex);
        }
    }

    /**
     * Layout: 'A', fileType, tagId and contentId each as a 4-byte little-endian length plus UTF-8
     * bytes, then totalSplits, splitIndex and data length as 4-byte little-endian ints, then the
     * data. Example: tagId "t1", contentId "c", 160 data bytes gives 1+1+4+2+4+1+4+4+4+160 = 185
     * bytes.
     */
    public final byte[] buildAudioPacket(byte fileType, String tagId, String contentId, int totalSplits, int splitIndex, byte[] splitData) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(HEADER);             // 1字节: 包头
            bos.write(fileType);             // 1字节: 文件类型

            byte[] idBytes = tagId.getBytes(StandardCharsets.UTF_8);
            bos.write(intToBytesLittleEndian(idBytes.length)); // 4字节: idLen
            SobLog.d(TAG, "idBytes.length = " + idBytes.length);
            bos.write(idBytes);                                 // idLen字节: id
            SobLog.d(TAG, "tag id = " + tagId);

            byte[] contentIdBytes = contentId.getBytes(StandardCharsets.UTF_8);
            bos.write(intToBytesLittleEndian(contentIdBytes.length));
            SobLog.d(TAG, "contentIdBytes.length = " + contentIdBytes.length);
            bos.write(contentIdBytes);
            SobLog.d(TAG, "contentId = " + contentId);

            bos.write(intToBytesLittleEndian(totalSplits));
            SobLog.d(TAG, "totalSplits = " + totalSplits);

            bos.write(intToBytesLittleEndian(splitIndex));
            SobLog.d(TAG, "splitIndex = " + splitIndex);

            bos.write(intToBytesLittleEndian(splitData.length));
            SobLog.d(TAG, "splitData = " + splitData);
            bos.write(splitData);
        } catch (IOException e) {
            Log.e(TAG, "Packet build failed", e);
        }
        return bos.toByteArray();
    }

    public static byte[] intToBytesLittleEndian(int value) {
        // Example: 300 = 0x012C becomes {0x2C, 0x01, 0x00, 0x00}. Negative values keep their
        // two's-complement bytes.
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };
    }

    /**
     * Holds what a queued request needs apart from its content ID, which is the key in
     * pendingRequests.
     */
    public static class SplitRequest {
        public final byte fileType;
        public final String tagId;
        public final int splitIndex;

        public SplitRequest(byte fileType, String tagId, int splitIndex) {
            this.fileType = fileType;
            this.tagId = tagId;
            this.splitIndex = splitIndex;
        }
    }

    public static AudioSplitSender getInstance() {
        // Double-checked locking. The volatile instance field makes a fully built object visible
        // to threads that skip the lock.
        if (instance == null) {
            synchronized (AudioSplitSender.class) {
                if (instance == null) {
                    instance = new AudioSplitSender();
                }
            }
        }
        return instance;
    }

    public final String getOpusFilePath(String contentId) {
        OkHttpDownloader downloader = OkHttpDownloader.getInstance(StarBurstSdk.getInstance().getSdkContext(), null);
        // The path is built by plain concatenation. requestAudioData checks it with
        // isInsideBaseDir before any file work.
        return downloader.getBaseDir() + "/" + contentId + ".opus";
    }

    private boolean isInsideBaseDir(String contentId) {
        OkHttpDownloader downloader = OkHttpDownloader.getInstance(StarBurstSdk.getInstance().getSdkContext(), null);
        String baseDir = String.valueOf(downloader.getBaseDir());
        try {
            // Canonical paths resolve ".." segments, so an ID such as "../x" lands outside base.
            // Adding the separator to the prefix stops a sibling folder whose name starts with the
            // base name from passing. Any IOException rejects the ID.
            String base = new File(baseDir + "/").getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            String opus = new File(getOpusFilePath(contentId)).getCanonicalPath();
            String pcm = new File(baseDir + "/" + contentId + ".pcm").getCanonicalPath();
            return opus.startsWith(prefix) && pcm.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns false when the file is missing or unreadable.
     */
    public boolean prepareAudioData(File opusFile) {
        if (!opusFile.exists()) {
            Log.e(TAG, "Opus file not found: " + opusFile.getAbsolutePath());
            return false;
        }

        try {
            byte[] audioData = readFileToBytes(opusFile);
            // splits is cleared only after a successful read, so a read failure leaves the
            // previous splits in place.
            splits.clear();
            splitAudioData(audioData);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read opus file", e);
            return false;
        }

        return true;
    }

    public final byte[] readFileToBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Goes out as message type 75 without encryption, like the audio packets.
     */
    public static void sendA2dpStartRsp(byte result, String sink, String source) {
        byte[] packet = buildA2dpStartRspPacket(result, sink, source);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, packet);
    }

    /**
     * Layout: 'E', result, then sink and source each as a 4-byte little-endian length plus UTF-8
     * bytes. Example: sink "ab" and source "" gives 1+1+4+2+4 = 12 bytes.
     */
    public static byte[] buildA2dpStartRspPacket(byte result, String sink, String source) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // write(int) on ByteArrayOutputStream declares no IOException, so only the array writes
        // below sit in try blocks.
        bos.write('E');  // 包头
        bos.write(result);

        byte[] sinkBytes = sink.getBytes(StandardCharsets.UTF_8);
        try {
            bos.write(intToBytesLittleEndian(sinkBytes.length));
        } catch (IOException e) {
            SobLog.d(TAG, "buildA2dpStartRspPacket failed: " + e.getMessage());
        }
        try {
            bos.write(sinkBytes);
        } catch (IOException e) {
            SobLog.d(TAG, "buildA2dpStartRspPacket failed: " + e.getMessage());
        }

        byte[] sourceBytes = source.getBytes(StandardCharsets.UTF_8);
        try {
            bos.write(intToBytesLittleEndian(sourceBytes.length));
        } catch (IOException e) {
            SobLog.d(TAG, "buildA2dpStartRspPacket failed: " + e.getMessage());
        }
        try {
            bos.write(sourceBytes);
        } catch (IOException e) {
            SobLog.d(TAG, "buildA2dpStartRspPacket failed: " + e.getMessage());
        }
        return bos.toByteArray();
    }

    public static void sendA2dpStopReq(byte body1, byte body2) {
        byte[] packet = buildA2dpStopReqPacket(body1, body2);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, packet);
    }

    /**
     * Always 3 bytes: 'F' followed by the two body bytes as given.
     */
    public static byte[] buildA2dpStopReqPacket(byte body1, byte body2) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write('F');//包头
        bos.write(body1);
        bos.write(body2);
        return bos.toByteArray();
    }
}
