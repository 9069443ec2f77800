/*
 * Handles the cmd 75 voice subtypes on one HandlerThread, so audioCache is only touched in the
 * order the frames arrived. A start frame resets state and opens the ASR stream. Data frames are
 * batched into sendSize chunks. A stop frame flushes the rest and stops the stream. The last ASR
 * package turns the gathered text into an AIGC request, then the first image is downloaded as a
 * PNG and converted. Every path ends in one notifyDevice call with 0 or 1. init must run before
 * handMsg, or frames are dropped.
 */
package com.pellanex.sdk.core.feed.bt;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.api.ITextToImageCallback;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.AsrRes;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.feed.aigc.TextToImageManager;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.deviceconfig.DeviceConfig;
import com.pellanex.sdk.core.feed.utils.OkHttpDownloader;
import com.pellanex.sdk.core.feed.ws.AsrWsRequestFeed;
import com.pellanex.sdk.core.image.ImageConvertCallback;
import com.pellanex.sdk.core.image.ImageConvertConfig;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Earbud voice to AI image: the device streams a spoken description on cmd 75, it is recognised
 * over AsrWsRequestFeed, the text goes to TextToImageManager, and the first image is converted to
 * the AIGC bin at index 0. The device is then told with MSG_IMAGE_READY and fetches the bin with a
 * file update request.
 */
public class AsrToAigcBtDataManager {
    public static final String TAG = "AsrToAigcBtDataManager";

    /**
     * Subtype values carried as the payload data type; FeedBleDataUtils routes 0x50 through 0x55
     * here.
     */
    public static final int MSG_VOICE_START = 0x50;
    public static final int MSG_VOICE_START_REP = 0x51;
    public static final int MSG_VOICE_DATA = 0x52;      // 音频数据，首字节后为录音数据
    public static final int MSG_VOICE_STOP = 0x54;
    public static final int MSG_VOICE_STOP_REP = 0x55;
    public static final int MSG_IMAGE_READY = 0x56;     // 手机 -> 设备：[0x56, 0 成功 / 1 失败]

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    public static volatile AsrToAigcBtDataManager instance;
    /**
     * Stays null until init; handMsg then silently drops frames.
     */
    public Handler handler;
    /**
     * Audio received but not yet forwarded; emptied after each forward and at each start.
     */
    public byte[] audioCache = new byte[0];
    /**
     * Bytes gathered before each forward: 7680 for PCM, recomputed by startAsr for opus.
     */
    public int sendSize = 7680;
    /**
     * Definite text across all result packages of one session; cleared at start.
     */
    public final StringBuilder recognizedText = new StringBuilder();

