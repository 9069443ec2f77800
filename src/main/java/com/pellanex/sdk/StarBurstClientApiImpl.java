/*
 * Serves as the SDK's client entry point: it returns the feature managers and runs device
 * authentication. connect stores the credentials in AuthApiImpl's static fields and then gets a
 * device secret from one of three places: the built-in dsMap, the hex file starburst.auth in a
 * directory the caller supplies, or device registration followed by writing that file. realConnect
 * then signs a token request with HMAC-SHA256. On success it derives a business signature and
 * reports to the IConnectionCallback. setConnectionCallback should be called before connect,
 * because every outcome is reported only through that callback.
 */
package com.pellanex.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.pellanex.sdk.api.IConnectionCallback;
import com.pellanex.sdk.api.IDeviceManagerApi;
import com.pellanex.sdk.api.IFileProcessingManager;
import com.pellanex.sdk.api.IRegisterCallback;
import com.pellanex.sdk.api.ISpeakerListCallback;
import com.pellanex.sdk.api.IStarBurstClientApi;
import com.pellanex.sdk.api.ITextToImageCallback;
import com.pellanex.sdk.api.ITextToImageManager;
import com.pellanex.sdk.api.IVoiceChatManager;
import com.pellanex.sdk.api.IVoiceCloneManager;
import com.pellanex.sdk.business.DeviceManager;
import com.pellanex.sdk.business.FileProcessingManager;
import com.pellanex.sdk.business.MultiModalChatManager;
import com.pellanex.sdk.business.SpeechProcessingManager;
import com.pellanex.sdk.business.VoiceChatManager;
import com.pellanex.sdk.business.VoiceCloneManager;
import com.pellanex.sdk.utils.AesCbcTools;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.common.utils.SignUtils;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.AsrBtDataManager;
import com.pellanex.sdk.core.asr.AsrWsRequest;
import com.pellanex.sdk.core.asr.AudioRecorder;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.StarBurstAuthImpl;
import com.pellanex.sdk.core.auth.api.IConnectCallback;
import com.pellanex.sdk.core.auth.callback.IDeviceRegisterCallback;
import com.pellanex.sdk.core.auth.callback.TokenReceivedCallback;
import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;
import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;
import com.pellanex.sdk.core.feed.aigc.TextToImageManager;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.core.voicechat.VoiceChatWs;
import com.pellanex.sdk.req.VcData;
import com.pellanex.sdk.utils.SdkSpUtils;
import com.pellanex.sdk.utils.SobLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class StarBurstClientApiImpl implements IStarBurstClientApi {
    /**
     * -2001 marks secret-decode and token failures and -2000 marks registration or secret-save
     * failures; connect also reports -1 when there is neither a path nor a dsMap entry.
     */
    public static final int ERROR_CODE_CONNECT_AUTH_ERROR = -2001;
    public static final int ERROR_CODE_CONNECT_REGISTER_ERROR = -2000;
    public static String TAG = "StartBurstApiImpl";
    /**
     * Replaced by every getInstance call. hasAuthentication, getPhoneFingerprint and release all
     * depend on it being set.
     */
    public Context mContext;
    /**
     * Built once in the constructor, with a body-level logging interceptor that sends each HTTP
     * log message to SobLog under TAG.
     */
    public OkHttpClient okHttpClient;
    /**
     * Eagerly created shared instance; getInstance always returns this object.
     */
    public final static StarBurstClientApiImpl sInstance = new StarBurstClientApiImpl();

    public static final String STARBURST_AUTH_FILE_NAME = "starburst.auth";
    
    public int asrResultType = 0;
    public AudioRecorder recorder;
    //DS 加密 DS 存储在文件中以及 使用的时候 解密 aes CBC
    public final HashMap<String, String> dsMap = new HashMap<String, String>() {{
        put("TRANS_001", "DEVICE_SECRET_PLACEHOLDER_01");
        put("ADB_03", "DEVICE_SECRET_PLACEHOLDER_02");
        put("ADB_02", "DEVICE_SECRET_PLACEHOLDER_03");
        put("ADB_01", "DEVICE_SECRET_PLACEHOLDER_04");
        put("multi_01", "DEVICE_SECRET_PLACEHOLDER_05");
        put("112233445566", "DEVICE_SECRET_PLACEHOLDER_06");
        put("AUG_SVAD", "DEVICE_SECRET_PLACEHOLDER_07");
        put("AUG_ENDW2", "DEVICE_SECRET_PLACEHOLDER_08");
        put("FA0011111938", "DEVICE_SECRET_PLACEHOLDER_09");
        put("AUG_ENDW_3", "DEVICE_SECRET_PLACEHOLDER_10");
        put("YANSHI_01", "DEVICE_SECRET_PLACEHOLDER_11");
        put("test_hgy1", "DEVICE_SECRET_PLACEHOLDER_12");
    }};
    /**
     * Forwards each AuthApiImpl connection event to mConnectionCallback. The field is read when
     * the event arrives, so a callback set later still receives events without registering again.
     */
    public final IConnectCallback mConnectCallback = new IConnectCallback() {
        
        @Override
        public void onAuthentication() {
            SobLog.d(TAG, "onAuthentication--" + mConnectionCallback);
            if (mConnectionCallback != null) {
                mConnectionCallback.onAuthentication();
            }
        }
        
        @Override
        public void onIotDisconnected() {
            SobLog.d(TAG, "onIotDisconnected--");
            if (mConnectionCallback != null) {
                mConnectionCallback.onIotDisconnected();
            }
        }

        @Override
        public void onIotConnectFailure(String message, int code) {
            if (mConnectionCallback != null) {
                mConnectionCallback.onIotConnectFailure(message, code);
            }
        }

        @Override
        public void onIotConnected() {
            SobLog.d(TAG, "onIotConnected--" + mConnectionCallback);
            if (mConnectionCallback != null) {
                mConnectionCallback.onIotConnected();
            }
        }
    };

    public StarBurstClientApiImpl() {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(message -> SobLog.d(TAG, message));
        // 日志等级
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(logInterceptor);
            okHttpClient = builder.build();
        }
    }

    /**
     * The most recent caller's context replaces the previous one on the shared instance.
     */
    public static IStarBurstClientApi getInstance(Context context) {
        sInstance.mContext = context;
        return sInstance;
    }

    /**
     * Stays null until setConnectionCallback is called. Every report path checks for null, so
     * results are dropped without notice when nothing is registered.
     */
    public IConnectionCallback mConnectionCallback = null;

    @Override
    public String getDeviceName() {
        return AuthApiImpl.deviceName;
    }

    @Override
    public void setConnectionCallback(IConnectionCallback connectionCallback) {
        mConnectionCallback = connectionCallback;
        AuthApiImpl.getInstance(mContext).addLpConnectStateCallback(mConnectCallback);
    }

    @Override
    public boolean hasAuthentication() {
        // True only when AuthApiImpl holds a successful authentication and a context is set.
        return AuthApiImpl.isAuthSuccess() && mContext != null;
    }

    @Override
    public List<VcData> getChatCache() {
        return SdkSpUtils.getInstance().getMsgList();
    }


    @Override
    public MultiModalChatManager getMultiModalChatManager() {
        return MultiModalChatManager.getInstance(mContext);
    }

    @Override
    public void getVcSpeakerList(ISpeakerListCallback callback) {
        // Without authentication this returns without calling the callback, so the caller gets no
        // reply at all.
        if (!hasAuthentication()) {
            SobLog.d(TAG, "not Authentication-");
            return;
        }
        VoiceChatWs.getInstance().getSpeakerList(callback);
    }

    @Override
    public void startTextToImage(String content, int w, int h, int style, ITextToImageCallback callback) {
        TextToImageManager.getInstance().startTextToImage(content, w, h, style, callback);
    }

    @Override
    public void queryByTaskId(String taskId, ITextToImageCallback callback) {
        TextToImageManager.getInstance().queryByTaskId(taskId, callback);
    }

    @Override
    public void cancelTextToImage(String taskId) {
        TextToImageManager.getInstance().cancelTextToImage(taskId);
    }

    @Override
    public IVoiceChatManager getVoiceChatManager() {
        return VoiceChatManager.getInstance(mContext);
    }

    @Override
    public IVoiceCloneManager getVoiceCloneManager() {
        return VoiceCloneManager.getInstance(mContext);
    }

    @Override
    public IDeviceManagerApi getDeviceManager() {
        return DeviceManager.getInstance();
    }

    @Override
    public IFileProcessingManager getFileProcessingManager() {
        return FileProcessingManager.INSTANCE;
    }

    @Override
    public ITextToImageManager getTextToImageManager() {
        return TextToImageManager.getInstance();
    }

    @Override
    public SpeechProcessingManager getSpeechProcessingManager() {
        return SpeechProcessingManager.getInstance(mContext);
    }


    @Override
    public void disconnect() {
        AuthApiImpl.getInstance(mContext).disconnect();
    }

    /**
     * 连接
     *
     * @param deviceName   设备名字
     * @param productKey   产品key
     * @param productSecret  产品密钥
     * @param customFavoritePath 必填 （本地存储ds路径）
     */
    @Override
    public void connect(String deviceName, String productKey, String productSecret, String customFavoritePath) {
        // A different device name clears the cached token, its expiry and the auth flag. For
        // example, connecting "A" and then "B" resets the state, so onAuthentication fires again
        // for "B". Reconnecting "A" with "A" keeps the existing token.
        if (!TextUtils.equals(deviceName, AuthApiImpl.deviceName)) {
            AuthApiImpl.token = null;
            AuthApiImpl.expireTime = 0;
            AuthApiImpl.setIsAuthSuccess(false);
        }
        
        AuthApiImpl.deviceName = deviceName;
        AuthApiImpl.productKey = productKey;
        AuthApiImpl.productSecret = productSecret;
        
        
        // Continues when a storage path is given or dsMap has a secret for this device. If the
        // path is null, java.io.File treats the null parent as absent and resolves starburst.auth
        // on its own.
        if (!TextUtils.isEmpty(customFavoritePath) || !TextUtils.isEmpty(dsMap.get(deviceName))) {
            //读取本地文件信息 starburst.auth
            String decodeDs = readContentFromFile(new File(customFavoritePath ,STARBURST_AUTH_FILE_NAME));
            SobLog.d(TAG, "(connect)read file:ds -> " + decodeDs);
            // readContentFromFile returns null for a missing or unreadable file. The dsMap check
            // lets mapped devices continue even then, because decodeDs returns their map entry
            // first.
            if (!TextUtils.isEmpty(decodeDs) || !TextUtils.isEmpty(dsMap.get(deviceName))) {
                //解码
                String originDs = decodeDs(decodeDs);
                AuthApiImpl.deviceSecret = originDs;
                // An empty or null result covers a decryption exception in decodeDs, which then
                // returns null.
                if (!TextUtils.isEmpty(originDs)) {
                    //获取token 建立连接
                    realConnect(deviceName, productKey, AuthApiImpl.deviceSecret);
                } else {
                    if (mConnectionCallback != null) {
                        mConnectionCallback.onIotConnectFailure("ds decode fail", ERROR_CODE_CONNECT_AUTH_ERROR);
                    }
                }
            } else {
                // Reached when the file gave no content and dsMap has no entry, so a new device
                // secret is requested from the server.
                SobLog.d(TAG, "(connect)ds is null, register!");
                // 进行注册
                register(deviceName, productKey, productSecret, new IRegisterCallback() {
                    @Override
                    public void onRegisterSuccess(String deviceSecret) {
                        // The secret is encrypted, written, read back and decrypted before it is
                        // used. realConnect therefore gets the value that later connects will read
                        // from the file.
                        if (!TextUtils.isEmpty(deviceSecret)) {
                            //加密
                            String encodeDs = encodeDs(deviceSecret);
                            //存储在文件中
                            boolean isSaved = saveAuthFile(encodeDs, customFavoritePath);
                            SobLog.d(TAG, "(connect)onRegisterSuccess:saveAuthFile -> " + isSaved);
                            if (isSaved) {
                                //读取本地文件信息 starburst.auth
                                String decodeDs = readContentFromFile(new File(customFavoritePath , STARBURST_AUTH_FILE_NAME));
                                SobLog.d(TAG, "(connect)onRegisterSuccess:read from file -> " + decodeDs);
                                //解码
                                String originDs = decodeDs(decodeDs);
                                //获取token 建立连接
                                AuthApiImpl.deviceSecret = originDs;
                                // Connects with the value read back and decoded, not with the raw
                                // deviceSecret parameter.
                                realConnect(deviceName, productKey, originDs);
                            } else {
                                if (mConnectionCallback != null) {
                                    mConnectionCallback.onIotConnectFailure("deviceSecret save error", ERROR_CODE_CONNECT_REGISTER_ERROR);
                                }
                            }
                        } else {
                            if (mConnectionCallback != null) {
                                mConnectionCallback.onIotConnectFailure("register error, deviceSecret is null", ERROR_CODE_CONNECT_REGISTER_ERROR);
                            }
                        }
                    }

                    @Override
                    public void onRegistered() {
                        
                    }

                    @Override
                    public void onFail(String message) {
                        if (mConnectionCallback != null) {
                            mConnectionCallback.onIotConnectFailure(message, ERROR_CODE_CONNECT_REGISTER_ERROR);
                        }
                    }
                });
            }
        } else {
            // Reached only when the path is empty and dsMap has no secret for this device name.
            if (mConnectionCallback != null) {
                mConnectionCallback.onIotConnectFailure("customFavoritePath is null", -1);
            }
        }
    }

    /**
     * Signs with AuthApiImpl's static productKey, deviceName and deviceSecret, not with the
     * parameters; the parameters are sent only in the token request. With productKey "pk",
     * deviceName "dn" and timestamp 1000, the signed text is
     * "clientIdpk.dndeviceNamednproductKeypktimestamp1000".
     */
    public final void realConnect(String deviceName, String productKey, String deviceSecret) {
        // 获取时间戳
        long timestamp = NtpTimeSync.getAdjustedTime();
        // 认证请求
        String signContent = String.format("clientId%s.%sdeviceName%sproductKey%stimestamp%d",
                AuthApiImpl.productKey, AuthApiImpl.deviceName, AuthApiImpl.deviceName, AuthApiImpl.productKey, timestamp);
        SobLog.d(TAG, "signContent = " + signContent);
        // 使用 deviceSecret 对 signContent 进行 HMAC-SHA256 签名
        String sign = SignUtils.hmacSHA256(AuthApiImpl.deviceSecret, signContent);

        SobLog.d(TAG, "sign = " + sign);
        StarBurstAuthImpl.getInstance().getTokenInfo(
                productKey, deviceName, sign, "hmacsha256",
                timestamp,
                new TokenReceivedCallback() {
                    @Override
                    public void onTokenReceived(GetTokenResponseBean getTokenResponseBean) {
                        if (mConnectionCallback != null) {
                            // 获取businessSign
                            // 使用 deviceSecret 对 signContent 进行 HMAC-SHA256 签名
                            if (mConnectionCallback != null) {
                                // A null response or an empty token falls through to the "token
                                // empty" failure with code -2001.
                                if (getTokenResponseBean != null && !TextUtils.isEmpty(getTokenResponseBean.getToken())) {
                                    AuthApiImpl.token = getTokenResponseBean.getToken();
                                    AuthApiImpl.expireTime = getTokenResponseBean.getExpireTime();
                                    // A fresh timestamp is taken for the business signature, which
                                    // is keyed by the deviceSecret parameter. It signs the appId
                                    // held before this response, because the response's appId is
                                    // stored only afterwards, below.
                                    long timestamp = NtpTimeSync.getAdjustedTime();
                                    String signContent = String.format("appId=%s&token=%s&productKey=%s&deviceName=%s&timestamp=%d", AuthApiImpl.appId, AuthApiImpl.token, productKey, deviceName, timestamp);

                                    AuthApiImpl.businessSign = SignUtils.hmacSHA256(deviceSecret, signContent);
                                    // Stores the exact timestamp used in businessSign, as a
                                    // string, alongside the signature.
                                    AliAgentImpl.sGetSignTimestamp = String.valueOf(timestamp);
                                    // Authentication and connected events fire only on the change
                                    // from not-authenticated to authenticated. A repeat token
                                    // fetch for the same device name updates the token and
                                    // signature without notifying.
                                    if (!AuthApiImpl.isAuthSuccess()) {
                                        AuthApiImpl.setIsAuthSuccess(true);
                                        mConnectionCallback.onAuthentication();
                                        mConnectionCallback.onIotConnected();
                                    }

                                    if (!TextUtils.isEmpty(getTokenResponseBean.getAppId())) {
                                        AuthApiImpl.appId = getTokenResponseBean.getAppId();

                                    }

                                } else {
                                    mConnectionCallback.onIotConnectFailure("token empty", ERROR_CODE_CONNECT_AUTH_ERROR);
                                }

                            }
                        }
                    }

                    @Override
                    public void onTokenReceivedFailed(String errMsg) {
                        // The server's error text is passed on with a "getToken failed: " prefix.
                        if (mConnectionCallback != null) {
                            mConnectionCallback.onIotConnectFailure("getToken failed: " + errMsg, ERROR_CODE_CONNECT_AUTH_ERROR);
                        }
                    }
                }
        );
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // Does nothing unless a context was supplied. Otherwise it releases ASR data, clears
        // stored auth info, closes Bluetooth messaging, the voice chat socket, multimodal chat and
        // the ASR socket, then drops recorder listeners.
        if (mContext == null) {
            return;
        }
        SobLog.d(TAG, "release");
        AsrBtDataManager.getInstance().release();
        AuthInfoManager.clearAuthInfo(mContext);
        AiAgentSdk.getInstance().closeBtMsg();
        VoiceChatWs.getInstance().release();
        getMultiModalChatManager().release();
        AsrWsRequest.getInstance().release();
        StarBurstSdk.getInstance().getAudioRecorder().clearListeners();
    }

    /**
     * Registration signature keyed by productSecret. With deviceName "dn", productKey "pk" and
     * timestamp "1000", the signed text is "deviceNamednproductKeypkrandom1000". On any exception
     * it logs and returns an empty string.
     */
    public final String generateRegisterSign(String productSecret, String deviceName, String productKey, String timestamp) {
        try {
            String signStringFormat = "deviceName%sproductKey%srandom%s";
            String signContent = String.format(
                    signStringFormat,
                    deviceName,
                    productKey,
                    timestamp
            );
            SobLog.d(TAG, " signContent = " + signContent);

            return SignUtils.hmacSHA256(productSecret, signContent);
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("Error generating sign: "), TAG);
        }

        return "";
    }

    /**
     * 获取手机指纹
     */
    public final String getPhoneFingerprint() {
        // Needs a non-null mContext. The parts are joined with no separators, so the result
        // changes if any part changes, including the device name passed to connect.
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String fingerprint = Build.BRAND
                + Build.MODEL
                + Build.HARDWARE
                + androidId
                + AuthApiImpl.deviceName;
        return fingerprint;
    }

    /**
     * Lookup uses AuthApiImpl.deviceName, which connect and register set before calling this.
     * Otherwise the MD5 of the phone fingerprint gives a 16-byte value that serves as both the AES
     * key and the IV. The hex input is turned into bytes, decrypted and read as UTF-8. Any
     * exception, such as a null input, returns null.
     */
    public final String decodeDs(String encodedDs) {
        if (!TextUtils.isEmpty(dsMap.get(AuthApiImpl.deviceName))) {
            return dsMap.get(AuthApiImpl.deviceName);
        }
        String originalDs = null;
        try {
            // MD5 always yields 16 bytes, which fixes the key length no matter how long the
            // fingerprint text is.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // 通过某种方式获取手机指纹作为密钥
            messageDigest.update(getPhoneFingerprint().getBytes());
            byte[] key = messageDigest.digest();
            // 解密过程
            SobLog.d(TAG, "(decodeDs)origin ds -> " + encodedDs);
            byte[] decryptedDs = AesCbcTools.decodeByCBC(key, key, ByteTools.hexToByteArr(encodedDs));
            originalDs = ByteTools.getString(decryptedDs, "UTF8");
            return originalDs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return originalDs;
    }

    /**
     * Does the reverse of decodeDs with the same fingerprint-derived key and IV. The ciphertext is
     * returned as a hex string so it can be stored as one line of text. Any exception returns
     * null.
     */
    public final String encodeDs(String ds) {
        String encryptedDsHex = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // 通过某种方式获取手机指纹作为密钥
            messageDigest.update(getPhoneFingerprint().getBytes());
            byte[] key = messageDigest.digest();
            // 加密过程
            byte[] encryptedDs = AesCbcTools.encodeByCBC(key, key, ds.getBytes());
            encryptedDsHex = ByteTools.byteArrToHex(encryptedDs);
            SobLog.d(TAG, "(encodeDs)final ds ->" + encryptedDsHex);
            return encryptedDsHex;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedDsHex;
    }

    /**
     * Overwrites starburst.auth in the given directory, because append is false. It returns true
     * only if the write and flush finish. A failure while closing is logged but does not change a
     * true result.
     */
    public final boolean saveAuthFile(String content, String customFavoritePath) {
        SobLog.d(TAG, "(saveAuthFile)path -> " + customFavoritePath + ", content -> " + content);
        // 创建一个新文件
        File newFile = new File(customFavoritePath, STARBURST_AUTH_FILE_NAME);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(newFile, false);
            // 写入内容
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
            fileOutputStream.write(contentBytes);
            // 刷新缓冲区
            fileOutputStream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭文件输出流
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Lines are joined with their line terminators removed, so a single-line hex secret comes back
     * unchanged. A missing or unreadable file gives null, while an empty file gives an empty
     * string.
     */
    public final String readContentFromFile(File file) {
        StringBuilder content = new StringBuilder();
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            // Uses the platform default charset. That is enough for hex text, which is ASCII.
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }

            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return content.toString();
    }
    
    /**
     * Overwrites the credentials held in AuthApiImpl. One timestamp string is stored in
     * AliAgentImpl.sAuthTimestamp and used for both the signature and the request, so the two
     * always match.
     */
    public final void register(String deviceName, String productKey, String productSecret, IRegisterCallback callback) {
        
        AuthApiImpl.deviceName = deviceName;
        AuthApiImpl.productKey = productKey;
        AuthApiImpl.productSecret = productSecret;
        // 获取时间戳
        long timestamp = NtpTimeSync.getAdjustedTime();
        String sSignTimestamp = String.valueOf(timestamp);

        AliAgentImpl.sAuthTimestamp = sSignTimestamp;
        try {
            String signInfo = generateRegisterSign(productSecret, deviceName, productKey, sSignTimestamp);

            SobLog.d(TAG, "sign = " + signInfo);

            StarBurstAuthImpl.getInstance().registerDevice(
                    productKey, deviceName, AliAgentImpl.sAuthTimestamp,
                    signInfo, "hmacsha256", new IDeviceRegisterCallback() {
                        @Override
                        public void onDeviceRegisterSuccess(DeviceRegisterRespBean deviceRegisterRespBean) {
                            SobLog.d("onRegisteredResult ==> " + deviceRegisterRespBean.toString());

                            // Stores the returned secret before the callback runs. connect later
                            // replaces it with the value decoded from the saved file.
                            AuthApiImpl.deviceSecret = deviceRegisterRespBean.getDeviceSecret();
                            if (callback != null) {
                                callback.onRegisterSuccess(deviceRegisterRespBean.getDeviceSecret());
                            }
                        }

                        @Override
                        public void onDeviceRegisterFailed(String errMsg) {
                            // Server-side failures reach the caller's onFail; connect maps them to
                            // code -2000.
                            if (callback != null) {
                                callback.onFail(errMsg);
                            }
                        }

                    }
            );
        } catch (Exception e) {
            callback.onFail("register error:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
