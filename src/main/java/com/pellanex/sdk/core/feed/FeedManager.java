/*
 * Prepares feed content for a Bluetooth device and answers the device's file, TTS and A2DP
 * requests. A news, joke or wallpaper update request is queued in sendQueue and then run on its
 * own thread. That task re-syncs the tag list and then either reuses a cached .bin file or builds
 * one: text items are pulled per tag, shuffled and converted, or one random wallpaper is
 * downloaded and converted. The file is then announced with a 0x22 start header; failures go back
 * as a file-update response with a reason byte, and the finishing paths call startNextTask to
 * release the queue. Per-tag read progress lives in mLocalState, which the sync and pull callbacks
 * change and mExecutor writes to JSON asynchronously, while audio URL maps are built into tmp
 * fields during a text transfer and become the active, saved maps when the device reports the
 * download done.
 */
package com.pellanex.sdk.core.feed;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.StringBuilderLogger;
import com.pellanex.sdk.StringConcatLogger;
import com.pellanex.sdk.business.BizIntLogUtils;
import com.pellanex.sdk.business.BizLog;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.core.asr.PathJoiner;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.feed.a2dp.IA2dpCallback;
import com.pellanex.sdk.core.feed.bt.AudioSplitSender;
import com.pellanex.sdk.core.feed.bt.FeedBleDataUtils;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.model.AudioUrlMap;
import com.pellanex.sdk.core.feed.model.Content;
import com.pellanex.sdk.core.feed.model.ContentListResponse;
import com.pellanex.sdk.core.feed.model.ContentWithTag;
import com.pellanex.sdk.core.feed.model.ImageTagState;
import com.pellanex.sdk.core.feed.model.LocalFeedState;
import com.pellanex.sdk.core.feed.model.Tag;
import com.pellanex.sdk.core.feed.model.TagListResponse;
import com.pellanex.sdk.core.feed.model.TextTagState;
import com.pellanex.sdk.core.feed.utils.CRC16Util;
import com.pellanex.sdk.core.feed.utils.OkHttpDownloader;
import com.pellanex.sdk.core.feed.utils.TextBinConveter;
import com.pellanex.sdk.core.image.BaseImageConverter;
import com.pellanex.sdk.core.image.ImageConvertCallback;
import com.pellanex.sdk.core.image.ImageConvertConfig;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.FileUtils;
import com.pellanex.sdk.utils.SobLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Used through the lazily created singleton; constructing it reads the saved state and audio maps
 * from disk and starts cache cleanup, so the first getInstance call does file I/O.
 */
public class FeedManager {
    public static final String TAG = "FeedManager";
    /**
     * Application context, passed to AuthInfoManager for every cloud request.
     */
    public final Context mContext;

    // 【文件类型】
    public static final int FILE_TYPE_INT_UNKNOWN = 255; // 未知类型（默认值）
    /**
     * One-byte type ids exchanged with the device; isTextType accepts 1 and 2, isImageType accepts
     * 4 and 8.
     */
    public static final int FILE_TYPE_INT_NEWS = 1;      // 新闻类型（1个字节）
    public static final int FILE_TYPE_INT_JOKE = 2;      // 段子类型（1个字节）
    public static final int FILE_TYPE_INT_WALLPAPER = 4;    // 图片类型：壁纸（1个字节）
    /**
     * Preview ids are the base id times four: 4 * 4 = 16 here and 8 * 4 = 32 for AIGC;
     * getFeedPathByType has no case for them and returns an empty path.
     */
    public static final int FILE_TYPE_INT_WALLPAPER_PREVIEW = FILE_TYPE_INT_WALLPAPER * 4;           // 预览图片类型：壁纸（1个字节）
    public static final int FILE_TYPE_INT_AIGC = 8;         // 图片类型：AIGC（1个字节）
    public static final int FILE_TYPE_INT_AIGC_PREVIEW = FILE_TYPE_INT_AIGC * 4; // 预览图片类型：AIGC（1个字节）
    /**
     * Ids from 256 up no longer fit in a byte; in this class they only pick local files in
     * getFeedPathByType and tag AudioUrlMap objects, and are not written into any packet built
     * here.
     */
    public static final int FILE_TYPE_INT_WALLPAPER_ORIGIN_PNG = 256; // 图片类型：壁纸PNG原图
    /**
     * Chained from the wallpaper PNG id, giving 257; the entries below follow as 258, 259, 260 and
     * 261.
     */
    public static final int FILE_TYPE_INT_AIGC_ORIGIN_PNG = FILE_TYPE_INT_WALLPAPER_ORIGIN_PNG + 1; // 图片类型：AIGC PNG原图
    /**
     * 258; loadAudioUrlMap accepts a stored map only when it carries this exact type.
     */
    public static final int FILE_TYPE_INT_NEWS_AUDIO_URL_MAP = FILE_TYPE_INT_AIGC_ORIGIN_PNG + 1;  // 新闻类型：新闻音频URL映射
    public static final int FILE_TYPE_INT_JOKE_AUDIO_URL_MAP = FILE_TYPE_INT_NEWS_AUDIO_URL_MAP + 1;  // 段子类型：段子音频URL映射
    /**
     * 260 selects the saved LocalFeedState JSON used by loadLocalState and saveLocalState.
     */
    public static final int FILE_TYPE_INT_FEED_LOCAL_STATE_JSON = FILE_TYPE_INT_JOKE_AUDIO_URL_MAP + 1; // 本地状态：JSON
    /**
     * 261 names a scratch PCM file under feedcache, so it is subject to the 24-hour cleanup.
     */
    public static final int FILE_TYPE_INT_FEED_LOCAL_PCM = FILE_TYPE_INT_FEED_LOCAL_STATE_JSON + 1;  // 本地PCM文件

    // 【调试模式】
    public static final int FILE_TYPE_INT_DEBUG_PCM = 10086; // 调试用PCM文件


    /**
     * Type strings sent as the "type" field of content requests; they equal the literals
     * updateLocalTags matches in the tag-list response.
     */
    public static final String FILE_TYPE_STRING_NEWS = "news";
    public static final String FILE_TYPE_STRING_JOKE = "joke";
    public static final String FILE_TYPE_STRING_WALLPAPER = "wallpaper";
    /**
     * Evaluates to "wallpaper_preview"; "aigc_preview" is built the same way.
     */
    public static final String FILE_TYPE_STRING_WALLPAPER_PREVIEW = FILE_TYPE_STRING_WALLPAPER + "_preview";
    public static final String FILE_TYPE_STRING_AIGC = "aigc";
    public static final String FILE_TYPE_STRING_AIGC_PREVIEW = FILE_TYPE_STRING_AIGC + "_preview";


    // 重要文件名
    public static final String NEWS_FEED_BIN_FILE_NAME = "news_feed.bin";
    public static final String JOKE_FEED_BIN_FILE_NAME = "joke_feed.bin";
    /**
     * Converted wallpaper announced to the device; the downloaded PNG is kept beside it under
     * WALLPAPER_IMG_PNG_FILE_NAME until conversion ends.
     */
    public static final String WALLPAPER_IMG_BIN_FILE_NAME = "wallpaper_img.bin";
    public static final String WALLPAPER_IMG_PNG_FILE_NAME = "wallpaper_img.png";
    /**
     * The index is zero-padded to two digits: index 3 gives aigc_03.bin, while 123 still gives
     * aigc_123.bin.
     */
    public static final String AIGC_IMG_BIN_NAME_FORMAT = "aigc_%02d.bin";
    public static final String AIGC_IMG_PNG_NAME_FORMAT = "aigc_%02d.png";
    /**
     * getFeedPathByType places both audio URL maps and the state JSON under feedsave, outside the
     * directory the expiry cleanup scans.
     */
    public static final String NEWS_AUDIO_URL_MAP_FILE_NAME = "news_audio_url_map.json";
    public static final String JOKE_AUDIO_URL_MAP_FILE_NAME = "joke_audio_url_map.json";
    public static final String FEED_LOCAL_STATE_JSON_FILE_NAME = "feed_local_state.json";
    public static final String FEED_LOCAL_PCM_FILE_NAME = "tmp_pcm.pcm";
    /**
     * Prefix only: writePcmToFile appends the caller's name plus ".pcm" to the path built from it.
     */
    public static final String DEBUG_PCM_FILE_NAME = "_debug_pcm_";


    // 文件类型与字符串的映射（静态初始化）
    public static final Map<Integer, String> FILE_TYPE_MAP = new HashMap<>();

    static {
        // Only the six one-byte ids are mapped; any other id converts to "unknown" and any other
        // string to 255.
        FILE_TYPE_MAP.put(FILE_TYPE_INT_NEWS, FILE_TYPE_STRING_NEWS);
        FILE_TYPE_MAP.put(FILE_TYPE_INT_JOKE, FILE_TYPE_STRING_JOKE);
        FILE_TYPE_MAP.put(FILE_TYPE_INT_WALLPAPER, FILE_TYPE_STRING_WALLPAPER);
        FILE_TYPE_MAP.put(FILE_TYPE_INT_WALLPAPER_PREVIEW, FILE_TYPE_STRING_WALLPAPER_PREVIEW);
        FILE_TYPE_MAP.put(FILE_TYPE_INT_AIGC, FILE_TYPE_STRING_AIGC);
        FILE_TYPE_MAP.put(FILE_TYPE_INT_AIGC_PREVIEW, FILE_TYPE_STRING_AIGC_PREVIEW);
    }

    /**
     * Reverse lookup by linear scan over the six entries; matching is exact and case-sensitive, so
     * "News" gives FILE_TYPE_INT_UNKNOWN, as does null, which is caught before the scan.
     */
    public static int getTypeIntByString(String type) {
        if (type == null) return FILE_TYPE_INT_UNKNOWN; // 空值返回未知类型

        // The mapped strings are distinct, so HashMap iteration order cannot change which key is
        // returned.
        for (Map.Entry<Integer, String> entry : FILE_TYPE_MAP.entrySet()) {
            if (entry.getValue().equals(type)) {
                return entry.getKey();
            }
        }
        return FILE_TYPE_INT_UNKNOWN;
    }

    public static String getTypeStringByInt(int typeInt) {
        // Direct lookup, e.g. 16 gives "wallpaper_preview"; ids such as 256 or 10086 fall through
        // to "unknown".
        String type = FILE_TYPE_MAP.get(typeInt);
        return type != null ? type : "unknown";
    }


    // 新闻/段子内容类型判断方法
    public static boolean isTextType(int typeId) {
        // Text types are exactly news (1) and joke (2).
        return typeId == FeedManager.FILE_TYPE_INT_NEWS ||
                typeId == FeedManager.FILE_TYPE_INT_JOKE;
    }

    public static boolean isImageType(int typeId) {
        // Preview ids 16 and 32 do not count as image types.
        return typeId == FeedManager.FILE_TYPE_INT_WALLPAPER ||
                typeId == FeedManager.FILE_TYPE_INT_AIGC;
    }