    public static AsrToAigcBtDataManager getInstance() {
        if (instance == null) {
            synchronized (AsrToAigcBtDataManager.class) {
                if (instance == null) {
                    instance = new AsrToAigcBtDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * Safe to call more than once: the thread is created only on the first call and is never quit.
     */
    public void init() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper(), this::handleMessage);
        }
    }

    /**
     * The subtype becomes msg.what, so handleMessage can switch on it, and the frame rides along
     * as obj.
     */
    public void handMsg(BleData bleData) {
        if (handler != null) {
            handler.obtainMessage(bleData.getBlePayload().getDataType(), bleData).sendToTarget();
        }
    }

    private boolean handleMessage(Message msg) {
        BleData bleData = (BleData) msg.obj;
        byte[] datas = bleData.getBlePayload().getDatas();
        // The two _REP values route here too but fall to default, since only the phone sends them.
        switch (msg.what) {
            case MSG_VOICE_START:
                // The device is answered with status 0 before the ASR stream opens.
                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(75, bleData.getHeader().getMsgId(), new byte[]{MSG_VOICE_START_REP, 0x00});
                startAsr();
                break;
            case MSG_VOICE_DATA:
                // Byte 0 of datas is the subtype itself, so only the bytes after it are audio.
                audioCache = ByteTools.addBytes(audioCache, Arrays.copyOfRange(datas, 1, datas.length));
                // Whole frames are appended, so a forwarded chunk can exceed sendSize: with
                // 1000-byte frames and sendSize 7680, the eighth frame makes 8000 bytes, which go
                // out together.
                if (audioCache.length >= sendSize) {
                    AsrWsRequestFeed.getInstance().data(audioCache);
                    audioCache = new byte[0];
                }
                break;
            case MSG_VOICE_STOP:
                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(75, bleData.getHeader().getMsgId(), new byte[]{MSG_VOICE_STOP_REP, 0x00});
                // Flushes a tail shorter than sendSize so the end of the speech still reaches the
                // recogniser.
                if (audioCache.length > 0) {
                    AsrWsRequestFeed.getInstance().data(audioCache);
                    audioCache = new byte[0];
                }
                // The image is made when the last result package arrives.
                AsrWsRequestFeed.getInstance().stop();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The audio format follows the device's record config: opus is sent as is for the server to
     * decode, PCM in 240 ms pieces.
     */
    public final void startAsr() {
        // Reset here so text or audio from an earlier session cannot mix into this one.
        recognizedText.setLength(0);
        audioCache = new byte[0];
        DeviceConfig.RecordConfig record = BluetoothConfigManager.getInstance().getConfig().audioRecord;
        OpusExtraInfo extraInfo = null;
        String codec = "raw";
        // Restored to the PCM size every time, since a previous opus session overwrote it.
        sendSize = 7680;
        if (record.encoding == DeviceConfig.AudioEncoding.OPUS) {
            codec = "opus";
            extraInfo = new OpusExtraInfo();
            extraInfo.setDecodeOpus(true);
            extraInfo.setOpusInputPackageSize(record.opusFrameSize);
            extraInfo.setOpusOutputPackageSize(record.pcmFrameSize);
            // 7680 PCM bytes are 7680 / (pcmFrameSize * 2) frames, each opusFrameSize bytes when
            // encoded: with opusFrameSize 40 and pcmFrameSize 320, 7680 * 40 / 640 = 480 bytes.
            // Multiplying first keeps integer division from truncating early.
            sendSize = 7680 * record.opusFrameSize / (record.pcmFrameSize * 2);
        }
        String language = LanguageType.ZH_CN.getLanguage();
        // The same Chinese language is passed for both language arguments.
        AsrWsRequestFeed.getInstance().start(false, language, language, false, "stream", "pcm", null, "raw", codec, extraInfo, new IWsAsrCallback() {
            @Override
            public void onAsrResult(String json) {
                AsrRes res = JsonUtils.stringToObject(json, AsrRes.class);
                // A result that fails to parse is ignored.
                if (res == null) {
                    return;
                }
                // An error result is logged and skipped whole, its last-package flag included.
                if (res.getCode() == null || res.getCode() != 200) {
                    SobLog.d(TAG, "asr error: " + res.getCode() + ", " + res.getMsg());
                    return;
                }
                // Only definite segments are kept, so text that may still change is never appended
                // twice.
                if (!TextUtils.isEmpty(res.getTextResult()) && Boolean.TRUE.equals(res.getDefinite())) {
                    recognizedText.append(res.getTextResult());
                }
                // Fires even with no text; createImage then reports failure to the device.
                if (res.isLastPackage()) {
                    createImage(recognizedText.toString());
                }
            }

            @Override
            public void onEnd() {
                SobLog.d(TAG, "asr end");
            }

            @Override
            public void onClose() {
                SobLog.d(TAG, "asr close");
            }

            @Override
            public void onError(int code, String msg) {
                SobLog.d(TAG, "asr onError: " + code + ", " + msg);
                // An ASR error ends the session as a failure for the device.
                notifyDevice(1);
            }
        });
    }

    public final void createImage(String prompt) {
        SobLog.d(TAG, "createImage: " + prompt);
        // An empty prompt reports failure without any AIGC request.
        if (TextUtils.isEmpty(prompt)) {
            notifyDevice(1);
            return;
        }
        // The same size is used both to generate and to convert the image.
        DeviceConfig.ImageConfig image = BluetoothConfigManager.getInstance().getConfig().aiImage;
        TextToImageManager.getInstance().startTextToImage(prompt, image.originalWidth, image.originalHeight, 0, new ITextToImageCallback() {
            @Override
            public void onCreated(String taskId) {
                SobLog.d(TAG, "aigc created: " + taskId);
            }

            @Override
            public void onProcessing(String taskId, int pollCount) {
            }

            @Override
            public void onSuccess(String taskId, List<String> imageUrls) {
                // Only the first url is used; an empty list counts as failure.
                if (imageUrls == null || imageUrls.isEmpty()) {
                    notifyDevice(1);
                } else {
                    downloadAndConvert(taskId, imageUrls.get(0), image);
                }
            }

            @Override
            public void onError(String taskId, int code, String msg) {
                SobLog.d(TAG, "aigc error: " + code + ", " + msg);
                notifyDevice(1);
            }

            @Override
            public void onCanceled(String taskId, boolean canceled) {
                // Cancellation is reported as failure whatever the flag says.
                notifyDevice(1);
            }
        });
    }

    public final void downloadAndConvert(String taskId, String url, DeviceConfig.ImageConfig image) {
        // Index 0 PNG path, resolved under the downloader's base directory.
        String pngPath = FeedManager.getFeedPathByType(FeedManager.FILE_TYPE_INT_AIGC_ORIGIN_PNG, false, 0);
        // getInstance arguments count only on the first call anywhere in the process; null means
        // the SDK file root.
        OkHttpDownloader.getInstance(StarBurstSdk.getInstance().getSdkContext(), null).downloadUrgent(url, pngPath, new OkHttpDownloader.DownloadListener() {
            @Override
            public void onStart(String id, File file) {
            }

            @Override
            public void onProgress(String id, long downloadedBytes, long totalBytes) {
            }

            @Override
            public void onSuccess(String id, File file) {
                ImageConvertConfig config = new ImageConvertConfig();
                config.targetWidth = image.originalWidth;
                config.targetHeight = image.originalHeight;
                // The bin is written at index 0, the file the device then asks for.
                String binPath = FeedManager.getFeedPathByType(FeedManager.FILE_TYPE_INT_AIGC, true, 0);
                StarBurstSdk.getInstance().getImageConverter().convert(taskId, file.getAbsolutePath(), binPath, config, new ImageConvertCallback() {
                    @Override
                    public void onSuccess(String imageId, String outputPath) {
                        // The PNG is deleted after conversion either way; only the bin is kept.
                        file.delete();
                        notifyDevice(0);
                    }

                    @Override
                    public void onFailure(String imageId, int errorCode, String reason) {
                        SobLog.d(TAG, "convert failed: " + errorCode + ", " + reason);
                        file.delete();
                        notifyDevice(1);
                    }
                });
            }

            @Override
            public void onFailure(String id, File file, Throwable t) {
                // Download failure and cancel both report 1.
                notifyDevice(1);
            }

            @Override
            public void onCancel(String id, File file) {
                notifyDevice(1);
            }
        });
    }

    public final void notifyDevice(int result) {
        // Sent as a new request rather than an answer, because there is no device msgId to echo.
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, new byte[]{MSG_IMAGE_READY, (byte) result});
    }
}
