/*
 * Process-wide entry point that sets up the SDK's networking, preferences and feature managers
 * from an app Context, starts voice activity detection with retry, and holds replaceable
 * components. init must run first, since it stores the Context that getSdkContext,
 * getAudioRecorder and getClientApi pass on, and it configures the shared HTTP client and the VAD
 * engine. The A2DP manager, image converter, audio recorder and Opus encoder each have a setter,
 * and three of the four getters fall back to a default when none was set. Sync flags live in a
 * StarburstConfig instance, while the custom prompt, debug map and text-sync flag go to static
 * fields.
 */
package com.pellanex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.obmetor.rsvad.Config;
import com.obmetor.rsvad.InitCallback;
import com.obmetor.rsvad.RSVad;
import com.pellanex.sdk.api.IStarBurstClientApi;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.log.LoggerInterceptor;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.AsrBtDataManager;
import com.pellanex.sdk.core.asr.HttpRequestManager;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.feed.a2dp.BaseA2dpManager;
import com.pellanex.sdk.core.feed.a2dp.SecondA2dpManager;
import com.pellanex.sdk.core.feed.bt.AsrToAigcBtDataManager;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.ws.AsrWsRequestFeed;
import com.pellanex.sdk.core.image.BaseImageConverter;
import com.pellanex.sdk.core.image.DefaultImageConverter;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.core.opus.BaseOpusEncoder;
import com.pellanex.sdk.core.recorder.BaseAudioRecorder;
import com.pellanex.sdk.core.recorder.StarburstAudioRecorder;
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager;
import com.pellanex.sdk.utils.SdkSpUtils;
import com.pellanex.sdk.utils.SobLog;
import com.pellanex.sdk.utils.StarburstConfig;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class StarBurstSdk {
    public static final String TAG = "StarBurstSdk";

    public Context mContext;

    public StarburstConfig mConfig = new StarburstConfig();
    public BaseA2dpManager mA2dpManager;
    public BaseImageConverter baseImageConverter;
    public BaseAudioRecorder baseAudioRecorder;
    public BaseOpusEncoder baseOpusEncoder;
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    public static volatile StarBurstSdk sInstance;



    /**
     * The first check skips locking once the instance exists; the second, inside the lock, stops
     * two racing threads from each creating one.
     */
    public static StarBurstSdk getInstance() {
        if (null == sInstance) {
            synchronized (StarBurstSdk.class) {
                if (null == sInstance) {
                    sInstance = new StarBurstSdk();
                }
            }
        }
        return sInstance;
    }

    /**
     * Order matters: the Context and app id are stored first, then the time sync and shared HTTP
     * client, then each manager, and the VAD engine last. A null context throws
     * IllegalArgumentException after the app id and log line are already written. isDebug is
     * passed twice to AiAgentSdk and turns VAD debug on; false leaves the VAD debug setting
     * untouched.
     */
    public void init(Context context, boolean isDebug, String appId) {
        this.mContext = context;
        AuthApiImpl.appId = appId;
        SobLog.d(TAG, "init " + isDebug + ", SDK Version: 6.3.1");
        if (this.mContext == null) {
            throw new IllegalArgumentException("context must be not null.");
        }
        NtpTimeSync.syncTime();
        // Connect and read time out after 10 s each and writes after 60 s; every call passes
        // through LoggerInterceptor under this class's tag.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10_000L, TimeUnit.MILLISECONDS)
                .readTimeout(10_000L, TimeUnit.MILLISECONDS)
                .writeTimeout(60_000L, TimeUnit.MILLISECONDS)
                .addInterceptor(new LoggerInterceptor(TAG, true))
                .build();
        // Installs the client for OkHttpUtils before any manager below is initialised.
        OkHttpUtils.initClient(okHttpClient);
        SdkSpUtils.getInstance().init(mContext);
        AsrWsRequestFeed.getInstance().init(mContext);
        AiAgentSdk.getInstance().init(context, isDebug, isDebug);
        AsrBtDataManager.getInstance().init();
        AsrToAigcBtDataManager.getInstance().init();
        HttpRequestManager.getInstance().init(context);
        VoiceChatBtDataManager.getInstance().init();
        if (isDebug) {
            RSVad.isDebug(true);
        }
        initStarburstVad();
    }

    /**
     * Retry schedule: the delay before retry n, counting from 0, is 500 ms times 2^n, capped at 10
     * s, with at most 5 retries after the first attempt.
     */
    public static final long VAD_INIT_BASE_DELAY = 500L;
    public static final long VAD_INIT_MAX_DELAY = 10_000L;
    public static final int VAD_INIT_MAX_RETRY = 5;

    /**
     * Counts the retries already scheduled in the current round; reset to 0 by initStarburstVad
     * and by a successful attempt.
     */
    public int vadInitRetryCount = 0;
    /**
     * Set by the VAD callback: true after a successful attempt, false after each failure.
     */
    public boolean isVadInited;
    /**
     * Bound to the main looper, so every retry re-enters initStarburstVadInternal on the main
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts a fresh round with the full retry budget, then makes the first attempt.
     */
    public final void initStarburstVad() {
        vadInitRetryCount = 0;
        initStarburstVadInternal();
    }

    /**
     * Builds the detector settings and makes one init attempt. The callback either records success
     * or schedules the next attempt on the handler.
     */
    public final void initStarburstVadInternal() {
        Config config = new Config();
        // These thresholds and lengths are rebuilt unchanged on every retry.
        config.speech_noise_thres = 0.9f;
        config.min_speech_length = 240;
        config.silence_detected_length = 900;
        config.rule1_min_trailing_silence = 480;
        config.rule2_min_trailing_silence = 900;
        config.rule3_min_trailing_silence = 900;
        config.rule4_min_trailing_silence = 640;
        config.rule5_min_trailing_silence = 320;
        config.rule6_min_trailing_silence = 320;
        RSVad.init(mContext, "YOUR_RSVAD_API_KEY", config, new InitCallback() {
            @Override
            public void onSuccess(int statusCode, Object data) {
                isVadInited = true;
                vadInitRetryCount = 0;
                SobLog.d(TAG, "vad init success");
            }

            @Override
            public void onFailure(int errorCode, String message) {
                isVadInited = false;
                SobLog.d(TAG, "vad init failed, errorCode = " + errorCode + ", errorMessage = " + message + ", currentRetry = " + vadInitRetryCount);
                // The count is checked before it is incremented, so the first attempt plus five
                // retries run. After the sixth failure the count is already 5 and retrying stops.
                if (vadInitRetryCount >= VAD_INIT_MAX_RETRY) {
                    SobLog.d(TAG, "vad init reach max retry times (" + VAD_INIT_MAX_RETRY + "), stop retry");
                    return;
                }
                // exponential backoff, capped at VAD_INIT_MAX_DELAY
                long delay = VAD_INIT_BASE_DELAY * (long) Math.pow(2, vadInitRetryCount);
                // Worked: counts 0 to 4 give delays of 500, 1000, 2000, 4000 and 8000 ms.
                if (delay > VAD_INIT_MAX_DELAY) {
                    delay = VAD_INIT_MAX_DELAY;
                }
                // Incremented before posting, so the log line and the next failure both see the
                // number of the retry now in flight.
                vadInitRetryCount++;
                SobLog.d(TAG, "schedule vad init retry #" + vadInitRetryCount + " after " + delay + " ms");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initStarburstVadInternal();
                    }
                }, delay);
            }
        });
    }

    /**
     * set your own a2dp manager.
     *
     * @param a2dpManager
     */
    public void setA2dpManager(BaseA2dpManager a2dpManager) {
        SobLog.d(TAG, "a2dp manager ==> " + a2dpManager);
        mA2dpManager = a2dpManager;
    }

    /**
     * get a2dp manager. if set, will beUsed for custom else will use the default one
     *
     * @return the a2dp manager
     */
    public BaseA2dpManager getA2dpManager() {
        // The default is created once and cached in the field, so later calls get the same
        // instance until setA2dpManager replaces it.
        if (null == mA2dpManager) {
            SobLog.d(TAG, "getA2dpManager ==> default, Please setA2dpManager first");
            mA2dpManager = new SecondA2dpManager();
        }
        return mA2dpManager;
    }

    /**
     * set your own image converter.
     *
     * @param imageConverter
     */
    public void setImageConverter(BaseImageConverter imageConverter) {
        SobLog.d(TAG, "image converter ==> " + imageConverter);
        baseImageConverter = imageConverter;
    }

    /**
     * get your own image converter if set, else the default one
     *
     * @return the image converter
     */
    public BaseImageConverter getImageConverter() {
        SobLog.d(TAG, "getImageConverter ==> " + baseImageConverter);
        // Same lazy default as the A2DP manager. The log line above prints null on the call that
        // creates it.
        if (null == baseImageConverter) {
            SobLog.d(TAG, "getImageConverter ==> default, Please setImageConverter first");
            baseImageConverter = new DefaultImageConverter();
        }
        return baseImageConverter;
    }

    public void setAudioRecorder(BaseAudioRecorder audioRecorder) {
        this.baseAudioRecorder = audioRecorder;
    }

    public BaseAudioRecorder getAudioRecorder() {
        // Nothing is cached here: each call asks StarburstAudioRecorder.getInstance with the
        // stored Context, which is null if init has not run.
        if (null == this.baseAudioRecorder) {
            return StarburstAudioRecorder.getInstance(mContext);
        } else {
            return baseAudioRecorder;
        }
    }

    public void setOpusEncoder(BaseOpusEncoder opusEncoder) {
        this.baseOpusEncoder = opusEncoder;
    }

    public BaseOpusEncoder getOpusEncoder() {
        // There is no default, so this returns null until setOpusEncoder is called.
        return this.baseOpusEncoder;
    }

    public boolean isSupportA2dp() {
        // Reads the Bluetooth device config, where any non-zero isSupportA2dp value counts as
        // supported.
        return BluetoothConfigManager.getInstance().getConfig().audioPlay.isSupportA2dp != 0;
    }

    /**
     * get the sdk context
     *
     * @return the sdk context
     */
    public Context getSdkContext() {
        // Only logs when init has not run, and the caller still receives null.
        if (null == mContext) {
            Log.e(TAG, "SDK not initialized, call init() first.");
        }
        return mContext;
    }

    public void user_custom_prompt_init(String userCustomPrompt) {
        // Writes a static field, so the prompt is shared across the process rather than held by
        // this instance.
        StarburstConfig.customPrompt = userCustomPrompt;
    }

    public void startDebugWithConfig(HashMap<String, String> config) {
        // The map is serialised with Gson only for the log line; the same map object is stored
        // statically, so later changes to it are seen.
        SobLog.d(TAG, "startDebugWithConfig ==> " + new Gson().toJson(config));
        StarburstConfig.debugConfig = config;
    }

    public void setEnableEarbudsSwitchSync(boolean bool) {
        mConfig.setEnableEarbudsSwitchSync(bool);
    }

    public void setEnableTextSync(boolean bool) {
        SobLog.d(TAG, "setEnableTextSync ==> " + bool);
        mConfig.setEnableTextSync(bool);
        // The returned instance is dropped; the flag below is a static field set directly on the
        // class.
        BleMsgManager.getInstance();
        BleMsgManager.FEATURE_IS_SYNC_TEXT = bool;
    }

    public void setEnableEmotionSync(boolean bool) {
        mConfig.setEnableEmotionSync(bool);
    }

    public boolean getEnableEarbudsSwitchSync() {
        return mConfig.getEnableEarbudsSwitchSync();
    }

    public boolean getEnableTextSync() {
        return mConfig.getEnableTextSync();
    }

    public boolean getEnableEmotionSync() {
        return mConfig.getEnableEmotionSync();
    }

    public IStarBurstClientApi getClientApi() {
        // Passes the stored Context, which is null before init.
        return StarBurstClientApiImpl.getInstance(mContext);
    }
}