    /**
     * 根据文件类型id和是否需要父目录，生成文件路径
     *
     * @param fileTypeId 文件类型id
     * @param wantParent 是否需要父目录
     * @param index      AIGC 文件序号
     * @return 文件路径
     */
    public static String getFeedPathByType(int fileTypeId, boolean wantParent, int index) {
        BizLog.log(new StringBuilder("getFeedPathByType fileType = ").append(fileTypeId)
                .append(", isNeedParent = ").append(wantParent).append(", index = "), index, TAG);

        String path;
        // With wantParent the SDK file root is prepended and the result is absolute; without it
        // the base is empty and the result is relative, left for the caller to anchor.
        if (wantParent) {
            path = FileUtils.getFileRoot(StarBurstSdk.getInstance().getSdkContext());
        } else {
            path = "";
        }

        // Each case adds a subfolder plus a fixed name, so one type id maps to one file; the two
        // AIGC cases are the only ones that use index.
        switch (fileTypeId) {
            case FILE_TYPE_INT_NEWS:
                path = PathJoiner.join(path, "/feedcache/" + NEWS_FEED_BIN_FILE_NAME);
                break;
            case FILE_TYPE_INT_JOKE:
                path = PathJoiner.join(path, "/feedcache/" + JOKE_FEED_BIN_FILE_NAME);
                break;
            case FILE_TYPE_INT_WALLPAPER:
                path = PathJoiner.join(path, "/feedcache/" + WALLPAPER_IMG_BIN_FILE_NAME);
                break;
            case FILE_TYPE_INT_WALLPAPER_ORIGIN_PNG:
                path = PathJoiner.join(path, "/feedcache/" + WALLPAPER_IMG_PNG_FILE_NAME);
                break;
            case FILE_TYPE_INT_AIGC:
                // Built by plain string concatenation rather than PathJoiner: index 5 with
                // wantParent gives <root>/feedcache/aigc_05.bin.
                path += "/feedcache/" + String.format(AIGC_IMG_BIN_NAME_FORMAT, index);
                break;
            case FILE_TYPE_INT_AIGC_ORIGIN_PNG:
                path += "/feedcache/" + String.format(AIGC_IMG_PNG_NAME_FORMAT, index);
                break;
            // No subfolder or extension is added here; writePcmToFile completes the name.
            case FILE_TYPE_INT_DEBUG_PCM:
                path = PathJoiner.join(path, DEBUG_PCM_FILE_NAME);
                break;
            case FILE_TYPE_INT_NEWS_AUDIO_URL_MAP:
                // Audio URL maps and local state go under feedsave, which
                // deleteExpiredFilesInFeedCache does not scan, so they outlive the 24-hour expiry.
                path = PathJoiner.join(path, "/feedsave/" + NEWS_AUDIO_URL_MAP_FILE_NAME);
                break;
            case FILE_TYPE_INT_JOKE_AUDIO_URL_MAP:
                path = PathJoiner.join(path, "/feedsave/" + JOKE_AUDIO_URL_MAP_FILE_NAME);
                break;
            case FILE_TYPE_INT_FEED_LOCAL_STATE_JSON:
                path = PathJoiner.join(path, "/feedsave/" + FEED_LOCAL_STATE_JSON_FILE_NAME);
                break;
            case FILE_TYPE_INT_FEED_LOCAL_PCM:
                // The scratch PCM sits under feedcache and is removed by the expiry cleanup once
                // it is older than 24 hours.
                path = PathJoiner.join(path, "/feedcache/" + FEED_LOCAL_PCM_FILE_NAME);
                break;
            default:
                // Unmapped ids, including previews and FILE_TYPE_INT_UNKNOWN, yield an empty
                // string rather than null.
                BizIntLogUtils.logInt("getFeedPathByType unknown file type = ", fileTypeId, TAG);
                path = "";
                break;
        }

        return path;
    }

    /**
     * The file-size field of the start request is a 4-byte int, so buildDownStartRequest rejects
     * files longer than 2,147,483,647 bytes.
     */
    public static final int MAX_FILE_SIZE = Integer.MAX_VALUE; // 2GB-1byte

    /**
     * 按 mtu 和 4-byte对齐 切分数据
     *
     * @param file 文件
     * @return 拆分后的数据集合
     */
    public List<byte[]> buildFilePackets(File file) throws IOException {

        // 步骤1：计算MTU和分片大小
        int msgMtu = BleMsgManager.getInstance().getMsgMtu();
        // The MTU is read at call time, so the slice size follows whatever BleMsgManager currently
        // reports.
        BizIntLogUtils.logInt("sendFile：msgMtu = ", msgMtu, TAG);
        // The whole file is read into memory at once, and every packet copies its slice out of
        // this array.
        byte[] data = Files.readAllBytes(file.toPath());
        int dataLength = data.length;
        // 预留包头与校验空间，分片大小按4字节对齐
        int maxSplitDataSize = msgMtu - 20 - 5;
        // The MTU minus 25 bytes of reserve is rounded down to a multiple of 4: MTU 247 gives 222,
        // minus 222 % 4 = 2, so 220 bytes per slice.
        maxSplitDataSize -= (maxSplitDataSize % 4);
        // An MTU of 28 or less leaves no positive slice size (28 - 25 = 3, rounded down to 0), so
        // sending is refused.
        if (maxSplitDataSize <= 0) {
            throw new IOException("MTU太小无法传输数据");
        }
        // Ceiling division: a 1000-byte file with 220-byte slices needs 5 packets, the last
        // carrying 120 bytes; an empty file gives 0 packets and an empty list.
        int splitNumber = (int) Math.ceil((double) dataLength / maxSplitDataSize);

        List<byte[]> packets = new ArrayList<>();

        // 步骤2：分割数据并构建Data
        for (int currentPacket = 0; currentPacket < splitNumber; currentPacket++) {
            int start = currentPacket * maxSplitDataSize;
            // Clamped so the last slice stops at the end of the file.
            int end = Math.min(start + maxSplitDataSize, dataLength);
            byte[] splitData = Arrays.copyOfRange(data, start, end);
            // 步骤3：构建包头
            // 2.1 分配缓冲区（1+4+4+4+N+2字节）
            ByteBuffer buffer = ByteBuffer.allocate(1 + 4 + 4 + 4 + splitData.length + 2);
            // Byte order affects only the putInt fields; the CRC is added below as a ready byte
            // array, so its order is whatever the helper produced.
            buffer.order(ByteOrder.LITTLE_ENDIAN); // 小端序

            // 2.2 写入包头、总包数、当前包序号
            buffer.put((byte) 0x24); // 包头
            // The total count is written into every packet, followed by the zero-based index of
            // this one.
            buffer.putInt(splitNumber); // 总包数
            buffer.putInt(currentPacket); // 当前包序号

            // 2.3 写入分片长度和分片数据
            BizLog.log(new StringBuilder("buildPackets：splitData.splitNumber = ").append(splitNumber)
                    .append(", splitIndex = ").append(currentPacket).append(", length = "), splitData.length, TAG);
            // Length of this slice, which is shorter than maxSplitDataSize only in the final
            // packet.
            buffer.putInt(splitData.length);
            buffer.put(splitData);

            // 2.4 写入2字节CRC16校验
            int crc16 = CRC16Util.calculate(splitData);
            // The CRC covers the slice data alone, not the 13 header bytes before it.
            byte[] splitDataCrc16 = CRC16Util.toLittleEndianBytes(crc16);
            buffer.put(splitDataCrc16);

            // The buffer was sized exactly, so array() is the full packet of 15 + N bytes: 235
            // bytes for a 220-byte slice.
            packets.add(buffer.array());
        }

        return packets;
    }

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    public static volatile FeedManager sInstance;

    // 获取单例实例
    public static FeedManager getInstance() {
        // Fast path without locking; the second check inside the lock stops two threads that both
        // saw null from creating two instances.
        if (sInstance == null) {
            synchronized (FeedManager.class) {
                if (sInstance == null) {
                    // Built from the SDK context, so StarBurstSdk must be initialised before the
                    // first call.
                    sInstance = new FeedManager(StarBurstSdk.getInstance().getSdkContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Maps for a text file that has been built but not yet confirmed; handleFileUpdateReq fills
     * them and handleDownDoneRsp promotes them.
     */
    public AudioUrlMap tmpNewsAudioUrlMap = new AudioUrlMap();
    public AudioUrlMap tmpJokeAudioUrlMap = new AudioUrlMap();
    /**
     * Active maps read by getAudioUrl; loaded from feedsave in the constructor and saved again
     * when a new text file is confirmed.
     */
    public AudioUrlMap mNewsAudioUrlMap = new AudioUrlMap();
    public AudioUrlMap mJokeAudioUrlMap = new AudioUrlMap();

    /**
     * Once shut down, the executor still runs work already queued but rejects new tasks with
     * RejectedExecutionException, so this instance must not be used afterwards; clearing sInstance
     * makes the next getInstance build a fresh one.
     */
    public void release() {
        // 关闭线程池
        mExecutor.shutdown();

        // 释放静态实例
        sInstance = null;
        SobLog.d(TAG, "FeedManager 资源释放完成");
    }

    // 配置参数（可根据业务调整）
    public static final long TAG_SYNC_INTERVAL = 60 * 60 * 1000; // 标签同步间隔：1小时
    /**
     * Page size for text pulls; pullTextTagContent turns item counts into pages with it, and
     * updateTextTagReadState uses it as the page-boundary threshold.
     */
    public static final int DEFAULT_PAGE_SIZE = 25; // 默认分页大小
    public final Gson mGson = new Gson(); // 配置的Gson实例
    /**
     * Shared progress for all tag types; loadLocalState leaves it non-null, syncTagList replaces
     * its tag lists, and pulls change the TextTagState objects inside it.
     */
    public LocalFeedState mLocalState; // 本地状态
    // 线程池：核心线程数2，最大数4，提高并发能力
    public final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(
            2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * One generator shared by the feed shuffle and both wallpaper picks.
     */
    public final Random mRandom = new Random();

    // 发送队列（适配MCU请求-响应流程）
    public final Queue<Runnable> sendQueue = new LinkedList<>();
    // 发送中标记（确保同一时间只执行一个任务）
    public boolean isSending = false;


    /**
     * Order of steps: state first, then the two audio maps, then cleanup, whose directory scan
     * runs later on mExecutor.
     */
    public FeedManager(Context context) {
        mContext = context.getApplicationContext(); // 避免内存泄漏，使用应用上下文
        // 加载本地状态（无状态时初始化默认值）
        loadLocalState();

        SobLog.d(TAG, "loadAudioUrlMap begin...");
        // 加载音频URL映射表
        loadAudioUrlMap(FILE_TYPE_INT_NEWS_AUDIO_URL_MAP);
        loadAudioUrlMap(FILE_TYPE_INT_JOKE_AUDIO_URL_MAP);
        SobLog.d(TAG, "loadAudioUrlMap end...");

        SobLog.d(TAG, "deleteExpiredFilesInFeedCache begin...");
        // 清理feedcache目录下的过期文件
        deleteExpiredFilesInFeedCache();
        SobLog.d(TAG, "deleteExpiredFilesInFeedCache end...");
    }

    /**
     * 删除新闻/段子缓存文件，并异步清理 feedcache 中的过期文件
     */
    public final void deleteExpiredFilesInFeedCache() {
        // 清除新闻大缓存和段子大缓存
        File newsFile = new File(getFeedCacheRootPath() + getFeedPathByType(FILE_TYPE_INT_NEWS, false, 0));
        // The news and joke files are removed synchronously before the scan; each path is the
        // cache root followed by the relative path from getFeedPathByType.
        File jokeFile = new File(getFeedCacheRootPath() + getFeedPathByType(FILE_TYPE_INT_JOKE, false, 0));
        if (newsFile.exists()) {
            newsFile.delete();
        }
        if (jokeFile.exists()) {
            jokeFile.delete();
        }

        // The directory scan runs on mExecutor, so construction does not wait for it.
        mExecutor.execute(() -> {
            String feedCachePath = getFeedCacheRootPath();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms.
            final long EXPIRE_TIME = 24 * 60 * 60 * 1000; // 24小时过期阈值
            File feedCacheDir = new File(feedCachePath);

            // 工程化校验：目录不存在/不是目录，直接终止
            if (!feedCacheDir.exists()) {
                StringConcatLogger.concatAndLog( "feedcache目录不存在，无需删除：", feedCachePath, TAG);
                return;
            }
            if (!feedCacheDir.isDirectory()) {
                StringConcatLogger.concatAndLog( "feedcache路径不是目录，无法删除：", feedCachePath, TAG);
                return;
            }

            // 遍历所有文件并删除过期文件
            File[] allFiles = feedCacheDir.listFiles(pathname -> pathname.isFile());
            // listFiles returns null when the directory cannot be read; the isFile filter keeps
            // subdirectories out of the scan.
            if (allFiles == null || allFiles.length == 0) {
                SobLog.d(TAG, "feedcache目录下无文件，无需删除过期内容");
                return;
            }

            // 使用校准后的时间
            long curTime = NtpTimeSync.getAdjustedTime();
            // Each file is handled in its own try, so one failure does not stop the rest.
            for (File file : allFiles) {
                try {
                    // 计算文件修改时间与当前时间的差值
                    long fileModifyTime = file.lastModified();
                    // Age is the NTP-adjusted time minus lastModified: a file last written 25
                    // hours ago gives 90,000,000 ms > 86,400,000 and is deleted.
                    long timeGap = curTime - fileModifyTime;

                    if (timeGap > EXPIRE_TIME) {
                        boolean deleteSuccess = file.delete();
                        if (deleteSuccess) {
                            SobLog.d(TAG, "删除过期文件成功：" + file.getAbsolutePath());
                        } else {
                            SobLog.d(TAG, "删除过期文件失败（可能文件正在被占用）：" + file.getAbsolutePath());
                        }
                    } else {
                        // Minutes left before expiry: a 23-hour-old file has 3,600,000 ms left,
                        // logged as 60.
                        long remainTime = (EXPIRE_TIME - timeGap) / 1000 / 60; // 剩余多少分钟过期
                        SobLog.d(TAG, "文件未过期，跳过：文件名=" + file.getName() + "，剩余过期时间=" + remainTime + "分钟");
                    }
                } catch (Exception e) {
                    SobLog.d(TAG, "处理文件时发生异常：文件名=" + file.getName());
                }
            }
            SobLog.d(TAG, "feedcache过期文件删除任务执行完成，共检查" + allFiles.length + "个文件");
        });
    }

    /**
     * 获取feedcache根路径
     */
    public final String getFeedCacheRootPath() {
        // 内部存储根路径/feedcache/
        String fileRoot = FileUtils.getFileRoot(StarBurstSdk.getInstance().getSdkContext());
        // Ends with a slash, so callers append names without adding a separator.
        return fileRoot + "/feedcache/";
    }


    /**
     * 文本类Feed组装（新闻/段子）
     *
     * @param feedType   feed类型（1=新闻，2=段子）
     * @param deviceTotal 设备需要的总条数
     * @param callback    结果回调
     */
    public void assembleTextFeed(final int feedType, final int deviceTotal,
                                 final TextFeedCallback callback) {
        // 1. 校验参数
        if ((feedType != FILE_TYPE_INT_NEWS && feedType != FILE_TYPE_INT_JOKE)
                || deviceTotal <= 0) {
            // Reason 1 is sent to the device for an invalid type or a non-positive count.
            if (callback != null) {
                callback.onFailure("参数错误：类型为空或总条数<=0", feedType, 1);
            }
            return;
        }
        // "news" or "joke", used in the content requests and to choose the tag list.
        String type = getTypeStringByInt(feedType);

        // 2. 同步标签
        syncTagList(new TagSyncCallback() {
            // Runs after a fresh tag sync on every assembly, and that sync rebuilds the text tag
            // states through updateTextTags before any content is pulled.
            @Override
            public void onSuccess(LocalFeedState localState) {
                // 3. 获取对应类型的标签状态
                List<TextTagState> textTagStates = getTextTagStatesByType(type);
                // The localState argument is not read; the lists come from mLocalState, which the
                // sync has just updated.
                if (textTagStates == null || textTagStates.isEmpty()) {
                    if (callback != null) {
                        callback.onFailure(type + "无可用标签，无法组装Feed", feedType, 1);
                    }
                    return;
                }

                // 4. 计算每个标签需要拉取的条数
                final int tagCount = textTagStates.size();
                // 注意：使用MCU给的deviceTotal值
                final int perTagCount = deviceTotal / tagCount + (deviceTotal % tagCount > 0 ? 1 : 0); // 向上取整
                // perTagCount above is the ceiling of deviceTotal / tagCount: 10 items over 3 tags
                // gives 3 + 1 = 4 per tag, so up to 12 items can be gathered, and finishAssembly
                // does not trim them.
                SobLog.d(TAG, "组装" + type + "Feed：设备需" + deviceTotal +
                        "条，标签数" + tagCount + "，每标签最多" + perTagCount + "条");

                // 5. 多线程拉取所有标签内容
                mExecutor.execute(() -> {
                    // The loop runs on mExecutor; each pull is asynchronous, so the loop only
                    // starts requests, and assembly happens in whichever callback completes the
                    // last tag.
                    final List<ContentWithTag> totalContentList = new ArrayList<>();
                    // A single-element array serves as a counter the callbacks can change;
                    // finishAssembly runs when it reaches tagCount, so every tag, skipped or
                    // pulled, has to add exactly one.
                    final int[] completedTagCount = {0};

                    for (final TextTagState tagState : textTagStates) {
                        // 已满足所需条数，当前标签直接计为完成
                        if (totalContentList.size() >= deviceTotal) {
                            completedTagCount[0]++;
                            if (completedTagCount[0] == tagCount) {
                                finishAssembly(totalContentList, deviceTotal, feedType, type, callback);
                            }
                            continue;
                        }

                        // 5.1 计算当前标签还需拉取的条数
                        final int remainCount = tagState.getTotalCount() - tagState.getReadCount();
                        // Pull what is left of the tag but no more than its share: total 30, read
                        // 28 and a share of 4 gives 2.
                        final int needPull = Math.min(remainCount, perTagCount);
                        // A fully read tag counts as finished at once.
                        if (needPull <= 0) {
                            SobLog.d(TAG, type + "标签" + tagState.getTag().getTagId() +
                                    "已读取" + tagState.getReadCount() + "条，共" +
                                    tagState.getTotalCount() + "条，不拉取");
                            completedTagCount[0]++;
                            if (completedTagCount[0] == tagCount) {
                                finishAssembly(totalContentList, deviceTotal, feedType, type, callback);
                            }
                            continue;
                        }

                        // 5.2 拉取当前标签内容
                        pullTextTagContent(type, tagState, needPull, new ContentListCallback() {
                            // Pages for one tag are merged here once they have all been handled.
                            @Override
                            public void onSuccess(List<ContentWithTag> contentList) {
                                // Merging and counting happen under the list's lock, since
                                // callbacks for different tags can run at the same time.
                                synchronized (totalContentList) {
                                    // 添加内容到总列表
                                    if (contentList != null && !contentList.isEmpty()) {
                                        int addSize = contentList.size();
                                        // The tag's read count grows by what was actually
                                        // delivered, not by what was requested.
                                        totalContentList.addAll(contentList.subList(0, addSize));
                                        // 更新标签读取状态
                                        updateTextTagReadState(tagState, addSize);
                                    }
                                    // 6. 所有标签拉取完成，执行组装
                                    completedTagCount[0]++;
                                    // The callback that brings the count to tagCount assembles,
                                    // still holding the lock.
                                    if (completedTagCount[0] == tagCount) {
                                        finishAssembly(totalContentList, deviceTotal, feedType, type, callback);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String error) {
                                // A failed tag still counts toward completion, so assembly is not
                                // left waiting on it.
                                SobLog.d(TAG, "拉取标签" + tagState.getTag().getTagId() + "内容失败: " + error);
                                // 失败也算完成一个标签，继续等待其他标签
                                completedTagCount[0]++;
                                if (completedTagCount[0] == tagCount) {
                                    finishAssembly(totalContentList, deviceTotal, feedType, type, callback);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    // A sync failure is reported with reason 255, which becomes 0xFF once cast to
                    // a byte.
                    callback.onFailure("标签同步失败，无法组装Feed：" + error, feedType, FILE_TYPE_INT_UNKNOWN);
                }
            }
        });
    }

    /**
     * 根据类型获取对应的文本标签状态
     */
    public final List<TextTagState> getTextTagStatesByType(String type) {
        // loadLocalState leaves mLocalState non-null, so null here means the state was never
        // loaded.
        if (mLocalState == null) {
            return null;
        }
        // Any type other than "news" selects the joke list.
        return "news".equals(type) ? mLocalState.getNewsTagStates() : mLocalState.getJokeTagStates();
    }

    /**
     * 拉取单个标签的内容
     *
     * @param type    内容类型
     * @param tagState 标签状态
     * @param needCount 需要拉取的条数
     * @param callback  结果回调
     */
    public void pullTextTagContent(final String type,
                                   final TextTagState tagState,
                                   final int needCount,
                                   final ContentListCallback callback) {
        final List<ContentWithTag> contentList = new ArrayList<>();
        // Nothing to pull: the callback gets the empty list synchronously.
        if (needCount <= 0) {
            callback.onSuccess(contentList);
            return;
        }
        // 1. 计算需要拉取的页数（向上取整）
        int startPage = tagState.getReadPageNum() + 1; // 从下一页开始
        // Pages are counted from items, e.g. 30 items at 25 per page gives 2 pages; startPage
        // resumes after the last recorded page, so readPageNum 2 starts at page 3.
        int needPages = (int) Math.ceil((double) needCount / DEFAULT_PAGE_SIZE);

        SobLog.d(TAG, "拉取标签" + tagState.getTag().getTagId() + "内容：需" + needCount +
                "条，从第" + startPage + "页开始，共" + needPages + "页");

        // 2. 多线程拉取所有页
        final int[] completedPageCount = {0};
        // All pages are requested at once, so responses may arrive in any order, and readPageNum
        // ends as the page whose response was handled last.
        for (int i = 0; i < needPages; i++) {
            final int currentPage = startPage + i;
            asyncPullTagContent(type, tagState.getTag().getTagId(), currentPage,
                    DEFAULT_PAGE_SIZE, new ContentListResponseCallback() {
                        @Override
                        public void onSuccess(ContentListResponse response) {
                            // Response handling is serialised on contentList; each branch below
                            // raises completedPageCount once, which is what lets
                            // checkAllPagesCompleted fire.
                            synchronized (contentList) {
                                // Once needCount items are held, later pages are only counted.
                                if (contentList.size() >= needCount) {
                                    // 已拉满，跳过
                                    completedPageCount[0]++;
                                    checkAllPagesCompleted(completedPageCount[0], needPages, contentList, callback);
                                    return;
                                }

                                // A null response, which Gson returns for an empty body, is
                                // handled as a failed page.
                                if (response != null && response.isSuccess()) {
                                    ContentListResponse.TagContentGroup tagContent = response.getFirstTagContent();
                                    if (tagContent == null || tagContent.getContents() == null
                                            || tagContent.getContents().isEmpty()) {
                                        // An empty page completes without touching the tag's read
                                        // state.
                                        SobLog.d(TAG, "标签" + tagState.getTag().getTagId() +
                                                "第" + currentPage + "页无内容");
                                        completedPageCount[0]++;
                                        checkAllPagesCompleted(completedPageCount[0], needPages, contentList, callback);
                                        return;
                                    }

                                    // 2.1 检查云端更新（标签日期变化则重置读取状态）
                                    if (!TextUtils.equals(tagContent.getDate(), tagState.getCloudUpdateDate())) {
                                        // A changed date, including the first pull when no date is
                                        // stored, means the cloud content changed: state is reset
                                        // and page 1 is fetched in place of this page.
                                        SobLog.d(TAG, "标签" + tagState.getTag().getTagId() +
                                                "云端已更新，重置读取状态");
                                        // 保存新日期
                                        tagState.setCloudUpdateDate(tagContent.getDate());
                                        // The total comes from the response that reported the new
                                        // date.
                                        tagState.setTotalCount(tagContent.getTotal());
                                        // 重置状态为从第1页开始
                                        tagState.resetState();
                                        // 重新拉取第1页
                                        asyncPullTagContent(type, tagState.getTag().getTagId(),
                                                1, DEFAULT_PAGE_SIZE, new ContentListResponseCallback() {
                                                    @Override
                                                    public void onSuccess(ContentListResponse newResponse) {
                                                        // The refetch uses the same lock and counter and
                                                        // increments in every branch, so the page that
                                                        // triggered it is counted here rather than in the
                                                        // outer handler.
                                                        synchronized (contentList) {
                                                            if (newResponse != null && newResponse.isSuccess()) {
                                                                ContentListResponse.TagContentGroup newTagContent = newResponse.getFirstTagContent();
                                                                if (newTagContent != null && !newTagContent.getContents().isEmpty()) {
                                                                    List<Content> contents = newTagContent.getContents();
                                                                    // Take at most the remaining need: with needCount
                                                                    // 30, 10 items held and 25 on the page, 20 are
                                                                    // added.
                                                                    int addCount = Math.min(contents.size(), needCount - contentList.size());
                                                                    for (Content content : contents.subList(0, addCount)) {
                                                                        contentList.add(new ContentWithTag(content, tagState.getTag().getTagId(), tagState.getTag().getTagName()));
                                                                    }
                                                                    // 更新状态
                                                                    tagState.setReadPageNum(1);
                                                                    // After the refetch the tag is on page 1 with
                                                                    // addCount of its items read.
                                                                    tagState.setCurrentPageReadCount(addCount);
                                                                    tagState.setTotalCount(newTagContent.getTotal());
                                                                    completedPageCount[0]++;
                                                                    checkAllPagesCompleted(completedPageCount[0], needPages, contentList, callback);
                                                                } else {
                                                                    completedPageCount[0]++;
                                                                    checkAllPagesCompleted(completedPageCount[0], needPages, contentList, callback);
                                                                }
                                                            } else {
                                                                completedPageCount[0]++;
                                                                checkAllPagesCompleted(completedPageCount[0], needPages, contentList, callback);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(String error) {
                                                        completedPageCount[0]++;
                                                        checkAllPagesCompleted(completedPageCount[0], needPages, contentList, callback);
                                                    }
                                                });
                                        // No increment here; the nested callback counts this page
                                        // when it completes.
                                        return;
                                    }

                                    // 2.2 正常拉取，添加到列表
                                    List<Content> contents = tagContent.getContents();
                                    // Same clamp as in the refetch path.
                                    int addCount = Math.min(contents.size(), needCount - contentList.size());
                                    for (Content content : contents.subList(0, addCount)) {
                                        contentList.add(new ContentWithTag(content, tagState.getTag().getTagId(), tagState.getTag().getTagName()));
                                    }
                                    // 更新状态
                                    tagState.setReadPageNum(currentPage);
                                    // currentPageReadCount records how many items of this page
                                    // were used; updateTextTagReadState clears it once it reaches
                                    // the page size.
                                    tagState.setCurrentPageReadCount(addCount);
                                    tagState.setTotalCount(tagContent.getTotal());
                                    completedPageCount[0]++;
                                    checkAllPagesCompleted(completedPageCount[0], needPages, contentList, callback);
                                } else {
                                    SobLog.d(TAG, "拉取标签" + tagState.getTag().getTagId() +
                                            "第" + currentPage + "页失败");
                                    // An unsuccessful response still counts as a finished page.
                                    completedPageCount[0]++;
                                    checkAllPagesCompleted(completedPageCount[0], needPages, contentList, callback);
                                }
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            SobLog.d(TAG, "拉取标签" + tagState.getTag().getTagId() +
                                    "第" + currentPage + "页失败: " + error);
                            // Transport and auth failures count as finished pages too, so the tag
                            // result is still delivered, possibly with fewer items.
                            completedPageCount[0]++;
                            checkAllPagesCompleted(completedPageCount[0], needPages, contentList, callback);
                        }
                    });
        }
    }

    /**
     * 检查所有分页是否完成
     */
    public final void checkAllPagesCompleted(int completedCount, int totalPages,
                                        List<ContentWithTag> contentList,
                                        ContentListCallback callback) {
        // Equality with the total means only the callback that finishes the last page reports;
        // ContentListCallback.onFailure is not used on this path, so partial or empty lists arrive
        // through onSuccess.
        if (completedCount == totalPages) {
            callback.onSuccess(contentList);
        }
    }

    /**
     * 完成Feed组装
     */
    public final void finishAssembly(List<ContentWithTag> contentList, int deviceTotal, int feedType,
                                String type, TextFeedCallback callback) {
        // 1. 校验内容
        if (contentList.isEmpty()) {
            // An empty result is reported with reason 255.
            if (callback != null) {
                callback.onFailure(type + "无可用内容，无法组装Feed",
                        feedType, FILE_TYPE_INT_UNKNOWN);
            }
            return;
        }

        // 2. 打乱顺序（范围：多个标签的内容）
        Collections.shuffle(contentList, mRandom);
        // The shuffle above reorders the caller's list in place, mixing items from all tags.
        SobLog.d(TAG, "组装" + type + "Feed完成：实际条数=" + contentList.size() +
                "（需求" + deviceTotal + "条）");

        // The callback gets the list before saveLocalState, which writes asynchronously on
        // mExecutor.
        if (callback != null) {
            callback.onSuccess(contentList);
        }
        // 保存本地状态
        saveLocalState();
    }


    /**
     * Flow: sync tags, pick an unread wallpaper tag at random, fetch its first page of up to 1000
     * items, then pick one item at random and return its id and URL.
     */
    public void getRandomUnreadWallpaper(WallpaperCallback callback) {
        // 同步标签
        syncTagList(new TagSyncCallback() {
            @Override
            public void onSuccess(LocalFeedState localState) {

                // Uses the state handed over by the sync, which is the same object as mLocalState.
                List<ImageTagState> wallpaperStates = localState.getWallpaperTagStates();
                if (wallpaperStates == null || wallpaperStates.isEmpty()) {
                    if (callback != null) {
                        callback.onFailure("无可用壁纸标签");
                    }
                    return;
                }

                // 1. 筛选所有未读完的标签
                List<ImageTagState> unReadTags = new ArrayList<>();
                for (ImageTagState tagState : wallpaperStates) {
                    // A tag qualifies when its total is positive and its readCount is below that
                    // total.
                    if (tagState.getReadCount() < tagState.getTotalCount() &&
                            tagState.getTotalCount() > 0) {
                        unReadTags.add(tagState);
                    }
                }
                // 2. 没有未读标签，等待云端更新
                if (unReadTags.isEmpty()) {
                    if (callback != null) {
                        callback.onFailure("所有壁纸标签已读取完毕，等待云端更新");
                    }
                    return;
                }

                // 3. 随机选择一个未读标签
                int randomIndex = mRandom.nextInt(unReadTags.size());
                // Uniform pick among the qualifying tags: with 3 of them, nextInt(3) returns 0, 1
                // or 2.
                ImageTagState selectedTag = unReadTags.get(randomIndex);
                SobLog.d(TAG, "随机选择壁纸标签：" + selectedTag.getTag().getTagId() +
                        "（已读" + selectedTag.getReadCount() + "/" + selectedTag.getTotalCount() + "条）");

                // 4. 拉取该标签的新内容
                asyncPullTagContent(FILE_TYPE_STRING_WALLPAPER, selectedTag.getTag().getTagId(),
                        1, 1000, new ContentListResponseCallback() {
                            @Override
                            public void onSuccess(ContentListResponse response) {
                                // A null or unsuccessful response fails the request with a page-1
                                // message.
                                if (response == null || !response.isSuccess()) {
                                    SobLog.d(TAG, "拉取壁纸标签" + selectedTag.getTag().getTagId() +
                                            "第" + 1 + "页失败");
                                    if (callback != null) {
                                        callback.onFailure("拉取壁纸标签" + selectedTag.getTag().getTagId() +
                                                "第" + 1 + "页失败");
                                    }
                                    return;
                                }

                                ContentListResponse.TagContentGroup tagContent = response.getFirstTagContent();
                                if (tagContent == null || tagContent.getContents() == null || tagContent.getContents().isEmpty()) {
                                    SobLog.d(TAG, "壁纸标签" + selectedTag.getTag().getTagId() +
                                            "第" + 1 + "页无内容");
                                    if (callback != null) {
                                        callback.onFailure("壁纸标签" + selectedTag.getTag().getTagId() +
                                                "第" + 1 + "页无内容");
                                    }
                                    return;
                                }

                                List<Content> contentList = tagContent.getContents();
                                if (contentList == null || contentList.isEmpty()) {
                                    if (callback != null) {
                                        callback.onFailure("壁纸标签" + selectedTag.getTag().getTagId() +
                                                "第" + 1 + "页无内容");
                                    }
                                    return;
                                }

                                // 4.1 从内容中随机选择1张壁纸
                                int contentRandomIndex = mRandom.nextInt(contentList.size());
                                // Uniform pick within the returned page.
                                Content selectedContent = contentList.get(contentRandomIndex);
                                // 检查内容是否有壁纸URL
                                if (selectedContent.getWallpaperUrl() == null) {
                                    // An item without a wallpaper URL fails the whole request; no
                                    // other item is tried.
                                    if (callback != null) {
                                        callback.onFailure("壁纸标签" + selectedTag.getTag().getTagId() +
                                                "第" + 1 + "页第" + contentRandomIndex + "//" + contentList.size() + "条"
                                                + "内容无壁纸URL");
                                    }
                                    return;
                                }

                                // 5. 保存状态并返回结果
                                saveLocalState();
                                if (callback != null) {
                                    SobLog.d(TAG, "随机选择壁纸内容索引：" + contentRandomIndex + "（总" + contentList.size() + "条）");
                                    SobLog.d(TAG, "随机选择壁纸内容：" + selectedContent.getId() +
                                            "（" + selectedContent.getWallpaperUrl() + "）");
                                    // The content id is passed on so the image conversion and the
                                    // start header can carry it.
                                    callback.onSuccess(selectedContent.getId(), selectedContent.getWallpaperUrl());
                                }
                            }

                            @Override
                            public void onFailure(String error) {
                                StringConcatLogger.concatAndLog("拉取壁纸内容失败: ", error, TAG);
                                if (callback != null) {
                                    callback.onFailure(error);
                                }
                            }
                        });
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onFailure("标签同步失败，无法获取壁纸：" + error);
                }
            }
        });

    }


    // 回调接口定义
    public interface TagSyncCallback {
        /**
         * Success carries mLocalState after updateLocalTags has applied the cloud tag list.
         */
        void onSuccess(LocalFeedState localState);

        void onFailure(String error);
    }



    public interface ContentListCallback {
        /**
         * Receives all collected items; failed pages or tags are absorbed and only shrink this
         * list.
         */
        void onSuccess(List<ContentWithTag> contentList);

        void onFailure(String error);
    }

    // 单个响应的回调（内部使用）
    public interface ContentListResponseCallback {
        /**
         * response may be null when Gson parses an empty body, so implementations check for it.
         */
        void onSuccess(ContentListResponse response);

        void onFailure(String error);
    }

    public interface WallpaperCallback {
        /**
         * id is the content id, url the wallpaper download URL.
         */
        void onSuccess(String id, String url);

        void onFailure(String error);
    }

    public interface TextFeedCallback {
        void onSuccess(List<ContentWithTag> feedContentList);

        /**
         * reason is the code sendFileUpdateFailed sends to the device after a cast to byte: 1 for
         * bad input or no tags, 255 for a failed sync or no content.
         */
        void onFailure(String error, int feedType, int reason);
    }

    /**
     * 获取本地状态文件路径
     */
    public final String getLocalStateFilePath() {
        // Absolute path under feedsave.
        return getFeedPathByType(FILE_TYPE_INT_FEED_LOCAL_STATE_JSON, true, 0);
    }

    /**
     * 加载本地状态
     */
    public final void loadLocalState() {
        try {
            File stateFile = new File(getLocalStateFilePath());
            // A missing or zero-length file is treated as no saved state.
            if (stateFile.exists() && stateFile.length() > 0) {
                String json = FileUtils.readFileToString(stateFile, StandardCharsets.UTF_8);
                // Gson can return null for blank JSON; the fallback below replaces it.
                mLocalState = mGson.fromJson(json, LocalFeedState.class);
                SobLog.d(TAG, "加载本地状态成功：新闻标签数=" + getTagCount("news") +
                        ", 段子标签数=" + getTagCount("joke") +
                        ", 壁纸标签数=" + getTagCount("wallpaper"));
            }
        } catch (Exception e) {
            // Read or parse errors are only logged, and a default state is used.
            SobLog.d(TAG, "加载本地状态失败");
        }
        // 初始化默认状态（无文件或读取失败时）
        if (mLocalState == null) {
            // Ensures mLocalState is non-null after this method, whatever happened above.
            mLocalState = new LocalFeedState();
        }
    }

    /**
     * 获取标签数量（辅助日志）
     */
    public final int getTagCount(String type) {
        if (mLocalState == null) {
            return 0;
        }

        List<?> tagStates;

        // Types other than the three named give 0.
        switch (type) {
            case "news":
                tagStates = mLocalState.getNewsTagStates();
                break;
            case "joke":
                tagStates = mLocalState.getJokeTagStates();
                break;
            case "wallpaper":
                tagStates = mLocalState.getWallpaperTagStates();
                break;
            default:
                tagStates = null;
        }

        return (tagStates != null) ? tagStates.size() : 0;
    }

    /**
     * 异步保存本地状态
     */
    public final void saveLocalState() {
        // Serialises mLocalState when the task runs, not when it is queued, so changes made in
        // between are included.
        mExecutor.execute(() -> {
            try {
                String json = mGson.toJson(mLocalState);
                FileUtils.writeFile(getLocalStateFilePath(), json);
                SobLog.d(TAG, "保存本地状态成功");
            } catch (IOException e) {
                SobLog.d(TAG, "保存本地状态失败");
            }
        });
    }

    /**
     * 是否需要同步标签（基于校准时间）
     */
    public final boolean needSyncTags() {
        // 本地状态为空或未同步过，返回true
        if (mLocalState == null) {
            // No state, or no recorded sync, means a sync is due.
            return true;
        }
        if (TextUtils.isEmpty(mLocalState.getLastTagSyncTime())) {
            return true;
        }
        // 解析上次同步时间
        long lastSync = Long.parseLong(mLocalState.getLastTagSyncTime());
        // lastSync is stored as decimal milliseconds; a non-numeric value makes Long.parseLong
        // throw.
        long curTime = NtpTimeSync.getAdjustedTime();
        // A sync is due once TAG_SYNC_INTERVAL (3,600,000 ms) has passed: last sync at 10:00 and
        // now 11:00 gives exactly 3,600,000, so true.
        return curTime - lastSync >= TAG_SYNC_INTERVAL;
    }

    /**
     * 同步标签列表
     */
    public void syncTagList(final TagSyncCallback callback) {
        // Auth is loaded first because its headers are needed for the request.
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            // The request URL swaps the base host for CUSTOM_DOMAIN when one is set; all result
            // handling happens in parseNetworkResponse, so onResponse is left empty.
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                // 构建请求
                OkHttpUtils.post()
                        .url(NetworkConstants.FEED_TAG_URL.replace(NetworkConstants.HTTP_BASE_URL, TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN) ? NetworkConstants.HTTP_BASE_URL : NetworkConstants.CUSTOM_DOMAIN))
                        .addCommonHeaders(authInfoRes)
                        .addPpeHeadersIfNeeded()
                        .build()
                        .execute(new Callback() {
                            @Override
                            public Object parseNetworkResponse(Response response, int id) throws IOException {
                                if (response.isSuccessful() && response.body() != null) {
                                    // 解析响应
                                    String respJson = response.body().string();
                                    TagListResponse tagResponse = mGson.fromJson(respJson, TagListResponse.class);
                                    // Only a successful cloud response changes local tags.
                                    if (tagResponse.isSuccess()) {
                                        // 更新本地标签
                                        updateLocalTags(tagResponse);
                                        // 保存同步时间
                                        mLocalState.setLastTagSyncTime(String.valueOf(NtpTimeSync.getAdjustedTime()));
                                        // Order: tags updated, sync time stamped with NTP-adjusted
                                        // time, save queued, then the callback receives the same
                                        // object.
                                        saveLocalState();
                                        if (callback != null) {
                                            callback.onSuccess(mLocalState);
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onFailure("云端响应失败：" + tagResponse.getMsg());
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onFailure("网络请求失败，状态码：" + response.code());
                                        // A 401 also reports the token error to AuthInfoManager,
                                        // after the failure callback and only when a callback was
                                        // given.
                                        if (response.code() == 401) {
                                            AuthInfoManager.tokenError(mContext, authInfoRes);
                                        }
                                    }
                                }
                                // Returning null means onResponse receives nothing.
                                return null;
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                if (callback != null) {
                                    callback.onFailure("网络异常：" + e.getMessage());
                                }
                            }

                            @Override
                            public void onResponse(Object o, int id) {
                                // 无需处理，逻辑已在parseNetworkResponse完成
                            }
                        });
            }

            @Override
            public void onLoadFailed() {
                if (callback != null) {
                    callback.onFailure("鉴权信息获取失败，无法同步标签");
                }
            }
        });
    }

    // 更新本地标签
    public final void updateLocalTags(TagListResponse tagResponse) {
        List<TagListResponse.TypeTagGroup> typeTagGroups = tagResponse.getResults();
        // A response without results leaves local tags untouched.
        if (typeTagGroups == null) {
            return;
        }

        for (TagListResponse.TypeTagGroup item : typeTagGroups) {
            String type = item.getType();
            List<Tag> newTags = item.getTags();
            // A type with no tags is skipped, so its old states are kept rather than cleared.
            if (TextUtils.isEmpty(type) || newTags == null || newTags.isEmpty()) {
                continue;
            }

            List<TextTagState> textTags;

            // Types other than news, joke and wallpaper are ignored.
            switch (type) {
                case "news":
                    textTags = mLocalState.getNewsTagStates();
                    updateTextTags(newTags, textTags, type);
                    break;
                case "joke":
                    textTags = mLocalState.getJokeTagStates();
                    updateTextTags(newTags, textTags, type);
                    break;
                case "wallpaper":
                    List<ImageTagState> imageTags = mLocalState.getWallpaperTagStates();
                    updateImageTags(newTags, imageTags, type);
                    break;
            }
        }
    }

    /**
     * 更新文本类标签（新闻/段子：重置读取状态）
     */
    public final void updateTextTags(List<Tag> newTags, List<TextTagState> oldTags, String typeName) {
        // Tags are matched with Tag.equals through contains and indexOf; surviving tags keep their
        // old order, and new tags follow.
        List<TextTagState> updatedTags = new ArrayList<>();
        for (TextTagState oldTag : oldTags) {
            // A tag missing from the new list is dropped along with its progress.
            if (newTags.contains(oldTag.getTag())) {
                // 从新标签列表中获取完整的标签信息（包含name字段）
                Tag newTag = newTags.get(newTags.indexOf(oldTag.getTag()));
                // 创建新的TextTagState并使用新标签信息
                TextTagState newTagState = new TextTagState(newTag);
                // A surviving text tag is rebuilt from the new Tag object with read count, page
                // and page count at zero; its other fields take the TextTagState constructor's
                // defaults.
                newTagState.setReadCount(0);
                newTagState.setReadPageNum(0);
                newTagState.setCurrentPageReadCount(0);
                updatedTags.add(newTagState);
            } else {
                SobLog.d(TAG, "删除不存在的" + typeName + "标签：" + oldTag.getTag().getTagId());
            }
        }
        // Adds tags not yet present; a duplicate in newTags is found among those already added and
        // is added once.
        for (Tag newTag : newTags) {
            boolean exists = false;
            for (TextTagState updated : updatedTags) {
                if (updated.getTag().equals(newTag)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                SobLog.d(TAG, "新增" + typeName + "标签：" + newTag.getTagId());
                updatedTags.add(new TextTagState(newTag));
            }
        }
        // 区分新闻/段子
        if ("news".equals(typeName)) {
            mLocalState.setNewsTagStates(updatedTags);
        } else if ("joke".equals(typeName)) {
            mLocalState.setJokeTagStates(updatedTags);
        }
    }

    /**
     * 更新图片类标签（壁纸：保留读取状态）
     */
    public final void updateImageTags(List<Tag> newTags, List<ImageTagState> oldTags, String typeName) {
        // Unlike text tags, surviving wallpaper states are kept as they are, with their counters
        // and their old Tag object.
        List<ImageTagState> updatedTags = new ArrayList<>();
        for (ImageTagState oldTag : oldTags) {
            if (newTags.contains(oldTag.getTag())) {
                updatedTags.add(oldTag); // 保留旧状态
            } else {
                SobLog.d(TAG, "删除不存在的" + typeName + "标签：" + oldTag.getTag().getTagId());
            }
        }
        for (Tag newTag : newTags) {
            boolean exists = false;
            for (ImageTagState updated : updatedTags) {
                if (updated.getTag().equals(newTag)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                SobLog.d(TAG, "新增" + typeName + "标签：" + newTag.getTagId());
                updatedTags.add(new ImageTagState(newTag));
            }
        }
        // Replaces the wallpaper list in one assignment.
        mLocalState.setWallpaperTagStates(updatedTags);
    }

    /**
     * 更新文本标签读取状态（新闻/段子：更新已读条数和当前页）
     */
    public final void updateTextTagReadState(TextTagState tagState, int readCount) {
        // 更新已读条数
        int newReadCount = tagState.getReadCount() + readCount;
        // Adds what was delivered: 28 read plus 4 gives 32.
        tagState.setReadCount(newReadCount);
        // 当前页已读条数达到分页大小（25）时清零
        int currentPageReadCount = tagState.getCurrentPageReadCount();
        // currentPageReadCount is cleared only at a full page: a page that supplied all 25 items
        // resets to 0, while 20 is kept.
        if (currentPageReadCount >= DEFAULT_PAGE_SIZE) {
            tagState.setCurrentPageReadCount(0);
        }
        SobLog.d(TAG, "标签" + tagState.getTag().getTagId() + "读取状态更新：" +
                "已读" + newReadCount + "条（+" + readCount + "）" +
                "，总" + tagState.getTotalCount() + "条");
    }

    /**
     * 新闻/段子：生成URL映射（ID与audioUrl对应）
     */
    public final AudioUrlMap generateAudioUrlMap(int fileType, List<ContentWithTag> feedContent) {
        // The type is set only for news or joke; any other fileType leaves the map's default type.
        AudioUrlMap audioUrlMap = new AudioUrlMap();
        // 设置类型
        if (fileType == FILE_TYPE_INT_NEWS) {
            audioUrlMap.setType(FILE_TYPE_INT_NEWS_AUDIO_URL_MAP);
        }
        else if (fileType == FILE_TYPE_INT_JOKE) {
            audioUrlMap.setType(FILE_TYPE_INT_JOKE_AUDIO_URL_MAP);
        }
        HashMap<String, String> urlMap = new HashMap<>();
        // Keyed by content id; a repeated id keeps the URL of its last occurrence.
        for (ContentWithTag content : feedContent) {
            // ID与audioUrl一一对应，存入map
            urlMap.put(content.getContent().getId(), content.getContent().getAudioUrl());
        }
        audioUrlMap.setUrlMap(urlMap);
        return audioUrlMap;
    }

    public final void loadAudioUrlMap(int fileType) {
        try {
            // Absolute path under feedsave.
            String filePath = getFeedPathByType(fileType, true, 0);
            File file = new File(filePath);
            if (!file.exists() || file.length() <= 0) {
                SobLog.d(TAG, "loadAudioUrlMap file not exists, fileType = " + fileType + ", filePath = " + file.getPath());
                return;
            }
            SobLog.d(TAG, "loadAudioUrlMap file exists, fileType = " + fileType + ", filePath = " + file.getPath());
            String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            AudioUrlMap audioUrlMap = mGson.fromJson(json, AudioUrlMap.class);
            // A stored map is accepted only if its type matches the requested file type; otherwise
            // the empty default stays.
            if (audioUrlMap != null && audioUrlMap.getType() == fileType) {
                if (fileType == FILE_TYPE_INT_NEWS_AUDIO_URL_MAP) {
                    mNewsAudioUrlMap = audioUrlMap;
                }
                else if (fileType == FILE_TYPE_INT_JOKE_AUDIO_URL_MAP) {
                    mJokeAudioUrlMap = audioUrlMap;
                }
            }
        } catch (Exception e) {
            // Read or parse errors keep the current map.
            BizIntLogUtils.logInt("loadAudioUrlMap failed, fileType = ", fileType, TAG);
        }
    }

    public final void saveAudioUrlMap(int fileType, AudioUrlMap audioUrlMap) {
        BizIntLogUtils.logInt("saveAudioUrlMap begin, fileType = ", fileType, TAG);
        try {
            // 获取文件路径
            String filePath = getFeedPathByType(fileType, true, 0);
            File file = new File(filePath);
            // Creates feedsave on the first save.
            if (!file.exists()) {
                file.getParentFile().mkdirs(); // 创建feedsave目录
            }
            String json = mGson.toJson(audioUrlMap);
            // Written synchronously on the caller's thread; errors are only logged.
            FileUtils.writeFile(file.getPath(), json);
        } catch (Exception e) {
            BizIntLogUtils.logInt("saveAudioUrlMap failed, fileType = ", fileType, TAG);
        }
    }

    /**
     * 根据【文件类型】【内容ID】获取【音频URL】
     * @param textType 文件类型
     * @param id 内容ID
     * @return 音频URL，若不存在则返回null
     */
    public String getAudioUrl(int textType, String id) {
        // Lookups use the active maps only, not the tmp maps of a feed still in transfer.
        if (textType == FILE_TYPE_INT_NEWS) {
            return mNewsAudioUrlMap.getUrl(id);
        }
        else if (textType == FILE_TYPE_INT_JOKE) {
            return mJokeAudioUrlMap.getUrl(id);
        }
        // Non-text types have no audio map.
        return null;
    }

    /**
     * 异步拉取标签内容（适配ContentListResponse嵌套结构）
     */
    public final void asyncPullTagContent(String type, String tagId, int pageNum, int pageSize, ContentListResponseCallback callback) {
        // The outer catch covers exceptions thrown before the async callbacks take over; failures
        // at each stage are reported through callback.onFailure.
        try {
            // 获取鉴权信息
            AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
                @Override
                public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                    if (authInfoRes == null) {
                        SobLog.d(TAG, "拉取内容失败：鉴权信息为空");
                        callback.onFailure("鉴权信息为空");
                        return;
                    }

                    // 构建网络请求
                    // 1. 构建JSON请求体
                    JSONObject jsonBody = new JSONObject();
                    // Width and height from the device wallpaper config are sent with every
                    // request, text types included.
                    try {
                        jsonBody.put("type", type);
                        jsonBody.put("tagId", tagId);
                        jsonBody.put("width", BluetoothConfigManager.getInstance().getConfig().wallpaper.originalWidth);
                        jsonBody.put("height", BluetoothConfigManager.getInstance().getConfig().wallpaper.originalHeight);
                        jsonBody.put("pageNum", pageNum);
                        jsonBody.put("pageSize", pageSize);
                    } catch (Exception e) {
                        callback.onFailure("构建 JSON 请求体失败：");
                        return;
                    }

                    // 2. 构建POST请求
                    OkHttpUtils.postString()
                            .url(NetworkConstants.FEED_CONTENT_URL.replace(NetworkConstants.HTTP_BASE_URL, TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN) ? NetworkConstants.HTTP_BASE_URL : NetworkConstants.CUSTOM_DOMAIN))
                            .addCommonHeaders(authInfoRes)
                            .addPpeHeadersIfNeeded()
                            .mediaType(MediaType.parse("application/json; charset=utf-8"))
                            .content(jsonBody.toString())
                            .build()
                            .execute(new Callback() {
                                @Override
                                public Object parseNetworkResponse(Response response, int i) throws IOException {
                                    // 解析成功响应
                                    if (response.isSuccessful() && response.body() != null) {
                                        String json = response.body().string();
                                        // Parsed inside parseNetworkResponse and passed on
                                        // directly; Gson may yield null for an empty body.
                                        ContentListResponse contentResponse = mGson.fromJson(json, ContentListResponse.class);
                                        callback.onSuccess(contentResponse);
                                    } else {
                                        // 带上具体状态码
                                        SobLog.d(TAG, "拉取内容失败：状态码=" + response.code());
                                        callback.onFailure("状态码=" + response.code());
                                        if (response.code() == 401) {
                                            // A 401 also reports the token error to
                                            // AuthInfoManager.
                                            AuthInfoManager.tokenError(mContext, authInfoRes);
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                public void onError(Call call, Exception e, int i) {
                                    ExceptionLogger.logException(e, new StringBuilder("拉取内容异常: "), TAG);
                                    callback.onFailure(e.getMessage());
                                }
                                @Override
                                public void onResponse(Object object, int i) {

                                }
                            });
                }

                @Override
                public void onLoadFailed() {
                    SobLog.d(TAG, "拉取内容失败：获取鉴权信息失败");
                    callback.onFailure("获取鉴权信息失败");
                }
            });
        } catch (Exception e) {
            SobLog.d(TAG, "拉取内容异常: " + e.getMessage());
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * OUTER_HEADER_LENGTH plus HEADER_CRC_LENGTH is 25, the same reserve buildFilePackets
     * subtracts as 20 + 5, so both compute the same slice size for a given MTU.
     */
    public static final int OUTER_HEADER_LENGTH = 10;
    public static final int HEADER_CRC_LENGTH = 15;

    /**
     * 通用：写入4字节小端Int
     */
    public final void writeLittleEndianInt(DataOutputStream dos, int value) throws IOException {
        // DataOutputStream.writeInt is big-endian, so the bytes are written low first by hand:
        // 0x12345678 goes out as 78 56 34 12.
        dos.writeByte(value & 0xFF);
        dos.writeByte((value >> 8) & 0xFF);
        dos.writeByte((value >> 16) & 0xFF);
        dos.writeByte((value >> 24) & 0xFF);
    }

    /**
     * 通用：写入2字节小端Short
     */
    public final void writeLittleEndianShort(DataOutputStream dos, short value) throws IOException {
        // Low byte first: 0xABCD goes out as CD AB.
        dos.writeByte(value & 0xFF);
        dos.writeByte((value >> 8) & 0xFF);
    }

    /**
     * 构建文件传输请求
     * 格式（多字节字段为小端）：命令字0x22、文件类型、ID长度、ID、文件大小、最大分包大小、分包总数、CRC16
     */
    public final byte[] buildDownStartRequest(File file, byte fileType, String imageUuid) throws IOException {
        // Layout: command 1 byte, type 1, ID length 4, ID N, file size 4, packet size 4, packet
        // count 4, CRC 2, for a total of 20 + N bytes; an empty ID gives 20 bytes.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // 命令字
            dos.writeByte(0x22);
            // 文件/图片类型
            dos.writeByte(fileType);
            // ID长度与ID内容
            byte[] uuidBytes = imageUuid.getBytes(StandardCharsets.UTF_8);
            // ID length in UTF-8 bytes, not characters.
            writeLittleEndianInt(dos, uuidBytes.length);
            dos.write(uuidBytes);

            // 文件大小
            long fileSize = file.length();
            // Anything longer than MAX_FILE_SIZE cannot be held in the 4-byte size field.
            if (fileSize > MAX_FILE_SIZE) {
                throw new IOException("File size exceeds protocol limit (2GB)");
            }
            writeLittleEndianInt(dos, (int) fileSize);
            // 最大分包大小（按4字节对齐）
            int msgMtu = BleMsgManager.getInstance().getMsgMtu();
            int maxPacketSize = msgMtu - OUTER_HEADER_LENGTH - HEADER_CRC_LENGTH;
            // Same alignment as buildFilePackets: MTU 247 gives 222, rounded down to 220.
            maxPacketSize -= (maxPacketSize % 4);
            writeLittleEndianInt(dos, maxPacketSize);
            // 分包总数
            int packetNumber = (int) Math.ceil((double) fileSize / maxPacketSize);
            // Ceiling of file size over packet size: 1000 bytes at 220 gives 5, matching
            // buildFilePackets while the MTU is unchanged.
            writeLittleEndianInt(dos, packetNumber);
            // 以上全部字段的CRC16
            int crc = CRC16Util.calculate(baos.toByteArray());
            // The CRC covers the 18 + N bytes written so far; the short cast keeps the low 16
            // bits.
            writeLittleEndianShort(dos, (short) crc);
            SobLog.d(TAG, "（FileTransferRequestBuilder）buildRequest: " +
                    "totalLength = " + baos.size() +
                    ", fileSize = " + fileSize +
                    ", chunks = " + packetNumber +
                    ", crc = " + String.format("0x%04X", crc));
            // The returned array includes the CRC.
            return baos.toByteArray();
        }
    }

    /**
     * Builds and sends the start request; an IOException becomes an unchecked RuntimeException on
     * the caller's thread.
     */
    public void sendDownStartHeader(File file, byte fileType, String imageUuid) {
        SobLog.d(TAG, "sendFileHeader: fileType = " + fileType + ", fileId = " + imageUuid);
        SobLog.d(TAG, "sendFileHeader: filePath = " + file.getAbsolutePath());
        try {
            byte[] packet = buildDownStartRequest(file, fileType, imageUuid);
            sendPacket(packet);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public final void sendPacket(byte[] packet) {
        SobLog.d(TAG, "send time = " + NtpTimeSync.getAdjustedTime() + ", packet length = " + packet.length);
        // Sent through sendRequestMsgNoEncryption with 75, the same value sendFileUpdateFailed
        // uses.
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, packet);
    }

    public void sendFileUpdateFailed(byte fileType, byte reason) {
        // The reason byte goes into the response packet built by FeedBleDataUtils.
        byte[] packet = FeedBleDataUtils.buildFileUpdateRspPacket(fileType, reason);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, packet);
    }

    /**
     * 处理下载启动响应
     * @param fileId 文件类型
     * @param statsu 文件状态
     */
    public String handleDownStartRsp(int fileId, int statsu) {
        // The status is only logged; the absolute file path is returned for any status.
        SobLog.d(TAG, "handleDownStartRsp: fileType = " + fileId + ", status = " + statsu);
        return getFeedPathByType(fileId, true, 0);
    }

    /**
     * 发送完成后，删除原有文件
     *
     * @param fileId  文件类型
     * @param errCode 文件状态
     */
    public void handleDownDoneRsp(int fileId, int errCode) {
        SobLog.d(TAG, "handleDownDoneRsp: fileType = " + fileId + ", status = " + errCode);
        // Index 0 is used, so for AIGC only the aigc_00.bin path is considered.
        String filePath = getFeedPathByType(fileId, true, 0);
        File file = new File(filePath);
        // The sent file is deleted whatever errCode reports, so the next request for this type
        // rebuilds it.
        if (file.exists()) {
            file.delete();
            SobLog.d(TAG, "handleDownDoneRsp: delete file success, fileType = " + fileId);
        }
        // Confirmation promotes the tmp map to active, starts a fresh tmp map and persists the
        // active one.
        if (fileId == FILE_TYPE_INT_NEWS) {
            mNewsAudioUrlMap = tmpNewsAudioUrlMap;
            tmpNewsAudioUrlMap = new AudioUrlMap();
            saveAudioUrlMap(FILE_TYPE_INT_NEWS_AUDIO_URL_MAP, mNewsAudioUrlMap);
        }
        else if (fileId == FILE_TYPE_INT_JOKE) {
            mJokeAudioUrlMap = tmpJokeAudioUrlMap;
            tmpJokeAudioUrlMap = new AudioUrlMap();
            saveAudioUrlMap(FILE_TYPE_INT_JOKE_AUDIO_URL_MAP, mJokeAudioUrlMap);
        }
    }

    /**
     * 处理普通字符串的TTS请求
     *
     * @param header 解析后的TTS请求头
     */
    public void handleContentTtsReq(FeedBleDataUtils.ParsedContentTtsHeader header) {

        StringBuilderLogger.appendAndLog(new StringBuilder("Normal tts handleContentTtsReq: fileType = ").append(header.fileType).append(", tagId = ").append(header.tagId).append(", contentId = "), header.contentId, TAG);
        try {
            SobLog.d(TAG, "tagId" + header.tagId + " - " + header.contentId + " - " + header.splitIndex);
            // Audio for the requested split index is produced by AudioSplitSender; any exception
            // is logged and rethrown unchecked.
            AudioSplitSender.getInstance().requestAudioData((byte) header.fileType, header.tagId, header.contentId, header.splitIndex);
        } catch (Exception e) {
            SobLog.d(TAG, "e = " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * 处理A2DP TTS请求
     *
     * @param header 解析后的TTS请求头
     */
    public void handleContentTtsA2dpReq(FeedBleDataUtils.ParsedContentTtsHeader header) {
        SobLog.d(TAG, "A2DP tts handleContentTtsA2dpReq: fileType = " + header.fileType + ", tagId = " + header.tagId + ", contentId = " + header.contentId);
        SobLog.d(TAG, "Starting A2DP play for contentId: " + header.contentId);
        // 1. 根据contentId获取对应url
        String url = getInstance().getAudioUrl(header.fileType, header.contentId);
        // No mapping, or a non-text fileType, ends here without any reply to the device.
        if (url == null) {
            StringBuilderLogger.appendAndLog(new StringBuilder("No URL mapping for contentId: "), header.contentId, TAG);
            return;
        }
        SobLog.d(TAG, "URL mapping for contentId: " + header.contentId + " is " + url);
        // 2. 执行a2dp播放
        StarBurstSdk.getInstance().getA2dpManager().a2dpPlayStart(header.contentId, url, new IA2dpCallback() {

            // A start is answered with type, tag and content id; end and failure both answer with
            // a stop message carrying 0x00 or 0x01.
            @Override
            public void onPlayStart(String url, String songId) {
                StringBuilderLogger.appendAndLog( new StringBuilder("A2DP play started for contentId: "), header.contentId,TAG);
                // 发送带上contentId的播放回复
                AudioSplitSender.sendA2dpStartRsp((byte)header.fileType, header.tagId, header.contentId);
            }

            @Override
            public void onPlayEnd(String url, String songId) {
                StringBuilderLogger.appendAndLog(new StringBuilder("A2DP play stopped for contentId: "), header.contentId, TAG);
                // 发送停止回复（成功）
                AudioSplitSender.sendA2dpStopReq((byte)header.fileType, (byte)0x00);
            }

            @Override
            public void onPlayFail(String url, String songId) {
                StringBuilderLogger.appendAndLog(new StringBuilder("A2DP play failed for contentId: "), header.contentId, TAG);
                // 发送停止回复（失败）
                AudioSplitSender.sendA2dpStopReq((byte)header.fileType, (byte)0x01);
            }
        });
    }

    /**
     * 处理 A2DP 停止请求
     *
     */
    public void handleContentTtsA2dpStopReq() {
        SobLog.d(TAG, "handleContentTtsA2dpStopReq");
        StarBurstSdk.getInstance().getA2dpManager().a2dpPlayStop();
    }

    /**
     * 处理文件更新请求
     *
     * @param fileType 文件类型
     * @param fileId   文件ID
     * @param index    AIGC 文件序号
     */
    public void handleFileUpdateReq(int fileType, String fileId, int index) {
        SobLog.d("FeedManager", "fileType = " + fileType + ", fileId = " + fileId);
        /* aigc打包返回文件 不需要排队发送 */
        if (fileType == FILE_TYPE_INT_AIGC) {
            // AIGC bypasses the queue: the indexed file is announced at once on the calling
            // thread, or reason 1 is sent when it is missing.
            String aigcBinPath = getFeedPathByType(fileType, true, index);
            SobLog.d("FeedManager", "aigcBinPath = " + aigcBinPath);
            if (FileUtils.isFileExists(aigcBinPath)) {
                SobLog.d("FeedManager", "aigcBinPath exists");
                File aigcBinFile = new File(aigcBinPath);
                // An empty ID is sent for AIGC and for cached files.
                sendDownStartHeader(aigcBinFile, (byte) fileType, new String());
            } else {
                SobLog.d("FeedManager", "FeedPath not exists");
                sendFileUpdateFailed((byte) fileType, (byte) 0x01);
            }
            return;
        }
        // The enqueue and the idle check happen under the same lock that startNextTask uses.
        synchronized (sendQueue) {
            // The task runs later on a thread created by startNextTask; its finishing paths call
            // startNextTask so the queue moves on.
            Runnable runnable = () -> {
                // Tags are synced before each queued update, and a failed sync fails the request
                // with reason 1.
                syncTagList(new TagSyncCallback() {
                    @Override
                    public void onSuccess(LocalFeedState localState) {
                        SobLog.d(TAG, "syncTagList: onSuccess");
                        if (fileType == FILE_TYPE_INT_NEWS || fileType == FILE_TYPE_INT_JOKE) {
                            String feedPath = getFeedPathByType(fileType, true, 0);
                            SobLog.d("FeedManager", "feedPath = " + feedPath);
                            // A cached file is resent as is; it lasts until handleDownDoneRsp or
                            // the expiry cleanup deletes it.
                            if (FileUtils.isFileExists(feedPath)) {
                                SobLog.d("FeedManager", "feedPath exists");
                                File feedFile = new File(feedPath);
                                sendDownStartHeader(feedFile, (byte) fileType, new String());
                                startNextTask();
                            } else {
                                // The item count comes from text.newsCount in the device config,
                                // for jokes as well as news.
                                SobLog.d("FeedManager", "FeedPath not exists, Need to download from cloud");
                                // 组装Feed后写入文件并发送
                                assembleTextFeed(fileType, BluetoothConfigManager.getInstance().getConfig().text.newsCount, new FeedManager.TextFeedCallback() {
                                    @Override
                                    public void onSuccess(List<ContentWithTag> feedContent) {
                                        BizLog.log(new StringBuilder("assembleTextFeed: onSuccess, fileType = ").append(fileType)
                                                .append(", feedContent size = "), feedContent != null ? feedContent.size() : 0, TAG);
                                        if (feedContent != null && !feedContent.isEmpty()) {
                                            try {
                                                SobLog.d(TAG, "convert start");
                                                // Conversion goes through the static
                                                // convertToBinary; the instance check only confirms
                                                // that the converter exists.
                                                if (TextBinConveter.getInstance() == null) {
                                                    throw new IllegalStateException("TextBinConveter 实例为null，无法进行转换");
                                                }
                                                byte[] binaryData = TextBinConveter.convertToBinary(fileType, feedContent);
                                                SobLog.d(TAG, "convert end，fileBytes size = " + (binaryData != null ? binaryData.length : 0));
                                                // 新闻/段子：生成URL映射
                                                if (fileType == FILE_TYPE_INT_NEWS) {
                                                    // The tmp map is filled before the data checks
                                                    // below; on any error the catch clears both tmp
                                                    // maps.
                                                    tmpNewsAudioUrlMap = generateAudioUrlMap(fileType, feedContent);
                                                } else if (fileType == FILE_TYPE_INT_JOKE) {
                                                    tmpJokeAudioUrlMap = generateAudioUrlMap(fileType, feedContent);
                                                }
                                                if (binaryData == null || binaryData.length == 0) {
                                                    throw new IOException("转换后的二进制数据为空");
                                                }
                                                FileUtils.writeFile(feedPath, binaryData);
                                                File file = new File(feedPath);
                                                // Reading back the length confirms the whole buffer
                                                // reached disk before the file is announced.
                                                if (!file.exists() || file.length() != binaryData.length) {
                                                    throw new IOException("文件写入失败或内容不完整");
                                                }
                                                // 发送文件头
                                                File sendFile = new File(feedPath);
                                                sendDownStartHeader(sendFile, (byte) fileType, "");
                                                SobLog.d(TAG, "文件处理成功，路径=" + feedPath);
                                            } catch (Exception e) {
                                                SobLog.d(TAG, "处理内容时发生未知错误 - ");
                                                // Reason 2 marks a conversion or write failure, as
                                                // opposed to 1 for an empty feed.
                                                sendFileUpdateFailed((byte) fileType, (byte) 0x02);
                                                tmpNewsAudioUrlMap = new AudioUrlMap();
                                                tmpJokeAudioUrlMap = new AudioUrlMap();
                                            }
                                        } else {
                                            SobLog.d(TAG, "内容为空，无法处理");
                                            sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                        }
                                        // Runs after both success and failure of the conversion.
                                        startNextTask();
                                    }

                                    @Override
                                    public void onFailure(String errorMsg, int fileTypeInt, int reason) {
                                        BizLog.log(new StringBuilder("assembleTextFeed: onFailure, fileType = ").append(fileTypeInt)
                                                .append(", errorMsg = ").append(errorMsg).append(", reason = "), reason, TAG);
                                        // The reason from assembleTextFeed is cast to a byte, so
                                        // 255 goes out as 0xFF.
                                        sendFileUpdateFailed((byte) fileTypeInt, (byte) reason);
                                        startNextTask();
                                    }
                                });
                            }
                        } else if (fileType == FILE_TYPE_INT_WALLPAPER) {
                            // 判断wallpaperBinPath是否存在
                            String feedPath = getFeedPathByType(fileType, true, 0);
                            // Same reuse rule as for text files: an existing converted wallpaper
                            // is resent.
                            if (FileUtils.isFileExists(feedPath)) {
                                SobLog.d("FeedManager", "wallpaperBinPath exists");
                                // 如果文件存在，直接发送文件头
                                File feedFile = new File(feedPath);
                                sendDownStartHeader(feedFile, (byte) fileType, new String());
                                startNextTask();
                            } else {
                                SobLog.d("FeedManager", "wallpaperImgPath not exists, Need to download from cloud");
                                // 如果文件不存在，调用下载逻辑
                                getRandomUnreadWallpaper(new FeedManager.WallpaperCallback() {
                                    @Override
                                    public void onSuccess(String id, String downloadUrl) {
                                        // The PNG path is relative (wantParent false) and is
                                        // handed to the downloader as is.
                                        String path = getFeedPathByType(FILE_TYPE_INT_WALLPAPER_ORIGIN_PNG, false, 0);
                                        SobLog.d(TAG, "Downloading wallpaper at path: " + path + " for url: " + downloadUrl);
                                        // The terminal download callbacks below report a result
                                        // and then call startNextTask; onStart and onProgress do
                                        // nothing.
                                        OkHttpDownloader.getInstance(StarBurstSdk.getInstance().getSdkContext(), null).downloadUrgent(downloadUrl, path, new OkHttpDownloader.DownloadListener() {
                                            @Override
                                            public void onStart(String downloadId, File file) {
                                                // 下载开始
                                            }

                                            @Override
                                            public void onProgress(String downloadId, long downloadedBytes, long totalBytes) {
                                                // 下载进度更新
                                            }

                                            @Override
                                            public void onSuccess(String downloadId, File file) {
                                                // 下载完成
                                                try {
                                                    // 下载文件路径
                                                    String wallpaperPath = new String(file.getAbsolutePath());
                                                    // 转换后的壁纸文件路径
                                                    final String targetFilePath = getFeedPathByType(FILE_TYPE_INT_WALLPAPER, true, 0);
                                                    // Converted output goes to the wallpaper .bin path
                                                    // under feedcache; it is deleted if conversion
                                                    // fails.
                                                    final File wallpaperFile = new File(targetFilePath);
                                                    // 准备转换配置
                                                    ImageConvertConfig config = new ImageConvertConfig();
                                                    // The target size is the device's original wallpaper
                                                    // size, the same values sent in content requests.
                                                    config.targetWidth = BluetoothConfigManager.getInstance().getConfig().wallpaper.originalWidth;
                                                    config.targetHeight = BluetoothConfigManager.getInstance().getConfig().wallpaper.originalHeight;
                                                    // 获取当前 imageConverter 实例
                                                    final BaseImageConverter converter = StarBurstSdk.getInstance().getImageConverter();
                                                    // Without a converter the request fails with reason
                                                    // 1 and the queue moves on.
                                                    if (converter == null) {
                                                        SobLog.d(TAG, "图片转换器未初始化（imageConverter == null）");
                                                        // 处理初始化失败场景
                                                        sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                                        startNextTask();
                                                        return;
                                                    }
                                                    // The content id doubles as the conversion request
                                                    // id and comes back as convertedId.
                                                    converter.convert(id, wallpaperPath, targetFilePath, config, new ImageConvertCallback() {
                                                        @Override
                                                        public void onSuccess(String convertedId, String outputPath) {
                                                            SobLog.d(TAG, "图片转换成功: requestId = " + convertedId + ", 输出路径 = " + outputPath);

                                                            // 验证文件存在性
                                                            File convertedFile = new File(outputPath);
                                                            if (convertedFile.exists()) {
                                                                // The converted file is announced with the content
                                                                // id as its ID.
                                                                sendDownStartHeader(convertedFile, (byte) fileType, convertedId);
                                                            } else {
                                                                // 文件不存在，处理异常
                                                                sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                                            }

                                                            // 清理原始下载文件
                                                            if (file.exists()) {
                                                                // The downloaded PNG is no longer needed once
                                                                // conversion has finished.
                                                                boolean deleted = file.delete();
                                                                SobLog.d(TAG, "删除原始下载文件: " + file.getName() +
                                                                        ", 结果 = " + deleted);
                                                            }

                                                            // 启动下一个任务
                                                            startNextTask();
                                                        }

                                                        @Override
                                                        public void onFailure(String failedId, int errorCode, String reason) {
                                                            StringBuilderLogger.appendAndLog(new StringBuilder("图片转换失败: requestId = ").append(failedId)
                                                                    .append(", 错误码 = ").append(errorCode).append(", 原因 = "), reason, TAG);
                                                            // 转换失败，发送失败消息
                                                            sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                                            // 清理输出文件和原始下载文件
                                                            if (wallpaperFile.exists()) {
                                                                // Partial output and the download are both removed,
                                                                // so the existence check finds no .bin to reuse.
                                                                wallpaperFile.delete();
                                                            }
                                                            if (file.exists()) {
                                                                file.delete();
                                                            }
                                                            startNextTask();
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    // 处理异常，删除可能存在的文件
                                                    ExceptionLogger.logException(e, new StringBuilder("Wallpaper process failed: "), TAG);
                                                    // Exceptions while setting up conversion fail the
                                                    // request with reason 1 and drop the download.
                                                    sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                                    if (file.exists()) {
                                                        file.delete();
                                                    }
                                                    startNextTask();
                                                }
                                            }

                                            @Override
                                            public void onFailure(String downloadId, File file, Throwable t) {
                                                // 下载失败
                                                StringBuilderLogger.appendAndLog(new StringBuilder("Download failed: "), id, TAG);
                                                // Download failure and cancellation are both
                                                // reported as reason 1.
                                                sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                                startNextTask();
                                            }

                                            @Override
                                            public void onCancel(String downloadId, File file) {
                                                // 下载被取消
                                                StringBuilderLogger.appendAndLog(new StringBuilder("Download canceled: "), id, TAG);
                                                sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                                startNextTask();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        StringConcatLogger.concatAndLog("getRandomUnreadWallpaper: onFailure: ", error, TAG);
                                        sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                        startNextTask();
                                    }
                                });
                            }
                        } else {
                            // Any other type, such as a preview, fails with reason 1.
                            sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                            startNextTask();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        SobLog.d(TAG, "syncTagList: onFailure");
                        sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                        startNextTask();
                    }
                });

            };

            // A task offered while another runs waits for that task's startNextTask call.
            sendQueue.offer(runnable);
            if (!isSending) {
                startNextTask();
            }
        }
    }

    public final void startNextTask() {
        synchronized (sendQueue) {
            if (!sendQueue.isEmpty()) {
                // isSending stays true while the task runs and is cleared only by a call that
                // finds the queue empty.
                isSending = true;
                // 取出队头任务，启动子线程
                Runnable nextTask = sendQueue.poll();
                // Each task gets a new Thread rather than a slot on mExecutor.
                new Thread(nextTask).start();
            } else {
                isSending = false;
            }
        }
    }

    public void writePcmToFile(String fileName, byte[] data) {
        // A null name, or null or empty data, is ignored.
        if (fileName == null || data == null || data.length == 0) {
            return;
        }
        String filePath = getFeedPathByType(FILE_TYPE_INT_DEBUG_PCM, true, 0);
        // An empty path from getFeedPathByType means there is no target, so nothing is written.
        if (filePath == null || filePath.isEmpty()) {
            return;
        }

        // The name and extension are appended straight to the prefix path, e.g. "mic" gives <debug
        // path>mic.pcm.
        filePath += (fileName + ".pcm");
        // Append mode: repeated calls with the same name add their raw PCM to the end of one file.
        try (FileOutputStream fos = new FileOutputStream(filePath, true)) {
            fos.write(data);  // 直接写入原始PCM数据
        } catch (IOException e) {
            SobLog.d(TAG, "writePcmToFile IOException: ");
        }
    }

}
